/*
 * A slice of interleaved 16-bit PCM (samples[start*channels .. end*channels)), e.g. a click
 * sound; AudioPlayer.load repeats it per beat to build the count-in and the background tracks.
 */
package com.zennolia.xsrmservice.score;

public class SampleBuffer {
    public short[] samples;
    public int start;
    public int end;
    public int channels;

    public SampleBuffer(short[] samples, int start, int end, int channels) {
        this.samples = samples;
        this.start = start;
        this.end = end;
        this.channels = channels;
    }
}
