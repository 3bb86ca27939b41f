/*
 * Payload of AudioPlayer's handler messages: decode/playback progress (percent, sample position)
 * for messages 3 and 20, and the position tick (ready, seconds, time in ms) for message 19.
 */
package com.zennolia.xsrmservice.score;

public class ProgressInfo {
    public int percent;
    public long samplePos;
    public boolean ready;
    public double seconds;
    public long timeMs;

    public ProgressInfo(int percent, long samplePos) {
        this.percent = percent;
        this.samplePos = samplePos;
    }

    public ProgressInfo(boolean ready, double seconds, long timeMs) {
        this.ready = ready;
        this.seconds = seconds;
        this.timeMs = timeMs;
    }
}
