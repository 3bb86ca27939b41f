/*
 * Holds one scoring event: a type code, an active or removed state, a position that falls back to
 * altPosition when it is -1, a value, a span and an offset.
 */
package com.zennolia.xsrmservice.score;

import java.util.Set;

public class BeatEvent {
    public static final int STATE_ACTIVE = -1;    // 有效事件，参与统计
    public static final int STATE_REMOVED = -2;   // 已剔除

    public int type;
    public int state = STATE_ACTIVE;    // 有效性状态：-1=有效, -2=已剔除
    public int position;
    public int altPosition = -1;
    public int value = -1;
    public int span = 0;
    public int offset = 0;
    public Set<Integer> extraSet;
    public Set<Integer> removedSet;

    public int getPosition() {
        return position == -1 ? altPosition : position;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
