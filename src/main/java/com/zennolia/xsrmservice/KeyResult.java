/*
 * One key of a BatchResult: key index (A0 = 0), frequency value, scaled strength, raw onset ratio,
 * and whether the value is estimated from the key table rather than measured.
 */
package com.zennolia.xsrmservice;

public class KeyResult {
    public int key;
    public boolean estimated;
    public double value;
    public double scaled;
    public double ratio;
    /** Read by the note-learning long-note tip (PracticeScreen); not filled by Aggregator yet. */
    public double confidence;
    public double lengthMs;
    public boolean flag;
}
