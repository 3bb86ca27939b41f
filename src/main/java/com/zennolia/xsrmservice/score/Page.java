/*
 * One recognised window of played notes (POST mode, Recognizer messages 25/27), built by
 * Aggregator.summarize: the keys played (ids is the same list as keys), per-key counts, levels
 * (frequency) and peak ratios (scores is the same array as peakValues), strong/boosted keys, the
 * Frame with the notes, and its time. NoteMatcher, ScoreBucket and TempoAnalyzer follow the score
 * with these.
 */
package com.zennolia.xsrmservice.score;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zennolia.xsrmservice.pitch2.PitchDetector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Page {
    public boolean ready;
    public int mode;
    public long timestamp;
    public long duration;
    public List<Integer> keys = new ArrayList<>();
    public Collection<Integer> ids = keys;
    public SparseIntArray counts = new SparseIntArray();
    public SparseArray<Double> levels = new SparseArray<>();
    public SparseArray<Double> peakValues = new SparseArray<>();
    public SparseArray<Double> scores = peakValues;
    public Set<Integer> boostKeys = new HashSet<>();
    public Set<Integer> strongKeys = new HashSet<>();
    public List<Frame> frames = new ArrayList<>();
    public List<Page> children;

    /**
     * Strongest detected strength of the key over this page's frames, 0 when it was not found.
     */
    public double strengthOf(int key) {
        double best = 0;
        for (Frame frame : frames) {
            PitchDetector.PitchNote note = frame.notes != null ? frame.notes.get(key) : null;
            if (note != null && note.strength > best) best = note.strength;
        }
        return best;
    }

    /**
     * How long (ms) the recogniser kept finding the key: from the first to the last of this page's
     * frames that hold it, 0 when one frame or none does.
     */
    public long durationOf(int key) {
        long first = -1, last = -1;
        for (Frame frame : frames) {
            if (frame.notes == null || frame.notes.get(key) == null) continue;
            if (first < 0) first = frame.firstTimestamp;
            last = frame.firstTimestamp;
        }
        return last - first;
    }

    // ---- score following (SegmentPlanner, NoteMatcher) ----
    // 在乐句列表中的索引, 标记(与相邻页一起评分), 命中次数, 权重, 是否有音高, 多出的时长(ms)
    public int index = -1;
    public boolean marked;
    public int hitCount;
    public double weight = 1;
    public boolean voiced;
    public long extraMs;
    // 拆分成子页后第一个通过评分的子页, -1 表示未拆分
    public int splitIndex = -1;

    public boolean isMarked() {
        return marked;
    }

    public boolean isTonal() {
        return voiced;
    }

    public boolean isSegmented() {
        return splitIndex >= 0;
    }

    public void setSplitIndex(int splitIndex) {
        this.splitIndex = splitIndex;
    }

    /** How many of the given keys this page holds. */
    public int countFor(Set<Integer> set) {
        int n = 0;
        for (int id : set) if (ids.contains(id)) n++;
        return n;
    }

    /** Whether both pages hold the same keys. */
    public boolean matches(Page other) {
        return new HashSet<>(ids).equals(new HashSet<>(other.ids));
    }

    /** Takes sub page i out of this page, with the keys no other sub page holds. */
    public void splitAt(int i) {
        Page sub = children.remove(i);
        for (int k = 0; k < sub.levels.size(); k++) {
            int key = sub.levels.keyAt(k);
            boolean shared = false;
            for (Page other : children) shared |= other.levels.indexOfKey(key) >= 0;
            if (!shared) levels.remove(key);
        }
        rebuild();
    }

    /** Fills the keys, levels and peaks of a page built frame by frame. */
    public void finish() {
        for (Frame f : frames) {
            if (f.notes == null) continue;
            for (int k = 0; k < f.notes.size(); k++) {
                int key = f.notes.keyAt(k);
                levels.put(key, f.notes.valueAt(k).frequency);
                double peak = peakValues.get(key, 0.0);
                if (f.notes.valueAt(k).strength > peak) peakValues.put(key, f.notes.valueAt(k).strength);
            }
        }
        if (!frames.isEmpty()) duration = frames.get(frames.size() - 1).firstTimestamp - timestamp;
        rebuild();
    }

    /** Rebuilds the key list from levels (one entry per key). */
    public void rebuild() {
        keys.clear();
        for (int k = 0; k < levels.size(); k++) keys.add(levels.keyAt(k));
    }
}
