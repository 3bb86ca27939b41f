/*
 * One keyed ratio reading with timestamp and group; getScaledRatio returns ratio times 10000.
 */
package com.zennolia.xsrmservice.pitch;

public class Sample {
    public int     key;
    public double  ratio;
    public long    timestamp;
    public int     groupId;

    public double getScaledRatio() {
        return ratio * 10000;
    }
}
