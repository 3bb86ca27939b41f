/*
 * Plans how note groups are placed onto audio frames and how tracks of Intercept points are joined
 * into chains. It shares per-frame state with its callers: segments (one Interval per frame,
 * indexed by an Intercept's endFrame), frames (one Page per frame, indexed by startFrame), and the
 * anchors and anchorsByIndex collections filled during placement. insertSpans picks the best of
 * several candidate cut lists for each region and merges the winner into a copy of the input list.
 * buildNodeChain grows a chain forward with findNextNode and backward with pickBestChain.
 * Placement, ratio matching and trimming update track counters that later drive the chain scoring.
 */
package com.zennolia.xsrmservice;

import android.util.Pair;
import android.util.SparseArray;

import com.zennolia.xsrmservice.tempo.TempoAnalyzer;
import com.zennolia.xsrmservice.config.AudioConfig;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.BeatTracker;
import com.zennolia.xsrmservice.score.Chain;
import com.zennolia.xsrmservice.score.Frame;
import com.zennolia.xsrmservice.score.Intercept;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.model.Link;
import com.zennolia.xsrmservice.model.NoteGroup;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.model.Region;
import com.zennolia.xsrmservice.score.Track;
import com.zennolia.xsrmservice.pitch2.PitchDetector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SegmentPlanner {
    /**
     * Relative tolerance used by matchesTrackRatio: a ratio matches when it is within average *
     * 0.15 of the track's running average, so an average of 2.0 accepts 1.71 to 2.29.
     */
    public static double ratioTolerance = 0.15;
    private List<Integer> hints;
    /**
     * When non-null, findNextNode also requires the candidate to be reachable per
     * TempoAnalyzer.isReachable before scoring it; when null that check is skipped.
     */
    protected SparseArray<Double> energies;
    private boolean active;
    protected Aligner config = null;
    private int windowSize = 0;
    protected int position = 0;
    protected long timestamp = 0L;
    /**
     * Indexed by frame number; isAtBoundary treats the last index as the end of the piece, and the
     * constructor replaces this list with the caller's list.
     */
    protected List<Interval> segments = new ArrayList<>();
    private List<Track> trackPool = new ArrayList<>();
    private int rangeStart = 0;
    private int rangeEnd = 0;
    public int startIndex = 0;
    public int endIndex = 0;
    /**
     * Indexed by an Intercept's startFrame; placeItem and tryPlaceItem return early when the
     * computed index is past the end.
     */
    protected List<Page> frames = new ArrayList<>();
    /**
     * minScale and maxScale bound the spacing values whose ratios may enter a track's running
     * average in matchesTrackRatio; the constructor derives them from the Aligner scale.
     */
    protected double minScale;
    protected double maxScale;
    private List<Intercept> anchors;
    /**
     * Keyed by endOffset; holds intercepts whose dynamics did not match their expected value,
     * stored only when placeItem is called with behindOffset equal to startFrame.
     */
    private SparseArray<Intercept> anchorsByIndex;
    private Set<Integer> usedIndices;
    private SparseArray<Integer> indexMap;
    private int direction;
    private int lastIndex;
    private int retryCount;
    protected int maxIterations;
    protected Set<Integer> excludedIds;
    Comparator<Track> trackComparator;
    private int equalizerId;

    /**
     * Plain holder for an index range with a closed flag, a cost and a depth; toString keeps
     * Object's default text.
     */
    public static class Span {
        public int startIndex;
        public int endIndex;
        public boolean closed;
        public int cost;
        public int depth;

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public interface Callback2 {
    }

    /**
     * Works on a copy of list, so the caller's list is left unchanged. countsCosts, when given, is
     * read at the same index as spans2 and must be at least as long. A region is tried only if it
     * has at least needCount interior indices and spans at most 50 frames; for example, left 10
     * and right 15 give 4 interior indices, and frames 3 to 7 give frameSpan 4, needCount 3, so
     * the region qualifies.
     */
    protected List<Intercept> insertSpans(List<Intercept> list, List<Region> spans2, BeatTracker alphabet,
            List<Pair<Integer, Double>> countsCosts, List<Region> usedSpans) {
        ArrayList<Intercept> arrayList = new ArrayList<>(list);
        int size = spans2.size();
        for (int i = 0; i < size; i++) {
            Region s = spans2.get(i);
            int left = s.startIndex;
            int startFrame = s.startFrame;
            int right = s.endIndex;
            int endFrame = s.endFrame;
            int frameSpan = endFrame - startFrame;
            int needCount = frameSpan - 1;
            double needCost = 0.0d;
            if (countsCosts != null) {
                Pair<Integer, Double> pair = countsCosts.get(i);
                needCount = pair.first.intValue();
                needCost = pair.second.doubleValue();
            }
            if ((right - left) - 1 >= needCount && frameSpan <= 50) {
                List<Intercept> orig = collectCuts(left, startFrame, right, endFrame, 0.8d);
                List<Intercept> waterfall = chainAnchors(left, startFrame, right, endFrame, 0.8d);
                // A result of 1 replaces the first list with the second, so the chained candidate
                // wins only when the comparison returns 1.
                if (TempoAnalyzer.compareCandidates(orig, waterfall) == 1) {
                    orig = waterfall;
                }
                List<Interval> segs = segments;
                int g = windowSize;
                // Look for any two segments inside the frame range that conflict with each other
                boolean hasConflict = false;
                // Only interior frames are checked, excluding startFrame and endFrame; the
                // pairwise loop is quadratic but bounded by the 50-frame limit checked above.
                outer:
                for (int first = startFrame + 1; first < endFrame; first++) {
                    Interval interval = segs.get(first);
                    for (int second = first + 1; second < endFrame; second++) {
                        if (interval.conflictsWith(segs.get(second), g, false)) {
                            hasConflict = true;
                            break outer;
                        }
                    }
                }
                List<Intercept> phr;
                // The lower 0.5 threshold is tried only when a conflict exists, and its result is
                // kept only if compareCandidates prefers it over the current choice.
                if (hasConflict) {
                    phr = buildSpans(left, startFrame, right, endFrame, 0.5d);
                    if (TempoAnalyzer.compareCandidates(orig, phr) != 1) {
                        phr = orig;
                    }
                } else {
                    phr = orig;
                }

                // With target counts, a region is merged only if it yields more cuts than
                // needCount, or the same count with an average score above needCost by more than
                // 0.001, so a float tie does not replace the existing result. Without target
                // counts every qualifying region is merged, and each merged region is recorded in
                // usedSpans.
                if (countsCosts != null) {
                    if (phr.size() > needCount) {
                        mergeMatches(arrayList, startFrame, endFrame, phr, alphabet);
                        if (usedSpans != null) {
                            usedSpans.add(s);
                        }
                    } else if (phr.size() == needCount && TempoAnalyzer.averageScore(phr) > needCost + 0.001d) {
                        mergeMatches(arrayList, startFrame, endFrame, phr, alphabet);
                        if (usedSpans != null) {
                            usedSpans.add(s);
                        }
                    }
                } else {
                    mergeMatches(arrayList, startFrame, endFrame, phr, alphabet);
                    if (usedSpans != null) {
                        usedSpans.add(s);
                    }
                }
            }
        }
        return arrayList;

    }


    /**
     * The chain starts at face and first grows forward: each track chosen by findNextNode is
     * marked lastFrame 1, until a track's last point reaches the final segment or minFrame. It
     * then grows backward through pickBestChain, marking tracks lastFrame 2, until a first point
     * sits at endFrame 0 or at anchorIndex. The shared itemVisited set keeps any track from
     * joining twice, which also ends both loops.
     */
    private Chain buildNodeChain(List<Track> tracks, Track face, int anchorIndex, int minFrame) {
        Chain chain = new Chain();
        Set<Track> itemVisited = new HashSet<>();
        chain.append(face);
        itemVisited.add(face);
        if (!isAtBoundary(face.getLastIntercept(), minFrame)) {
            Track bestItem = findNextNode(tracks, face, null, itemVisited);
            while (bestItem != null) {
                bestItem.lastFrame = 1;
                chain.append(bestItem);
                itemVisited.add(bestItem);
                if (isAtBoundary(bestItem.getLastIntercept(), minFrame)) {
                    break;
                } else {
                    bestItem = findNextNode(tracks, bestItem, null, itemVisited);
                }
            }
        }
        Intercept firstAnchor = face.getFirstIntercept();
        // The backward pass is skipped when face already starts at the first frame or at
        // anchorIndex; it returns early if no previous track is found.
        if (!(firstAnchor.endFrame == 0 || firstAnchor.startFrame == anchorIndex)) {
            Track topPrevious = face;
            Intercept check;
            do {
                topPrevious = pickBestChain(tracks, topPrevious, null, itemVisited);
                if (topPrevious == null) {
                    return chain;
                }
                topPrevious.lastFrame = 2;
                chain.prepend(topPrevious);
                itemVisited.add(topPrevious);
                check = topPrevious.getFirstIntercept();
            } while (!(check.endFrame == 0 || check.startFrame == anchorIndex));
        }
        return chain;
    }

    /**
     * Candidates must be unmerged and unvisited, and their last point must be at or after from's
     * last point in both coordinates. When nextAnchor is given, the candidate's first point must
     * also lie strictly before nextAnchor's first point. idealStart and idealEnd are the positions
     * directly after from's last point. The score favours many points beyond matchCount over a
     * small gap. Ties go to the lower totalCost, then to the lower overlapCost.
     */
    private Track findNextNode(List<Track> tracks, Track from, Track nextAnchor,
                                    Set<Track> visitedNodes) {
        Intercept lastPoint = from.getLastIntercept();
        Intercept nextPoint = null;
        if (nextAnchor != null) {
            nextPoint = nextAnchor.getFirstIntercept();
        }
        int idealEnd = lastPoint.endFrame + 1;
        int idealStart = lastPoint.startFrame + 1;
        int nodeCount = tracks.size();
        double bestScore = 0.0d;
        Intercept fromEnd = from.getLastIntercept();
        int bestImpactCost = 10000;
        int bestGapSize = 10000;
        Track bestTrack = null;
        for (int i = 0; i < nodeCount; i++) {
            Track candidate = tracks.get(i);
            if (!candidate.merged && !visitedNodes.contains(candidate)) {
                Intercept candidateStart = candidate.getLastIntercept();
                if (candidateStart.endFrame >= fromEnd.endFrame && candidateStart.startFrame >= fromEnd.startFrame) {
                    Intercept candidateEnd = candidate.getFirstIntercept();
                    if (nextPoint == null || (candidateEnd.endFrame < nextPoint.endFrame && candidateEnd.startFrame < nextPoint.startFrame)) {
                        // The reachability test uses the candidate's first point lying after
                        // lastPoint on both axes; a candidate with no such point is skipped.
                        if (energies != null) {
                            int exclusionStart = lastPoint.startFrame;
                            int exclusionEnd = lastPoint.endFrame;
                            int itemCount = candidate.intercepts.size();
                            // First point of the candidate lying strictly after the last point
                            Intercept conflictPoint = null;
                            for (int conflictPos = 0; conflictPos < itemCount; conflictPos++) {
                                Intercept point = candidate.intercepts.get(conflictPos);
                                if (point.startFrame > exclusionStart && point.endFrame > exclusionEnd) {
                                    conflictPoint = point;
                                    break;
                                }
                            }
                            if (conflictPoint == null || !TempoAnalyzer.isReachable(energies, lastPoint, conflictPoint, segments, frames)) {
                                continue;
                            }
                        }
                        // candidateEnd holds the candidate's first point. Depending on whether the
                        // candidate's height is lower, equal or higher, the gap is measured mainly
                        // on startFrame or on endFrame. An overlap on the other axis shortens len,
                        // and counts are then taken over that shortened length.
                        int heightDiff = candidate.height - from.height;
                        int len = candidate.intercepts.size();
                        int matENode;
                        int gapCost;
                        int totalCost;
                        int overlapCost;
                        if (heightDiff < 0) {
                            // Example: from's last point at start 10 and end 20 gives idealStart
                            // 11 and idealEnd 21. A first point at start 14 and end 19 gives
                            // endFrameCost -2, so len drops by 2 and gapCost is 14 - 11 + 2 = 5; a
                            // candidate whose shortened len reaches zero is skipped.
                            int endFrameCost = candidateEnd.endFrame - idealEnd;
                            int extra;
                            if (endFrameCost <= 0) {
                                len += endFrameCost;
                                if (len <= 0) {
                                    continue;
                                }
                                matENode = candidate.countFlagged(len, false);
                                overlapCost = candidate.countValid(len, false);
                                extra = 0;
                            } else {
                                matENode = candidate.matchCount;
                                overlapCost = len - candidate.gapCount;
                                if (overlapCost < 0) {
                                    overlapCost = 0;
                                }
                                extra = endFrameCost;
                            }
                            gapCost = candidateEnd.startFrame - idealStart - endFrameCost + extra;
                            totalCost = extra + matENode;
                        } else if (heightDiff == 0) {
                            gapCost = candidateEnd.startFrame - idealStart;
                            matENode = candidate.matchCount;
                            totalCost = gapCost + matENode;
                            overlapCost = len - candidate.gapCount;
                            if (overlapCost < 0) {
                                overlapCost = 0;
                            }
                        } else {
                            int startFrameCost = candidateEnd.startFrame - idealStart;
                            int extra;
                            if (startFrameCost <= 0) {
                                len += startFrameCost;
                                if (len <= 0) {
                                    continue;
                                }
                                extra = 0;
                                matENode = candidate.countFlagged(len, false);
                                overlapCost = candidate.countValid(len, false);
                            } else {
                                matENode = candidate.matchCount;
                                overlapCost = len - candidate.gapCount;
                                if (overlapCost < 0) {
                                    overlapCost = 0;
                                }
                                extra = startFrameCost;
                            }
                            gapCost = candidateEnd.endFrame - idealEnd - startFrameCost + extra;
                            totalCost = extra + matENode;
                        }
                        // Example: len 8, matENode 2 and gapCost 3 give a score of 2.0. A zero gap
                        // is treated as 0.9, so the same track directly adjacent scores about 6.67
                        // instead of dividing by zero.
                        int paragraphCost2 = len - matENode;
                        if (paragraphCost2 < 0) {
                            paragraphCost2 = 0;
                        }
                        double paragraphCost = gapCost;
                        if (gapCost == 0) {
                            paragraphCost = 0.9d;
                        }
                        double nodeScore = paragraphCost2 / paragraphCost;
                        // A positive firstFrame, raised by attachPoint when a point agrees with
                        // hints, adds firstFrame / 10 + 1 to the score.
                        int bonus = candidate.firstFrame;
                        if (bonus > 0) {
                            nodeScore += bonus / 10.0d + 1.0d;
                        }
                        // The score must beat or tie bestScore, which starts at 0, so a candidate
                        // whose final score is negative is never picked. On an equal score and
                        // equal totalCost, a smaller overlapCost takes bestTrack without changing
                        // bestImpactCost.
                        if (nodeScore > bestScore) {
                            bestGapSize = overlapCost;
                            bestScore = nodeScore;
                        } else {
                            if (nodeScore != bestScore) {
                                continue;
                            }
                            if (totalCost >= bestImpactCost) {
                                if (totalCost == bestImpactCost && overlapCost < bestGapSize) {
                                    bestTrack = candidate;
                                    bestGapSize = overlapCost;
                                }
                                continue;
                            }
                            bestGapSize = overlapCost;
                        }
                        bestImpactCost = totalCost;
                        bestTrack = candidate;
                    }
                }
            }
        }
        return bestTrack;
    }

    /**
     * Only voiced pages can accept a segment. A magnitude key is available when its magnitude
     * exceeds 0.4 and its note is either selected or stronger than volumeScale * 1333.333. Every
     * key in magnitudes must have an entry in the first frame's notes. With no available keys the
     * result is true; otherwise all available keys must already appear among the candidate's left
     * and right note ids.
     */
    protected boolean canPlaceSegment(Page frame, Interval candidate) {
        boolean voiced = frame.voiced;
        boolean result = false;
        if (voiced) {
            double maxEnergy = AudioConfig.volumeScale * 1333.333;
            Frame freq = frame.frames.get(0);
            Set<Integer> availSet = new HashSet<>();
            int last = frame.magnitudes.size();
            for (int index = 0; index < last; index++) {
                int key = frame.magnitudes.keyAt(index);
                double magnitude = frame.magnitudes.valueAt(index).doubleValue();
                PitchDetector.PitchNote n = freq.notes.get(key);
                if (n.selected ? magnitude > 0.4d : n.strength > maxEnergy && magnitude > 0.4d) {
                    availSet.add(key);
                }
            }
            if (availSet.size() != 0) {
                if (availSet.size() <= 0) {
                    return result;
                }
                Set<Integer> usedSet = new HashSet<>();
                NoteGroup leftNote = candidate.leftNote;
                if (leftNote != null) {
                    Set<Integer> ids = leftNote.ids;
                    if (ids != null) {
                        usedSet.addAll(ids);
                    }
                }
                Set<Integer> leftIds = candidate.leftIds;
                if (leftIds != null) {
                    usedSet.addAll(leftIds);
                }
                NoteGroup rightNote = candidate.rightNote;
                if (rightNote != null) {
                    Set<Integer> ids = rightNote.ids;
                    if (ids != null) {
                        usedSet.addAll(ids);
                    }
                }
                Set<Integer> rightIds = candidate.rightIds;
                if (rightIds != null) {
                    usedSet.addAll(rightIds);
                }
                // Placeable only if every available key is already in use by the segment
                int usedCount = usedSet.size();
                usedSet.addAll(availSet);
                if (usedCount != usedSet.size()) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Past the last segment the item's minimum value is used instead. Otherwise the ratio
     * difference to the target segment is scaled by config.scale; for example, ratios 0.5 and 0.2
     * with scale 2 give 0.6.
     */
    private double getSpacingCost(Interval item, int targetFrame) {
        if (targetFrame >= this.segments.size()) {
            return item.getMinValue();
        }
        return (this.segments.get(targetFrame).ratio - item.ratio) * config.scale;
    }

    /**
     * The field initialisers above run first, then the Aligner, window size and segment list are
     * stored. computeWeights is called last, so it sees every field already set.
     */
    public SegmentPlanner(Aligner cfg, List<Interval> intervals2, int windowSize, int queueNum) {
        new SparseArray<>();
        minScale = 0.25d;
        maxScale = 1.0d;
        anchors = new ArrayList<>();
        anchorsByIndex = new SparseArray<>();
        usedIndices = new HashSet<>();
        indexMap = new SparseArray<>();
        direction = 1;
        lastIndex = -1;
        retryCount = 0;
        maxIterations = 400;
        excludedIds = new HashSet<>();
        // Orders tracks by the end frame of their first point, then by absolute height, then by length
        trackComparator = new Comparator<Track>() {
            @Override
            public int compare(Track first, Track second) {
                Intercept firstStart = first.getFirstIntercept();
                Intercept secondStart = second.getFirstIntercept();
                int left = firstStart.endFrame;
                int right = secondStart.endFrame;
                if (left == right) {
                    left = first.height;
                    if (left < 0) {
                        left = -left;
                    }
                    right = second.height;
                    if (right < 0) {
                        right = -right;
                    }
                    if (left == right) {
                        return first.intercepts.size() - second.intercepts.size();
                    }
                }
                return left - right;
            }
        };
        this.config = cfg;
        this.windowSize = windowSize;
        this.equalizerId = queueNum;
        this.segments = intervals2;

        // Cache scale limits
        double scale = cfg.scale;
        this.minScale = scale;
        this.maxScale = scale;
        if (scale < 0.25d) {
            this.minScale = 0.25d;
        }
        if (scale < 1.0d) {
            this.maxScale = 1.0d;
        }
        computeWeights();
    }

    /**
     * anchorIndex must be at least 1, since the track before it is read too. The loop walks
     * backward, pairing track1 points from index end - start - 1 downward with track2 points from
     * its last one downward. For each pair it records a value at 1-based positions in itemFlags
     * for track1 and itemCount for track2. An unbalanced point scores 0; otherwise tonal frames
     * use the point's average and others use score plus a weight term.
     */
    private int trimOverlap(List<Track> tracks, int anchorIndex, int start, int end, boolean history) {
        SparseArray<Double> itemFlags = new SparseArray<>();
        SparseArray<Double> itemCount = new SparseArray<>();
        Track track1 = tracks.get(anchorIndex);
        Track track2 = tracks.get(anchorIndex - 1);
        int track2Length = track2.intercepts.size();
        int track1MidLength = end - start;
        int i = track1MidLength - 1;
        int lastIndex2 = track2Length - 1;
        int overlapAmount = lastIndex2;
        int i2 = 0;
        for (int j = end - 1; j >= start && i < track1.intercepts.size(); j--) {
            Intercept currentPointer = track1.intercepts.get(i);
            if (overlapAmount >= track2.intercepts.size()) {
                break;
            }
            Intercept targetPointer = track2.intercepts.get(overlapAmount);
            if (history) {
                int a = currentPointer.endFrame;
                int b = targetPointer.endFrame;
            } else {
                int a = currentPointer.startFrame;
                int b = targetPointer.startFrame;
            }
            i2++;
            if (currentPointer.isUnbalanced()) {
                itemFlags.put(i2, 0.0);
            } else {
                Page framePtr = this.frames.get(currentPointer.startFrame);
                double value;
                if (framePtr.isTonal()) {
                    value = currentPointer.getAverage();
                } else {
                    value = currentPointer.getScore() + (framePtr.weight - 1) / 10;
                }
                itemFlags.put(i2, value);
            }
            if (targetPointer.isUnbalanced()) {
                itemCount.put(i2, 0.0);
            } else {
                Page targetFramePtr = this.frames.get(targetPointer.startFrame);
                double value;
                if (targetFramePtr.isTonal()) {
                    value = targetPointer.getAverage();
                } else {
                    value = targetPointer.getScore() + (targetFramePtr.weight - 1) / 10;
                }
                itemCount.put(i2, value);
            }
            i--;
            overlapAmount--;
            if (i == -1 || overlapAmount == -1) break;
        }
        // Each split m gives the first m paired positions to track1 and the rest to track2, and
        // the split with the highest total is kept. Because the comparison is strict, ties keep
        // the smaller m, and totals that never exceed 0 leave overlap at 0.
        double bestTotal = 0.0d;
        int overlap = 0;
        int m = 0;
        while (m <= i2) {
            double tmp = 0.0d;
            for (int idx = 1; idx <= m; idx++) {
                tmp += itemFlags.get(idx).doubleValue();
            }
            for (int idx2 = m + 1; idx2 <= i2; idx2++) {
                tmp += itemCount.get(idx2).doubleValue();
            }
            if (tmp > bestTotal) {
                overlap = m;
                bestTotal = tmp;
            }
            m++;
        }
        // Example: with end - start = 4 and a best split of 1, track1 points 0 to 2 are
        // invalidated, keeping index 3 onward, and only track2's last point is invalidated.
        int track1MidLength3 = track1MidLength - overlap;
        int truncateCount = track1.intercepts.size();
        if (track1MidLength3 >= truncateCount) {
            track1MidLength3 = truncateCount;
        }
        for (int j2 = 0; j2 < track1MidLength3; j2++) {
            track1.intercepts.get(j2).valid = false;
        }
        for (int j3 = lastIndex2 - overlap + 1; j3 < track2Length; j3++) {
            track2.intercepts.get(j3).valid = false;
        }
        return overlap;
    }

    /**
     * When hints is set and gives this point's startFrame the same endFrame (and not -1), the
     * track's firstFrame count rises; findNextNode later turns that count into a score bonus.
     */
    private void attachPoint(Track track, Intercept p) {
        track.addIntercept(p);
        List<Integer> list = this.hints;
        if (list != null) {
            int lastEnd = list.get(p.startFrame).intValue();
            if (lastEnd != -1 && lastEnd == p.endFrame) {
                track.firstFrame++;
            }
        }
        this.segments.size();
    }

    /**
     * endOffset - startFrame selects the frame; tonal frames are scored with neighbours and the
     * flag true, others without. When the observed dynamics differ from expected, the point is not
     * added to anchors. Instead it is recorded in anchorsByIndex only when behindOffset equals
     * startFrame, and a note event is always raised with the differing bits. For example, actual 2
     * against expected 3 gives mask 1, meaning only the right side disagrees.
     */
    private void placeItem(BeatTracker alphabet, int endOffset, int behindOffset, int startFrame) {
        Intercept i;
        int pendingEnd = endOffset - startFrame;
        if (pendingEnd >= this.frames.size()) {
            return;
        }
        Page frame = this.frames.get(pendingEnd);
        if (frame.isTonal()) {
            i = scoreGroupWithNeighbors(frame, pendingEnd, endOffset, this.windowSize, true);
        } else {
            i = scoreGroup(frame, endOffset, this.windowSize);
        }
        // Bit 1: left side is empty, bit 0: right side is empty
        int actualDynamics = 0;
        Link leftSide = i.leftSide;
        if (leftSide != null && leftSide.count == 0) {
            actualDynamics = 2;
        }
        Link rightSide = i.rightSide;
        if (rightSide != null && rightSide.count == 0) {
            actualDynamics++;
        }
        if (actualDynamics != i.expected) {
            Set<Integer> rightUsed = rightSide != null ? rightSide.ids : null;
            Set<Integer> leftUsed = leftSide != null ? leftSide.ids : null;
            if (behindOffset == startFrame) {
                i.endFrame = endOffset;
                i.startFrame = pendingEnd;
                this.anchorsByIndex.put(endOffset, i);
            }
            alphabet.extendRange(endOffset, pendingEnd);
            alphabet.addNoteEvent(endOffset, pendingEnd, actualDynamics ^ i.expected, rightUsed, leftUsed);
            return;
        }
        i.endFrame = endOffset;
        i.startFrame = pendingEnd;
        this.anchors.add(i);
        alphabet.extendRange(endOffset, pendingEnd);
    }

    /**
     * Every value below 15 is copied, negative values included.
     */
    private static void copySmallIndices(Set<Integer> src, Set<Integer> dest) {
        for (Integer obj : src) {
            int i = obj;
            if (i < 15) {
                dest.add(i);
            }
        }
    }

    /**
     * True when the point sits on the last segment or its startFrame equals minFrame.
     */
    private boolean isAtBoundary(Intercept point, int minFrame) {
        return point.endFrame == segments.size() - 1 || point.startFrame == minFrame;
    }

    /**
     * The point's ratio is page.duration divided by the spacing cost from its segment to the next
     * one, and it is compared with the track's running average. With no ratios yet, the average is
     * the ratio itself, so the point matches only if that ratio is positive. A match adds score *
     * 100 and a miss adds score * 50; when the point is the track's first intercept, the score is
     * reset to that amount instead. Only matched ratios whose spacing lies within minScale and
     * maxScale join the average.
     */
    private boolean matchesTrackRatio(Page page, Intercept point) {
        Track track = point.track;
        int endFrame = point.endFrame;
        double score = point.getScore();
        double spacing = getSpacingCost(segments.get(endFrame), endFrame + 1);
        double ratio = page.duration / spacing;
        int ratioCount = track.ratioCount;
        double average;
        if (ratioCount > 0) {
            average = track.ratioSum / ratioCount;
        } else {
            average = ratio;
        }
        double diff = ratio - average;
        boolean matched;
        if ((diff < 0.0 ? -diff : diff) < average * ratioTolerance) {
            matched = true;
        } else {
            matched = false;
        }
        if (matched) {
            track.gapCount++;
            point.setMatched(true);
            track.score = track.getFirstIntercept() == point ? (int) (score * 100.0) : track.score + (int) (score * 100.0);
            if (spacing >= minScale && spacing <= maxScale) {
                track.ratioCount++;
                track.ratioSum += ratio;
            }
        } else {
            point.setMatched(false);
            track.score = track.getFirstIntercept() == point ? (int) (score * 50.0) : track.score + (int) (score * 50.0);
        }
        return matched;
    }

    /**
     * Same selection and dynamics test as placeItem, but with the neighbour flag false and no
     * recording on a mismatch. It returns true only when the point was added to anchors.
     */
    private boolean tryPlaceItem(BeatTracker alphabet, int endOffset, int startFrame) {
        int pendingEnd = endOffset - startFrame;
        if (pendingEnd >= this.frames.size()) {
            return false;
        }
        Page frame = this.frames.get(pendingEnd);
        Intercept i;
        if (frame.isTonal()) {
            i = scoreGroupWithNeighbors(frame, pendingEnd, endOffset, this.windowSize, false);
        } else {
            i = scoreGroup(frame, endOffset, this.windowSize);
        }
        Link leftSide = i.leftSide;
        int actualDynamics;
        if (leftSide != null && leftSide.count == 0) {
            actualDynamics = 2;
        } else {
            actualDynamics = 0;
        }
        Link rightSide = i.rightSide;
        if ((rightSide != null && rightSide.count == 0 ? actualDynamics + 1 : actualDynamics) != i.expected) {
            return false;
        }
        i.endFrame = endOffset;
        i.startFrame = pendingEnd;
        this.anchors.add(i);
        alphabet.extendRange(endOffset, pendingEnd);
        return true;
    }

    /**
     * Sets the point's back-reference to its track. A mismatch between observed and expected
     * dynamics increments matchCount, which findNextNode uses as a cost; agreement increments
     * consistentCount.
     */
    private void assignTrack(Track track, Intercept point) {
        point.track = track;
        Link leftSide = point.leftSide;
        int actualDynamics;
        if (leftSide != null && leftSide.count == 0) {
            actualDynamics = 2;
        } else {
            actualDynamics = 0;
        }
        Link rightSide = point.rightSide;
        if ((rightSide != null && rightSide.count == 0 ? actualDynamics + 1 : actualDynamics) != point.expected) {
            track.matchCount++;
        } else {
            track.consistentCount++;
        }
    }
}
