/*
 * Buffers samples into fixed time windows and turns each window into either a BatchResult of
 * per-key values or a Page summary. add and addWindowed collect samples until one arrives
 * windowMillis or more after the window start. Then flush or flushWindowed builds the result, and
 * that new sample opens the next window. Both read per-group Frame and AnalysisResult stores
 * supplied through setStores, and thresholds from the RecogEngine given to setEngine, so both
 * setters must be called first. Groups consumed by a flush are removed from those stores.
 */
package com.zennolia.xsrmservice.pitch;

import android.util.SparseArray;

import com.zennolia.xsrmservice.BatchResult;
import com.zennolia.xsrmservice.KeyResult;
import com.zennolia.xsrmservice.pitch2.CodeTable;
import com.zennolia.xsrmservice.pitch2.RecogEngine;
import com.zennolia.xsrmservice.pitch2.PitchDetector.AnalysisResult;
import com.zennolia.xsrmservice.pitch2.PitchDetector.PitchNote;
import com.zennolia.xsrmservice.score.Frame;
import com.zennolia.xsrmservice.score.Page;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Aggregator {
    /**
     * Initialised in the constructor; supplies a value for a key when no stored frame note exists.
     */
    CodeTable estimator = new CodeTable();

    /**
     * Window width in the same units as Sample.timestamp; a sample exactly this far after
     * windowStart closes the window.
     */
    int windowMillis = 80;
    /**
     * Zero means no window is open; the next added sample's timestamp starts one.
     */
    long windowStart = 0;

    List<Sample> pending = new ArrayList<>();

    /**
     * Per-group stores keyed by groupId, shared with the caller; summarize and flush read them,
     * and flushes remove the groups they used.
     */
    private SparseArray<Frame> states;
    private SparseArray<AnalysisResult> details;
    private RecogEngine engine;

    public Aggregator() {
        estimator.init();
    }

    /**
     * Builds one Page with a single closed Frame holding one PitchNote per distinct key; later
     * samples of a key only raise that note's strength. Stored notes for the sample's group
     * override fresh estimates. Every group seen is added to touchedGroups for the calling flush
     * to clean up.
     */
    public Page summarize(List<Sample> samples) {
        Page page = new Page();
        page.ready = true;
        page.levels = new SparseArray<>();
        Frame frame = new Frame();
        frame.notes = new SparseArray<>();
        frame.keyList = new ArrayList<>();
        frame.keySet = new HashSet<>();
        double maxValue = 0;
        long firstTimestamp = 0;

        int n = samples.size();
        for (int i = 0; i < n; i++) {
            Sample s = samples.get(i);
            int key = s.key;
            int g = s.groupId;
            touchedGroups.add(g);

            // 查找对应按键的音符记录
            int idx = frame.notes.indexOfKey(key);
            PitchNote note;
            if (idx < 0) {
                note = new PitchNote();
                note.score = 10000;
                note.frequency = estimator.lookup(key);
                // Strength starts as the scaled ratio, so a ratio of 0.25 gives 2500.
                note.strength = s.getScaledRatio();
                note.decay = 1;
                note.selected = true;
                frame.notes.put(key, note);

                // 记录最早时间戳及最大强度
                if (!frame.keySet.contains(key)) {
                    frame.keyList.add(key);
                    frame.keySet.add(key);

                    // Zero stands for unset, so the first sample's time is taken, and after that
                    // only earlier ones replace it.
                    if (firstTimestamp == 0) firstTimestamp = s.timestamp;
                    else if (s.timestamp < firstTimestamp) firstTimestamp = s.timestamp;
                    if (s.getScaledRatio() > maxValue) maxValue = s.getScaledRatio();

                    // 比值超过阈值 + 0.4 时记录该键并设置模式 3
                    if (s.ratio > engine.threshold(key) + 0.4) {
                        page.boostKeys.add(key);
                        page.mode = 3;
                    }
                }

                page.keys.add(key);
                page.counts.put(key, 1);
                page.levels.put(key, note.frequency);
            } else {
                // Repeated key: keep the highest scaled ratio seen so far.
                note = frame.notes.valueAt(idx);
                double n1 = s.getScaledRatio();
                if (n1 > note.strength) note.strength = n1;
            }

            // 若同组已有帧状态，则沿用其中的音符数据
            Frame state = null;
            SparseArray<Frame> states = this.states;
            if (states != null) state = states.get(g);
            // A stored note replaces score, frequency, strength and decay on every sample of that
            // key, including any strength raised just above, and marks the note not selected.
            if (state != null) {
                PitchNote old = state.notes.get(key);
                if (old != null) {
                    note.score = old.score;
                    note.frequency = old.frequency;
                    note.strength = old.strength;
                    note.decay = old.decay;
                    page.levels.put(key, note.frequency);
                    note.selected = false;
                }
            }

            // Tracks the highest raw ratio per key, starting from 0.0.
            double maxRatio = page.peakValues.get(key, 0.0);
            if (s.ratio > maxRatio) page.peakValues.put(key, s.ratio);
        }

        frame.maxValue = maxValue;
        frame.firstTimestamp = firstTimestamp;
        frame.complete = true;
        frame.closed = true;
        page.frames.add(frame);
        page.timestamp = firstTimestamp;

        // 将峰值超过触发阈值的键计入强击集合
        int m = page.peakValues.size();
        for (int i = 0; i < m; i++) {
            double v = page.peakValues.valueAt(i);
            int key = page.peakValues.keyAt(i);
            // Strong needs a peak above threshold plus 0.49; with threshold 0.5, a peak of 1.0
            // qualifies while 0.95 is only boosted.
            if (v > engine.threshold(key) + 0.49) page.strongKeys.add(key);
        }

        return page;
    }

    public void setStores(SparseArray<Frame> states, SparseArray<AnalysisResult> details) {
        this.states = states;
        this.details = details;
    }

    public void setEngine(RecogEngine engine) {
        this.engine = engine;
    }

    /**
     * Groups seen since the last flush; cleared at the start of flush and flushWindowed and filled
     * by them and by summarize.
     */
    private Set<Integer> touchedGroups = new HashSet<>();

    /**
     * Collapses pending samples into one KeyResult per key, keeping the values from the sample
     * with the highest ratio. Values come from the group's stored note when present (estimated
     * false), otherwise from estimator and the sample. peak is the largest maxValue among the
     * stored frames touched.
     */
    BatchResult flush() {
        touchedGroups.clear();
        BatchResult br = new BatchResult();
        br.keys = new HashSet<>();
        SparseArray<KeyResult> map = new SparseArray<>();

        int n = pending.size();
        for (int i = 0; i < n; i++) {
            Sample s = pending.get(i);
            int key = s.key;
            int g = s.groupId;
            touchedGroups.add(g);

            Frame current = null;
            SparseArray<Frame> states = this.states;
            if (states != null) {
                current = states.get(g);
                if (current != null && current.maxValue > br.peak) {
                    br.peak = current.maxValue;
                }
            }

            PitchNote n1 = null;
            if (current != null) {
                n1 = current.notes.get(key);
            }

            int idx = map.indexOfKey(key);
            if (idx < 0) {
                KeyResult kr = new KeyResult();
                kr.key = s.key;
                br.keys.add(kr.key);
                kr.estimated = true;
                if (n1 != null) {
                    kr.value = n1.frequency;
                    kr.scaled = n1.strength;
                    kr.estimated = false;
                } else {
                    kr.value = estimator.lookup(key);
                    kr.scaled = s.getScaledRatio();
                }

                kr.ratio = s.ratio;
                // Strong keys need a ratio above threshold plus 0.8; the set is created only when
                // the first one appears, so otherwise it stays null.
                if (s.ratio > engine.threshold(key) + 0.8) {
                    if (br.strongKeys == null) br.strongKeys = new HashSet<>();
                    br.strongKeys.add(kr.key);
                }
                br.results.add(kr);
                map.put(kr.key, kr);
            } else {
                KeyResult kr = map.valueAt(idx);
                double r = s.ratio;
                if (r > kr.ratio) {
                    // Without a stored note only scaled is refreshed; value keeps whatever the
                    // first sample of this key set.
                    if (n1 != null) {
                        kr.value = n1.frequency;
                        kr.scaled = n1.strength;
                        kr.estimated = false;
                    } else {
                        kr.scaled = s.getScaledRatio();
                    }
                    kr.ratio = r;
                }
                if (r > engine.threshold(key) + 0.8) {
                    if (br.strongKeys == null) br.strongKeys = new HashSet<>();
                    br.strongKeys.add(kr.key);
                }
            }
        }

        // Collects the analysis recorded for each touched group; groups with none, or no stores
        // (recording off), are skipped.
        for (Integer g : touchedGroups) {
            AnalysisResult ar = details != null ? details.get(g) : null;
            if (ar != null) {
                br.analyses.add(ar);
            }
        }

        // Read before windowStart is reset below.
        br.timestamp = windowStart;
        pending.clear();
        windowStart = 0;
        // Removing consumed groups keeps a later window from reusing their frames and analyses.
        if (states != null) {
            for (Integer g : touchedGroups) {
                states.remove(g);
                details.remove(g);
            }
        }
        return br;
    }

    /**
     * Returns null while the sample fits the current window. Example with windowMillis 80: a
     * window opened at 1000 takes 1079, but 1080 flushes it, and the recursive call opens a new
     * window at 1080 holding that sample.
     */
    public BatchResult add(Sample s) {
        if (windowStart == 0) windowStart = s.timestamp;
        if (s.timestamp - windowStart < windowMillis) {
            pending.add(s);
            return null;
        }

        BatchResult br = flush();
        add(s);
        return br;
    }

    /**
     * Summarizes the whole pending window, then splits it by offset from the first pending
     * sample's timestamp. When there are two or more distinct offsets, each one is summarized as a
     * child page.
     */
    public Page flushWindowed() {
        touchedGroups.clear();
        Page page = summarize(pending);

        // SparseArray keeps offsets sorted, so children come out in ascending offset order.
        // Example: timestamps 1000, 1000, 1030 give family 0 with two samples and family 30 with
        // one, hence two children.
        SparseArray<List<Sample>> families = new SparseArray<>();
        int n = pending.size();
        if (n > 0) {
            long t0 = pending.get(0).timestamp;
            for (int i = 0; i < n; i++) {
                Sample s = pending.get(i);
                int dt = (int) (s.timestamp - t0);

                List<Sample> fam = families.get(dt, null);
                if (fam == null) {
                    fam = new ArrayList<>();
                    families.put(dt, fam);
                }
                fam.add(s);
            }
        }

        int m = families.size();
        if (m > 1) {
            page.children = new ArrayList<>();
            for (int i = 0; i < m; i++) {
                Page subPage = summarize(families.valueAt(i));
                page.children.add(subPage);
            }
        }

        // Stores are cleaned only after every summarize call, since summarize reads them.
        pending.clear();
        windowStart = 0;
        if (states != null) {
            for (Integer g : touchedGroups) {
                states.remove(g);
                details.remove(g);
            }
        }

        return page;
    }

    /**
     * Same windowing as add, but closes each window with flushWindowed and returns its Page.
     */
    public Page addWindowed(Sample s) {
        if (windowStart == 0) windowStart = s.timestamp;
        if (s.timestamp - windowStart < windowMillis) {
            pending.add(s);
            return null;
        }

        Page br = flushWindowed();
        addWindowed(s);

        return br;
    }
}
