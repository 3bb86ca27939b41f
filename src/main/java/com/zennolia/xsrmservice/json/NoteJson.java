/*
 * One note group of one hand in the score JSON ("right" and "left" lists): offset its onset in beats
 * from the start, d its length in beats, s the system (row) and m the measure it is in, x and r
 * its left edge and right end on the row image in page pixels, and k the keys it plays (0 = A0).
 * Defaults.collectIntervals turns these into the board's intervals.
 */
package com.zennolia.xsrmservice.json;

import java.util.List;

public class NoteJson {
    public double offset;
    public double d = 1;
    public int s;
    public int m;
    public double x;
    public double r = -1;
    public List<Integer> k;
}
