/*
 * One phrase of a score as a board reports it (BaseBoard.ScoreListener.onRangesReady): the
 * intervals it covers, its first and last beat index and the hands it is written for (bit 1
 * right, bit 2 left); startBeat, the row its first interval starts on.
 */
package com.zennolia.xsrmservice.score;

import java.util.ArrayList;
import java.util.List;

public class BeatSpan {
    public List<Interval> intervals = new ArrayList<Interval>();
    public int start;
    public int end;
    public int handMask = 3;
    public int startBeat;
}
