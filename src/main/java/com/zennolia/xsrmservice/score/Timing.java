/*
 * Sample counts of the count-in: leadIn frames of silence before it and bodyLength frames of the
 * bar itself. Made by FileSuffixes.createTiming, read by AudioPlayer.
 */
package com.zennolia.xsrmservice.score;

public class Timing {
    public int leadIn;
    public int bodyLength;
}
