/*
 * One REAL-mode window (80 ms) of detected key onsets, sent by Recognizer as message 24: the keys,
 * one KeyResult per key (notes is the same list as results), the keys struck hard (null when none),
 * the largest stored frame value, the spectral analyses of the groups and the window's start time.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.pitch2.PitchDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BatchResult {
    public Set<Integer> keys;
    public Set<Integer> strongKeys;
    public double peak;
    public long timestamp;
    public List<KeyResult> results = new ArrayList<>();
    public List<KeyResult> notes = results;
    public List<PitchDetector.AnalysisResult> analyses = new ArrayList<>();
    /** Onset ratio of key in this window, 0 when the key is not in it. */
    public double getScore(int key) {
        for (KeyResult r : results) {
            if (r.key == key) return r.ratio;
        }
        return 0.0;
    }

    /** Scaled strength of key in this window, 0 when the key is not in it. */
    public double getAmplitude(int key) {
        for (KeyResult r : results) {
            if (r.key == key) return r.scaled;
        }
        return 0.0;
    }
}
