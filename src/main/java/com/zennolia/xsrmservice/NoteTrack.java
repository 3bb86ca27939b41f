/*
 * One numbered track of the score as NoteMatcher follows it: the track's intervals (from
 * startIndex in the whole score) matched page by page by a SegmentPlanner of its own. track is
 * the planner's best chain; its last intercept gives the interval the latest page played
 * (trackPosition), its intercepts the hit count and score of a candidate. frameOffset is the
 * NoteMatcher frame this track's first page came in at; markers record where the performance
 * jumped back inside the track.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.GenerationState;
import com.zennolia.xsrmservice.score.Intercept;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.Track;

import java.util.ArrayList;
import java.util.List;

public class NoteTrack {
    public Track track;
    public int frameOffset = -1;
    public int startIndex;
    public int noteIndex;
    // 跟随的手: 1 左手, 2 右手, 3 双手
    public int side;
    public List<Interval> intervals;
    public List<Marker> markers = new ArrayList<>();
    protected SegmentPlanner planner;
    private int lastPosition = -1;

    /** A frame where the performance jumped back, and the frame-to-interval offset from there. */
    public static class Marker {
        public int frame;
        public int offset;
    }

    /**
     * @param radius how many intervals around a page's own index are searched for it
     */
    public NoteTrack(Aligner config, List<Interval> intervals, int noteIndex, int startIndex, int side, int radius) {
        this.intervals = intervals;
        this.noteIndex = noteIndex;
        this.startIndex = startIndex;
        this.side = side;
        planner = new SegmentPlanner(config, intervals, side, 0);
        planner.setTargetSize(radius);
    }

    public boolean isFinished() {
        return track != null && track.getLastIntercept().endFrame >= intervals.size() - 1;
    }

    public void reset() {
        planner.reset();
        track = null;
        frameOffset = -1;
        lastPosition = -1;
        markers.clear();
    }

    /** Readies the track to follow from the next frame on. */
    public void prepare() {
        if (frameOffset != -1) reset();
    }

    public GenerationState match(Page frame, int frameCount) {
        if (frameOffset == -1) frameOffset = frameCount;
        GenerationState state = planner.pushMeasure(frame);
        if (planner.bestChain != null) track = planner.bestChain;
        int position = trackPosition();
        if (position != -1) {
            if (position < lastPosition) {
                Marker marker = new Marker();
                marker.frame = frameCount;
                marker.offset = position + startIndex - frameCount;
                markers.add(marker);
            }
            lastPosition = position;
        }
        return state;
    }

    /** Interval the latest page was matched to, -1 when the best chain does not reach it. */
    public int trackPosition() {
        if (track == null) return -1;
        Intercept last = track.getLastIntercept();
        return last.startFrame == planner.frames.size() - 1 ? last.endFrame : -1;
    }

    public int indexFor(Intercept intercept) {
        return track == null ? -1 : track.intercepts.indexOf(intercept);
    }

    /** Number of hits of the chain from its intercept index on. */
    public int hitCountAt(int index) {
        return hitCountAt(track, index);
    }

    /** Summed score (0-100 per hit) of the chain from its intercept index on. */
    public int scoreAt(int index) {
        return scoreAt(track, index);
    }

    private static int hitCountAt(Track chain, int index) {
        return chain == null || index < 0 ? 0 : chain.intercepts.size() - index;
    }

    private static int scoreAt(Track chain, int index) {
        int sum = 0;
        for (int i = Math.max(index, 0); chain != null && i < chain.intercepts.size(); i++) {
            sum += (int) (chain.intercepts.get(i).getScore() * 100);
        }
        return sum;
    }

    /**
     * The planner's best chain when it differs from track and, from its first intercept on,
     * reaches the given hits and score (covering frameCount when asFrame), else null.
     */
    public Track selectTrack(int hits, int score, int frameCount, boolean asFrame) {
        Track best = planner.bestChain;
        if (best == null || best == track) return null;
        if (asFrame && !best.coversFrame(frameCount - frameOffset)) return null;
        return hitCountAt(best, 0) >= hits && scoreAt(best, 0) >= score ? best : null;
    }

    /** Writes the marker's offset at its frame when it is lower than what is there. */
    public void applyMarker(Marker marker, List<Integer> offsets) {
        int n = marker.frame;
        if (n >= 0 && n < offsets.size() && marker.offset < offsets.get(n)) {
            offsets.set(n, marker.offset);
        }
    }
}
