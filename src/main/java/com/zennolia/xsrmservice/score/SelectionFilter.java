/*
 * State of BaseBoard's custom range filter (practice and adjust codes of a score): whether it is
 * on, the bar it focuses, whether it takes a pair of passes, the end, jump, secondary and anchor
 * bars, and the pass being collected (1, then 2 for the second part). -1 is unset.
 */
package com.zennolia.xsrmservice.score;

public class SelectionFilter {
    public boolean enabled;
    public boolean pairMode;
    public int focusId = -1;
    public int endTarget = -1;
    public int jumpId = -1;
    public int secondaryId = -1;
    public int anchorId = -1;
    public int phase = 1;
}
