/*
 * Builds time-ranged, scored segments out of chains of alignment tracks. The two merge methods
 * walk a chain's tracks in order. Wherever two neighbours are more than 4 apart in both column and
 * row, they splice in filler tracks from buildChain or collectChain before adding the later track.
 * emitSegment searches a chain from startIndex up to a page index and turns its first and last
 * pages into a time range. It then trims overshooting points, advances the start, scores the range
 * and updates the running high-score count and seconds total.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.Chain;
import com.zennolia.xsrmservice.score.Intercept;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.SegmentRange;
import com.zennolia.xsrmservice.score.SegmentResult;
import com.zennolia.xsrmservice.score.Track;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SegmentPlanner {

    public interface Callback2 {
    }

    // ==================== deps ====================

    protected Aligner pathFinderParams = null;
    protected List<Interval> mspList = new ArrayList<>();
    protected Host host = null;
    protected List<Page> msiList = new ArrayList<>();

    private List<Track> beatTrackerSet = new ArrayList<>();
    private int startIndex = 0;

    // ==================== state ====================

    protected int curSimilarity = 0;
    protected long startTime = 0;
    protected boolean clampEnabled;
    protected int mode = 0;

    // ==================== terminal branch ====================

    protected Chain mergeSegments(List<Track> pathVoiceData, Chain pathOptimizer) {
        Chain pathMerger = new Chain();
        Iterator<Track> it = pathOptimizer.tracks.iterator();
        Track beatTracker = null;
        if (it.hasNext()) {
            beatTracker = it.next();
            pathMerger.add(beatTracker);
        }
        while (it.hasNext()) {
            Track beatTracker2 = it.next();
            Intercept voiceVector = beatTracker.getEnd();
            Intercept next_intercept = beatTracker2.getStart();
            // 相邻两段在两个方向上都有明显间隔时补点
            if ((next_intercept.column - voiceVector.column > 4) && (next_intercept.row - voiceVector.row > 4)) {
                List<Track> list = null;
                if (beatTracker2.type == 1) {
                    list = buildChain(pathVoiceData, beatTracker2, beatTracker);
                }
                if (beatTracker.type == 2) {
                    // The bridge aims at the first track of the buildChain list, or at the later
                    // track itself when that list is absent or empty.
                    Track nextStart = (list != null && list.size() > 0) ? list.get(0) : beatTracker2;
                    Chain pathNorm = collectChain(pathVoiceData, beatTracker, nextStart);
                    pathMerger.addAll(pathNorm);
                    if (list != null) {
                        pathMerger.addAll(list);
                    }
                } else {
                    if (list != null) {
                        pathMerger.addAll(list);
                    }
                }
            }
            pathMerger.add(beatTracker2);
            beatTracker = beatTracker2;
        }
        return pathMerger;
    }

    /**
     * This uses the same gap test, but the flag picks the filler. When set, collectChain always
     * bridges the pair and buildChain is never called. When clear, collectChain runs only for a
     * type 1 later track. A type 2 earlier track also appends a buildChain list.
     */
    protected Chain mergeSegmentsFlagged(List<Track> pathVoiceData, Chain pathOptimizer, boolean conf_counting) {
        Chain pathMerger = new Chain();
        Iterator<Track> it = pathOptimizer.tracks.iterator();
        Track beatTracker = null;
        if (it.hasNext()) {
            beatTracker = it.next();
            pathMerger.add(beatTracker);
        }
        while (it.hasNext()) {
            Track beatTracker2 = it.next();
            Intercept voiceVector = beatTracker.getEnd();
            Intercept next_intercept = beatTracker2.getStart();
            if ((next_intercept.column - voiceVector.column > 4) && (next_intercept.row - voiceVector.row > 4)) {
                if (conf_counting || beatTracker2.type == 1) {
                    Chain pathNorm = collectChain(pathVoiceData, beatTracker, beatTracker2);
                    pathMerger.addAll(pathNorm);
                }
                if (!conf_counting) {
                    if (beatTracker.type == 2) {
                        // The merged chain is never empty here because the first track was added
                        // before the loop. Its last element may be the tail of the bridge just
                        // added, so buildChain is anchored there.
                        Track lastElement = pathMerger.tracks.getLast();
                        List<Track> list = buildChain(pathVoiceData, beatTracker2, lastElement);
                        pathMerger.addAll(list);
                    }
                }
            }
            pathMerger.add(beatTracker2);
            beatTracker = beatTracker2;
        }
        return pathMerger;
    }

    public boolean emitSegment(int num_index, boolean cancelMerge) {
        boolean emitted = true;
        // -1 means "up to the last page".
        if (num_index == -1) {
            num_index = this.msiList.size() - 1;
        }
        // The overshoot of mspList past the end index becomes either an offset or an extra.
        // Example: with 10 entries and index 5 it is 4, passed as extra 4 with offset 0. With 3
        // entries it is -3, passed as offset -3 with extra 0.
        int offset = mspList.size() - 1 - num_index;
        int extra;
        if (offset < 0) {
            extra = 0;
        } else {
            extra = offset;
            offset = 0;
        }
        // This set is shared with searchChain and holds the tracks touched in this attempt. On
        // success they are removed; on failure they are released.
        HashSet<Track> usedTracks = new HashSet<>();
        List<Track> tracks = searchChain(startIndex, num_index, usedTracks, offset, extra).tracks;
        if (tracks != null && tracks.size() > 0) {
            Intercept first = tracks.get(0).getStart();
            Page firstPage = this.msiList.get(first.row);
            Track lastTrack = tracks.get(tracks.size() - 1);
            int lastRow = lastTrack.getEnd().row;
            // The end index is pulled back to the last track's end row, so lastPage never lies
            // past the covered pages.
            if (lastRow < num_index) {
                num_index = lastRow;
            }
            Page lastPage = this.msiList.get(num_index);
            SegmentRange range = new SegmentRange();
            range.startTime = firstPage.startTime;
            range.endTime = lastPage.endTime;
            for (Track track : tracks) {
                // Tracks starting after the end index stay out of the range but are still marked
                // used and later removed.
                if (track.getStart().row <= num_index) {
                    range.tracks.add(track);
                }
                track.used = true;
                usedTracks.add(track);
            }
            // 截掉超出结束位置的点
            while (true) {
                Intercept end = lastTrack.getEnd();
                if (end == null || end.row <= num_index) {
                    break;
                }
                List<Intercept> points = lastTrack.points;
                if (points != null && points.size() > 0) {
                    points.remove(points.size() - 1);
                }
            }
            advanceTo(num_index + 1);
            SegmentResult result = evaluate(range);
            result.mode = mode;
            // A score of 80 or more adds one to curSimilarity. Seconds are counted inclusively
            // from whole seconds: start 2500 ms and end 7200 ms give 7 - 2 + 1 = 6.
            int highScore = result.evaluation.score >= 80.0 ? 1 : 0;
            long seconds = range.endTime / 1000L - range.startTime / 1000L + 1L;
            curSimilarity += highScore;
            startTime += seconds;
            // The host is notified only while clamping is off, but recordResult runs either way.
            if (!clampEnabled) {
                Host listener = host;
                if (listener != null) {
                    SegmentReceiver.onSegment(((SegmentHost) listener).receiver, result, this.msiList);
                }
            }
            recordResult(result);
        } else {
            emitted = false;
        }
        if (emitted) {
            for (Track track : usedTracks) {
                removeTrack(track);
            }
            usedTracks.clear();
        } else {
            Iterator<Track> it = usedTracks.iterator();
            while (it.hasNext()) {
                it.next().used = false;
            }
        }
        return emitted;
    }

    /**
     * This is a plain holder whose toString keeps Object's default form.
     */
    public static class Span {
        public int startIndex;
        public int endIndex;
        public boolean closed;
        public int depth;
        public int cost;

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
