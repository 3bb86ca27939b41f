/*
 * The model outputs of one 32 ms frame kept for collectPeaks: one Gauge per key (null when the
 * key had no output).
 */
package com.zennolia.xsrmservice.pitch;

public class FrameBins {
    public Gauge[] gauges = new Gauge[88];
}
