/*
 * FIFO of raw 16-bit samples (Recognizer's recording ring). write appends and grows the ring when
 * it is full; read copies the oldest samples without consuming them (the caller advances with
 * skip, which lets analysis windows overlap).
 */
package com.zennolia.xsrmservice.buffer;

public class ShortRingBuffer {
    private short[] data;
    private int head;
    private int size;

    public ShortRingBuffer(int capacity) {
        data = new short[Math.max(1, capacity)];
    }

    public synchronized void write(short[] src, int offset, int length) {
        if (size + length > data.length) {
            short[] grown = new short[Math.max(data.length * 2, size + length)];
            for (int i = 0; i < size; i++) grown[i] = data[(head + i) % data.length];
            data = grown;
            head = 0;
        }
        for (int i = 0; i < length; i++) data[(head + size + i) % data.length] = src[offset + i];
        size += length;
    }

    public synchronized int read(short[] dst, int offset, int length) {
        int n = Math.min(length, size);
        for (int i = 0; i < n; i++) dst[offset + i] = data[(head + i) % data.length];
        return n;
    }

    public synchronized void skip(int count) {
        int n = Math.min(count, size);
        head = (head + n) % data.length;
        size -= n;
    }
}
