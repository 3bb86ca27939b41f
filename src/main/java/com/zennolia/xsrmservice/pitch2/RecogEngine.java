/*
 * Per-key detection thresholds of the recogniser (XSRMService.getScoreSettings). threshold(key) is
 * the base onset ratio the Aggregator adds its strong/boost margins to; keyThreshold(key) is the
 * base Recognizer adds 0.9 to for a peak that counts without being a new maximum.
 */
package com.zennolia.xsrmservice.pitch2;

import java.util.Arrays;

public class RecogEngine {
    protected double[] thresholds = new double[88];
    protected double[] keyThresholds = new double[88];

    public RecogEngine() {
        Arrays.fill(thresholds, 0.0);
        Arrays.fill(keyThresholds, 0.0);
    }

    public double threshold(int key) {
        return key >= 0 && key < 88 ? thresholds[key] : 0.0;
    }

    public double keyThreshold(int key) {
        return key >= 0 && key < 88 ? keyThresholds[key] : 0.0;
    }
}
