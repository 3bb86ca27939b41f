/*
 * Orders Track objects for sorting, first by the page index of each track's intercept and then by
 * how many notes each holds, so tracks on the same page run from fewest notes to most.
 */
package com.zennolia.xsrmservice.tempo;

import com.zennolia.xsrmservice.score.Intercept;
import com.zennolia.xsrmservice.score.Track;

import java.util.Comparator;

/**
 * Orders tracks by the page index of their intercept, then by their number of notes.
 */
class RangeComparator implements Comparator {
    @Override
    public int compare(Object np1, Object np2) {
        Track t1 = (Track) np1;
        Track t2 = (Track) np2;
        Intercept f1 = t1.getFirstIntercept();
        Intercept f2 = t2.getFirstIntercept();
        // Subtraction gives the sign directly: pages 3 and 5 give -2, and on an equal page 4 notes
        // against 7 give -3.
        return (f1.startFrame == f2.startFrame)
                ? (t1.intercepts.size() - t2.intercepts.size())
                : (f1.startFrame - f2.startFrame);
    }

    RangeComparator(TrackSorter sorter) {}
}
