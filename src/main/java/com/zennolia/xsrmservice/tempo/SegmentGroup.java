/*
 * Collects tracks in insertion order and keeps a running total of all their notes, updated on
 * every add.
 */
package com.zennolia.xsrmservice.tempo;

import com.zennolia.xsrmservice.score.Track;

import java.util.ArrayList;
import java.util.List;

public class SegmentGroup {

    public List<Track> segments = new ArrayList<>();
    public int totalNotes;

    public void addSegment(Track range) {
        segments.add(range);
        totalNotes += range.intercepts.size();
    }
}
