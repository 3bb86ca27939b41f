/*
 * A fixed-size container of 16-bit samples plus peak annotations. The static counter gives each
 * new block the next blockIndex, starting at 0 and shared by all creators. startSample keeps
 * whatever start value the creator passes in.
 */
package com.zennolia.xsrmservice.audio;

import android.util.SparseArray;

import java.util.List;

public class AudioBlock {

    private static long nextId = -1;

    public long blockIndex = -1;

    public long startSample = 0;

    // Peak audio level
    public double peakLevel = 0.0;

    // Audio 16bit PCM Samples
    public short[] samples = null;

    public List<Integer> peakPositions = null;
    public SparseArray<Short> peakLevels = null;

    public AudioBlock(int blockSize, long startSample) {
        blockIndex = ++nextId;
        samples = new short[blockSize];
        this.startSample = startSample;
    }
}
