/*
 * Holds a time with a list of BeatEvents, an index, a count, an owning PlanStats and an index map;
 * the constructor sets only the time.
 */
package com.zennolia.xsrmservice.score;

import android.util.SparseArray;

import java.util.List;

public class ScoreSegment {
    public long time = -1;
    public List<BeatEvent> items;
    public int index = -1;
    public int count = -1;
    public PlanStats owner = null;
    public SparseArray<Integer> indexMap;
    public boolean flag;

    public ScoreSegment(long planTime) {
        this.time = planTime;
    }
}
