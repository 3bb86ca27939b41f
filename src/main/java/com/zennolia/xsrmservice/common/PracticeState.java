/*
 * Practice state shared by every practice view and board through statics: the chosen hand mode
 * (1 right, 2 left, 3 both), the current hand, mirror display, the black-key table that
 * PracticeView.initMetrics builds once (true marks a black key), notes to skip, and the piece's
 * difficulty. PRACTICABLE is the side mask a board passes to Interval.hasSide to ask whether a
 * note has any practicable side.
 */
package com.zennolia.xsrmservice.common;

import java.util.HashSet;
import java.util.Set;

public class PracticeState {
    public static final int PRACTICABLE = 3;
    public static int handMode = 3;
    public static int currentHand = 3;
    public static boolean mirror = false;
    public static boolean[] noteTable;
    public static Set<Integer> skippedNotes = new HashSet<Integer>();
    public static int difficulty;
}
