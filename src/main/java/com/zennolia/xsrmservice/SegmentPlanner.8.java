/*
 * Aligns two index sequences, the Page list `frames` (addressed by an Intercept's startFrame) and
 * the Interval list `segments2` (addressed by its endFrame), and records the result on a
 * BeatTracker. Candidate pairings are scored with scoreGroupWithNeighbors and searched forward,
 * backward or as best-of-range, and extendAlignment and alignSegments fill the window between two
 * anchors. The refining passes (dedupeMatches, mergeMatches, extendMatches, extendLeft) share one
 * rule for each match they touch: re-place it with placeItem using the offset endFrame minus
 * startFrame, or drop its entry in anchorsByIndex and its tracker event. fillGaps and fillEdges
 * then add beats for the segments between and beyond the matches.
 */
package com.zennolia.xsrmservice;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SegmentPlanner {
    public interface Callback {}

    /**
     * Mutable holder for an index range with a cost, a closed flag and a depth; a list of these is
     * stored by setSpans and its fields are read and written directly.
     */
    public static class Span {
        public int startIndex;
        public int endIndex;
        public int cost;
        public boolean closed;
        public int depth;

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Compared by identity, together with windowSize, in matchesSource.
     */
    protected com.zennolia.xsrmservice.score.Aligner config = null;
    /**
     * Passed as the expected-count argument to scoreGroupWithNeighbors, addMissingBeat and
     * addCandidate.
     */
    private int windowSize = 0;
    protected int count = 0;
    protected long startTime2 = 0L;
    /**
     * Indexed by an Intercept's startFrame, so every frame index used below must lie in 0 to size
     * minus one.
     */
    protected List<com.zennolia.xsrmservice.score.Page> frames = new ArrayList<com.zennolia.xsrmservice.score.Page>();
    /**
     * Indexed by an Intercept's endFrame; its size clamps processRange and decides how many
     * trailing segments fillEdges covers.
     */
    protected List<com.zennolia.xsrmservice.score.Interval> segments2 = new ArrayList<com.zennolia.xsrmservice.score.Interval>();
    private boolean enabled;
    private List<Span> spans;
    /**
     * Holds frame indices; mergeMatches calls contains on it, so it must be non-null before that
     * runs.
     */
    protected Set<Integer> excludedIndices;
    private List<Integer> hints;
    /**
     * Two-level map from startFrame to endFrame to candidate; removeCluster deletes entries by
     * exactly that key pair.
     */
    protected SparseArray<SparseArray<com.zennolia.xsrmservice.score.Intercept>> candidatesByStart = new SparseArray();
    /**
     * Chains of intercepts; attachToCluster extends them and removeCluster drops them.
     */
    private List<com.zennolia.xsrmservice.score.Track> chains = new ArrayList<com.zennolia.xsrmservice.score.Track>();
    private boolean allowExtend = false;
    private XSServiceEnums.PerformMode mode2 = XSServiceEnums.PerformMode.MUSIC_PERFORM_AI;
    /**
     * Keyed by segment index (endFrame); every balanced or discarded match has its entry here
     * removed along with the tracker event at the same index.
     */
    private SparseArray<com.zennolia.xsrmservice.score.Intercept> anchorsByIndex;

    public void setMode(XSServiceEnums.PerformMode mode) {
        this.mode2 = mode;
    }

    /**
     * Clears each of the cluster's intercepts from candidatesByStart, then drops the cluster from
     * chains; with null intercepts it returns at once and the cluster stays in chains.
     */
    public void removeCluster(com.zennolia.xsrmservice.score.Track cluster) {
        if (cluster.intercepts == null) {
            return;
        }
        int size = cluster.intercepts.size();
        for (int i = 0; i < size; i++) {
            com.zennolia.xsrmservice.score.Intercept intercept = cluster.intercepts.get(i);
            SparseArray array = candidatesByStart.get(intercept.startFrame);
            if (array != null) {
                array.remove(intercept.endFrame);
            }
        }
        chains.remove(cluster);
    }

    /**
     * Places the segments in [startFrame, startFrame + distance), clamped to 0 and to
     * segments2.size(); an empty segment list or a distance of 0 places nothing.
     */
    protected void processRange(com.zennolia.xsrmservice.score.BeatTracker tracker, int startFrame, int distance, int spread1, int spread2) {
        if (this.segments2.size() == 0) {
            return;
        }
        int startIndex = (startFrame >= 0) ? startFrame : 0;
        int endIndex = startIndex + distance;
        if (endIndex > this.segments2.size()) {
            endIndex = this.segments2.size();
        }
        // Items that place on their own are trimmed from both ends; the rest are placed as a block.
        int i = startIndex;
        while (i < endIndex && tryPlaceItem(tracker, i, spread1)) {
            i++;
        }
        // Trims from the right with spread2 but never past the point reached from the left, so no
        // index is tried from both ends.
        int k = endIndex - 1;
        while (k >= i && tryPlaceItem(tracker, k, spread2)) {
            k--;
        }
        int j = k + 1;
        int m;
        // Example: for range 3..8, if tryPlaceItem succeeds at 3 and 4, fails at 5, succeeds at 7
        // and fails at 6, only 5 and 6 reach placeItem with both spreads.
        for (m = i; m < j; m++) {
            placeItem(tracker, m, spread1, spread2);
        }
    }

    public void setSkipIndices(List<Integer> hints) {
        this.hints = hints;
    }

    /**
     * Replaces the matches strictly between the two given positions with the new cluster matches
     * and rewrites the list in place, so callers holding the same list object see the result.
     */
    protected void mergeMatches(List<com.zennolia.xsrmservice.score.Intercept> matches, int startFrame, int endFrame, List<com.zennolia.xsrmservice.score.Intercept> clusters, com.zennolia.xsrmservice.score.BeatTracker tracker) {
        List<com.zennolia.xsrmservice.score.Intercept> list = removeRange(matches, startFrame + 1, endFrame - 1, tracker);
        int size = clusters.size();
        for (int i = 0; i < size; i++) {
            com.zennolia.xsrmservice.score.Intercept match = clusters.get(i);
            // A match whose frame is excluded is dropped and its anchor and event at the segment
            // index are cleared.
            if (excludedIndices.contains(match.startFrame)) {
                this.anchorsByIndex.remove(match.endFrame);
                tracker.removeEventAt(match.endFrame);
            } else {
                // Kept matches follow the shared rule: an unbalanced match is re-placed using the
                // offset between its segment and frame indices, while a balanced one has its
                // anchor and event removed.
                if (!match.isBalanced()) {
                    int offset = match.endFrame - match.startFrame;
                    placeItem(tracker, match.endFrame, offset, offset);
                } else {
                    this.anchorsByIndex.remove(match.endFrame);
                    tracker.removeEventAt(match.endFrame);
                }
                list.add(match);
            }
        }
        // The combined list is sorted before it is copied back because the cluster matches were
        // appended after the surviving ones.
        com.zennolia.xsrmservice.tempo.TempoUtils.sortByTick(list);
        matches.clear();
        matches.addAll(list);
    }

    /**
     * Produces one PeakInfo for each consecutive pair of paths, so size minus one entries; paths
     * must be non-empty because element 0 is read unconditionally.
     */
    protected void buildDeltas(List<com.zennolia.xsrmservice.score.Intercept> paths, List<com.zennolia.xsrmservice.tempo.PeakInfo> peaks) {
        int size = paths.size();
        com.zennolia.xsrmservice.score.Intercept prev = paths.get(0);
        for (int i = 1; i < size; i++) {
            com.zennolia.xsrmservice.score.Intercept curr = paths.get(i);
            com.zennolia.xsrmservice.tempo.PeakInfo peak = new com.zennolia.xsrmservice.tempo.PeakInfo();
            peak.startIndex = i;
            // Example: prev (frame 10, segment 4) and curr (frame 13, segment 6) give peakIndex 3,
            // endIndex 2 and count -1, the segment step minus the frame step.
            peak.peakIndex = curr.startFrame - prev.startFrame;
            peak.endIndex = curr.endFrame - prev.endFrame;
            peak.count = peak.endIndex - peak.peakIndex;
            com.zennolia.xsrmservice.score.Interval segment = this.segments2.get(curr.endFrame);
            int frameStart = segment.startIndex;
            peak.lastIndex = segment.hitIndex;
            peaks.add(peak);
            prev = curr;
        }
    }

    /**
     * Adds tracker beats for every segment not covered by a match, from the start note's position
     * to the end note's position, each tied to the frame of a nearby match.
     */
    protected void fillGaps(List<com.zennolia.xsrmservice.score.Intercept> paths, List<Integer> skip, com.zennolia.xsrmservice.score.BeatTracker tracker) {
        // Transient events are cleared first, even when paths is empty, so repeated calls do not
        // accumulate beats.
        tracker.clearTransientEvents();
        int size = paths.size();
        if (size == 0) {
            return;
        }
        int startFrame = tracker.getStartNote().getPosition();
        com.zennolia.xsrmservice.score.Intercept intercept1 = paths.get(0);
        int endFrame = intercept1.endFrame;
        int startFrame2 = intercept1.startFrame;
        // Example: start note at 2 and first match at segment 5 give beats at segments 2, 3 and 4,
        // all tied to the first match's frame.
        if (endFrame > startFrame) {
            for (int i = startFrame; i < endFrame; i++) {
                tracker.addMissingBeat(i, startFrame2, this.windowSize);
            }
        }
        for (int i = 1; i < size; i++) {
            com.zennolia.xsrmservice.score.Intercept intercept2 = paths.get(i);
            // Segments strictly between two matches are tied to the later match's frame.
            for (int frame = intercept1.endFrame + 1; frame < intercept2.endFrame; frame++) {
                tracker.addMissingBeat(frame, intercept2.startFrame, this.windowSize);
            }
            // A break found between the two frame indices adds a candidate at the later segment
            // unless that segment is in skip.
            int breakIndex = findNextBreak(intercept1.startFrame, intercept2.startFrame);
            if (breakIndex != -1 && !skip.contains(intercept2.endFrame)) {
                addCandidate(tracker, intercept2.endFrame, breakIndex, this.windowSize);
            }
            intercept1 = intercept2;
        }
        int endPosition = tracker.getEndNote().getPosition();
        com.zennolia.xsrmservice.score.Intercept intercept2 = paths.get(paths.size() - 1);
        int endFrame2 = intercept2.endFrame;
        int startFrame3 = intercept2.startFrame;
        // The trailing range includes the end note's own position, unlike the leading range, which
        // stops before the first match.
        if (endFrame2 < endPosition) {
            for (int frame = endFrame2 + 1; frame <= endPosition; frame++) {
                tracker.addMissingBeat(frame, startFrame3, this.windowSize);
            }
        }
    }

    public void setReversed(boolean reversed) {
        this.allowExtend = reversed;
    }

    /**
     * Reports whether this planner was built for the same Aligner instance and window size.
     */
    public boolean matchesSource(com.zennolia.xsrmservice.score.Aligner aligner, int size) {
        return this.config == aligner && this.windowSize == size;
    }

    /**
     * Output starts with the first path and receives one entry per following path; returns true if
     * any match was moved.
     */
    protected boolean extendMatches(List<com.zennolia.xsrmservice.score.Intercept> paths, com.zennolia.xsrmservice.score.BeatTracker tracker, List<com.zennolia.xsrmservice.score.Intercept> output) {
        int max = paths.size() - 1;
        boolean updated = false;
        output.add(paths.get(0));
        for (int i = 0; i < max; i++) {
            com.zennolia.xsrmservice.score.Intercept prev = paths.get(i);
            com.zennolia.xsrmservice.score.Intercept curr = paths.get(i + 1);
            // Only pairs whose segments are adjacent but whose frames are more than one apart are
            // searched, because only there can the later match's frame move left.
            if (curr.endFrame == prev.endFrame + 1 && curr.startFrame - prev.startFrame > 1) {
                double bestScore = curr.getScore();
                double bestAverage = curr.getAverage();
                int endFrame = curr.endFrame;
                int startFrame = curr.startFrame;
                com.zennolia.xsrmservice.score.Page frame = this.frames.get(startFrame);
                int expected = curr.expected;
                boolean changed = false;
                // Scans frames leftward from one before curr's frame down to just after prev's
                // frame; the match's own expected value is passed where other searches pass
                // windowSize.
                for (int start = curr.startFrame - 1; start > prev.startFrame; start--) {
                    if (start >= 0 && start < this.frames.size()) {
                        com.zennolia.xsrmservice.score.Intercept candidate = scoreGroupWithNeighbors(this.frames.get(start), start, endFrame, expected, false);
                        double score = candidate.getScore();
                        double average = candidate.getAverage();
                        // A candidate wins outright when its score beats the best by more than
                        // 0.001.
                        if (score - bestScore > 0.001) {
                            bestScore = score;
                            curr = candidate;
                            curr.endFrame = endFrame;
                            curr.startFrame = start;
                            changed = true;
                        } else if (!candidate.isBalanced() || !(average > bestAverage)) {
                            break;
                        } else {
                            bestAverage = average;
                            curr = candidate;
                            curr.endFrame = endFrame;
                            curr.startFrame = start;
                            changed = true;
                        }
                    }
                }
                // matched adds 2 when the left side is present with count 0 and 1 when the right
                // side is present with count 0, giving 0 to 3; when it equals expected, the match
                // is treated as balanced and cleared, otherwise it is re-placed.
                if (changed) {
                    int matched = 0;
                    if (curr.leftSide == null || curr.leftSide.count != 0) {
                    } else {
                        matched = 0 + 2;
                    }
                    if (curr.rightSide != null && curr.rightSide.count == 0) {
                        matched++;
                    }
                    if (matched != curr.expected) {
                        int offset = curr.endFrame - curr.startFrame;
                        placeItem(tracker, curr.endFrame, offset, offset);
                    } else {
                        this.anchorsByIndex.remove(curr.endFrame);
                        tracker.removeEventAt(curr.endFrame);
                    }
                    updated = true;
                }
            }
            // The next iteration reads prev from paths, so it compares against the unmodified
            // entry, not the replacement added here.
            output.add(curr);
        }
        return updated;
    }

    /**
     * Returns 1 when left-side ids dominate, 2 when right-side ids dominate, 3 when both are
     * common and 0 otherwise, including for a null cluster.
     */
    public int classifyCluster(com.zennolia.xsrmservice.score.Track cluster) {
        if (cluster == null) {
            return 0;
        }
        SparseArray<Set<Integer>> strengthMap = new SparseArray();
        int size = cluster.intercepts.size();
        int leftTotal = 0;
        int leftHit = 0;
        int rightTotal = 0;
        int rightHit = 0;
        for (int i = 0; i < size; i++) {
            com.zennolia.xsrmservice.score.Intercept intercept = cluster.intercepts.get(i);
            // Intercepts scoring 0.6 or less do not contribute to either ratio.
            if (intercept.getScore() <= 0.6) {
                continue;
            }
            com.zennolia.xsrmservice.score.Page leftFrame = this.frames.get(intercept.startFrame);
            com.zennolia.xsrmservice.score.Interval rightStats = this.segments2.get(intercept.endFrame);
            strengthMap.clear();
            for (Integer num : leftFrame.indices) {
                int noteId = num.intValue();
                int sum = leftFrame.sums.get(noteId, 0).intValue();
                int count = leftFrame.counts.get(noteId, 0);
                if (count > 0) {
                    // Each note id's mean is rounded half up, so a sum of 250 over 3 counts gives
                    // 83.83 plus 0.5, truncated to 84, and ids are grouped by that value.
                    int beat = (int) (((double) sum / count) + 0.5d);
                    Set set = strengthMap.get(beat);
                    if (set == null) {
                        set = new HashSet();
                        strengthMap.put(beat, set);
                    }
                    set.add(num);
                }
            }
            Set<Integer> rightIds = new HashSet();
            // The number of groups to collect comes from the interval itself; with 0 or less the
            // early stop never fires and every group at 80 or above is collected.
            int expected3 = rightStats.collectIds(null, 3);
            int collected = 0;
            // SparseArray keys are ascending, so walking down from the last index visits the
            // strongest groups first and stops at the first key below 80.
            int index = strengthMap.size() - 1;
            while (index >= 0 && strengthMap.keyAt(index) >= 80) {
                rightIds.addAll(strengthMap.valueAt(index));
                collected++;
                if (collected == expected3) {
                    break;
                }
                index--;
            }
            // An intercept counts toward the totals only when both sides carry id sets, and it
            // adds at most one hit per side.
            if (rightStats.leftSide == null || rightStats.leftSide.ids == null || rightStats.rightSide == null || rightStats.rightSide.ids == null) {
            } else {
                Iterator<Integer> leftIter = rightStats.leftSide.ids.iterator();
                while (true) {
                    if (!leftIter.hasNext()) {
                        break;
                    } else if (rightIds.contains(leftIter.next())) {
                        leftHit++;
                        break;
                    }
                }
                Iterator<Integer> rightIter = rightStats.rightSide.ids.iterator();
                while (true) {
                    if (!rightIter.hasNext()) {
                        break;
                    } else if (rightIds.contains(rightIter.next())) {
                        rightHit++;
                        break;
                    }
                }
                leftTotal++;
                rightTotal++;
            }
        }
        // Example: 9 left hits and 3 right hits out of 10 give 0.9 and 0.3, which returns 1.
        double leftRatio = leftTotal > 0 ? (leftHit * 1.0d) / leftTotal : 0.0d;
        double rightRatio = rightTotal > 0 ? (rightHit * 1.0d) / rightTotal : 0.0d;
        if (leftRatio > 0.8d) {
            if (rightRatio < 0.4d) {
                return 1;
            }
            if (leftRatio - rightRatio > 0.4d) {
                return 1;
            }
        }
        if (rightRatio > 0.8d) {
            if (leftRatio < 0.4d) {
                return 2;
            }
            if (rightRatio - leftRatio > 0.4d) {
                return 2;
            }
        }
        // Example: 0.9 and 0.6 fail both dominance tests, since the gap is only 0.3, and fall
        // through to 3 because neither ratio is below 0.6.
        return (leftRatio < 0.6d || rightRatio < 0.6d) ? 0 : 3;
    }

    /**
     * Despite its name, frameIndex is the segment index; every frame in [startFrame2, endFrame2)
     * is scored against it and the first one with the highest average is kept.
     */
    protected com.zennolia.xsrmservice.score.Intercept findBestMatch(int frameIndex, int startFrame2, int endFrame2, double threshold) {
        double bestAverage = 0.0d;
        com.zennolia.xsrmservice.score.Intercept best = null;
        for (int i = startFrame2; i < endFrame2; i++) {
            com.zennolia.xsrmservice.score.Intercept candidate = scoreGroupWithNeighbors(this.frames.get(i), i, frameIndex, this.windowSize, false);
            double average = candidate.getAverage();
            if (average > bestAverage) {
                bestAverage = average;
                best = candidate;
                best.startFrame = i;
                best.endFrame = frameIndex;
            }
        }
        // The 0.001 allowance lets an average that rounds just below the threshold still count.
        if (bestAverage >= threshold - 0.001d) {
            return best;
        }
        return null;
    }

    /**
     * Closes in on the window from both ends at once, collecting forward matches in results1 and
     * backward matches in results2, until the frame or segment range is exhausted or neither side
     * finds a match.
     */
    protected List<com.zennolia.xsrmservice.score.Intercept> extendAlignment(int startFrame, int startFrame2, int endFrame, int endFrame2, double threshold) {
        List<com.zennolia.xsrmservice.score.Intercept> results1 = new ArrayList();
        List<com.zennolia.xsrmservice.score.Intercept> results2 = new ArrayList();
        int currentStart = startFrame;
        int currentStart2 = startFrame2;
        int currentEnd = endFrame;
        int currentEnd2 = endFrame2;
        while (true) {
            int nextStart = currentStart + 1;
            if (nextStart >= currentEnd) {
                break;
            }
            int nextStart2 = currentStart2 + 1;
            if (nextStart2 >= currentEnd2) {
                break;
            }
            // The backward search takes the first frame below currentEnd that reaches the
            // threshold for the segment just before currentEnd2, and then pulls both right bounds
            // in to that match.
            com.zennolia.xsrmservice.score.Intercept match2 = findLeftMatch(currentEnd2 - 1, currentStart, currentEnd, threshold);
            if (match2 != null) {
                results2.add(0, match2);
                currentEnd = match2.startFrame;
                currentEnd2 = match2.endFrame;
            }
            // The forward match advances both left bounds, so each pass shrinks the window from at
            // least one side.
            com.zennolia.xsrmservice.score.Intercept match1 = findBoundary(nextStart2, nextStart, currentEnd, threshold);
            if (match1 != null) {
                results1.add(match1);
                currentStart = match1.startFrame;
                currentStart2 = match1.endFrame;
            }
            if (match1 == null && match2 == null) {
                break;
            }
        }
        // If more than one segment still separates the inner ends, the side with fewer matches is
        // redone at a lowered threshold from the other side's innermost match; equal counts keep
        // both lists as they are.
        int left = results1.size();
        int right = results2.size();
        if (left > 0 && right > 0) {
            com.zennolia.xsrmservice.score.Intercept leftEnd = results1.get(left - 1);
            com.zennolia.xsrmservice.score.Intercept rightStart = results2.get(0);
            if (rightStart.endFrame > leftEnd.endFrame + 1) {
                // Example: a threshold of 0.45 gives 0.35, raised to the floor of 0.4.
                double inner = threshold - 0.1d;
                if (inner < 0.4d) {
                    inner = 0.4d;
                }
                if (left > right) {
                    results2 = buildSpans(leftEnd.startFrame, leftEnd.endFrame, endFrame, endFrame2, inner);
                } else if (right > left) {
                    results1 = extendAlignment(startFrame, startFrame2, rightStart.startFrame, rightStart.endFrame, inner);
                }
            }
        }
        List<com.zennolia.xsrmservice.score.Intercept> combined = new ArrayList(results1);
        combined.addAll(results2);
        return combined;
    }

    /**
     * Chooses a method by segment span: a span of exactly 2 leaves one segment to match by best
     * average at 0.5, a larger span goes to collectCuts, and nothing is added when the span is
     * under 2 or there are fewer frames than segments.
     */
    protected void alignSegments(int startFrame, int startFrame2, int endFrame, int endFrame2, double threshold, List<com.zennolia.xsrmservice.score.Intercept> results) {
        int currentEnd = endFrame2 - startFrame2;
        int frameCount = endFrame - startFrame;
        if (currentEnd == 2 && frameCount >= currentEnd) {
            com.zennolia.xsrmservice.score.Intercept match = findBestMatch(startFrame2 + 1, startFrame + 1, endFrame, 0.5d);
            if (match != null) {
                results.add(match);
            }
        } else if (currentEnd > 2 && frameCount >= currentEnd) {
            List<com.zennolia.xsrmservice.score.Intercept> paths = collectCuts(startFrame, startFrame2, endFrame, endFrame2, threshold);
            if (paths.size() > 0) {
                results.addAll(paths);
            }
        }
    }

    /**
     * Grows a chain from source toward target by repeatedly picking the next track and using it as
     * the new source; visited starts with both ends so pickBestChain can pass over them.
     */
    protected List<com.zennolia.xsrmservice.score.Track> buildChain(List<com.zennolia.xsrmservice.score.Track> candidates, com.zennolia.xsrmservice.score.Track source, com.zennolia.xsrmservice.score.Track target) {
        List<com.zennolia.xsrmservice.score.Track> results = new ArrayList();
        Set<com.zennolia.xsrmservice.score.Track> visited = new HashSet();
        visited.add(source);
        visited.add(target);
        while (true) {
            com.zennolia.xsrmservice.score.Track next = pickBestChain(candidates, source, target, visited);
            if (next != null) {
                next.lastFrame = 2;
                // Each pick is prepended, so the result is in reverse order of picking.
                results.add(0, next);
                visited.add(next);
                source = next;
            } else {
                return results;
            }
        }
    }

    /**
     * Keeps the first match for each segment index in its original order and drops later ones.
     */
    protected List<com.zennolia.xsrmservice.score.Intercept> dedupeMatches(List<com.zennolia.xsrmservice.score.Intercept> paths, com.zennolia.xsrmservice.score.BeatTracker tracker) {
        List<com.zennolia.xsrmservice.score.Intercept> result = new ArrayList();
        SparseArray<com.zennolia.xsrmservice.score.Intercept> seen = new SparseArray();
        int size = paths.size();
        for (int i = 0; i < size; i++) {
            com.zennolia.xsrmservice.score.Intercept match = paths.get(i);
            int idx = seen.indexOfKey(match.endFrame);
            if (idx < 0) {
                result.add(match);
                seen.put(match.endFrame, match);
            } else {
                com.zennolia.xsrmservice.score.Intercept existing = seen.valueAt(idx);
                // On a duplicate, the kept match, not the dropped one, is re-placed when
                // unbalanced or cleared when balanced.
                if (!existing.isBalanced()) {
                    int offset = existing.endFrame - existing.startFrame;
                    placeItem(tracker, existing.endFrame, offset, offset);
                } else {
                    this.anchorsByIndex.remove(existing.endFrame);
                    tracker.removeEventAt(existing.endFrame);
                }
            }
        }
        return result;
    }

    /**
     * Appends the candidate to the first chain whose last intercept sits exactly one frame and one
     * segment before it.
     */
    protected boolean attachToCluster(com.zennolia.xsrmservice.score.Intercept candidate) {
        boolean matched = false;
        com.zennolia.xsrmservice.score.Track cluster = null;
        int size = this.chains.size();
        int i = 0;
        while (true) {
            if (i >= size) {
                break;
            }
            com.zennolia.xsrmservice.score.Intercept tail = this.chains.get(i).getLastIntercept();
            // Example: a tail at (frame 10, segment 4) accepts (11, 5) but not (12, 5); a tail
            // already at the last segment never accepts.
            if (candidate.startFrame > tail.startFrame && candidate.endFrame > tail.endFrame && tail.endFrame != this.segments2.size() - 1) {
                int distLeft = (candidate.startFrame - tail.startFrame) - 1;
                int distRight = (candidate.endFrame - tail.endFrame) - 1;
                if (distLeft == 0 && distRight == 0) {
                    matched = true;
                    cluster = this.chains.get(i);
                    break;
                }
            }
            i++;
        }
        if (matched) {
            linkNodeToPoint(cluster, candidate);
            attachPoint(cluster, candidate);
        }
        return matched;
    }

    /**
     * Extends the tracker past its end note and before its start note, placing segments diagonally
     * while frames remain and adding missing beats for the surplus segments.
     */
    protected void fillEdges(com.zennolia.xsrmservice.score.BeatTracker tracker) {
        com.zennolia.xsrmservice.score.BeatEvent end = tracker.getEndNote();
        if (end != null) {
            int endPos = end.getPosition();
            int endValue = end.value;
            int stepCount = (this.segments2.size() - 1) - endPos;
            int xpCount = (this.frames.size() - 1) - endValue;
            if (endPos < this.segments2.size() - 1) {
                // Example: 20 segments with endPos 15 give stepCount 4, and 12 frames with
                // endValue 9 give xpCount 2, so diff is 2; segments 16 and 17 are placed with
                // offset 6 and segments 18 and 19 get missing beats.
                int diff = stepCount - xpCount;
                if (diff <= 0) {
                    diff = 0;
                }
                int stepRng = stepCount - diff;
                int i = 0;
                int firstPos = endPos + 1;
                while (i < stepRng) {
                    int pos = firstPos + i;
                    int value = endValue + 1 + i;
                    int offset = pos - value;
                    placeItem(tracker, pos, offset, offset);
                    i++;
                }
                // These beats continue the frame count past the last placed value, one per surplus
                // segment.
                while (i < stepRng + diff) {
                    tracker.addMissingBeat(endPos + 1 + i, endValue + 1 + i, this.windowSize);
                    i++;
                }
            }
        }
        com.zennolia.xsrmservice.score.BeatEvent start = tracker.getStartNote();
        if (start != null) {
            int startPos = start.getPosition();
            int startValue = start.value;
            if (startPos > 0) {
                // Example: startPos 5 and startValue 3 give diff2 2 and stepRng2 3, so segments 4,
                // 3 and 2 are placed with offset 2 and segments 1 and 0 get missing beats; when
                // startValue is at least startPos, all earlier segments are placed.
                int diff2 = startPos - startValue;
                if (diff2 <= 0) {
                    diff2 = 0;
                }
                int stepRng2 = startPos - diff2;
                int j = 0;
                int lastPos = startPos - 1;
                while (j < stepRng2) {
                    int pos = lastPos - j;
                    int value = (startValue - 1) - j;
                    int offset = pos - value;
                    placeItem(tracker, pos, offset, offset);
                    j++;
                }
                while (j < stepRng2 + diff2) {
                    tracker.addMissingBeat((startPos - 1) - j, (startValue - 1) - j, this.windowSize);
                    j++;
                }
            }
        }
    }

    public void setSpans(List<Span> spans) {
        this.spans = spans;
    }

    public void setStrict(boolean strict) {
        this.enabled = strict;
    }

    /**
     * Copies paths to output and may replace only its first entry; paths must be non-empty.
     */
    protected boolean extendLeft(List<com.zennolia.xsrmservice.score.Intercept> paths, com.zennolia.xsrmservice.score.BeatTracker tracker, List<com.zennolia.xsrmservice.score.Intercept> output) {
        output.addAll(paths);
        boolean updated = false;
        com.zennolia.xsrmservice.score.Intercept curr = paths.get(0);
        // Runs only when the first match's frame index exceeds its segment index, then scores
        // every earlier frame down to 0 without stopping early.
        if (curr.startFrame > curr.endFrame) {
            double bestScore = curr.getScore();
            int endFrame = curr.endFrame;
            int startFrame = curr.startFrame;
            int expected = curr.expected;
            boolean changed = false;
            for (int start = startFrame - 1; start > -1; start--) {
                if (start >= 0 && start < this.frames.size()) {
                    com.zennolia.xsrmservice.score.Intercept candidate = scoreGroupWithNeighbors(this.frames.get(start), start, endFrame, expected, false);
                    double score2 = candidate.getScore();
                    // Ties count here, since a gain of exactly 0.001 is accepted, while
                    // extendMatches needs more than 0.001; the same balanced test then picks
                    // re-placing or clearing.
                    if (score2 - bestScore >= 0.001d) {
                        bestScore = score2;
                        curr = candidate;
                        curr.endFrame = endFrame;
                        curr.startFrame = start;
                        changed = true;
                    }
                }
            }
            if (changed) {
                int matched = 0;
                if (curr.leftSide == null || curr.leftSide.count != 0) {
                } else {
                    matched = 0 + 2;
                }
                if (curr.rightSide != null && curr.rightSide.count == 0) {
                    matched++;
                }
                if (matched != curr.expected) {
                    int offset = curr.endFrame - curr.startFrame;
                    placeItem(tracker, curr.endFrame, offset, offset);
                } else {
                    this.anchorsByIndex.remove(curr.endFrame);
                    tracker.removeEventAt(curr.endFrame);
                }
                output.set(0, curr);
                updated = true;
            }
        }
        return updated;
    }

    public int getWindowSize() {
        return this.windowSize;
    }

    /**
     * Scans frames downward from frameIndex minus one to just above end and returns the first, not
     * the best, whose average reaches the threshold against segment start.
     */
    protected com.zennolia.xsrmservice.score.Intercept findLeftMatch(int start, int end, int frameIndex, double threshold) {
        for (int i = frameIndex - 1; i > end; i--) {
            com.zennolia.xsrmservice.score.Intercept candidate = scoreGroupWithNeighbors(this.frames.get(i), i, start, this.windowSize, false);
            if (candidate.getAverage() >= threshold - 0.001d) {
                candidate.endFrame = start;
                candidate.startFrame = i;
                return candidate;
            }
        }
        return null;
    }
}
