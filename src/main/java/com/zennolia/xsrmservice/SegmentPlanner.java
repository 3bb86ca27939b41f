/*
 * Aligns a list of phrase pages against a list of intervals and turns the resulting start-frame to
 * end-frame links into numbered score segments. emitPath takes a BeatTracker's surviving events
 * and marks, builds a ScoreSegment and routes it one of four ways: splitting the controller's
 * phrases when the tracker is locked, correcting per-phrase Span offsets and applying them,
 * deciding whether the engine's planner keeps the edits, or passing it to Controller.applySegment.
 * chainAnchors, mergeRuns and insertMidpoints build and repair ordered link lists, sharing
 * phrases, segments2, anchorsByIndex and excludedIndices. Start frames index phrases and end
 * frames index segments2.
 */
package com.zennolia.xsrmservice;

import android.util.SparseArray;

import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.BeatTracker;
import com.zennolia.xsrmservice.score.Hints;
import com.zennolia.xsrmservice.score.Intercept;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.ScoreSegment;
import com.zennolia.xsrmservice.score.Track;
import com.zennolia.xsrmservice.tempo.TempoAnalyzer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SegmentPlanner {
    public static double TOLERANCE = 0.15;
    /**
     * Shared by all instances and pre-incremented in emitPath, so each emitted segment takes the
     * next id, starting at 1.
     */
    private static long sequenceId;

    public interface Callback {
    }

    private boolean active;
    protected Callback callback;

    protected long startTime;
    protected List<BeatEvent> pendingEdits;
    protected SparseArray<Integer> keyToValue;
    protected int changeCount;
    protected int baseCount;
    protected int candidateCount;
    protected SparseArray<Double> costs;
    private int padValue;
    protected boolean clampEnabled;

    protected Aligner config = null;
    protected Host host = null;
    private int baseOffset;

    private List<Span> spans;
    private List<Page> nodes;
    private List<Track> segments;
    private boolean enabled;
    protected SparseArray<Integer> cumulativeIndex;

    private int windowSize = 0;
    private int densityScale;
    /**
     * Highest phrase index where emitPath found drift; a new span length is derived only for keys
     * beyond it.
     */
    private int lastIndex;
    /**
     * Phrase index up to which track end frames have been folded into the spans' cost and depth.
     */
    private int boundary;
    protected int count = 0;
    protected long startTime2 = 0L;
    protected List<Interval> segments2 = new ArrayList<>();
    protected SparseArray<SparseArray<Intercept>> frames = new SparseArray<>();
    private List<Track> chains = new ArrayList<>();
    private List<Integer> hints;
    private int cursor = 0;
    private int counter = 0;

    protected List<Page> phrases = new ArrayList<>();
    public int bestSize = 0;
    public int bestScore = 0;
    protected int mode = 0;
    public Track bestChain = null;
    private boolean fastMode;
    private boolean allowExtend = false;
    private boolean dirty = false;

    private XSServiceEnums.ServiceMode mode2 = XSServiceEnums.ServiceMode.MUSIC_PERFORM_AI;

    protected int mode3;
    protected boolean allowGeneration = true;
    private List<Intercept> anchors;
    private SparseArray<Intercept> anchorsByIndex;
    private Set<Integer> usedIndices;
    private SparseArray<Integer> indexMap;
    private int maxIterations;
    protected Set<Integer> excludedIndices;
    protected double minScale;
    protected double maxScale;

    Comparator<Track> segmentOrder;

    /**
     * Per-phrase alignment state: startIndex plus the phrase index predicts an end frame, half of
     * endIndex is the allowed drift, and once closed, cost and depth hold the smallest and largest
     * track end frame seen for that phrase.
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
     * Besides building and routing the segment, this updates spans, lastIndex and boundary, which
     * later calls read.
     */
    private void emitPath(BeatTracker tracker) {
        // Returns before an id is consumed, so skipped trackers leave no gap in the numbering.
        if (tracker.gapThreshold == 1) { // skipped
            return;
        }
        ScoreSegment result = new ScoreSegment(++sequenceId);
        result.items = new ArrayList<>();
        SparseArray<Integer> index = tracker.remap;
        // Remapping runs before events are read, so the events copied below carry remapped
        // positions.
        if (index != null && index.size() > 0) tracker.remapPositions();
        // The cast needs getActiveEvents to return an ArrayList; any other List type throws
        // ClassCastException.
        ArrayList<BeatEvent> list = (ArrayList<BeatEvent>) tracker.getActiveEvents();
        for (int i = 0; i < list.size(); i++) {
            BeatEvent item = list.get(i);
            if (item.state != -2) result.items.add(item);
        }

        result.index = tracker.startMarker;
        result.count = tracker.endMarker;
        result.owner = tracker.stats;
        // Maps each mark's start frame, remapped when remap has an entry for it, to its end frame,
        // keeping only end frames the tracker accepts as in range; a later mark with the same key
        // replaces an earlier one.
        if (tracker.marks != null && tracker.marks.size() > 0) {
            result.indexMap = new SparseArray<>();
            for (int i = 0; i < tracker.marks.size(); i++) {
                Intercept m = tracker.marks.get(i);
                int idx = m.startFrame;
                SparseArray<Integer> map2 = tracker.remap;
                if (map2 != null && map2.size() > 0) {
                    int mapIdx = map2.indexOfKey(idx);
                    if (mapIdx >= 0) {
                        idx = map2.valueAt(mapIdx);
                    }
                }

                if (tracker.isInRange(m.endFrame)) result.indexMap.put(idx, m.endFrame);
            }
        }
        // marksByIndex only fills keys the marks left unset, uses start frames without remapping,
        // and is used only when at least one mark created the map.
        if (result.indexMap != null && tracker.marksByIndex != null) {
            for (int i = 0; i < tracker.marksByIndex.size(); i++) {
                Intercept link = tracker.marksByIndex.valueAt(i);
                if (result.indexMap.indexOfKey(link.startFrame) < 0 && tracker.isInRange(link.endFrame)) {
                    result.indexMap.put(link.startFrame, link.endFrame);
                }
            }
        }

        // A locked tracker never applies the segment: the scorer is unlocked, retryCount is raised
        // and becomes the play index, phrases are split as the hints ask, and an empty event list
        // is queued.
        if (tracker.locked) {
            Adapter adapter = (Adapter) host;
            Hints hints = tracker.listener;
            adapter.controller.scorer.setLocked(false);
            int offset = ++adapter.controller.retryCount;
            adapter.controller.scorer.setPlayIndex(offset);
            // Hint keys are phrase indices. For phrases [P0, P1, P2], entries {1: 0} give [P0,
            // first sub page of P1, P1, P2], while {1: 5} give [P0, P1, last sub page of P1, P2].
            // A hinted phrase must have at least one sub page.
            if (hints.entries.size() > 0) {
                List<Page> phrase = new ArrayList<>();
                int phraseCount = adapter.controller.phrases.size();
                for (int i = 0; i < phraseCount; i++) {
                    Page ph = adapter.controller.phrases.get(i);
                    if (hints.entries.indexOfKey(i) >= 0) {
                        if (hints.entries.get(i) != 0) {
                            // split off the last sub page, placed after its phrase
                            int lastIdx = ph.subPages.size() - 1;
                            Page last = ph.subPages.get(lastIdx);
                            last.marked = true;
                            ph.marked = true;
                            ph.splitAt(lastIdx);
                            phrase.add(ph);
                            phrase.add(last);
                            continue;
                        }
                        // split off the first sub page, placed before its phrase
                        Page first = ph.subPages.get(0);
                        first.marked = true;
                        ph.marked = true;
                        ph.splitAt(0);
                        phrase.add(first);
                    }
                    phrase.add(ph);
                }
                adapter.controller.phrases.clear();
                adapter.controller.phrases.addAll(phrase);
            }

            adapter.controller.pendingEvents.add(new ArrayList<>());
            return;
        }

        boolean final_path = false;
        // Drift correction runs only with clamping off and when the intervals start at more than
        // one distinct index.
        if (!clampEnabled) {
            HashSet<Integer> indexSet = new HashSet<>();
            for (int i = 0; i < this.segments2.size(); i++) {
                Interval marker = this.segments2.get(i);
                indexSet.add(marker.startIndex);
            }
            int indexSize = indexSet.size() > 1 ? indexSet.size() : 1;
            if (indexSize > 1 && spans != null && result.indexMap != null) {
                int prevIdx = 0;
                int lastIdx_ = 0;
                int avgLen = baseOffset;

                // Keys come in ascending order, so spans are checked by rising phrase index. Drift
                // is when the predicted end frame exceeds the actual one by more than half the
                // span's length. Example: k 10, startIndex 5, endIndex 8, actual 9 give last 15,
                // and 15 - 9 = 6 > 4.
                for (int i = 0; i < result.indexMap.size(); i++) {
                    int k = result.indexMap.keyAt(i);
                    int dist = result.indexMap.valueAt(i);
                    Span seg = spans.get(k);
                    if (!seg.closed) {
                        int last = seg.startIndex + k;
                        // offset drifts by more than half the span length
                        if (last - dist > seg.endIndex / 2) {
                            // Example: 100 intervals, densityScale 50, actual end 40, 200 phrases
                            // and last 15 give ratio 2, scale 30 and lenMax 185 / 30 / 2 = 3,
                            // which replaces avgLen only if at least baseOffset.
                            if (k > lastIndex) {
                                double ratio = segments2.size() / (double) densityScale;
                                double scale = (segments2.size() - dist) / ratio;
                                if (scale < 1) scale = 1;
                                int lenMax = (int) ((phrases.size() - last) / scale / 2.0);
                                if (lenMax >= baseOffset) avgLen = lenMax;
                                final_path = true;
                            }
                            lastIndex = k;

                            // The scan stops at the first track starting past last, so tracks must
                            // be ordered by first start frame; tracks ending before boundary are
                            // skipped. A link starting in [boundary, last) closes its phrase's
                            // span with cost and depth at its end frame, later links widen them to
                            // the min and max.
                            if (boundary < last) {
                                // record the range of end frames of every track link between boundary and last
                                for (int interIdx = 0; interIdx < segments.size(); interIdx++) {
                                    Track seg2 = segments.get(interIdx);
                                    if (seg2.first().startFrame > last) break;

                                    if (seg2.last().startFrame >= boundary) {
                                        for (int e2 = 0; e2 < seg2.intercepts.size(); e2++) {
                                            Intercept link0 = seg2.intercepts.get(e2);
                                            int a = link0.startFrame;
                                            if (a < boundary || a >= last) continue;

                                            Span seg3 = spans.get(a);
                                            int b = link0.endFrame;
                                            if (seg3.closed) {
                                                if (b < seg3.cost) seg3.cost = b;
                                                if (b > seg3.depth) seg3.depth = b;
                                            } else {
                                                seg3.closed = true;
                                                seg3.cost = b;
                                                seg3.depth = b;
                                            }
                                        }
                                    }
                                }
                            }
                            // Only the first drifting key is handled per call, and moving boundary
                            // up keeps the next call from re-reading these links.
                            boundary = last;
                            break;
                        }
                        // Without drift, the offset becomes actual end minus phrase index, so the
                        // span predicts this end frame exactly.
                        lastIdx_ = dist - k;
                        seg.startIndex = lastIdx_;
                        prevIdx = k;
                    }
                }

                if (final_path) {
                    int fullLen = phrases.size();
                    // Spans from the drift point on take the new length; offsets after the last
                    // matched key are lowered to its offset, stopping at the first span already no
                    // higher.
                    for (int i = lastIndex; i < fullLen; i++) {
                        Span seg = spans.get(i);
                        seg.endIndex = avgLen;
                    }
                    for (int k2 = prevIdx + 1; k2 <= lastIndex; k2++) {
                        Span seg = spans.get(k2);
                        if (lastIdx_ < seg.startIndex) seg.startIndex = lastIdx_;
                        else break;
                    }
                    int b1 = result.indexMap.get(lastIndex);
                    Span seg = spans.get(lastIndex);
                    // If the drift point still drifts under the new length, b2 is chosen so that
                    // b2 + lastIndex - b1 equals half the length and is pushed forward from the
                    // drift point; otherwise the last matched offset is pushed from the next
                    // phrase.
                    if (seg.startIndex + lastIndex - b1 > seg.endIndex / 2) {
                        int b2 = b1 + seg.endIndex / 2 - lastIndex;
                        for (int k2 = lastIndex; k2 < fullLen; k2++) {
                            Span seg2 = spans.get(k2);
                            if (b2 < seg2.startIndex) seg2.startIndex = b2;
                            else break;
                        }
                    } else {
                        for (int j = lastIndex + 1; j < fullLen; j++) {
                            Span seg2 = spans.get(j);
                            if (lastIdx_ < seg2.startIndex) seg2.startIndex = lastIdx_;
                            else break;
                        }
                    }
                    // Caps each startIndex at its predecessor's, in ascending order, so offsets do
                    // not rise along the phrase index.
                    for (int j = 1; j < fullLen; j++) {
                        Span seg2 = spans.get(j - 1);
                        int len0 = seg2.startIndex;
                        Span seg3 = spans.get(j);
                        int len = seg3.startIndex;
                        if (len > len0) {
                            if (j + len >= j + len0) {
                                seg3.startIndex = len0;
                            }
                        }
                    }
                }
            }
        }

        if (final_path) {
            Adapter adapter = (Adapter) host;
            adapter.controller.applyScores(spans);
        } else if (clampEnabled) {
            result.flag = this.costs != null;
            Engine engine = (Engine) callback;
            // swaps counts type 6 events, inserts the sizes of their extra and removed sets, and
            // mappedIdx the type 5 events.
            int swaps = 0;
            for (int i = 0; i < result.items.size(); i++) {
                BeatEvent piece = result.items.get(i);
                if (piece.type == 6) swaps++;
            }
            int inserts = 0;
            int mappedIdx = 0;
            for (int i = 0; i < result.items.size(); i++) {
                BeatEvent item = result.items.get(i);
                if (item.type == 6) {
                    if (item.extraSet != null) inserts = inserts + item.extraSet.size();
                    if (item.removedSet != null) inserts = inserts + item.removedSet.size();
                } else if (item.type == 5) {
                    mappedIdx++;
                }
            }

            int totalOps = swaps + mappedIdx;
            int total = engine.planner.baseCount + engine.planner.candidateCount;
            // Example: baseCount 3 and candidateCount 2 against three swaps and two mapped events
            // give equal totals of 5; with changeCount 2 and one set entry, the edits are posted.
            // More operations than expected never post.
            boolean needsPost = totalOps == total ? (mappedIdx < engine.planner.candidateCount || inserts < engine.planner.changeCount)
                    || result.flag : totalOps < total;
            if (needsPost) {
                engine.planner.keyToValue = result.indexMap;
                engine.planner.pendingEdits = result.items;
            }
        } else {
            Adapter adapter = (Adapter) host;
            Controller.applySegment(adapter.controller, result);
        }
    }

    /**
     * Walks positions from mark3 - 1 down to mark1 + 1, prepending each link found, so the result
     * is in ascending position order. Each search is biased by the last found start frame,
     * initially mark2.
     */
    protected List<Intercept> chainAnchors(int winSize, int mark1, int mark2, int mark3, double minC) {
        List<Intercept> marks = new ArrayList<>();
        int bias = mark2;
        int a = -1;
        int b = -1;
        Intercept found;
        int k = mark3 - 1;
        while (k > mark1) {
            if (k != (mark1 + 1)) {
                found = findLeftMatch(k, winSize, bias, minC);
            } else {
                found = findBestMatch(k, winSize + 1, bias, 0.50d);
                if (found != null && b != -1) {
                    int b1 = found.startFrame;
                    int e1 = found.endFrame;
                    // a and b are the previous link's start and end. The end is moved when the
                    // found start lies nearer mark2 than winSize, or sits just before the previous
                    // start while the ends are over one apart; the search runs down from b - 1.
                    if (mark2 - b1 < b1 - winSize || a - b1 == 1 && b - e1 > 1) {
                        // move the end to the latest later interval that matches the found one
                        Interval m1 = this.segments2.get(e1);
                        int j2 = b - 1;
                        while (j2 > e1 && !m1.isSameAs(this.segments2.get(j2), windowSize, false)) {
                            j2--;
                        }
                        if (j2 > e1) {
                            found.endFrame = j2;
                        }
                    }
                }
            }
            if (found != null) {
                int c1 = found.startFrame;
                marks.add(0, found);
                bias = c1;
                a = found.startFrame;
                b = found.endFrame;
            }
            k--;
        }
        // Gaps before, between and after the links are filled through splitRange at a threshold
        // 0.20 lower, floored at 0.50, and merged results are re-sorted by tick.
        if (minC > 0.50d) {
            double minC2 = minC - 0.20d;
            if (minC2 < 0.50d) minC2 = 0.50d;
            int n2 = marks.size();
            if (n2 > 0) {
                // fill the gaps around and between the anchors with a lower threshold
                List<Intercept> marks2 = new ArrayList<>();
                Intercept mark = marks.get(0);
                splitRange(winSize, mark1, mark.startFrame, mark.endFrame, minC2, marks2);
                Intercept m1 = marks.get(0);
                for (k = 1; k < n2; k++) {
                    Intercept m2 = marks.get(k);
                    splitRange(m1.startFrame, m1.endFrame, m2.startFrame, m2.endFrame, minC2, marks2);
                    m1 = m2;
                }
                int lastIdx = marks.size() - 1;
                Intercept m2 = marks.get(lastIdx);
                splitRange(m2.startFrame, m2.endFrame, mark2, mark3, minC2, marks2);
                if (marks2.size() > 0) {
                    marks.addAll(marks2);
                    TempoAnalyzer.sortByTick(marks);
                }
            } else {
                // With no links at all the whole search reruns at the lower threshold, so 0.9
                // retries at 0.7, then 0.5, and stops there.
                return chainAnchors(winSize, mark1, mark2, mark3, minC2);
            }
        }
        return marks;
    }

    /**
     * Clears the per-run lists, maps, counters and best-chain results; spans, segments2, lastIndex
     * and boundary keep their values.
     */
    public void reset() {
        this.phrases.clear();
        this.frames.clear();
        this.chains.clear();
        this.cursor = 0;
        this.counter = 0;

        bestSize = 0;
        bestScore = 0;
        bestChain = null;

        allowExtend = false;
        dirty = false;
        mode = 0;

        anchors.clear();
        anchorsByIndex.clear();
        usedIndices.clear();
        indexMap.clear();
        excludedIndices.clear();
    }

    /**
     * For each run of consecutive points, tries to replace a short stretch of marks with a freshly
     * scored diagonal group and returns true if any group was placed. Points must be ascending;
     * for example [3, 4, 5, 9, 10] with 30 intervals gives runs [3, 9) and [9, 30).
     */
    protected boolean mergeRuns(List<Intercept> marks, BeatTracker tracker, List<Integer> points) {
        if (points.size() == 0) return false;
        // first point of every run of consecutive points, then the end
        List<Integer> points2 = new ArrayList<>();
        int prev = points.get(0);
        points2.add(prev);
        int k = 1;
        while (k < points.size()) {
            int point = points.get(k);
            if (point != (prev + 1)) points2.add(point);
            k++;
            prev = point;
        }
        points2.add(segments2.size());
        int runCount = points2.size() - 1;
        int i = 0;
        int j = 0;
        boolean merged = false;
        while (i < runCount) {
            int a1 = points2.get(i);
            i++;
            int b1 = points2.get(i);
            // find the mark whose end frame starts this run
            int n2 = marks.size();
            // j carries on from the previous run and goes back to 0 when no mark ends at this
            // run's start.
            while (j < n2 && marks.get(j).endFrame != a1) {
                j++;
            }
            if (j >= n2) {
                j = 0;
                continue;
            }

            // find where end frames stay consecutive while start frames jump
            int a3 = marks.size() - 1;
            int b3 = j;
            boolean found = false;
            while (b3 < a3) {
                Intercept m = marks.get(b3);
                b3++;
                Intercept m1 = marks.get(b3);
                int b2 = m1.endFrame;
                if (b2 >= b1) break;
                if (b2 == m.endFrame + 1 && m1.startFrame > m.startFrame + 1) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                continue;
            }
            int leng = b3 - j;
            // Only stretches of 2 to 4 marks are rebuilt; otherwise j moves past the pair.
            if (leng != 2 && leng != 3 && leng != 4) {
                j = b3;
                continue;
            }

            List<Intercept> group = new ArrayList<>();
            Intercept m = marks.get(j);
            Intercept m2 = marks.get(b3);
            int end2 = m.endFrame;
            int start2 = m.startFrame + 1;
            // Example: m (10, 20) with leng 3 and m2 starting at 18 tries starts 11 to 15, start
            // 11 testing (11, 20), (12, 21), (13, 22); the last group ends just before m2's start.
            int f = start2 + (m2.startFrame - start2 + 1 - leng);
            int end2_ = end2 + leng;
            // look for the first start position where all leng frames match in a row
            for (k = start2; k < f; k++) {
                group.clear();

                int k2 = k;
                int m3 = end2;
                boolean ok = true;
                while (m3 < end2_) {
                    Intercept m5 = scoreGroupWithNeighbors(phrases.get(k2), k2, m3, windowSize, false);
                    if (!m5.isBalanced()) {
                        ok = false;
                        break;
                    }

                    m5.startFrame = k2;
                    m5.endFrame = m3;
                    group.add(m5);

                    k2++;
                    m3++;
                }
                if (ok) break;
                group.clear();
            }
            // The group overwrites marks j to j + leng - 1 in place, and the anchors and tracker
            // events at its end frames are dropped.
            if (group.size() > 0) {
                int groupSize = group.size();
                for (int groupIdx = 0; groupIdx < groupSize; groupIdx++) {
                    Intercept m5 = group.get(groupIdx);
                    anchorsByIndex.remove(m5.endFrame);
                    tracker.removeEventAt(m5.endFrame);
                    marks.set(j, m5);
                    j = j + 1;
                }
                merged = true;
            }
        }
        return merged;
    }

    /**
     * Copies linked into output and, where neighbours leave exactly one end frame open and their
     * starts are at least two apart, adds a link for that frame between them. linked must not be
     * empty; returns true if a link was added.
     */
    protected boolean insertMidpoints(List<Intercept> linked, BeatTracker tracker, List<Intercept> output) {
        boolean added = false;
        int rightIdx = linked.size() - 1;
        int i = 0;
        while (i < rightIdx) {
            Intercept left = linked.get(i);
            output.add(left);
            i++;
            Intercept right = linked.get(i);
            int a = right.endFrame;
            int b2 = left.endFrame;
            if (a - b2 == 2 && right.startFrame - left.startFrame >= 2) {
                // the one end frame left open between the two links
                int e5start = b2 + 1;
                if (left.startFrame >= 0 && left.startFrame < phrases.size()
                        && right.startFrame >= 0 && right.startFrame < phrases.size()) {
                    Page block1 = phrases.get(left.startFrame);
                    Page block2 = phrases.get(right.startFrame);
                    // Example: pages at 1000 and 2000 give a target of 1500; the middle index is
                    // the first guess and another page wins only when more than 100 closer.
                    long t2 = (block1.time + block2.time) / 2L;
                    // page closest in time to the middle of the two links
                    int lastIdx = (left.startFrame + right.startFrame) / 2;
                    long m = phrases.get(lastIdx).time - t2;
                    m = m < 0 ? -m : m;
                    for (int k = left.startFrame; k <= right.startFrame; k++) {
                        long d3 = phrases.get(k).time - t2;
                        d3 = d3 < 0 ? -d3 : d3;
                        if (d3 - m < -100) {
                            lastIdx = k;
                            m = d3;
                        }
                    }
                    // Refused only when the page has neighbours on both sides and findNextBreak
                    // returns -1; then the page is excluded and the open frame's anchor and event
                    // are dropped.
                    boolean insert = !(lastIdx - 1 >= 0 && lastIdx + 1 < phrases.size()
                            && findNextBreak(lastIdx - 1, lastIdx + 1) == -1);
                    if (insert) {
                        Page node = phrases.get(lastIdx);
                        Intercept node_res = scoreGroupWithNeighbors(node, lastIdx, e5start, windowSize, false);
                        if (node_res != null) {
                            node_res.endFrame = e5start;
                            node_res.startFrame = lastIdx;
                            output.add(node_res);
                            // An unbalanced link is placed in the tracker with end minus start as
                            // both lengths; a balanced one clears that end frame's anchor and
                            // event.
                            if (!node_res.isBalanced()) {
                                int leng = node_res.endFrame - node_res.startFrame;
                                placeItem(tracker, node_res.endFrame, leng, leng);
                            } else {
                                anchorsByIndex.remove(node_res.endFrame);
                                tracker.removeEventAt(node_res.endFrame);
                            }
                            added = true;
                        }
                    } else {
                        excludedIndices.add(lastIdx);
                        anchorsByIndex.remove(e5start);
                        tracker.removeEventAt(e5start);
                    }
                }
            }
        }
        // The loop only appends left members, so the last link is added here.
        output.add(linked.get(linked.size() - 1));
        return added;
    }

}
