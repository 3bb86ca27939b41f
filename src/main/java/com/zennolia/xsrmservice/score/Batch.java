/*
 * Holds one frame range with its context, BeatEvent items and Interval pairs; intervals starts
 * null, while items and pairs start empty.
 */
package com.zennolia.xsrmservice.score;

import java.util.ArrayList;
import java.util.List;

public class Batch {
    public int startFrame;
    public int endFrame;
    public Context2 context = null;
    public int count = 0;
    public List<BeatEvent> items = new ArrayList();
    public List<Interval> intervals = null;
    public List<Interval> pairs = new ArrayList();

    public Batch() {
    }
}
