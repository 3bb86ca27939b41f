/*
 * Sliding-window mean over doubles (PeakDetector smooths its novelty value over five windows).
 * push returns true once the window is full, with the mean in value.
 */
package com.zennolia.xsrmservice.filter;

public class DoubleSlidingFilter {
    private final double[] window;
    private int pos;
    private int count;
    private double sum;
    public double value;

    public DoubleSlidingFilter(int size) {
        window = new double[Math.max(1, size)];
    }

    public boolean push(double v) {
        sum += v - window[pos];
        window[pos] = v;
        pos = (pos + 1) % window.length;
        if (count < window.length) count++;
        if (count < window.length) return false;
        value = sum / window.length;
        return true;
    }
}
