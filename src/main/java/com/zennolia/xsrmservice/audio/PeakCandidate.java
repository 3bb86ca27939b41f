/*
 * A holder of public fields; the constructor allocates bins with the given length, and every other
 * field starts at zero, false or null.
 */
package com.zennolia.xsrmservice.audio;

public class PeakCandidate {
    public long sampleId = 0;
    public int[] bins = null;
    public double energy = 0.0;
    public boolean active = false;
    public boolean complete = false;
    public long startTime = 0;
    public int peakSample = 0;
    public short peakValue = 0;
    public PeakCandidate(int i) {
        bins = new int[i];
    }
}
