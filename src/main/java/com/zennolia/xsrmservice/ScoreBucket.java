/*
 * Matches a list of timed pages against a list of segments and refines those matches. Each
 * Intercept pairs a page (startFrame, an index into frames) with a segment (endFrame, an index
 * into segments2). collectCuts gathers matches between two bounds and retries with a lower factor.
 * mergeRuns groups runs of peaks into spans for insertSpans. refineCuts compares each match's time
 * per spacing with a short running average and reports outliers to the BeatTracker. pickBestChain
 * chooses which track may precede another, and countBefore and setThreshold keep counts over the
 * shared track and candidate state.
 * refineCuts, collectCuts, mergeRuns, pickBestChain and setThreshold work on the planner's
 * state and are members of SegmentPlanner; countBefore stays here.
 */
package com.zennolia.xsrmservice;

import android.util.Pair;
import android.util.SparseArray;

import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.BeatTracker;
import com.zennolia.xsrmservice.score.Intercept;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.Span;
import com.zennolia.xsrmservice.score.Track;
import com.zennolia.xsrmservice.tempo.PeakInfo;
import com.zennolia.xsrmservice.tempo.TempoAnalyzer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ScoreBucket {
    /**
     * Relative band for refineCuts: a ratio may be up to 1.15 times or down to 0.85 times the
     * running average before it counts as slower or faster.
     */
    public static double TOLERANCE = 0.15d;
    /**
     * When non-null, pickBestChain only accepts a candidate whose last earlier intercept passes
     * TempoAnalyzer.isWithinTempoLimit with these values.
     */
    protected SparseArray<Double> costs;
    /**
     * Its timeScale divides every spacing value in refineCuts before a time is divided by it.
     */
    protected Aligner config = null;
    /**
     * Selector passed to the Interval methods; values 1 and 2 also make refineCuts skip segments
     * whose spacing value exceeds segment.getValueAt(mode).
     */
    private int mode = 0;
    protected long startTime2 = 0L;
    /**
     * Indexed by Intercept.endFrame, so every endFrame used here must be below its size.
     */
    protected List<Interval> segments2 = new ArrayList<>();
    /**
     * Only its keys are read here: setThreshold counts how many are at or above a given start.
     */
    protected SparseArray<SparseArray<Intercept>> candidatesByStart = new SparseArray<>();
    /**
     * countBefore reads its first i entries, so i must not exceed its size.
     */
    private List<Track> conflictChains = new ArrayList<>();
    /**
     * Last value passed to setThreshold.
     */
    private int cursor = 0;
    /**
     * Number of candidatesByStart keys at or above cursor, recomputed on each setThreshold call.
     */
    private int counter = 0;
    /**
     * When null, countBefore returns 0.
     */
    public Track currentTrack = null;
    /**
     * Indexed by Intercept.startFrame; each Page's timestamp gives the times that refineCuts
     * measures.
     */
    protected List<Page> frames = new ArrayList<>();
    /**
     * refineCuts reads this without a null check, so it must be assigned first; a following match
     * whose start page is in it may be moved one page earlier.
     */
    private Set<Integer> usedIndices;
    /**
     * Maps a page index to the page a match should start from; refineCuts writes an entry when it
     * pulls the next match one page earlier and reads it when that match's turn comes.
     */
    private SparseArray<Integer> indexMap;

    public interface Callback2 {
    }

    /**
     * Returns the current track's intercept count plus the counts of those among the first i
     * conflict chains that have the same height and whose first intercept starts on an earlier
     * page.
     */
    public int countBefore(int i) {
        Track track = this.currentTrack;
        if (track == null) {
            return 0;
        }
        Intercept firstIntercept2 = track.getFirstIntercept();
        int size = track.intercepts.size();
        int i2 = track.height;
        int i3 = 0;
        for (int i4 = 0; i4 < i; i4++) {
            Track track2 = this.conflictChains.get(i4);
            // Example: a current track of 4 intercepts and two earlier same-height chains of 3 and
            // 2 give 9.
            if (track2.height == i2 && track2.getFirstIntercept().startFrame < firstIntercept2.startFrame) {
                i3 += track2.intercepts.size();
            }
        }
        return size + i3;
    }
}
