/*
 * One block of 16-bit PCM samples with its time in milliseconds and a level (dB-like, 0..100).
 * Capture (PeakDetector, Recognizer), playback (AudioPlayer) and recordings all pass these around;
 * audio.AudioBlock is the 2048-sample kind PeakDetector hands on.
 */
package com.zennolia.xsrmservice.score;

public class AudioFrame {
    public short[] samples;
    public long timestamp;
    public double level;

    public AudioFrame(short[] samples, long timestamp) {
        this.samples = samples;
        this.timestamp = timestamp;
    }
}
