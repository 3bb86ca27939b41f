/*
 * Matches each pushed page against a window of score intervals, stores the good matches per page
 * in candidatesByStart, and grows chains (Track) from them while keeping the longest, best-quality
 * chain in bestSize, bestScore and bestChain. Pages must be pushed in order, because a page's
 * index is the number of pages already held in frames. Once enough pages have matches and the last
 * two segments are matched, pushMeasure selects a set of chains, builds a plan from their time
 * range and emits it, then removes or releases those chains. realignSegments reruns a nested
 * planner over sub-spans and merges the page-to-segment pairs it leaves in keyToValue and
 * pendingEdits. bridgeGaps fills skipped segments between consecutive path nodes.
 */
package com.zennolia.xsrmservice;

import android.util.SparseArray;

import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.BeatTracker;
import com.zennolia.xsrmservice.score.CompletePath;
import com.zennolia.xsrmservice.score.GenerationState;
import com.zennolia.xsrmservice.score.Intercept;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.PlanStats;
import com.zennolia.xsrmservice.score.SegmentMatch;
import com.zennolia.xsrmservice.score.Side;
import com.zennolia.xsrmservice.score.TimeRange;
import com.zennolia.xsrmservice.score.Track;
import com.zennolia.xsrmservice.score.TrackCursor;
import com.zennolia.xsrmservice.tempo.TempoAnalyzer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Segment planner: matches incoming pages against the score intervals, keeps
 * chains of matches and generates a plan once a segment is complete.
 */
public class SegmentPlanner {
    /**
     * Given to a nested planner as config.primary == config.secondary, just before emitSegment is
     * called on it.
     */
    private boolean active;
    /**
     * Window radius, in segments, used by pushMeasure when spans is null.
     */
    private int searchRadius;
    /**
     * Per-page search windows, indexed by page; pushMeasure pads the list with copies of its last
     * entry, so it must hold at least one entry when set.
     */
    private List<Span> spans;
    protected boolean clampEnabled;
    protected Callback2 callback;
    /**
     * Result of a nested run: keys are pages and values are segments, both relative to the span
     * start. Cleared before each nested run, so a run that leaves it unset merges nothing.
     */
    protected SparseArray<Integer> keyToValue;
    protected List<BeatEvent> pendingEdits;
    protected long startTime;
    /**
     * hitCount, candidateCount and changeCount describe the current span and are recomputed just
     * before each nested run.
     */
    protected int hitCount;
    protected int candidateCount;
    protected int changeCount;
    /**
     * Known weights keyed by segment relative to a span; key -1 holds the span tempo.
     */
    protected SparseArray<Double> costs;
    private boolean enabled;

    // configuration
    protected Aligner config = null;
    private int lookahead = 0;

    protected int count = 0;
    protected long startTime2 = 0L;
    protected List<Interval> segments2 = new ArrayList<>();
    /**
     * Page index to (segment index to match); each page's inner map is filled in increasing
     * segment order.
     */
    protected SparseArray<SparseArray<Intercept>> candidatesByStart = new SparseArray<>();
    private List<Track> chains = new ArrayList<>();
    /**
     * Pages before this index are ignored when chains are gathered for generation.
     */
    private int cursor = 0;
    /**
     * Number of pushed pages that produced at least one match; used in the generation ratio.
     */
    private int counter = 0;
    public int bestSize = 0;
    public int bestScore = 0;
    public Track bestChain = null;
    private boolean allowExtend = false;
    private boolean finished = false;
    protected PlanHost host = null;
    protected List<Page> frames = new ArrayList<>();
    protected int mode = 0;
    private XSServiceEnums.PerformMode mode2 = XSServiceEnums.PerformMode.MUSIC_PERFORM_AI;
    protected boolean allowGeneration = true;
    protected double tempoScale;
    /**
     * Keyed by segment index; entries are removed whenever the tracker event at the same segment
     * is removed or cleared.
     */
    private SparseArray<Intercept> anchorsByIndex;
    /**
     * Page indices whose mapped segments are dropped instead of merged.
     */
    protected Set<Integer> excludedIndices;
    private int mode3;

    public interface Callback2 {
    }

