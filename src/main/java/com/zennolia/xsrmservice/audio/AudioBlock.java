/*
 * A fixed-size container of 16-bit samples plus peak annotations. The static counter gives each
 * new block the next blockIndex, starting at 0 and shared by all creators; PeakDetector renumbers
 * the blocks it caches, whose indices must be consecutive per detector. startSample keeps
 * whatever start value the creator passes in. It is an AudioFrame (samples, timestamp =
 * startSample), so PeakDetector's blocks travel the capture pipeline like any frame.
 */
package com.zennolia.xsrmservice.audio;

import android.util.SparseArray;

import com.zennolia.xsrmservice.score.AudioFrame;

import java.util.List;

public class AudioBlock extends AudioFrame {

    private static long nextId = -1;

    public long blockIndex = -1;

    public long startSample = 0;

    // Peak audio level
    public double peakLevel = 0.0;

    public List<Integer> peakPositions = null;
    public SparseArray<Short> peakLevels = null;

    public AudioBlock(int blockSize, long startSample) {
        super(new short[blockSize], startSample);
        blockIndex = ++nextId;
        this.startSample = startSample;
    }
}
