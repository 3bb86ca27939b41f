/*
 * Plain per-key statistics holder: sums, extremes, count, time bounds and last sample.
 */
package com.zennolia.xsrmservice.pitch;

public class KeyStats {
    public double  sum, sumSquares, minValue, maxValue;
    public int     count;
    public long    firstTimestamp, lastTimestamp, windowEnd;
    public boolean hasData;
    public Sample  lastSample;
}
