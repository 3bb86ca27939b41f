/*
 * Spectral pitch snapshot of one onset group: the notes PitchDetector found (by key), their keys
 * in order and as a set, the strongest scaled ratio, amplitude sum and first time. Recognizer
 * stores one per onset frame; Aggregator reads and builds them.
 */
package com.zennolia.xsrmservice.score;

import android.util.SparseArray;

import com.zennolia.xsrmservice.pitch2.PitchDetector;

import java.util.List;
import java.util.Set;

public class Frame {
    public SparseArray<PitchDetector.PitchNote> notes;
    public List<Integer> keyList;
    public Set<Integer> keySet;
    public double maxValue;
    public double amplitudeSum;
    public long firstTimestamp;
    public boolean complete;
    public boolean closed;
    // SegmentPlanner.buildPlan: 新的起音帧, 拆分页时从这里开始一个子页
    public boolean isBoundary;
}
