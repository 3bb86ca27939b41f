/*
 * Base of score records (Interval, ScoreProfile) holding bit flags: setFlag sets or clears bits of
 * flags, hasFlag tests them together with bits, the fixed bits a record is created with
 * (ScoreProfile's extra argument).
 */
package com.zennolia.xsrmservice.base;

public class BaseRecord {
    public int flags;
    public int bits;

    public void setFlag(boolean on, int mask) {
        flags = on ? flags | mask : flags & ~mask;
    }

    public boolean hasFlag(int mask) {
        return ((flags | bits) & mask) == mask;
    }
}
