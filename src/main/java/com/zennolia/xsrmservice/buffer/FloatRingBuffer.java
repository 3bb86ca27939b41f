/*
 * FIFO of float samples or spectra (Recognizer). write appends and grows the ring when it is full;
 * read copies the oldest values and consumes them unless peek is set; skip drops values.
 */
package com.zennolia.xsrmservice.buffer;

public class FloatRingBuffer {
    private float[] data;
    private int head;
    private int size;

    public FloatRingBuffer(int capacity) {
        data = new float[Math.max(1, capacity)];
    }

    public synchronized void write(float[] src, int offset, int length) {
        if (size + length > data.length) {
            float[] grown = new float[Math.max(data.length * 2, size + length)];
            for (int i = 0; i < size; i++) grown[i] = data[(head + i) % data.length];
            data = grown;
            head = 0;
        }
        for (int i = 0; i < length; i++) data[(head + size + i) % data.length] = src[offset + i];
        size += length;
    }

    public synchronized int available() {
        return size;
    }

    public synchronized int read(float[] dst, int offset, int length, boolean peek) {
        int n = Math.min(length, size);
        for (int i = 0; i < n; i++) dst[offset + i] = data[(head + i) % data.length];
        if (!peek) skip(n);
        return n;
    }

    public synchronized void skip(int count) {
        int n = Math.min(count, size);
        head = (head + n) % data.length;
        size -= n;
    }
}
