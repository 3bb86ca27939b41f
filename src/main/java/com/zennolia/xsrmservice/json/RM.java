/*
 * The JSON form of a report mark (a score/BeatEvent) in a practice result (fastjson field names):
 * t type, b1 position, b2 altPosition, d1 span, d2 offset, rm removed keys, lm extra keys.
 * ScoreViewer.loadScore maps these back onto BeatEvents.
 */
package com.zennolia.xsrmservice.json;

import java.util.List;

public class RM {
    public int t;
    public int b1;
    public int b2;
    public int d1;
    public int d2;
    public List<Integer> rm;
    public List<Integer> lm;
}