    /**
     * Search window for one page: startIndex offsets the window centre from the page index and
     * endIndex is its radius, unless closed is set, in which case cost and depth are the first and
     * last segment searched.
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

    /**
     * Realigns parts of a path by running a nested planner on each matched span.
     *
     * @param originalPath  The original list of path nodes.
     * @param newTransients The spans of pages and segments to realign.
     * @param beats         The tracker whose events are updated with the new alignment.
     * @param withScores    Whether the known weights and the span tempo are passed to the nested planner.
     * @return The realigned path.
     */
    protected List<Intercept> realignSegments(List<Intercept> originalPath,
                                              List<SegmentMatch> newTransients,
                                              BeatTracker beats,
                                              boolean withScores) {

        // result starts as a shallow copy, so appending to it leaves originalPath itself
        // unchanged.
        List<Intercept> result = new ArrayList<>(originalPath);

        for (SegmentMatch h : newTransients) {
            // Pages run from pageStart up to pageEnd and segments from segStart up to segEnd, both
            // end-exclusive as subList takes them.
            int left = h.pageStart;
            int right = h.segStart;
            int leftUpper = h.pageEnd;
            int rightUpper = h.segEnd;
            List<Page> segmentFrames = frames.subList(left, leftUpper);
            List<Interval> segmentSegments = segments2.subList(right, rightUpper);

            SparseArray<Double> action = null;
            if (withScores) {
                SparseArray<Double> costs = new SparseArray<>();

                // known weights inside the span, keyed by segment relative to the span start
                for (int i = 0; i < originalPath.size(); i++) {
                    Intercept a = originalPath.get(i);
                    if (a.segmentIndex >= right && a.segmentIndex <= rightUpper) {
                        double weight = a.weight;
                        if (weight > 0.0) {
                            costs.put(a.segmentIndex - right, weight);
                        }
                    }
                }

                // key -1 holds the average tempo of the span in beats per minute
                double adjustment = (segmentSegments.get(segmentSegments.size() - 1).tick
                        - segmentSegments.get(0).tick) / 480.0;
                double quarterBPM = 60.0 * adjustment
                        / ((segmentFrames.get(segmentFrames.size() - 1).startMs - segmentFrames.get(0).startMs) / 1000.0);
                costs.put(-1, quarterBPM);

                action = costs;
            }
            // skip spans with more than 10% missing pages, fewer than 4 or more than 200 segments
            if (segmentFrames.size() < (rightUpper - right) * 0.9 || (rightUpper - right) < 4 || (rightUpper - right) > 200) {
                continue;
            }

            // Cleared so a result left from an earlier span is never merged into this one.
            keyToValue = null;
            pendingEdits = null;

            {
                // hitCount counts the span's segments that already have a note position in the
                // tracker.
                HashSet<Integer> alreadyProv = new HashSet<>(beats.getNotePositions());

                int hits = 0;
                for (int i = right; i < rightUpper; i++) {
                    if (alreadyProv.contains(i)) {
                        hits++;
                    }
                }
                hitCount = hits;

                // changeCount adds up the extra and removed set sizes of the type 6 events whose
                // state is not -2 and whose position lies in the span.
                int changes = 0;
                int size = beats.eventMap.size();
                for (int i = 0; i < size; i++) {
                    BeatEvent tr = beats.eventMap.valueAt(i);
                    if (tr.state != -2 && tr.type == 6) {
                        int position = tr.getPosition();
                        if (position >= right && position < rightUpper) {
                            Set<Integer> ii = tr.extraSet;
                            if (ii != null) {
                                changes += ii.size();
                            }
                            ii = tr.removedSet;
                            if (ii != null) {
                                changes += ii.size();
                            }
                        }
                    }
                }
                changeCount = changes;

                candidateCount = beats.countMissingBeats(right, rightUpper);
            }
            startTime = System.currentTimeMillis();

            // a nested planner aligns the span alone and reports back through the callback
            SegmentPlanner n = new SegmentPlanner(config, segmentSegments, lookahead, mode3);
            n.callback = new ParentListener(this);
            n.mode2 = mode2;
            n.mode = 0;
            n.enabled = false;
            n.clampEnabled = true;
            // Example: 30 segments and 28 pages give a target size of 15.
            int step = Math.max(segmentSegments.size(), segmentFrames.size());
            n.setTargetSize(step / 2);
            if (action != null) {
                n.costs = action;
            }
            // Pages are pushed in span order, so the nested page indices run from 0 and line up
            // with key - left.
            for (int i = 0; i < segmentFrames.size(); i++) {
                n.pushMeasure(segmentFrames.get(i));
            }
            n.active = config.primary == config.secondary;
            n.emitSegment(-1, true);

            if (keyToValue != null && pendingEdits != null) {
                // merge the nested result into the whole path
                int first = keyToValue.valueAt(0);
                result = mergeMatches(result, first + right,
                        keyToValue.valueAt(keyToValue.size() - 1) + right, beats);

                SparseArray<Integer> valid = keyToValue;
                List<BeatEvent> incoming = pendingEdits;

                // keyToValue maps pages of the span to segments of the span
                int size = valid.size();
                for (int i = 0; i < size; i++) {
                    int boom = valid.keyAt(i);
                    int range = valid.valueAt(i);
                    int addition = boom + left;
                    int desf = range + right;
                    // An excluded page removes the anchor and event at its segment and adds
                    // nothing to the result.
                    if (excludedIndices.contains(addition)) {
                        anchorsByIndex.remove(desf);
                        beats.removeEventAt(desf);
                        continue;
                    }

                    // Rescored against the whole page list, so neighbour pages outside the span
                    // count too.
                    Intercept action5 = scoreGroupWithNeighbors(frames.get(addition), addition, desf, lookahead, false);
                    action5.frameIndex = addition;
                    action5.segmentIndex = desf;

                    // A balanced match needs no event; otherwise an event is placed with the
                    // segment-minus-page offset, for example segment 50 and page 47 give 3.
                    if (action5.isBalanced()) {
                        anchorsByIndex.remove(desf);
                        beats.removeEventAt(desf);
                    } else {
                        int fin = action5.segmentIndex;
                        placeItem(beats, fin, fin - action5.frameIndex, fin - action5.frameIndex);
                    }

                    // Every merged match is appended at the end, so result is unordered until the
                    // sort below.
                    result.add(action5);
                }

                // copy the events of the nested tracker back, shifted to the whole path
                size = incoming.size();
                for (int i = 0; i < size; i++) {
                    BeatEvent tr = incoming.get(i);
                    if (tr.type == 7) {
                        addCandidate(beats, right + tr.position, tr.value + left, lookahead);
                    } else if (tr.type == 5) {
                        beats.addMissingBeat(right + tr.position, tr.value + left, lookahead);
                    } else if (tr.type == 3) {
                        int fin = right + tr.position;
                        int el = tr.value + left;
                        if (!segments2.get(fin).hasResult(lookahead)) {
                            beats.addFasterThanBeat(fin, el, lookahead);
                        }
                    } else if (tr.type == 4) {
                        int fin = right + tr.position;
                        int el = tr.value + left;
                        int span = tr.span;
                        if (!segments2.get(fin).hasResult(lookahead)) {
                            beats.addSlowerThanBeat(fin, el, lookahead, span);
                        }
                    }
                }

                // Restores tick order after the appends above.
                TempoAnalyzer.sortByTick(result);
            }
        }

        return result;
    }

