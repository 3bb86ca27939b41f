/*
 * Sliding-window filter over ints (PeakDetector's envelope chain). push gives the window mean,
 * pushRange the window's max - min; both return true once the window is full, with the result in
 * value.
 */
package com.zennolia.xsrmservice.filter;

public class IntSlidingFilter {
    private final int[] window;
    private int pos;
    private int count;
    private long sum;
    public int value;

    public IntSlidingFilter(int size) {
        window = new int[Math.max(1, size)];
    }

    private void add(int v) {
        sum += v - window[pos];
        window[pos] = v;
        pos = (pos + 1) % window.length;
        if (count < window.length) count++;
    }

    public boolean push(int v) {
        add(v);
        if (count < window.length) return false;
        value = (int) (sum / window.length);
        return true;
    }

    public boolean pushRange(int v) {
        add(v);
        if (count < window.length) return false;
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int x : window) {
            if (x < min) min = x;
            if (x > max) max = x;
        }
        value = max - min;
        return true;
    }
}
