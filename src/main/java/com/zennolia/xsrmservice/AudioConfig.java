/*
 * Capture settings: blockSize is the byte size of one microphone read (16-bit mono at 48 kHz,
 * 40 ms); PeakDetector derives each frame's duration from it (blockSize * 500 / rate ms).
 */
package com.zennolia.xsrmservice;

public class AudioConfig {
    public static int blockSize = 3840;
}