    /**
     * Offset of the best chain: its quality plus the quality of the chains at the same
     * height that start before it.
     *
     * @param min the number of chains to look at
     * @return the offset of the best chain, or 0 if there is none
     */
    public int getChainOffset(int min) {
        // Only chains 0 to min - 1 are looked at, so min must not exceed chains.size(), and each
        // of those chains must have a first match.
        if (bestChain != null) {
            int sum = 0;
            Intercept h = bestChain.getFirstIntercept();
            if (h != null) {
                int start = bestChain.height;
                for (int i = 0; i < min; i++) {
                    Track cs = chains.get(i);
                    if (cs.height == start && cs.getFirstIntercept().frameIndex < h.frameIndex) {
                        // Example: bestScore 300 and two earlier-starting chains at the same
                        // height with quality 50 and 70 give 420.
                        sum += cs.quality;
                    }
                }
            }
            return bestScore + sum;
        }
        return 0;
    }

    /**
     * Consolidates a sequence of nodes by filling in missing links with the best available candidates.
     *
     * @param nodes   The list of nodes to link.
     * @param beats   The tracker whose events are updated.
     * @param longPos Whether candidates whose side counts exceed their side levels are accepted.
     * @param result  The list where the connected nodes will be saved.
     * @return true if any connections were made.
     */
    protected boolean bridgeGaps(List<Intercept> nodes, BeatTracker beats, boolean longPos, List<Intercept> result) {
        boolean changed = false;
        // Each left node is written before any filled nodes, and the right node is written as the
        // next pair's left, so result stays in node order.
        for (int i = 0; i < nodes.size() - 1; i++) {
            Intercept left = nodes.get(i);
            Intercept right = nodes.get(i + 1);
            result.add(left);
            // A gap is filled only when both a segment and a page lie strictly between the two
            // nodes.
            if (right.segmentIndex - left.segmentIndex > 1 && right.frameIndex - left.frameIndex > 1) {
                int index = left.segmentIndex + 1;
                // i2 is the first page still free; it moves past each chosen page, so filled nodes
                // take strictly increasing pages.
                int i2 = left.frameIndex + 1;
                // Searches the best element to place in the middle
                for (int y = index; y < right.segmentIndex; y++) {
                    Intercept best = null;
                    // Starting at 0 means a match whose score is not above zero is never chosen.
                    double bestScore = 0;
                    for (int yy = i2; yy < right.frameIndex; yy++) {
                        if (!(yy < 0 || yy >= frames.size())) {

                            Intercept action = scoreGroupWithNeighbors(frames.get(yy), yy, y, lookahead, false);
                            action.segmentIndex = y;
                            action.frameIndex = yy;

                            // With longPos a candidate needs at least one side whose count exceeds
                            // that side's level.
                            if (longPos) {
                                int length = 0;
                                Side n1 = action.leftSide;
                                if (n1 != null && action.leftCount > n1.level) {
                                    length++;
                                }
                                n1 = action.rightSide;
                                if (n1 != null && action.rightCount > n1.level) {
                                    length++;
                                }
                                if (length == 0) {
                                    continue;
                                }
                                double score = action.getScore();
                                if (score > bestScore) {
                                    bestScore = score;
                                    best = action;
                                }
                            } else {
                                // left side counts 2, right side counts 1
                                int length = 0;
                                Side n1 = action.leftSide;
                                if (n1 != null && n1.level == 0) {
                                    length += 2;
                                }
                                n1 = action.rightSide;
                                if (n1 != null && n1.level == 0) {
                                    length++;
                                }
                                if (length != action.sideMask) {
                                    continue;
                                }
                                double score = action.getScore();
                                if (score > bestScore) {
                                    bestScore = score;
                                    best = action;
                                }
                            }
                        }
                    }
                    // Any earlier anchor and event at the chosen segment are cleared before the
                    // new one is placed.
                    if (best != null) {
                        anchorsByIndex.remove(best.segmentIndex);
                        beats.clearEvent(best.segmentIndex);
                    }
                    if (best != null) {
                        result.add(best);

                        int length = 0;
                        Side n1 = best.leftSide;
                        if (n1 != null && n1.level == 0) {
                            length += 2;
                        }
                        n1 = best.rightSide;
                        if (n1 != null && n1.level == 0) {
                            length++;
                        }

                        // A mismatched side code places an event with the segment-minus-page
                        // offset; a matching code removes the event instead.
                        if (length != best.sideMask) {
                            int final2 = best.segmentIndex;
                            placeItem(beats, final2, final2 - best.frameIndex, final2 - best.frameIndex);
                        } else {
                            anchorsByIndex.remove(best.segmentIndex);
                            beats.removeEventAt(best.segmentIndex);
                        }

                        i2 = best.frameIndex + 1;
                        changed = true;
                        // With no pages left before the right node, the remaining segments of this
                        // gap stay empty.
                        if (i2 >= right.frameIndex) {
                            break;
                        }
                    }
                }

            }
        }
        // nodes must hold at least one entry; the last node is added here because the loop only
        // writes left nodes.
        result.add(nodes.get(nodes.size() - 1));
        return changed;
    }

