/*
 * Sizes of the recording/playback PCM buffers: bufferSize bytes of 16-bit samples, 40 ms of mono
 * 48 kHz audio. ConvertThread encodes recordings in chunks of bufferSize / 2 samples.
 */
package com.zennolia.xsrmservice;

public class PlaybackThread {
    public static int bufferSize = AudioConfig.blockSize;
}
