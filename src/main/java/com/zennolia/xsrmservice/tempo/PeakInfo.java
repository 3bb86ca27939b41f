/*
 * Holds plain index and count fields for one peak, read elsewhere through its public fields.
 */
package com.zennolia.xsrmservice.tempo;

public class PeakInfo {

    public int startIndex;
    public int peakIndex;
    public int lastIndex;
    public int endIndex;
    public int count;

    @Override
    public String toString() {
        return super.toString();
    }
}