    /**
     * Processes a new page and updates the candidates, chains and plans.
     *
     * @param input The new page to process.
     * @return Information about the chains and the generation caused by this page.
     */
    public GenerationState pushMeasure(final Page input) {

        final Page page = input;
        // The page's index is the number of pages already held.
        final int segmentFrame = frames.size();
        frames.add(page);

        GenerationState runner = new GenerationState();

        final int segmentSize = segments2.size();
        // search window: center leftLimit, radius rightLimit
        int leftLimit;
        int rightLimit = searchRadius;
        {
            if (spans != null) {
                // extend the span list with copies of its last entry
                while (segmentFrame >= spans.size()) {
                    int count = segmentFrame + 1 - spans.size();
                    Span lastLastSegment = spans.get(spans.size() - 1);
                    int X = 0;
                    while (X < count) {
                        Span segment = new Span();
                        segment.startIndex = lastLastSegment.startIndex;
                        segment.endIndex = lastLastSegment.endIndex;
                        spans.add(segment);
                        X++;
                    }
                }

                Span segment = spans.get(segmentFrame);
                // Window centre: the span offset plus the page index; without spans the centre is
                // the page index itself.
                leftLimit = segment.startIndex + segmentFrame;
                rightLimit = segment.endIndex;
            } else {
                leftLimit = segmentFrame;
            }

            // Window is [centre - radius, centre + radius). Example: centre 10, radius 4 gives
            // segments 6 to 13.
            int leftLimit2 = leftLimit - rightLimit;
            int rightLimit2 = leftLimit + rightLimit;

            if (spans != null) {
                Span segment = spans.get(segmentFrame);
                if (segment.closed) {
                    // explicit bounds replace the window
                    leftLimit2 = segment.cost;
                    rightLimit2 = segment.depth + 1;
                }
            }

            // Clamping keeps at least radius segments when the window overruns the end. Example:
            // 20 segments, window 17 to 25, radius 4 gives 16 to 20.
            if (leftLimit2 < 0) {
                leftLimit2 = 0;
            }
            if (leftLimit2 >= segmentSize) {
                leftLimit2 = segmentSize - rightLimit;
                if (leftLimit2 < 0) {
                    leftLimit2 = 0;
                }
            }
            if (rightLimit2 > segmentSize) {
                int lower = segmentSize - rightLimit;
                if (lower < leftLimit2) {
                    leftLimit2 = lower;
                }
                if (leftLimit2 < 0) {
                    leftLimit2 = 0;
                }
                rightLimit2 = segmentSize;
            }

            // score the page against each segment of the window
            for (int j = leftLimit2; j < rightLimit2; j++) {

                Interval segment = segments2.get(j);
                // Segments without data are never scored.
                if (!segment.hasAnyData()) {
                    continue;
                }

                Intercept action;
                // Marked pages are scored together with their neighbours; others are scored alone.
                if (page.isMarked()) {
                    action = scoreGroupWithNeighbors(page, segmentFrame, j, lookahead, false);
                } else {
                    action = scoreGroup(page, j, lookahead);
                }

                // only good enough matches are kept
                if (action != null && action.getScore() > 0.6) {

                    action.frameIndex = segmentFrame;
                    action.segmentIndex = j;
                    SparseArray<Intercept> jChains = candidatesByStart.get(segmentFrame);
                    if (jChains == null) {
                        jChains = new SparseArray<>();
                        candidatesByStart.put(segmentFrame, jChains);
                    }
                    // append suits these increasing segment indices, as j only grows in this loop.
                    jChains.append(j, action);

                    // When bit 0x10 of config.flags is set, matches on marked segments are stored
                    // but not attached to a cluster.
                    boolean allowImplicitPath = (config.flags & 0x10) != 0;

                    if (!allowImplicitPath || !segment.marked) {
                        // Each attach overwrites ready, so it reflects the last attached match of
                        // this page.
                        runner.ready = attachToCluster(action);
                    }
                }
            }
        }

        {
            // update the transitions of the previous page's matches
            {
                // The previous page's transition statistics are updated only after this page's
                // matches have been attached.
                int left = segmentFrame - 1;
                if (left >= 0) {
                    SparseArray<Intercept> jChains = candidatesByStart.get(left);
                    if (jChains != null) {
                        Page lPage = frames.get(left);
                        int size = jChains.size();
                        for (int i = 0; i < size; i++) {
                            Intercept h = jChains.valueAt(i);
                            if (h.track != null) {
                                updateTransitionStats(lPage, h);
                            }
                        }
                    }
                }
            }

            // matches of this page either extend a chain or start a new one
            SparseArray<Intercept> jChains = candidatesByStart.get(segmentFrame);
            if (jChains != null) {

                int size = jChains.size();
                for (int i = 0; i < size; i++) {

                    Intercept h = jChains.valueAt(i);

                    // A linked match extended an existing chain; that chain becomes the best one
                    // when its average hits exceed 0.8 and it is longer, or equally long with
                    // higher quality.
                    if (h.linked) {
                        Track ci = h.track;
                        int j = ci.intercepts.size();
                        if (ci.getAverageHits() > 0.8) {
                            if (j > bestSize) {
                                bestSize = j;
                                bestScore = ci.quality;
                                bestChain = ci;
                                runner.track = ci;
                            } else if (j == bestSize) {
                                if (ci.quality > bestScore) {
                                    bestScore = ci.quality;
                                    bestChain = ci;
                                    runner.track = ci;
                                }

                            }
                        }
                        continue;
                    }

                    // An unlinked match starts a new one-match chain.
                    Interval segment = segments2.get(h.segmentIndex);
                    double transitionContinuity = h.getScore();

                    int next = h.segmentIndex + 1;
                    Track cs = new Track();
                    linkNodeToPoint(cs, h);
                    attachPoint(cs, h);
                    chains.add(cs);

                    // quality of a track is transition continuity
                    int quality = (int) (transitionContinuity * 100.0);
                    cs.quality += quality;
                    // A spacing cost of exactly 1.0 with extra time on the page counts one lost
                    // match and adds that time to the chain's confidence.
                    if (getSpacingCost(segment, next) == 1.0) {
                        if (page.extraMs > 0L) {
                            cs.lostCount += 1;
                            cs.confidence += (double) page.extraMs;
                        }
                    }

                    if (bestSize == 0) {
                        bestSize = 1;
                        bestScore = quality;
                    }
                }
            }
        }

        // decide whether the chains are complete enough to generate a plan
        boolean confirmedCommit = false;
        {
            SparseArray<Intercept> points = candidatesByStart.get(segmentFrame);
            if (points != null && points.size() > 0) {

                // Counts pages with at least one match, whether or not generation is allowed.
                counter = counter + 1;

                if (enabled && allowExtend) {
                    // the page must match the last segment and the previous page the one before it
                    confirmedCommit = segments2.size() - 1 <= segmentFrame
                            && hasEntry(segmentFrame, segmentSize - 1)
                            && hasEntry(segmentFrame - 1, segmentSize - 2);

                    if (confirmedCommit) {
                        int howMuchPlanted = segments2.size();
                        // Example: 20 segments, cursor 0, page 21 gives 22 / 20 = 1.1 > 0.8; a
                        // counter of 15 gives 0.75 > 0.6, so the commit holds.
                        double howMuchDone = segmentFrame - cursor + 1;
                        double how = counter / (double) howMuchPlanted;

                        confirmedCommit = howMuchDone / (double) howMuchPlanted > 0.8 && how > 0.6;
                    }
                }
            }
        }

        if (enabled && confirmedCommit && allowGeneration) {

            XSServiceEnums.GenerationStatus status = XSServiceEnums.GenerationStatus.NOT_GENERATED;

            // height margin: [min(position, 0), max(position, 0)]
            int position = segments2.size() - 1 - segmentFrame;
            int aux1;
            int aux2;
            if (position < 0) {
                aux1 = position;
                aux2 = 0;
            } else {
                aux1 = 0;
                aux2 = position;
            }

            List<TrackCursor> endChains = new ArrayList<>();
            List<TrackCursor> rest = new ArrayList<>();

            for (Track path : chains) {

                Intercept h = path.getFirstIntercept();
                Intercept t = path.getLastIntercept();
                int f = t.frameIndex;

                // Chains ending before the cursor are ignored.
                if (f < cursor) {
                    continue;
                }

                TrackCursor cursor2 = new TrackCursor();
                cursor2.firstIndex = h.frameIndex;
                cursor2.lastIndex = f;
                cursor2.order = path.height;
                cursor2.track = path;
                // Chains split by whether their last match is on the last segment.
                if (t.segmentIndex == segments2.size() - 1) {
                    endChains.add(cursor2);
                } else {
                    rest.add(cursor2);
                }
            }

            // an ending chain is covered when another chain within the margin spans it
            for (TrackCursor trackCursor : endChains) {
                for (TrackCursor cursor2 : rest) {
                    if ((cursor2.order >= aux1 && cursor2.order <= aux2)
                            || (cursor2.order < aux1 && trackCursor.order < cursor2.order)
                            || (cursor2.order > aux2 && trackCursor.order > cursor2.order)) {
                        if (cursor2.firstIndex == trackCursor.firstIndex
                                && cursor2.lastIndex > trackCursor.lastIndex
                                || cursor2.firstIndex < trackCursor.firstIndex
                                && cursor2.lastIndex == trackCursor.lastIndex
                                || cursor2.firstIndex < trackCursor.firstIndex
                                && cursor2.lastIndex > trackCursor.lastIndex) {
                            trackCursor.valid = true;
                        }
                    }
                }
            }

            // drop covered ending chains and find the latest end frame of the others
            int maxlength = -1;
            // afternn ends as the latest last page of any uncovered ending chain, or -1 if none.
            int afternn = -1;
            for (TrackCursor trackCursor : endChains) {
                if (trackCursor.valid) {
                    removeCluster(trackCursor.track);
                    continue;
                }
                int k = trackCursor.lastIndex;
                if (k > afternn) {
                    afternn = k;
                }
            }

            // Generation needs an uncovered ending chain past the cursor that ends within 4 pages
            // of the current one.
            if (afternn > -1 && afternn > cursor && segmentFrame - afternn < 5) {

                // allTracks gathers the chains to remove or release after the attempt, including
                // every selected chain.
                Set<Track> allTracks = new HashSet<>();
                CompletePath adaptive = selectChain(cursor, afternn, allTracks, aux1, aux2);
                List<Track> complete = adaptive.tracks;

                boolean confirmCommit1 = complete != null && complete.size() > 0;
                if (confirmCommit1) {
                    // the selected chains must reach the last segment
                    confirmCommit1 = complete.get(complete.size() - 1)
                            .getLastIntercept().segmentIndex == segments2.size() - 1;
                }

                if (confirmCommit1) {
                    Intercept firstIntercept = complete.get(0).getFirstIntercept();
                    Page firstPage = frames.get(firstIntercept.frameIndex);

                    Intercept lastIntercept = complete.get(complete.size() - 1).getLastIntercept();
                    Page lastPage = frames.get(lastIntercept.frameIndex);

                    // The plan covers the first selected page's start to the last selected page's
                    // end.
                    TimeRange tMap = new TimeRange();
                    tMap.startTime = firstPage.startMs;
                    tMap.endTime = lastPage.endMs;

                    for (Track cs : complete) {
                        tMap.segments.add(cs);
                        // latest frame used by the selected chains
                        int internalA = cs.getLastIntercept().frameIndex;
                        if (internalA > maxlength) {
                            maxlength = internalA;
                        }
                        cs.merged = true;
                        allTracks.add(cs);
                    }

                    setThreshold(maxlength + 1);

                    BeatTracker stats = buildPlan(tMap);
                    PlanStats planStats = stats.stats;

                    // A score below 40, or one that is NaN, marks the attempt as badly generated.
                    if (!(planStats.score >= 40.0)) {
                        String.valueOf(planStats.score);
                        confirmCommit1 = false;
                    } else {
                        boolean r = planStats.coverage >= 80.0;

                        // Whole seconds, counted inclusively. Example: 12500 ms to 30200 ms gives
                        // 30 - 12 + 1 = 19.
                        long length = tMap.endTime / 1000L - tMap.startTime / 1000L + 1L;
                        startTime2 += length;
                        if (r) {
                            // count only grows for plans with coverage of at least 80.
                            count++;
                        }

                        // Export only runs outside clamp mode with a host set, and that host must
                        // be an ExportSink for the cast to succeed.
                        if (!clampEnabled) {
                            PlanHost currentHost = host;
                            if (currentHost != null) {
                                PracticePractice.exportPlan(((ExportSink) currentHost).outputFolder, stats, frames);
                            }
                        }

                        emitPath(stats);
                    }
                    status = confirmCommit1
                            ? XSServiceEnums.GenerationStatus.GENERATED_CORRECTLY
                            : XSServiceEnums.GenerationStatus.GENERATED_BADLY;
                }

                // A correct plan removes every chain it gathered; any other outcome clears their
                // merged flag so later pages can reuse them.
                if (status == XSServiceEnums.GenerationStatus.GENERATED_CORRECTLY) {
                    // used chains are removed
                    for (Track track : allTracks) {
                        removeCluster(track);
                    }
                } else {
                    // chains are released for later use
                    for (Track track : allTracks) {
                        track.merged = false;
                    }
                }
            }
            // state is set only when generation was attempted; otherwise the runner keeps its
            // default.
            runner.state = status;
        }

        return runner;
    }

}
