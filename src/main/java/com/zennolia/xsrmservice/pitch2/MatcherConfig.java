/*
 * Default Tuning for the piano: A0..C8, partials followed up to one octave above C8 (at most 12
 * per note), ten notes kept, and no minimum vote count.
 */
package com.zennolia.xsrmservice.pitch2;

public class MatcherConfig implements Tuning {
    protected double minFreq = 27.5;
    protected double maxFreq = 4186.01;
    protected int maxNotes = 10;
    protected int maxHarmonics = 12;

    @Override
    public int getMaxNotes() {
        return maxNotes;
    }

    @Override
    public double getTotalLength() {
        return maxFreq * 2;
    }

    @Override
    public double getMaxFreq() {
        return maxFreq;
    }

    @Override
    public double getMinFreq() {
        return minFreq;
    }

    @Override
    public int getNoteBinCount(int key) {
        return 0;
    }

    @Override
    public int getHarmonicLimit(int key) {
        double f = 440.0 * Math.pow(2.0, (key - 48) / 12.0);
        int limit = (int) (getTotalLength() / f);
        return Math.max(1, Math.min(maxHarmonics, limit));
    }
}
