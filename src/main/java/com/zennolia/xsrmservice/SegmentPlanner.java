/*
 * Aligns a list of phrase pages against a list of intervals and turns the resulting start-frame to
 * end-frame links into numbered score segments. emitPath takes a BeatTracker's surviving events
 * and marks, builds a ScoreSegment and routes it one of four ways: splitting the controller's
 * phrases when the tracker is locked, correcting per-phrase Span offsets and applying them,
 * deciding whether the engine's planner keeps the edits, or passing it to Controller.applySegment.
 * chainAnchors, mergeRuns and insertMidpoints build and repair ordered link lists, sharing
 * frames, segments2, anchorsByIndex and excludedIndices. Start frames index frames and end
 * frames index segments2.
 */
package com.zennolia.xsrmservice;

import android.util.Pair;
import android.util.SparseArray;

import com.zennolia.xsrmservice.audio.AudioConfig;
import com.zennolia.xsrmservice.pitch2.PitchDetector;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.BeatTracker;
import com.zennolia.xsrmservice.score.Chain;
import com.zennolia.xsrmservice.score.Defaults;
import com.zennolia.xsrmservice.score.Fragment;
import com.zennolia.xsrmservice.score.Frame;
import com.zennolia.xsrmservice.score.GenerationState;
import com.zennolia.xsrmservice.score.Hints;
import com.zennolia.xsrmservice.score.Intercept;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.PlanStats;
import com.zennolia.xsrmservice.score.ScoreSegment;
import com.zennolia.xsrmservice.score.Side;
import com.zennolia.xsrmservice.score.TimeRange;
import com.zennolia.xsrmservice.score.Track;
import com.zennolia.xsrmservice.score.TrackCursor;
import com.zennolia.xsrmservice.tempo.PeakInfo;
import com.zennolia.xsrmservice.tempo.TempoAnalyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Divides a sequence of feature frames against a list of expected intervals and scores how well a
 * frame's ids match each interval's expected sides. Frames live in `frames` and intervals in
 * `segments2`. scoreGroup and scoreGroupWithNeighbors compare a frame's ids with an interval's
 * closed sets on the sides picked by a bit mask; the neighbor variant excuses ids found in
 * adjacent frames within 96 ms. computeWeights must run before computeCoverage, because it builds
 * cumulativeIndex and maxIterations. The other methods search frame ranges for break or split
 * points and prune candidate lists, anchors and chains together with a BeatTracker.
 *
 * Plans how note groups are placed onto audio frames and how tracks of Intercept points are joined
 * into chains. It shares per-frame state with its callers: segments (one Interval per frame,
 * indexed by an Intercept's endFrame), frames (one Page per frame, indexed by startFrame), and the
 * anchors and anchorsByIndex collections filled during placement. insertSpans picks the best of
 * several candidate cut lists for each region and merges the winner into a copy of the input list.
 * buildNodeChain grows a chain forward with findNextNode and backward with pickBestChain.
 * Placement, ratio matching and trimming update track counters that later drive the chain scoring.
 *
 * Aligns two index sequences, the Page list `frames` (addressed by an Intercept's startFrame) and
 * the Interval list `segments2` (addressed by its endFrame), and records the result on a
 * BeatTracker. Candidate pairings are scored with scoreGroupWithNeighbors and searched forward,
 * backward or as best-of-range, and extendAlignment and alignSegments fill the window between two
 * anchors. The refining passes (dedupeMatches, mergeMatches, extendMatches, extendLeft) share one
 * rule for each match they touch: re-place it with placeItem using the offset endFrame minus
 * startFrame, or drop its entry in anchorsByIndex and its tracker event. fillGaps and fillEdges
 * then add beats for the segments between and beyond the matches.
 *
 * Finds matched frame spans (Intercept objects pairing a start frame with an end frame) across the
 * pages in frames, then reshapes them. buildSpans searches inward from both ends of a range, and
 * refineSegments runs a fixed sequence of passes that each write a fresh list and report whether
 * they changed anything. splitByTempo inserts spans in two passes, guided by tempo ranges and the
 * tracker's note positions. The boundary passes keep anchorsByIndex and the BeatTracker in step,
 * adding or removing an entry at a span's end frame whenever that span is replaced. Every search
 * indexes frames directly, so frames must be filled before any of these methods run.
 * Holds mutable planning state that the span passes share, so one instance should not run two
 * plans at once.
 *
 * Scores one time range of a performance by comparing the range's tracks and intercepts with the
 * stored intervals (segments2) and pages (frames), and records missing beats, note errors,
 * candidates and hints in a BeatTracker. buildPlan works in a fixed order of stages. First it
 * reconciles the gaps between consecutive tracks using two cursors, re-checks every valid
 * intercept and merges in stored anchors. It then passes the mark list through a chain of dedupe,
 * refine and realign helpers, where each stage's output is the next stage's input. After that it
 * optionally marks hint nodes, fills equal gaps, prunes note events by recognition and finally
 * computes percentage scores. The planner's lists and maps are read by index and also changed in
 * place, so they must be filled before buildPlan runs.
 * Throughout this class an intercept's endFrame indexes segments2 and its startFrame indexes
 * frames, so both lists must cover every intercept in the range being planned.
 *
 * Chooses one Chain of Track objects for the frame window [fromFrame, toFrame] from the candidate
 * tracks held in chains. It reorders chains in place, flags contained tracks as merged, and picks
 * leader tracks. For each leader it builds a candidate chain through buildNodeChain,
 * mergeSegmentsFlagged, mergeSegments and refineUntilStable, then ranks the candidates by distinct
 * covered frames, average score and span. The winning chain's gaps and tail are bridged with
 * nearby unmerged tracks, near-duplicates are dropped, and a copy of the result is stored in
 * segments. Track.merged flags persist on the shared Track objects, so later calls see them.
 * Holds the planning state that selectChain reads (config, segments2, frames, chains, hints,
 * cursor, active, segmentOrder) and writes (padValue, segments, chain order, merged flags).
 *
 * Matches each pushed page against a window of score intervals, stores the good matches per page
 * in candidatesByStart, and grows chains (Track) from them while keeping the longest, best-quality
 * chain in bestSize, bestScore and bestChain. Pages must be pushed in order, because a page's
 * index is the number of pages already held in frames. Once enough pages have matches and the last
 * two segments are matched, pushMeasure selects a set of chains, builds a plan from their time
 * range and emits it, then removes or releases those chains. realignSegments reruns a nested
 * planner over sub-spans and merges the page-to-segment pairs it leaves in keyToValue and
 * pendingEdits. bridgeGaps fills skipped segments between consecutive path nodes.
 * Segment planner: matches incoming pages against the score intervals, keeps
 * chains of matches and generates a plan once a segment is complete.
 *
 * Builds time-ranged, scored segments out of chains of alignment tracks. The two merge methods
 * walk a chain's tracks in order. Wherever two neighbours are more than 4 apart in both column and
 * row, they splice in filler tracks from buildChain or collectChain before adding the later track.
 * emitSegment searches a chain from startIndex up to a page index and turns its first and last
 * pages into a time range. It then trims overshooting points, advances the start, scores the range
 * and updates the running high-score count and seconds total.
 */
public class SegmentPlanner {
    /**
     * Relative tolerance used by matchesTrackRatio: a ratio matches when it is within average *
     * 0.15 of the track's running average, so an average of 2.0 accepts 1.71 to 2.29.
     */
    public static double TOLERANCE = 0.15;
    /**
     * Shared by all instances and pre-incremented in emitPath, so each emitted segment takes the
     * next id, starting at 1.
     */
    private static long sequenceId;

    public interface Callback {
    }
    /**
     * When set, every frame after the result's range end, up to segments2's size, is given a
     * placed item of padValue.
     *
     * Given to a nested planner as config.primary == config.secondary, just before emitSegment is
     * called on it.
     */
    private boolean active;
    protected Callback callback;

    protected long startTime;
    protected List<BeatEvent> pendingEdits;
    /**
     * Result of a nested run: keys are pages and values are segments, both relative to the span
     * start. Cleared before each nested run, so a run that leaves it unset merges nothing.
     */
    protected SparseArray<Integer> keyToValue;
    protected int changeCount;
    /**
     * baseCount, candidateCount and changeCount describe the current span and are recomputed just
     * before each nested run.
     */
    protected int baseCount;
    protected int candidateCount;
    /**
     * When non-null, findNextNode also requires the candidate to be reachable per
     * TempoAnalyzer.isWithinTempoLimit before scoring it; when null that check is skipped.
     *
     * Known weights keyed by segment relative to a span; key -1 holds the span tempo.
     */
    protected SparseArray<Double> costs;
    /**
     * Overwritten with the seed depth each time selectChain runs in active mode.
     */
    private int padValue;
    /**
     * When true, buildPlan skips peak realignment, hint marking, candidate refinement and the
     * sparse-beat pass, and instead calls fillEdges before trimming events.
     */
    protected boolean clampEnabled;
    /**
     * Compared by identity, together with windowSize, in matchesSource.
     *
     * Read only when timing is set at the end of buildPlan (minBand, maxBand, label), so it must
     * be non-null by then.
     *
     * Only hostIndex is read, and only when active is set, to locate the seed frame.
     */
    // configuration
    // ==================== deps ====================
    protected Aligner config = null;
    protected Host host = null;
    /**
     * Written only through setTargetSize, which applies the lower clamp of 10 when clampEnabled is
     * set.
     *
     * Window radius, in segments, used by pushMeasure when spans is null.
     */
    private int baseOffset;
    /**
     * Per-page search windows, indexed by page; pushMeasure pads the list with copies of its last
     * entry, so it must hold at least one entry when set.
     */
    private List<Span> spans;
    // 按 index 查找的补充帧列表
    /**
     * Indexed by Page.index; the hint passes set the marked flag on entries and also choose
     * whether hint values are keyed by page index or by startFrame.
     */
    private List<Page> nodes;
    /**
     * Receives a copy of the winning chain's tracks, or an empty list when there is no winner.
     */
    private List<Track> segments;
    private boolean enabled;
    // --- 事件原始位置 -> 事件索引映射 (保存) ---
    protected SparseArray<Integer> cumulativeIndex;  // 事件坐标到位置的映射，key=事件坐标, val=位置
    /**
     * Passed by findSplitPoint as the side mask of scoreGroupWithNeighbors, where bit 2 selects
     * the right side and bit 1 the left side.
     *
     * Passed as the expected-count argument to scoreGroupWithNeighbors, addMissingBeat and
     * addCandidate.
     *
     * Serves as the expected count that findBoundary passes when scoring, and usesStrictMode needs
     * it to be exactly 3.
     *
     * Passed unchanged to every scoring, id-collection and interval-comparison call, so all
     * comparisons in one plan use the same window.
     */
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
    // ==================== state ====================
    protected int count = 0;
    protected long startTime2 = 0L;
    /**
     * Intervals indexed by segment number. computeWeights walks them in order to build
     * cumulativeIndex, and the scoring methods read their closed sets and cross-side id lists.
     *
     * Indexed by frame number; isAtBoundary treats the last index as the end of the piece, and the
     * constructor replaces this list with the caller's list.
     *
     * Indexed by an Intercept's endFrame; its size clamps processRange and decides how many
     * trailing segments fillEdges covers.
     *
     * Indexed by frame position (an intercept's endFrame); its size also gates refineCandidates
     * (more than 200) and bounds the tail padding.
     *
     * Only its size is used: it picks the intercept-count threshold, the last-frame test for extra
     * leaders and the upper clip for tail filling.
     */
    protected List<Interval> segments2 = new ArrayList<>();
    /**
     * Two-level lookup: the outer key is a stamp index and the inner key is a note. hasEntry reads
     * it.
     *
     * Two-level map from startFrame to endFrame to candidate; removeCluster deletes entries by
     * exactly that key pair.
     *
     * Page index to (segment index to match); each page's inner map is filled in increasing
     * segment order.
     */
    protected SparseArray<SparseArray<Intercept>> candidatesByStart = new SparseArray<>();  // 每一个段落候选列表(NoteIndex)
    // 候选拆线段
    /**
     * Chains of intercepts; attachToCluster extends them and removeCluster drops them.
     *
     * Sorted and partly reordered in place by selectChain, so its order changes across calls.
     */
    private List<Track> chains = new ArrayList<>();
    private List<Integer> hints;
    /**
     * Passed to Track.ByPosition for the leading band order, and used in the height test for extra
     * leaders.
     *
     * Pages before this index are ignored when chains are gathered for generation.
     */
    private int cursor = 0;
    /**
     * Number of pushed pages that produced at least one match; used in the generation ratio.
     */
    private int counter = 0;
    // 帧特征列表
    /**
     * Indexed by an Intercept's startFrame; placeItem and tryPlaceItem return early when the
     * computed index is past the end.
     *
     * Indexed by an Intercept's startFrame, so every frame index used below must lie in 0 to size
     * minus one.
     *
     * Pages indexed by frame number; span start frames are used directly as indexes into this
     * list.
     *
     * Searched for the page holding hostIndex in active mode; its size also caps the tail-fill
     * range.
     */
    protected List<Page> frames = new ArrayList<>();
    public int bestSize = 0;
    public int bestScore = 0;
    protected int mode = 0;
    public Track bestChain = null;
    private boolean fastMode;
    private boolean allowExtend = false;
    private boolean dirty = false;
    /**
     * Copied into every BeatTracker that buildPlan creates.
     */
    private XSServiceEnums.PerformMode mode2 = XSServiceEnums.PerformMode.MUSIC_PERFORM_AI;

    protected int mode3;
    protected boolean allowGeneration = true;
    /**
     * removeRange rebuilds this list in place, keeping only anchors whose endFrame lies outside
     * the removed range.
     *
     * Merged into the final mark list only where no checked intercept already has the same
     * startFrame.
     */
    private List<Intercept> anchors;  // 保存被锁定的点位置
    /**
     * removeRange drops keys first..last here in step with the anchors list, so both views shrink
     * together.
     *
     * Keyed by endOffset; holds intercepts whose dynamics did not match their expected value,
     * stored only when placeItem is called with behindOffset equal to startFrame.
     *
     * Keyed by segment index (endFrame); every balanced or discarded match has its entry here
     * removed along with the tracker event at the same index.
     *
     * Keyed by a span's end frame; the boundary passes remove the entry whenever a replaced span
     * needs no placement.
     *
     * Keyed by endFrame; an entry is dropped whenever the intercept at that frame matches its
     * expected sides or a note event there is fully recognized, and the map is handed to the
     * result in modes 0 and 1.
     *
     * Keyed by segment index; entries are removed whenever the tracker event at the same segment
     * is removed or cleared.
     */
    private SparseArray<Intercept> anchorsByIndex;  // 按 noteIndex 做索引：noteIndex -> anchor
    /**
     * Receives the page index just after a run of excess pages when the run's last page is stable.
     */
    private Set<Integer> usedIndices;
    private SparseArray<Integer> indexMap;
    /**
     * Set by computeWeights to the truncated total spacing cost. computeCoverage uses it as the
     * default span and as the fallback end slot.
     */
    private int maxIterations;  // 事件位置数
    /**
     * Holds frame indices; mergeMatches calls contains on it, so it must be non-null before that
     * runs.
     *
     * Page indices whose mapped segments are dropped instead of merged.
     */
    protected Set<Integer> excludedIndices;
    /**
     * minScale and maxScale bound the spacing values whose ratios may enter a track's running
     * average in matchesTrackRatio; the constructor derives them from the Aligner scale.
     */
    protected double minScale;
    protected double maxScale;
    /**
     * Orders the seeded pool and each group of bridge tracks before they are appended.
     */
    Comparator<Track> segmentOrder;
    protected int position = 0;
    protected long timestamp = 0L;
    private List<Track> trackPool = new ArrayList<>();
    private int rangeStart = 0;
    private int rangeEnd = 0;
    public int startIndex = 0;
    public int endIndex = 0;
    private int direction;
    private int retryCount;
    protected int status = 0;
    private boolean hintsEnabled;
    private boolean pending = false;
    private boolean finished = false;
    protected double tempoScale;

    /**
     * Per-phrase alignment state: startIndex plus the phrase index predicts an end frame, half of
     * endIndex is the allowed drift, and once closed, cost and depth hold the smallest and largest
     * track end frame seen for that phrase.
     *
     * Plain holder for an index range with a closed flag, a cost and a depth; toString keeps
     * Object's default text.
     *
     * Mutable holder for an index range with a cost, a closed flag and a depth; a list of these is
     * stored by setSpans and its fields are read and written directly.
     *
     * Plain data holder; toString keeps Object's default form.
     *
     * Plain data holder for an index span with a closed flag, a cost and a depth; toString only
     * defers to Object's form.
     *
     * Search window for one page: startIndex offsets the window centre from the page index and
     * endIndex is its radius, unless closed is set, in which case cost and depth are the first and
     * last segment searched.
     *
     * This is a plain holder whose toString keeps Object's default form.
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
     * Declares no methods, so implementing it adds no behaviour.
     */
    public interface Callback2 {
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
            Host adapter = host;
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
                            int lastIdx = ph.children.size() - 1;
                            Page last = ph.children.get(lastIdx);
                            last.marked = true;
                            ph.marked = true;
                            ph.splitAt(lastIdx);
                            phrase.add(ph);
                            phrase.add(last);
                            continue;
                        }
                        // split off the first sub page, placed before its phrase
                        Page first = ph.children.get(0);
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
                                int lenMax = (int) ((frames.size() - last) / scale / 2.0);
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
                                    if (seg2.getFirstIntercept().startFrame > last) break;

                                    if (seg2.getLastIntercept().startFrame >= boundary) {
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
                    int fullLen = frames.size();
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
            Host adapter = host;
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
            Host adapter = host;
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
        this.frames.clear();
        this.candidatesByStart.clear();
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
                    Intercept m5 = scoreGroupWithNeighbors(frames.get(k2), k2, m3, windowSize, false);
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
                if (left.startFrame >= 0 && left.startFrame < frames.size()
                        && right.startFrame >= 0 && right.startFrame < frames.size()) {
                    Page block1 = frames.get(left.startFrame);
                    Page block2 = frames.get(right.startFrame);
                    // Example: pages at 1000 and 2000 give a target of 1500; the middle index is
                    // the first guess and another page wins only when more than 100 closer.
                    long t2 = (block1.timestamp + block2.timestamp) / 2L;
                    // page closest in time to the middle of the two links
                    int lastIdx = (left.startFrame + right.startFrame) / 2;
                    long m = frames.get(lastIdx).timestamp - t2;
                    m = m < 0 ? -m : m;
                    for (int k = left.startFrame; k <= right.startFrame; k++) {
                        long d3 = frames.get(k).timestamp - t2;
                        d3 = d3 < 0 ? -d3 : d3;
                        if (d3 - m < -100) {
                            lastIdx = k;
                            m = d3;
                        }
                    }
                    // Refused only when the page has neighbours on both sides and findNextBreak
                    // returns -1; then the page is excluded and the open frame's anchor and event
                    // are dropped.
                    boolean insert = !(lastIdx - 1 >= 0 && lastIdx + 1 < frames.size()
                            && findNextBreak(lastIdx - 1, lastIdx + 1) == -1);
                    if (insert) {
                        Page node = frames.get(lastIdx);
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

    /**
     * Offers a frame/note pair to the tracker as an extra input only after every guard passes: the
     * frame exists, the segment index is valid, and neither this segment nor the previous one
     * already holds a result for the note. Any failed guard returns silently and adds nothing.
     */
    private void addCandidate(com.zennolia.xsrmservice.score.BeatTracker beats, int segIndex, int stamp, int note) {

        com.zennolia.xsrmservice.score.Page frame = (stamp >= 0 && stamp < frames.size()) ? frames.get(stamp) : null;
        if (frame == null) return;

        if (segIndex < 0 || segIndex >= segments2.size()) return;
        com.zennolia.xsrmservice.score.Interval segA = segments2.get(segIndex);
        if (segA.hasResult(note)) return;

        // Checking segIndex-1 as well keeps a note already resolved in the previous segment from
        // being offered again here. For segIndex 0 the index is -1 and this check is skipped.
        int prevIdx = segIndex - 1;
        if (prevIdx >= 0 && prevIdx < segments2.size()) {
            if (segments2.get(prevIdx).hasResult(note)) return;
        }

        // A frame that is not stable still qualifies once it has been hit three or more times.
        if (frame.ready || frame.hitCount >= 3) {
            beats.addExtraInput(segIndex, stamp, note);
        }
    }

    /**
     * True only when candidatesByStart holds a non-empty map for the stamp and that map has a
     * non-null entry for the note. An empty inner map counts as absent.
     */
    private boolean hasEntry(int stampIndex, int note) {
        SparseArray<com.zennolia.xsrmservice.score.Intercept> map = candidatesByStart.get(stampIndex);
        if (map == null || map.size() <= 0) return false;

        com.zennolia.xsrmservice.score.Intercept seg = map.get(note, null);
        if (seg == null) return false;

        return true;
    }

    /**
     * Returns the fraction of event slots in the tracker's span that none of its collected stamps
     * map to, computed as 1 minus distinct slots over span size. Example: start slot 2 and end
     * slot 11 give a span of 10; stamps landing on 4 distinct slots give 1 - 4/10 = 0.6.
     * cumulativeIndex must already be built by computeWeights.
     */
    protected double computeCoverage(com.zennolia.xsrmservice.score.BeatTracker tracker) {
        HashSet<Integer> segments = new HashSet<>();
        HashSet<Integer> result = new HashSet<>();
        // The three sources are merged into one set, so a stamp reported by more than one source
        // is counted once.
        tracker.collectExtraInputs(segments);
        tracker.copyMissingBeats(segments);
        tracker.collectLongEvents(segments);

        int totalHits = maxIterations;

        // 全局基准
        com.zennolia.xsrmservice.score.BeatEvent min = tracker.getStartNote();
        com.zennolia.xsrmservice.score.BeatEvent max = tracker.getEndNote();

        if (min != null && max != null) {
            // The defaults 0 and maxIterations-1 let a start or end position missing from
            // cumulativeIndex fall back to the first or last slot.
            int minSlot = cumulativeIndex.get(min.getPosition(), 0);
            int maxSlot = cumulativeIndex.get(max.getPosition(), maxIterations - 1);
            totalHits = maxSlot - minSlot + 1;
        }

        for (int stampId : segments) {
            // Stamps without a slot are skipped. Because result is a set of slots, two stamps
            // sharing a slot add only one.
            int index = cumulativeIndex.get(stampId, -1);
            if (index == -1) continue;
            result.add(index);
        }

        double score = 1.0 - (double) result.size() / totalHits;

        return score;
    }

    /**
     * 从 start 之后查找下一个可以作为分段起点的帧，找不到返回 -1
     */
    protected int findNextBreak(int start, int end) {
        // Scans frames after start, up to but not including end, and returns the first one with a
        // candidate that passes every filter; it returns -1 if none does. Each candidate must meet
        // the score floor, the 100 ms gap and this loudness floor scaled by AudioConfig.ratio. A
        // candidate also present in the previous frame must pass two more comparisons. start must
        // be a valid frame index, because frames.get is called on it directly.
        double minLevel =  com.zennolia.xsrmservice.audio.AudioConfig.ratio * 2666.0;

        com.zennolia.xsrmservice.score.Page prev = frames.get(start);   // 启动帧
        // Holds the previous frame's ids. It is refreshed at the end of every step, so it always
        // describes the frame just before curr.
        HashSet<Integer> lastCands = new HashSet<>(prev.ids);

        HashSet<Integer> inList = new HashSet<>();

        for (int step = start + 1; step < end; step++) {

            com.zennolia.xsrmservice.score.Page curr = frames.get(step);

            // 提取候选 清理候选列表
            if (curr.ids.size() > 0) {
                // inList starts with every candidate of this frame, and each filter removes the
                // ones that fail; whatever is left decides the break.
                inList.clear();
                inList.addAll(curr.ids);

                for (int identity : curr.ids) {

                    boolean block = false;

                    double metric = curr.scores.get(identity, 0.);
                    double noteLevel = 0.;

                    // 1. 得分低于门限的候选去掉
                    if (metric <0.80) {
                        block = true;
                        inList.remove(identity);
                    }

                    // 2. 计算单调时间
                    long ms = 0;
                    if (block == false) {
                        // prev is always the immediately preceding frame, so a frame arriving less
                        // than 100 ms after its predecessor loses every candidate.
                        ms = curr.timestamp - prev.timestamp;
                        if (ms < 100) {
                            block = true;
                            inList.remove(identity);
                        }
                    }

                    // 3. 计算音量值比较
                    if (block == false) {
                        noteLevel = curr.strengthOf(identity);
                        if (noteLevel < minLevel) {
                            inList.remove(identity);
                            block = true;
                        }
                    }

                    if (block == false) {
                        // Only ids also present in the previous frame face these checks. Example:
                        // prevLevel 100 and noteLevel 70 is rejected, since 70 < 75. With
                        // noteLevel 200, prevLevel 100, a rising score and ms 200, the second rule
                        // rejects too, since 100 < 150 and 200 <= 320.
                        if (lastCands.contains(identity) == true) {
                            double prevScore = prev.scores.get(identity, 0.);
                            double prevLevel = prev.strengthOf(identity);

                            // 1. 简单比较音量
                            if (noteLevel < prevLevel * 0.75) {
                                inList.remove(identity);
                                block = true;
                            }

                            //2. 综合计算判断
                            if (block == false) {

                                // 3. 比较上一次的信息
                                if (prevScore < metric) {
                                    if (prevLevel < noteLevel * 0.75 && ms <= 320) {
                                        inList.remove(identity);
                                        block = true;
                                    }
                                }
                            }
                        }
                    }

                    // Once every candidate has been removed, nothing can be re-added in this
                    // frame, so the remaining candidates are not examined.
                    if (block == true && inList.size() == 0) {
                        break;
                    }

                }

                // Any surviving candidate makes this step the break, even if other candidates were
                // dropped.
                if (inList.size() > 0) {
                    return step;
                }

            }

            // prev and lastCands advance on every step, including frames with no candidates, so
            // comparisons are always between adjacent frames.
            lastCands.clear();
            lastCands.addAll(curr.ids);
            prev = curr;
        }

        return -1;
    }

    /**
     * Linear scan of chains that returns the position of the first track whose first intercept
     * starts at or after seg.startFrame. An empty chains list also yields 0.
     */
    public int findInsertIndex(com.zennolia.xsrmservice.score.Intercept seg) {
        int size = chains.size();
        int index = 0;
        while (index < size) {
            // 第一个 startFrame >= seg.startFrame 的元素位置
            if (chains.get(index).getFirstIntercept().startFrame >= seg.startFrame) return index;
            index++;
        }
        // 没有找到时返回 0
        return 0;
    }

    /**
     * 重复反复 mergeSegments 直到没有变化为止。
     */
    protected com.zennolia.xsrmservice.score.Chain refineUntilStable(com.zennolia.xsrmservice.score.Chain seed,
                                               List<com.zennolia.xsrmservice.score.Track> rightNodes,
                                               List<com.zennolia.xsrmservice.score.Track> leftNodes) {
        // Merges right nodes into seed repeatedly until a pass leaves the track count unchanged,
        // then does the same with left nodes. The loop ends only when mergeSegmentsFlagged stops
        // changing the count, so a count that changed on every pass would never stop.
        int prev = seed.tracks.size();

        // 重复合并
        while (true) {
            seed = mergeSegmentsFlagged(rightNodes, seed, true);
            if (prev == seed.tracks.size()) break;
            prev = seed.tracks.size();
        }

        // 尝试左合并
        if (rightNodes != leftNodes) {
            while (true) {
                prev = seed.tracks.size();
                seed = mergeSegmentsFlagged(leftNodes, seed, true);
                if (prev == seed.tracks.size()) break;
            }
        }

        return seed;
    }

    /**
     * 在 (leftId, rightId) 区间内寻找得分最高的帧作为分界点，得分不足 threshold 时返回 null
     */
    protected com.zennolia.xsrmservice.score.Intercept findSplitPoint(int stampId, int leftId, int rightId, double threshold) {

        // Walks frames from rightId-1 down to leftId+1 and scores each against segment stampId.
        // The strict > keeps the highest-index frame among equal averages. The 0.001 slack means a
        // threshold of 0.5 still accepts a best average of 0.4995.
        double average = 0.0;
        com.zennolia.xsrmservice.score.Intercept result = null;

        for (int id = rightId - 1; id > leftId; id--) {

            com.zennolia.xsrmservice.score.Page frame = frames.get(id);
            com.zennolia.xsrmservice.score.Intercept segA = scoreGroupWithNeighbors(frame, id, stampId, windowSize, false);
            double v = segA.getAverage();

            if (v > average) {
                average = v;
                result = segA;

                // Only the frames that improve on the best so far are stamped, so the returned
                // intercept has startFrame set to its frame and endFrame set to the segment
                // number.
                segA.startFrame = id;
                segA.endFrame = stampId;
            }
        }

        if (average >= threshold - 0.001) {
            return result;
        }

        return null;
    }

    /**
     * Scores a frame's ids against segment index's closed sets. Mask bit 2 scores the right side
     * and bit 1 the left side; a mask of exactly 3 also adds cross-side matches. Returns null when
     * no side applies. expected ends as 1 for the right side only, 2 for the left only and 3 for
     * both, the code the balance checks build (2: left side complete, 1: right side complete).
     */
    public com.zennolia.xsrmservice.score.Intercept scoreGroup(com.zennolia.xsrmservice.score.Page frame, int index, int maskType) {

        com.zennolia.xsrmservice.score.Interval seg = segments2.get(index);

        // membership is the frame's id count, capped at 5 in the weight. Example: closed set of 4,
        // three present plus one neighbor hit, and a frame of 8 ids gives 4 / 5 / 4 = 0.2.
        int membership = frame.ids.size();
        com.zennolia.xsrmservice.score.Intercept newSeg = null;
        int evenCount = 0;

        if ((maskType & 2) != 0 && seg.hasSide(2) && seg.rightSide.closed.size() > 0) {

            HashSet<Integer> exists = new HashSet<>();
            HashSet<Integer> leftIds = new HashSet<>();
            int leftCount = 0;
            double leftScore = 0;

            // A present id scores 1, plus 1 for each neighbor offset that is also in the frame. A
            // missing id is counted and recorded instead.
            for (int leftId : seg.rightSide.closed) {

                if (frame.ids.contains(leftId) == true) {
                    leftScore += 1;
                    exists.add(leftId);

                    // 判断 阶差
                    for (int id = 0; id < com.zennolia.xsrmservice.score.Defaults.neighborOffsets.length; id++) {
                        int delta = leftId + com.zennolia.xsrmservice.score.Defaults.neighborOffsets[id];

                        if (frame.ids.contains(delta) == true) {
                            leftScore += 1;
                            exists.add(delta);
                        }
                    }

                    continue;
                }

                leftCount++;
                leftIds.add(leftId);
            }

            // Cross scoring runs only when the mask is exactly 3 and at least one right-side id
            // matched. It draws on the segment's leftIds list.
            if (leftScore > 0 && maskType == 3) {
                if (seg.leftIds != null) {
                    for (int stampId : seg.leftIds) {
                        int note = stampId;

                        int change = com.zennolia.xsrmservice.score.Defaults.scoreMatches(note, exists, frame);
                        leftScore += change;

                        // 尝试相位,八度处理方式
                        if (change == 0) {
                            // A note that scores nothing is retried shifted down by 12, but only
                            // when note+7 is both in the closed set and in the frame.
                            if (seg.rightSide.closed.contains(stampId + 7) && frame.ids.contains(stampId + 7) == true) {
                                note = stampId - 12;
                                leftScore += com.zennolia.xsrmservice.score.Defaults.scoreMatches(note, exists, frame);
                            }
                        }
                    }
                }
            }

            newSeg = new com.zennolia.xsrmservice.score.Intercept();
            newSeg.rightSide = new com.zennolia.xsrmservice.score.Side();
            // ids is set only when something was missing; otherwise it keeps whatever the new Side
            // holds by default.
            if (leftCount > 0) newSeg.rightSide.ids = leftIds;       // 对左键
            newSeg.rightSide.weight = leftScore / (membership < 5 ? membership : 5) / seg.rightSide.closed.size();  // 得分
            newSeg.rightCount = seg.rightSide.closed.size();
            newSeg.rightSide.count = leftCount;

            // The left branch below adds 2 to this, so scoring both sides leaves 3.
            evenCount = 1;
        }

        // Mirrors the right branch for the left side, using the segment's rightIds list for cross
        // scoring. Here leftScore and rightCount hold the left side's hits and misses.
        if ((maskType & 1) != 0 && seg.hasSide(1) && seg.leftSide.closed.size() > 0) {

            HashSet<Integer> exists = new HashSet<>();
            HashSet<Integer> leftIds = new HashSet<>();
            evenCount += 2;

            double leftScore = 0;
            int rightCount = 0;

            for (int rightId : seg.leftSide.closed) {
                if (frame.ids.contains(rightId) == true) {
                    leftScore++;

                    exists.add(rightId);

                    // 判断 阶差
                    for (int delta : com.zennolia.xsrmservice.score.Defaults.neighborOffsets) {
                        delta = delta + rightId;

                        if (frame.ids.contains(delta) == true) {
                            leftScore++;
                            exists.add(delta);
                        }
                    }
                } else {
                    rightCount++;
                    leftIds.add(rightId);
                }
            }

            if (leftScore > 0 && maskType == 3) {
                if (seg.rightIds != null) {
                    for (int stampId : seg.rightIds) {
                        int note = stampId;
                        int change = com.zennolia.xsrmservice.score.Defaults.scoreMatches(note, exists, frame);
                        leftScore += change;

                        // 尝试相位,八度处理方式
                        if (change == 0) {
                            if (seg.leftSide.closed.contains(stampId + 7) && frame.ids.contains(stampId + 7) == true) {
                                note = stampId - 12;
                                leftScore += com.zennolia.xsrmservice.score.Defaults.scoreMatches(note, exists, frame);
                            }
                        }
                    }
                }
            }

            if (newSeg == null) newSeg = new com.zennolia.xsrmservice.score.Intercept();
            newSeg.leftSide = new com.zennolia.xsrmservice.score.Side();
            newSeg.leftSide.weight = leftScore / (membership < 5 ? membership : 5) / seg.leftSide.closed.size();
            if (rightCount > 0) newSeg.leftSide.ids = leftIds;
            newSeg.leftCount = seg.leftSide.closed.size();
            newSeg.leftSide.count = rightCount;
        }

        if (newSeg != null) newSeg.expected = evenCount;

        return newSeg;
    }

    /**
     * 评估当前音符与预设线段之间的得分，并结合前后相邻帧排除缺失的音符
     */
    protected com.zennolia.xsrmservice.score.Intercept scoreGroupWithNeighbors(com.zennolia.xsrmservice.score.Page frame, int index, int segmentNum,
                                                 int maskType, boolean carryOver) {

        // 获取前后帧关联值
        long diff = 0;

        // Scores like scoreGroup, but a present id adds its frame score instead of 1, and missing
        // ids are excused when the previous or next frame, within 96 ms, contains them. penalty
        // counts frame candidates that neither side explains. With carryOver, the adjacent entries
        // in frames are used; with nodes set, a gap in frame.index pulls the true neighbor from
        // nodes instead.
        Set<Integer> leftPrev = null;
        Set<Integer> rightPrev = null;

        // 分析获取前一帧结果
        boolean hasPrev = false;
        if (carryOver == true) {

            int lastIndex = index - 1;
            if (lastIndex >= 0 && lastIndex < frames.size()) {
                com.zennolia.xsrmservice.score.Page lastFrame = frames.get(lastIndex);
                diff = frame.timestamp - lastFrame.timestamp;
                // hasPrev is reassigned by the nodes lookup below, so the later check decides
                // whether leftPrev is used at all.
                hasPrev = diff <= 96L;

                if (hasPrev == true) {
                    leftPrev = new HashSet<>(lastFrame.ids);
                }
            }
        }

        if (nodes != null) {
            int lastIndex = index - 1;
            // When the previous frame's index is more than one below frame.index,
            // nodes[frame.index-1] stands in as the real predecessor. nodes must therefore cover
            // frame.index-1.
            if (lastIndex >= 0 && lastIndex < frames.size() && frame.index != -1) {
                com.zennolia.xsrmservice.score.Page lastFrame = frames.get(lastIndex);

                int lastPos = lastFrame.index;
                int minPos = frame.index - 1;
                if (lastPos < minPos) {
                    lastFrame = nodes.get(minPos);

                    diff = frame.timestamp - lastFrame.timestamp;
                    hasPrev = diff <= 96L;
                    if (hasPrev == true) {
                        if (leftPrev == null) {
                            leftPrev = new HashSet<>(lastFrame.ids);
                        } else {
                            leftPrev.addAll(lastFrame.ids);
                        }
                    }
                }
            }
        }

        // 获取下一帧关联结果
        boolean hasNext = false;

        if (carryOver == true) {

            int nextIndex = index + 1;

            if (nextIndex >= 0 && nextIndex < frames.size()) {
                com.zennolia.xsrmservice.score.Page nextFrame = frames.get(nextIndex);
                diff = nextFrame.timestamp - frame.timestamp;
                hasNext = diff <= 96L;

                if (hasNext == true) {
                    rightPrev = new HashSet<>(nextFrame.ids);
                }
            }
        }

        if (nodes != null) {
            int nextIndex = index + 1;

            // Same gap rule forward: nodes[frame.index+1] must exist whenever the next frame skips
            // an index.
            if (nextIndex >= 0 && nextIndex < frames.size() && frame.index != -1) {
                com.zennolia.xsrmservice.score.Page nextFrame = frames.get(nextIndex);

                int nextPos = nextFrame.index;
                int minPos = frame.index + 1;
                if (nextPos > minPos) {
                    nextFrame = nodes.get(minPos);

                    diff = nextFrame.timestamp - frame.timestamp;
                    hasNext = diff <= 96L;
                    if (hasNext == true) {
                        if (rightPrev == null) {
                            rightPrev = new HashSet<>(nextFrame.ids);
                        } else {
                            rightPrev.addAll(nextFrame.ids);
                        }
                    }
                }
            }
        }

        // Starts with all candidates; every closed id matched on either side is removed, and what
        // remains becomes the penalty.
        HashSet<Integer> result = new HashSet<>(frame.ids);

        com.zennolia.xsrmservice.score.Interval seg = segments2.get(segmentNum);

        int membership = 0;                     // 缺失总计数
        com.zennolia.xsrmservice.score.Intercept newSeg = null;
        int evenCount = 0;

        if ((maskType & 2) != 0 && seg.hasSide(2) && seg.rightSide.closed.size() > 0) {

            HashSet<Integer> exists = new HashSet<>();
            HashSet<Integer> leftIds = new HashSet<>();
            int leftCount = 0;
            double leftScore = 0;

            for (int leftId : seg.rightSide.closed) {
                if (frame.ids.contains(leftId) == true) {
                    leftScore += frame.scores.get(leftId);
                    exists.add(leftId);

                    // 删除时间关联帧
                    result.remove(leftId);

                    continue;
                }

                leftCount++;
                leftIds.add(leftId);
            }

            // The do/while(false) block acts as a breakable scope. Missing ids found in the
            // previous frame are removed from both the list and the count.
            if (leftCount != 0) {
                do {
                    if (hasPrev == false || leftPrev == null) break;

                    HashSet<Integer> tempIds = new HashSet<>(leftIds);
                    for (int key : tempIds) {
                        if (leftPrev.contains(key) == true) {
                            leftIds.remove(key);
                            leftCount--;
                        }
                    }

                } while (false);
            }

            if (leftCount != 0) {
                do {
                    if (hasNext == false || rightPrev == null) break;

                    // 向下拷贝需要使用 hash
                    HashSet<Integer> tempIds = new HashSet<>(leftIds);
                    for (int key : tempIds) {
                        if (rightPrev.contains(key) == true) {
                            leftIds.remove(key);
                            leftCount--;
                        }
                    }

                } while (false);
            }

            // 修改主记录得分
            newSeg = new com.zennolia.xsrmservice.score.Intercept();
            newSeg.rightSide = new com.zennolia.xsrmservice.score.Side();
            if (leftCount > 0) newSeg.rightSide.ids = leftIds;
            // Unlike scoreGroup, there is no cap on membership here. Example: closed {60, 64, 67}
            // with 60 and 64 scoring 0.9 and 0.8, and 67 present in the previous frame within 96
            // ms, gives weight 1.7 / 3 ≈ 0.567 and count 0.
            newSeg.rightSide.weight = leftScore / seg.rightSide.closed.size();  // 得分
            newSeg.rightCount = seg.rightSide.closed.size();
            newSeg.rightSide.count = leftCount;

            evenCount = 1;
            // membership holds the total of missing ids left after both neighbors have excused
            // what they can.
            membership += leftCount;
        }

        if ((maskType & 1) != 0 && seg.hasSide(1) && seg.leftSide.closed.size() > 0) {

            HashSet<Integer> exists = new HashSet<>();
            HashSet<Integer> leftIds = new HashSet<>();
            evenCount += 2;

            double leftScore = 0;
            int rightCount = 0;

            for (int rightId : seg.leftSide.closed) {
                if (frame.ids.contains(rightId) == true) {
                    leftScore += frame.scores.get(rightId);

                    exists.add(rightId);

                    // 删除时间关联帧
                    result.remove(rightId);

                    continue;
                }

                rightCount++;
                leftIds.add(rightId);
            }


            // The same excusing by previous and next frames is applied to the left side's missing
            // ids.
            if (rightCount != 0) {
                do {
                    if (hasPrev == false || leftPrev == null) break;

                    HashSet<Integer> tempIds = new HashSet<>(leftIds);
                    for (int key : tempIds) {
                        if (leftPrev.contains(key) == true) {
                            leftIds.remove(key);
                            rightCount--;
                        }
                    }

                } while (false);
            }

            if (rightCount != 0) {
                do {
                    if (hasNext == false || rightPrev == null) break;

                    HashSet<Integer> tempIds = new HashSet<>(leftIds);
                    for (int key : tempIds) {
                        if (rightPrev.contains(key) == true) {
                            leftIds.remove(key);
                            rightCount--;
                        }
                    }

                } while (false);
            }

            if (newSeg == null) newSeg = new com.zennolia.xsrmservice.score.Intercept();
            newSeg.leftSide = new com.zennolia.xsrmservice.score.Side();
            newSeg.leftSide.weight = leftScore / seg.leftSide.closed.size();
            if (rightCount > 0) newSeg.leftSide.ids = leftIds;
            newSeg.leftCount = seg.leftSide.closed.size();
            newSeg.leftSide.count = rightCount;

            membership += rightCount;
        }

        if (newSeg != null) {
            newSeg.expected = evenCount;

            int penalty = result.size();
            newSeg.penalty = penalty;

            // 修复边缘主键，只有开头和结尾得分较低的时候加分
            if (membership == 0) {
                do {
                    int last = index - 1;

                    com.zennolia.xsrmservice.score.Page page = null;
                    if (last > 0) {
                        if (frames.size() > 1) {
                            page = frames.get(last);
                        }
                    }

                    if (page != null && page.duration <= 96L) break;

                    if (newSeg.leftSide != null && newSeg.leftSide.weight < 0.4) {
                        newSeg.leftSide.weight += 0.3;
                    }

                    if (newSeg.rightSide != null && newSeg.rightSide.weight < 0.4) {
                        newSeg.rightSide.weight += 0.3;
                    }

                } while (false);
            }
        }

        return newSeg;
    }

    /**
     * Keeps only segments whose endFrame lies outside the inclusive range [first, last], filters
     * anchors by the same rule, and removes each index in the range from anchorsByIndex and from
     * the tracker. When first > last, nothing is removed anywhere.
     */
    protected List<com.zennolia.xsrmservice.score.Intercept> removeRange(List<com.zennolia.xsrmservice.score.Intercept> segments, int first, int last,
                                          com.zennolia.xsrmservice.score.BeatTracker tracker) {
        // 1. 清掉线段本身
        List<com.zennolia.xsrmservice.score.Intercept> result = new ArrayList<>();
        int size = segments.size();
        for (int n = 0; n < size; n++) {
            com.zennolia.xsrmservice.score.Intercept a = segments.get(n);
            int pos = a.endFrame;
            if (pos < first || pos > last) result.add(a);
        }

        // 2. 清掉锁定点

        // --- A) anchors + byIndex 一起删除 ---
        List<com.zennolia.xsrmservice.score.Intercept> copy = new ArrayList<>(anchors);
        anchors.clear();

        size = copy.size();
        for (int n = 0; n < size; n++) {
            com.zennolia.xsrmservice.score.Intercept a = copy.get(n);
            int pos = a.endFrame;
            if (pos < first || pos > last) anchors.add(a);
        }

        // C) tracker
        for (int n = first; n <= last; n++) {
            anchorsByIndex.remove(n);

            tracker.removeEvent(n, true);
        }

        return result;
    }

    /**
     * Builds a path from left by asking findNextNode for the next unvisited track, then makes each
     * found track the new starting point. Stopping relies on findNextNode returning null once
     * nothing unvisited fits. left and right are marked visited first, so neither endpoint is
     * returned.
     */
    protected List<com.zennolia.xsrmservice.score.Track> collectChain(List<com.zennolia.xsrmservice.score.Track> pool,
                                               com.zennolia.xsrmservice.score.Track left, com.zennolia.xsrmservice.score.Track right) {
        List<com.zennolia.xsrmservice.score.Track> result = new ArrayList<>();
        HashSet<com.zennolia.xsrmservice.score.Track> visited = new HashSet<com.zennolia.xsrmservice.score.Track>();

        visited.add(left);      // 首尾段不参与查找
        visited.add(right);

        while (true) {
            com.zennolia.xsrmservice.score.Track seg = findNextNode(pool, left, right, visited);
            if (seg == null) break;

            // 根据规则，逐级添加，然后重新查找合理序列
            seg.lastFrame = 1;

            result.add(seg);

            visited.add(seg);
            left = seg;                 // 现有的终点成为新的起点
        }

        return result;
    }

    /**
     * Returns the input list unchanged when the tracker has fewer than two note positions or
     * grouping produces no ranges. Otherwise it realigns the segments against the ranges built
     * from gap groups.
     */
    protected List<com.zennolia.xsrmservice.score.Intercept> refineCandidates(List<com.zennolia.xsrmservice.score.Intercept> segments,
                                               com.zennolia.xsrmservice.score.BeatTracker tracker) {
        List<Integer> beats = tracker.getNotePositions();
        if (beats.size() < 2) return segments;

        // 按间隔分组后转换成等待区间
        List<com.zennolia.xsrmservice.score.Span> waits = com.zennolia.xsrmservice.tempo.TempoAnalyzer.toRanges(
                com.zennolia.xsrmservice.tempo.TempoAnalyzer.groupBeatsByGap(beats, segments, 20), 4);
        if (waits.size() == 0) return segments;

        return realignSegments(segments, waits, tracker, false);
    }

    /**
     * Builds prefix sums of each segment's spacing cost and scales them into integer slots that
     * end at the truncated total. Example: costs 1.5, 1.5 and 1.2 give sums 1.5, 3.0 and 4.2; last
     * is 4 and average is 1.05; the slots are 1.43 → 2, 2.86 → 3 and 4.0 → 4.
     */
    protected void computeWeights() {
        // 累计每个段落的间距代价
        SparseArray<Double> accum = new SparseArray<>();
        double sum = 0;
        int size = segments2.size();
        for (int index = 0; index < size; index++) {
            // 距离写入当前位置
            com.zennolia.xsrmservice.score.Interval segA = segments2.get(index);
            sum += getSpacingCost(segA, index + 1);
            accum.put(index, sum);
        }

        // --- 事件位置 -> 时间 转换 ---
        int last = (int) sum;
        // Dividing a prefix by sum/last rescales it so the final prefix lands exactly on last.
        double average = sum / last;

        // --- 事件位置 -> 音符/事件 ---
        cumulativeIndex = new SparseArray<>();

        maxIterations = last;

        size = accum.size();
        for (int index = 0; index < size; index++) {
            // The keys are segment indices 0..size-1, so cumulativeIndex maps a segment index to
            // its slot.
            int beat = accum.keyAt(index);

            double init = accum.valueAt(index) / average;
            int value = (int) init;
            // A fractional part above 0.1 rounds up, while one of 0.1 or less truncates down.
            if (init - value > 0.1) value++;        // 关键帧修复

            cumulativeIndex.put(beat, value);                 // time -> event
        }
    }

    /**
     * Chooses a split method from the gap between ids and frames. With rightId-leftId exactly 2,
     * one split point is sought for segment leftId+1; with a larger gap, chainAnchors fills it.
     * Nothing is added when the gap is under 2 or the frame range is shorter than the gap.
     */
    protected void splitRange(int min, int leftId, int max, int rightId, double limit,
                              List<com.zennolia.xsrmservice.score.Intercept> result) {
        int maxSteps = (rightId - leftId);
        int maxLength = (max - min);

        if (maxSteps == 2 && maxLength >= maxSteps) {
            // 候选紧密，找分界点
            com.zennolia.xsrmservice.score.Intercept seg = findSplitPoint(leftId + 1, min, max, 0.5);
            if (seg != null) {
                result.add(seg);
            }
        } else if (maxSteps > 2 && maxLength >= maxSteps) {
            List<com.zennolia.xsrmservice.score.Intercept> center = chainAnchors(min, leftId, max, rightId, limit);
            if (center.size() > 0) {
                result.addAll(center);
            }
        }
    }

    /**
     * Works on a copy of list, so the caller's list is left unchanged. countsCosts, when given, is
     * read at the same index as spans2 and must be at least as long. A region is tried only if it
     * has at least needCount interior indices and spans at most 50 frames; for example, left 10
     * and right 15 give 4 interior indices, and frames 3 to 7 give frameSpan 4, needCount 3, so
     * the region qualifies.
     */
    protected List<Intercept> insertSpans(List<Intercept> list, List<com.zennolia.xsrmservice.score.Span> spans2, BeatTracker alphabet,
            List<Pair<Integer, Double>> countsCosts, List<com.zennolia.xsrmservice.score.Span> usedSpans) {
        ArrayList<Intercept> arrayList = new ArrayList<>(list);
        int size = spans2.size();
        for (int i = 0; i < size; i++) {
            com.zennolia.xsrmservice.score.Span s = spans2.get(i);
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
                if (TempoAnalyzer.isBetterLayout(orig, waterfall) == 1) {
                    orig = waterfall;
                }
                List<Interval> segs = segments2;
                int g = windowSize;
                // Look for any two segments inside the frame range that conflict with each other
                boolean hasConflict = false;
                // Only interior frames are checked, excluding startFrame and endFrame; the
                // pairwise loop is quadratic but bounded by the 50-frame limit checked above.
                outer:
                for (int first = startFrame + 1; first < endFrame; first++) {
                    Interval interval = segs.get(first);
                    for (int second = first + 1; second < endFrame; second++) {
                        if (interval.isSameAs(segs.get(second), g, false)) {
                            hasConflict = true;
                            break outer;
                        }
                    }
                }
                List<Intercept> phr;
                // The lower 0.5 threshold is tried only when a conflict exists, and its result is
                // kept only if isBetterLayout prefers it over the current choice.
                if (hasConflict) {
                    phr = buildSpans(left, startFrame, right, endFrame, 0.5d);
                    if (TempoAnalyzer.isBetterLayout(orig, phr) != 1) {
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
                    } else if (phr.size() == needCount && TempoAnalyzer.sumTempos(phr) > needCost + 0.001d) {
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
                        if (costs != null) {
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
                            if (conflictPoint == null || !TempoAnalyzer.isWithinTempoLimit(costs, lastPoint, conflictPoint, segments2, frames)) {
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
            double maxEnergy = AudioConfig.ratio * 1333.333;
            Frame freq = frame.frames.get(0);
            Set<Integer> availSet = new HashSet<>();
            int last = frame.scores.size();
            for (int index = 0; index < last; index++) {
                int key = frame.scores.keyAt(index);
                double magnitude = frame.scores.valueAt(index).doubleValue();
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
                Fragment leftNote = candidate.leftSide;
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
                Fragment rightNote = candidate.rightSide;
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
        if (targetFrame >= this.segments2.size()) {
            return item.getMinValue();
        }
        return (this.segments2.get(targetFrame).ratio - item.ratio) * config.scale;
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
        excludedIndices = new HashSet<>();
        // Orders tracks by the end frame of their first point, then by absolute height, then by length
        segmentOrder = new Comparator<Track>() {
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
        this.mode3 = queueNum;
        this.segments2 = intervals2;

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
        this.segments2.size();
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
        if (i == null) return;
        // Bit 1: left side is empty, bit 0: right side is empty
        int actualDynamics = 0;
        Side leftSide = i.leftSide;
        if (leftSide != null && leftSide.count == 0) {
            actualDynamics = 2;
        }
        Side rightSide = i.rightSide;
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
            alphabet.addNoteEvent(endOffset, pendingEnd, actualDynamics ^ i.expected, leftUsed, rightUsed);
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
        return point.endFrame == segments2.size() - 1 || point.startFrame == minFrame;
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
        double spacing = getSpacingCost(segments2.get(endFrame), endFrame + 1);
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
        if ((diff < 0.0 ? -diff : diff) < average * TOLERANCE) {
            matched = true;
        } else {
            matched = false;
        }
        if (matched) {
            track.gapCount++;
            point.setLinked(true);
            track.quality = track.getFirstIntercept() == point ? (int) (score * 100.0) : track.quality + (int) (score * 100.0);
            if (spacing >= minScale && spacing <= maxScale) {
                track.ratioCount++;
                track.ratioSum += ratio;
            }
        } else {
            point.setLinked(false);
            track.quality = track.getFirstIntercept() == point ? (int) (score * 50.0) : track.quality + (int) (score * 50.0);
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
        Side leftSide = i.leftSide;
        int actualDynamics;
        if (leftSide != null && leftSide.count == 0) {
            actualDynamics = 2;
        } else {
            actualDynamics = 0;
        }
        Side rightSide = i.rightSide;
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
     * hits (getAverageHits).
     */
    private void assignTrack(Track track, Intercept point) {
        point.track = track;
        Side leftSide = point.leftSide;
        int actualDynamics;
        if (leftSide != null && leftSide.count == 0) {
            actualDynamics = 2;
        } else {
            actualDynamics = 0;
        }
        Side rightSide = point.rightSide;
        if ((rightSide != null && rightSide.count == 0 ? actualDynamics + 1 : actualDynamics) != point.expected) {
            track.matchCount++;
        } else {
            track.hits++;
        }
    }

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
        com.zennolia.xsrmservice.tempo.TempoAnalyzer.sortByTick(list);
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
                // frame.
                for (int start = curr.startFrame - 1; start > prev.startFrame; start--) {
                    if (start >= 0 && start < this.frames.size()) {
                        com.zennolia.xsrmservice.score.Intercept candidate = scoreGroupWithNeighbors(this.frames.get(start), start, endFrame, windowSize, false);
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
            for (Integer num : leftFrame.ids) {
                int noteId = num.intValue();
                int sum = leftFrame.counts.get(noteId, 0);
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
            int expected3 = rightStats.collectSharedIds(null, 3);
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
            assignTrack(cluster, candidate);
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
                    com.zennolia.xsrmservice.score.Intercept candidate = scoreGroupWithNeighbors(this.frames.get(start), start, endFrame, windowSize, false);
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

    /**
     * Builds spans from both ends of the range inward; if a gap remains between the
     * two sides, the longer side is rebuilt with a relaxed threshold (not below 0.4).
     */
    protected List<Intercept> buildSpans(int leftStart, int rightStart, int leftEnd, int rightEnd, double threshold) {
        List<Intercept> forwardList = new ArrayList();
        List<Intercept> reverseList = new ArrayList();
        // The front pair (currentLeftEnd, currentRightStart) moves forward from the starts, and
        // the back pair (currentLeftStart, currentRightEnd) moves backward from the ends.
        int currentLeftEnd = leftStart;
        int currentRightStart = rightStart;
        int currentLeftStart = leftEnd;
        int currentRightEnd = rightEnd;
        // Continues while both axes leave room between the front and back cursors; for example,
        // with left cursors 0 and 5 and right cursors 10 and 14 it goes on.
        while (currentLeftEnd + 1 < currentLeftStart && currentRightStart + 1 < currentRightEnd) {
            // Scans left indexes from just after the front cursor up to, but not including, the
            // back cursor, all against right index currentRightStart + 1.
            Intercept forwardArc = findBoundary(currentRightStart + 1, currentLeftEnd + 1, currentLeftStart, threshold);
            if (forwardArc != null) {
                forwardList.add(forwardArc);
                // Moving the front cursors onto the match makes the next search begin past it.
                currentLeftEnd = forwardArc.startFrame;
                currentRightStart = forwardArc.endFrame;
            }
            Intercept reverseArc = findLeftMatch(currentRightEnd - 1, currentLeftEnd, currentLeftStart, threshold);
            if (reverseArc != null) {
                // Prepending keeps the reverse matches in ascending order, so a plain
                // concatenation later yields one ordered list.
                reverseList.add(0, reverseArc);
                currentLeftStart = reverseArc.startFrame;
                currentRightEnd = reverseArc.endFrame;
            }
            // Neither side moved, so another round would repeat the same searches.
            if (forwardArc == null && reverseArc == null) {
                break;
            }
        }
        int forwardCount = forwardList.size();
        int reverseCount = reverseList.size();
        if (forwardCount > 0 && reverseCount > 0) {
            Intercept lastForward = forwardList.get(forwardCount - 1);
            Intercept firstReverse = reverseList.get(0);
            // The gap is measured on the end-frame axis; with lastForward.endFrame 20 and
            // firstReverse.endFrame 25 the gap runs from 21 to 25, which triggers a rebuild.
            int gapStart = lastForward.endFrame + 1;
            int gapEnd = firstReverse.endFrame;
            if (gapEnd > gapStart) {
                // Lowers the threshold by 0.1 but never below 0.4: 0.6 becomes 0.5, while 0.45
                // becomes 0.4.
                double relaxedThreshold = threshold - 0.1d;
                if (!(relaxedThreshold < 0.4d)) {
                    threshold = relaxedThreshold;
                } else {
                    threshold = 0.4d;
                }
                // The side with more matches is kept and the other is rebuilt from its boundary;
                // the recursive call returns both its forward and reverse matches. Equal counts
                // leave both lists as they are.
                if (forwardCount > reverseCount) {
                    reverseList = buildSpans(lastForward.startFrame, lastForward.endFrame, leftEnd, rightEnd, threshold);
                } else if (reverseCount > forwardCount) {
                    forwardList = extendAlignment(leftStart, rightStart, firstReverse.startFrame, firstReverse.endFrame, threshold);
                }
            }
        }
        List<Intercept> combined = new ArrayList(forwardList);
        combined.addAll(reverseList);
        return combined;
    }

    /**
     * Runs the refinement passes over the spans until none of them changes anything.
     */
    protected List<Intercept> refineSegments(List<Intercept> spans, BeatTracker tracker) {
        // Passes run in this order: forward bridging once, boundary shifting until stable, left
        // extension once, then extension and bridging in both directions repeated, and finally
        // split adjustment and deduplication. A pass's output is adopted only when it reports a
        // change.
        List<Intercept> currentSpans = spans;
        List<Intercept> nextSpans = new ArrayList();
        if (bridgeGaps(spans, tracker, false, nextSpans)) {
            currentSpans = nextSpans;
        }
        // A fresh list is needed because the previous output may now be currentSpans.
        nextSpans = new ArrayList();
        while (shiftBoundaries(currentSpans, tracker, nextSpans)) {
            currentSpans = nextSpans;
            nextSpans = new ArrayList();
        }
        nextSpans = new ArrayList();
        if (extendLeft(currentSpans, tracker, nextSpans)) {
            currentSpans = nextSpans;
        }
        boolean changed = true;
        // The outer loop repeats only when a bridging pass changed something; changes made by
        // extendMatches alone do not force another round.
        while (changed) {
            changed = false;
            while (true) {
                List<Intercept> midpoints = new ArrayList();
                if (!extendMatches(currentSpans, tracker, midpoints)) {
                    break;
                }
                currentSpans = midpoints;
            }
            nextSpans = new ArrayList();
            boolean bridged = bridgeGaps(currentSpans, tracker, false, nextSpans);
            if (bridged) {
                currentSpans = nextSpans;
            }
            nextSpans = new ArrayList();
            boolean bridgedRev = bridgeGaps(currentSpans, tracker, true, nextSpans);
            if (bridgedRev) {
                currentSpans = nextSpans;
            }
            if (bridged || bridgedRev) {
                changed = true;
            }
        }
        nextSpans = new ArrayList();
        if (insertMidpoints(currentSpans, tracker, nextSpans)) {
            currentSpans = nextSpans;
        }
        return dedupeMatches(currentSpans, tracker);
    }

    /**
     * For adjacent spans, tries later start frames for the left span and keeps the best score.
     *
     * @return true if any span was replaced
     */
    protected boolean shiftBoundaries(List<Intercept> input, BeatTracker tracker, List<Intercept> output) {
        // Handles adjacent pairs whose end frames are consecutive and whose starts are at least 2
        // apart, trying every start strictly between them for the left span. The last span is
        // copied through unchanged.
        int size = input.size();
        boolean changed = false;
        for (int i = 0; i < size - 1; i++) {
            Intercept left = input.get(i);
            Intercept right = input.get(i + 1);
            int gap = right.startFrame - left.startFrame;
            if (right.endFrame == left.endFrame + 1 && gap > 1) {
                double bestScore = left.getScore();
                // A positive penalty marks the current best as penalised, which lets a
                // penalty-free candidate get a bonus.
                boolean bestAligned = left.penalty > 0;
                int endFrame = left.endFrame;
                int startFrame = left.startFrame;
                int expected = left.expected;
                Page prev = frames.get(startFrame);
                boolean foundBetter = false;
                int newStart = startFrame + 1;
                while (newStart < right.startFrame) {
                    if (newStart >= 0) {
                        if (newStart >= frames.size()) {
                            break;
                        }
                        Page current = frames.get(newStart);
                        Intercept test = scoreGroupWithNeighbors(current, newStart, endFrame, windowSize, false);
                        double testScore = test.getScore();
                        boolean testAligned = test.penalty > 0;
                        // Raises a penalty-free candidate's score by 10% against a penalised best;
                        // for example, 0.5 becomes 0.55 and beats a penalised 0.54.
                        if (bestAligned && !testAligned) {
                            testScore += testScore * 0.1d;
                        }
                        // A candidate must win by more than 0.001, so on near ties the earlier
                        // start is kept.
                        if (testScore - bestScore > 0.001d) {
                            // The scoring result's frames are overwritten with the pair actually
                            // tested.
                            test.endFrame = endFrame;
                            test.startFrame = newStart;
                            left = test;
                            bestScore = testScore;
                            bestAligned = testAligned;
                            prev = current;
                            foundBetter = true;
                        } else if (current.mode == 3 && !prev.matches(current)) {
                            break;
                        } else {
                            prev = current;
                        }
                    }
                    newStart++;
                }
                if (foundBetter) {
                    Side leftSide = left.leftSide;
                    // Balance counts empty sides: 2 for an empty left side plus 1 for an empty
                    // right side. For example, a left count of 0 and a right count of 3 give 2,
                    // which is then compared with expected.
                    int balance = leftSide != null && leftSide.count == 0 ? 2 : 0;
                    Side rightSide = left.rightSide;
                    if (rightSide != null && rightSide.count == 0) {
                        balance++;
                    }
                    // On a mismatch the tracker gets an item at the end frame, using the span
                    // length for both size arguments; otherwise the anchor and the tracker event
                    // at that frame are removed.
                    if (balance != left.expected) {
                        int gap2 = left.endFrame - left.startFrame;
                        placeItem(tracker, left.endFrame, gap2, gap2);
                    } else {
                        anchorsByIndex.remove(left.endFrame);
                        tracker.removeEventAt(left.endFrame);
                    }
                    changed = true;
                }
            }
            output.add(left);
        }
        output.add(input.get(size - 1));
        return changed;
    }

    public Aligner getConfig() {
        return this.config;
    }

    /**
     * Returns the first candidate from {@code end} up to {@code limit} whose average
     * reaches the threshold, or null.
     */
    protected Intercept findBoundary(int start, int end, int limit, double threshold) {
        // Returns the first candidate that reaches the threshold, not the best one. The left index
        // scanned becomes startFrame and the fixed right index becomes endFrame.
        while (end < limit) {
            Page page = frames.get(end);
            Intercept intercept = scoreGroupWithNeighbors(page, end, start, windowSize, false);
            // The 0.001 tolerance lets an average of 0.5995 pass a threshold of 0.6.
            if (intercept.getAverage() >= threshold - 0.001d) {
                intercept.endFrame = start;
                intercept.startFrame = end;
                return intercept;
            }
            end++;
        }
        return null;
    }

    public void setFixedSize(boolean value) {
        this.active = value;
    }

    /**
     * Two detection rounds follow: the first uses factor 1.5 with 3 as the last argument, and the
     * second uses 1.3 with 1 on the first round's result. Each early exit returns the latest list
     * unchanged.
     */
    protected List<Intercept> splitByTempo(List<Intercept> input, BeatTracker tracker) {
        ArrayList<PeakInfo> deltas = new ArrayList<>();
        buildDeltas(input, deltas);
        if (deltas.size() < 2) {
            return input;
        }
        // Copies the note positions into a set; they are read again after the first pass because
        // the tracker is handed to insertSpans in between.
        HashSet<Integer> positions = new HashSet<>(tracker.getNotePositions());
        if (positions.size() == 0) {
            return input;
        }
        ArrayList<Pair<Integer, Double>> valueHints = new ArrayList<>();
        List<com.zennolia.xsrmservice.score.Span> firstSpans = TempoAnalyzer.detectRanges(input, positions, deltas, valueHints, 1.5d, 3);
        if (firstSpans.size() == 0) {
            return input;
        }
        ArrayList<com.zennolia.xsrmservice.score.Span> secondSpans = new ArrayList<>();
        List<Intercept> firstPass = insertSpans(input, firstSpans, tracker, valueHints, secondSpans);
        deltas.clear();
        buildDeltas(firstPass, deltas);
        if (deltas.size() < 2) {
            return firstPass;
        }
        positions.clear();
        positions.addAll(tracker.getNotePositions());
        if (positions.size() == 0) {
            return firstPass;
        }
        valueHints.clear();
        List<com.zennolia.xsrmservice.score.Span> remaining = TempoAnalyzer.detectRanges(firstPass, positions, deltas, valueHints, 1.3d, 1);
        if (remaining.size() == 0) {
            return firstPass;
        }
        TempoAnalyzer.removeRanges(firstSpans, null, secondSpans);
        TempoAnalyzer.removeRanges(remaining, valueHints, firstSpans);
        // secondSpans is cleared so it can be reused as the second insertSpans call's output.
        secondSpans.clear();
        return insertSpans(firstPass, remaining, tracker, valueHints, secondSpans);
    }

    public void setFastMode(boolean value) {
        this.fastMode = value;
    }

    public boolean usesStrictMode() {
        // Both conditions must hold; strictMode with any windowSize other than 3 returns false.
        return this.config.strictMode && this.windowSize == 3;
    }

    /**
     * Checks whether the strong pitches of the frame at {@code offset} add nothing new
     * to the notes of the following frame.
     */
    boolean isStableAt(int offset) {
        int next = offset + 1;
        int frameCount = this.frames.size();
        // Returns false at the last frame because no following frame exists.
        if (offset >= frameCount || next >= frameCount) {
            return false;
        }
        Page nextPage = this.frames.get(next);
        // Works on a copy so the next page's own notes are never changed.
        HashSet<Integer> nextColors = new HashSet<>(nextPage.ids);
        int initialCount = nextColors.size();
        // The level floor for unvoiced pitches scales linearly with AudioConfig.ratio.
        double minLevel = AudioConfig.ratio * 1333.333d;
        Page currentPage = this.frames.get(offset);
        Frame firstFrame = currentPage.frames.get(0);
        int stablePitchCount = currentPage.scores.size();
        for (int i = 0; i < stablePitchCount; i++) {
            int pitchPos = currentPage.scores.keyAt(i);
            double pitchVal = currentPage.scores.valueAt(i).doubleValue();
            PitchDetector.PitchNote pitch = firstFrame.notes.get(pitchPos);
            // Voiced pitches need only a confidence above 0.4, while unvoiced ones must also
            // exceed the level floor.
            if (pitch.selected) {
                if (pitchVal > 0.4d) {
                    nextColors.add(Integer.valueOf(pitchPos));
                }
            } else if (pitch.strength > minLevel && pitchVal > 0.4d) {
                nextColors.add(Integer.valueOf(pitchPos));
            }
        }
        // Returns true when no qualifying pitch was new, including when none qualify. For example,
        // next notes {3,5} with qualifying {5} stay at size 2 and give true, while qualifying {7}
        // gives false.
        if (nextColors.size() == initialCount) {
            return true;
        }
        return false;
    }

    /**
     * Like shiftBoundaries(), but only for spans ending at a note position and
     * compared by average.
     *
     * @return true if any span was replaced
     */
    protected boolean refineCandidates2(List<Intercept> input, BeatTracker tracker, List<Intercept> output) {
        // With no note positions it returns false at once and leaves output empty, so callers must
        // only use output when it returns true.
        HashSet<Integer> notePositions = new HashSet<>(tracker.getNotePositions());
        if (notePositions.size() == 0) {
            return false;
        }
        int size = input.size();
        boolean changed = false;
        for (int i = 0; i < size - 1; i++) {
            Intercept current = input.get(i);
            Intercept next = input.get(i + 1);
            int gap = next.startFrame - current.startFrame;
            // Only spans ending at a note position are reconsidered.
            if (notePositions.contains(current.endFrame) && next.endFrame == current.endFrame + 1 && gap > 1) {
                double maxAverage = current.getAverage();
                int endFrame = current.endFrame;
                int expected = current.expected;
                boolean improved = false;
                int tryStart = current.startFrame + 1;
                while (tryStart < next.startFrame) {
                    if (tryStart >= 0 && tryStart < this.frames.size()) {
                        Page frame = this.frames.get(tryStart);
                        Intercept candidate = scoreGroupWithNeighbors(frame, tryStart, endFrame, windowSize, false);
                        double tryAverage = candidate.getAverage();
                        // Compares averages with no penalty bonus and no type-3 stop, so every
                        // start between the two spans is tried.
                        if (tryAverage - maxAverage > 0.001d) {
                            candidate.endFrame = endFrame;
                            candidate.startFrame = tryStart;
                            current = candidate;
                            maxAverage = tryAverage;
                            improved = true;
                        }
                    }
                    tryStart++;
                }
                if (improved) {
                    // isBalanced takes the place of the side-count check used in shiftBoundaries,
                    // with the same placement or removal afterward.
                    if (!current.isBalanced()) {
                        int cost = current.endFrame - current.startFrame;
                        placeItem(tracker, current.endFrame, cost, cost);
                    } else {
                        this.anchorsByIndex.remove(current.endFrame);
                        tracker.removeEventAt(current.endFrame);
                    }
                    changed = true;
                }
            }
            output.add(current);
        }
        output.add(input.get(size - 1));
        return changed;
    }

    public boolean isReady() {
        return this.dirty;
    }

    /**
     * Sets the base offset; it is raised to 10 when clamping is enabled.
     */
    public void setTargetSize(int size) {
        // The clamp applies only at set time: 4 becomes 10 when clampEnabled is set and stays 4
        // otherwise, and setting the flag later does not raise a stored value.
        this.baseOffset = size;
        if (this.clampEnabled && size < 10) {
            this.baseOffset = 10;
        }
    }

    public void setTargetSizes(int pitchDensity, int density) {
        // Only the first value goes through the clamp; density is stored as given.
        setTargetSize(pitchDensity);
        this.densityScale = density;
    }

    public void setPages(List<Page> pages) {
        this.nodes = pages;
    }

    public void setReady(boolean ready) {
        this.dirty = ready;
    }


    // Builds the beat tracker result for a time range from its tracks' intercepts, pages and intervals.
    protected BeatTracker buildPlan(TimeRange range) {
        BeatTracker result = new BeatTracker();
        result.mode = this.mode2;
        List<Track> tracks = range.segments;
        // The range bounds come from the first intercept of the first track and the last intercept
        // of the last track, so range.segments and those tracks must not be empty.
        Intercept firstFirst = tracks.get(0).getFirstIntercept();
        result.setRangeStart(firstFirst.endFrame, firstFirst.startFrame);
        Intercept lastLast = tracks.get(tracks.size() - 1).getLastIntercept();
        result.setRangeEnd(lastLast.endFrame, lastLast.startFrame);
        result.startMarker = firstFirst.startFrame;
        result.endMarker = lastLast.startFrame;
        int numSegments = range.segments.size();
        ArrayList<Intercept> finalMarks = new ArrayList<>();
        Set<Integer> activeErrorPositions = new HashSet<>();
        // Two cursors move through the tracks: currentNoteIndex follows startFrame into frames,
        // and currentFrameIndex follows endFrame into segments2. lastNumChildren holds the
        // previous track's height and starts at 0.
        int currentNoteIndex = 0;
        int lastNumChildren = 0;
        int currentFrameIndex = 0;
        for (int i = 0; i < numSegments; ++i) {
            Track track = range.segments.get(i);
            Intercept first = track.getFirstIntercept();
            final int segEnd = first.endFrame;
            final int segStart = first.startFrame;
            // The track is lower than the previous one. If this track starts before the frame
            // cursor, trimOverlap backs both cursors off by the same amount so they stay in step.
            if (track.height < lastNumChildren) {
                if (segEnd < currentFrameIndex) {
                    int trim = trimOverlap(range.segments, i, segEnd, currentFrameIndex, true);
                    currentFrameIndex -= trim;
                    currentNoteIndex -= trim;
                }
                // addedBeats is the frame gap, and overlapCount is the note gap left over after
                // that frame gap is taken out. For example, frame cursor 10 with segEnd 13 gives
                // 3, and note cursor 20 with segStart 25 gives 25-20-3 = 2 excess pages.
                // overlapCount uses the value before the clamp below.
                int addedBeats = segEnd - currentFrameIndex;
                int overlapCount = segStart - currentNoteIndex - addedBeats;
                if (addedBeats <= 0) {
                    addedBeats = 0;
                }
                if (overlapCount > 0 && currentFrameIndex > 0) {
                    int prevFrame = currentFrameIndex - 1;
                    if (prevFrame >= 0) {
                        if (overlapCount > 0) {
                            int lastPage = currentNoteIndex + overlapCount - 1;
                            // If the last excess page is stable, the index just after it is
                            // recorded in usedIndices.
                            if (isStableAt(lastPage)) {
                                this.usedIndices.add(lastPage + 1);
                            }
                        }
                        Interval prevInterval = segments2.get(prevFrame);
                        int limit = currentNoteIndex + overlapCount;
                        // The limit is capped at frames.size() so the placement loop cannot read
                        // past the last page.
                        if (limit > frames.size()) {
                            limit = frames.size();
                        }
                        // Leading excess pages that fit onto the previous interval are consumed
                        // one at a time; each one moves the note cursor forward and reduces the
                        // remaining excess.
                        for (; currentNoteIndex < limit && canPlaceSegment(frames.get(currentNoteIndex), prevInterval); currentNoteIndex++) {
                            overlapCount--;
                        }
                    }
                    // Any pages still unplaced produce a candidate at the frame cursor, and that
                    // position is noted. The set is later cleared and reused for boundaries.
                    if (overlapCount > 0) {
                        addCandidate(result, currentFrameIndex, currentFrameIndex - lastNumChildren, windowSize);
                        activeErrorPositions.add(currentFrameIndex);
                    }
                }
                if (addedBeats > 0) {
                    processRange(result, currentFrameIndex, addedBeats, lastNumChildren, track.height);
                }
            } else if (track.height != lastNumChildren) {
                if (segStart < currentNoteIndex) {
                    int trim = trimOverlap(range.segments, i, segStart, currentNoteIndex, false);
                    currentNoteIndex -= trim;
                    currentFrameIndex -= trim;
                }
                // hPadNoteLeft is the note gap, and hPadFrameAbove is the number of extra frames
                // beyond it. For example, note cursor 5 with segStart 7 gives 2, and frame cursor
                // 10 with segEnd 15 gives 15-10-2 = 3 frames that have no notes.
                int hPadNoteLeft = segStart - currentNoteIndex;
                int hPadFrameAbove = segEnd - currentFrameIndex - hPadNoteLeft;
                if (hPadNoteLeft <= 0) {
                    hPadNoteLeft = 0;
                }
                if (hPadFrameAbove > 0) {
                    // filled counts how many of the extra frames were explained by the previous
                    // page; the loop at the end of this branch turns the rest into missing beats.
                    int filled;
                    if (currentNoteIndex > 0) {
                        int prevNoteIndex = currentNoteIndex - 1;
                        Page prevPage = frames.get(prevNoteIndex);
                        // An already segmented page is checked only through its first child,
                        // scored at the frame cursor. An empty left side contributes 2 and an
                        // empty right side contributes 1, and filled becomes 1 only when this bit
                        // pattern equals expected.
                        if (prevPage.isSegmented()) {
                            if (prevPage.children == null) {
                                filled = 0;
                            } else {
                                Intercept topChild = scoreGroup(prevPage.children.get(0), currentFrameIndex, windowSize);
                                int fails = 0;
                                if (topChild.leftSide != null && topChild.leftSide.count == 0) {
                                    fails = 0 + 2;
                                }
                                if (topChild.rightSide != null && topChild.rightSide.count == 0) {
                                    fails++;
                                }
                                filled = (fails == topChild.expected) ? 1 : 0;
                            }
                        } else {
                            // Split the previous page's frames into child pages at boundary frames
                            Page pendingFrames = null;
                            int hPadIn = 0;
                            int limit = prevPage.frames.size();
                            // Frames before index 3 are never examined. Frames before the first
                            // boundary are skipped because no child exists yet to receive them.
                            for (int j = 3; j < limit; j++) {
                                Frame current = prevPage.frames.get(j);
                                // A boundary frame opens a new child only while hPadIn is below
                                // the extra-frame count and the current child already holds more
                                // than 3 frames; otherwise the frame is appended to the current
                                // child. hPadIn is raised only when the children list is created.
                                if (current.isBoundary && hPadIn < hPadFrameAbove) {
                                    if (prevPage.children == null) {
                                        prevPage.children = new ArrayList<>();
                                        hPadIn++;
                                    }
                                    if (pendingFrames == null || pendingFrames.frames.size() > 3) {
                                        pendingFrames = new Page();
                                        prevPage.children.add(pendingFrames);
                                        // The boundary frame is handed to initPage instead of
                                        // appendFrame, and continue prevents it from also being
                                        // appended.
                                        Defaults.initPage(pendingFrames, current);
                                        continue;
                                    }
                                } else if (pendingFrames == null) {
                                    continue;
                                }
                                Defaults.appendFrame(pendingFrames, current);
                            }
                            // Every child is finished, including children beyond the count that
                            // will be scored.
                            int commitCount = 0;
                            if (prevPage.children != null) {
                                commitCount = prevPage.children.size();
                                for (int j = 0; j < commitCount; j++) {
                                    prevPage.children.get(j).finish();
                                }
                            }
                            // Each scored child maps to one extra frame, so no more children than
                            // extra frames are scored.
                            if (hPadFrameAbove < commitCount) {
                                commitCount = hPadFrameAbove;
                            }
                            int addedHeight = 0;
                            // After this loop filled equals commitCount, which is where the
                            // missing-beat loop picks up.
                            for (filled = 0; filled < commitCount; filled++) {
                                int childFrameIndex = currentFrameIndex + filled;
                                Page child = prevPage.children.get(filled);
                                Intercept plan = scoreGroup(child, childFrameIndex, windowSize);
                                double score = plan.getScore();
                                // A weak child (score at most 0.6) loses note ids that the
                                // interval does not expect but the parent page holds; it is then
                                // rebuilt and rescored once.
                                if (score <= 0.6) {
                                    HashSet<Integer> expectedSet = new HashSet<>();
                                    HashSet<Integer> extraSet = new HashSet<>();
                                    segments2.get(childFrameIndex).collectSharedIds(expectedSet, windowSize);
                                    if (expectedSet.size() > 0) {
                                        final int NM = child.levels.size();
                                        for (int k = 0; k < NM; ++k) {
                                            int id = child.levels.keyAt(k);
                                            if (!expectedSet.contains(id) && prevPage.levels.indexOfKey(id) >= 0) {
                                                extraSet.add(id);
                                            }
                                        }
                                        if (extraSet.size() > 0) {
                                            for (int id : extraSet) {
                                                child.levels.delete(id);
                                            }
                                            child.rebuild();
                                        }
                                    }
                                    plan = scoreGroup(child, childFrameIndex, windowSize);
                                    score = plan.getScore();
                                }
                                if (score > 0.6) {
                                    if (addedHeight == 0) {
                                        // Only the first child that passes sets the parent's split
                                        // index to its own position; addedHeight keeps later
                                        // passing children from moving it.
                                        prevPage.setSplitIndex(filled);
                                        addedHeight = 1;
                                    }
                                    int noteCount = 0;
                                    if (plan.leftSide != null && plan.leftSide.count == 0) {
                                        noteCount = 0 + 2;
                                    }
                                    if (plan.rightSide != null && plan.rightSide.count == 0) {
                                        noteCount++;
                                    }
                                    if (noteCount != plan.expected) {
                                        // XOR keeps only the differing side bits. For example,
                                        // found 2 with expected 3 gives 1, which means only the
                                        // right side disagrees.
                                        int errorType = noteCount ^ plan.expected;
                                        result.addNoteEvent(childFrameIndex, prevNoteIndex, errorType,
                                                plan.leftSide != null ? plan.leftSide.ids : null,
                                                plan.rightSide != null ? plan.rightSide.ids : null);
                                    }
                                } else {
                                    // A child that still fails after pruning is a missing beat.
                                    // filled still advances, so the following loop does not report
                                    // it again.
                                    result.addMissingBeat(childFrameIndex, segStart, windowSize);
                                }
                            }
                        }
                    } else {
                        filled = 0;
                    }
                    for (; filled < hPadFrameAbove; filled++) {
                        result.addMissingBeat(currentFrameIndex + filled, segStart, windowSize);
                    }
                }
                if (hPadNoteLeft > 0) {
                    // Unlike the other branches, the note gap here is processed from segEnd - 1
                    // instead of from the frame cursor.
                    processRange(result, segEnd - 1, hPadNoteLeft, lastNumChildren, track.height);
                }
            } else {
                // When the height is unchanged, only the frame gap is processed and the note gap
                // is ignored.
                int beats = segEnd - currentFrameIndex;
                if (beats > 0) {
                    processRange(result, currentFrameIndex, beats, lastNumChildren, track.height);
                }
            }
            Intercept last = track.getLastIntercept();
            // Both cursors move one past this track's last intercept, and its height becomes the
            // reference for the next track.
            currentFrameIndex = last.endFrame + 1;
            currentNoteIndex = last.startFrame + 1;
            lastNumChildren = track.height;
        }
        // Second pass over every valid intercept. Each positive side count is reduced by what the
        // page at startFrame reports for that side's ids, and a side that drops to exactly zero
        // raises offsetA or offsetB. Invalid intercepts are left out of finalMarks altogether.
        for (int i = 0; i < numSegments; ++i) {
            Track segment = range.segments.get(i);
            int numIcs = segment.intercepts.size();
            for (int j = 0; j < numIcs; ++j) {
                Intercept ic = segment.intercepts.get(j);
                if (!ic.valid) {
                    continue;
                }
                if (ic.leftSide != null && ic.leftSide.count > 0) {
                    int before = ic.leftSide.count;
                    ic.leftSide.count -= frames.get(ic.startFrame).countFor(ic.leftSide.ids);
                    if (before > 0 && ic.leftSide.count == 0) {
                        result.offsetA++;
                    }
                }
                int noteCount = 0;
                if (ic.leftSide != null && ic.leftSide.count == 0) {
                    noteCount = 0 + 2;
                }
                if (ic.rightSide != null && ic.rightSide.count > 0) {
                    int before = ic.rightSide.count;
                    ic.rightSide.count -= frames.get(ic.startFrame).countFor(ic.rightSide.ids);
                    if (before > 0 && ic.rightSide.count == 0) {
                        result.offsetB++;
                    }
                }
                if (ic.rightSide != null && ic.rightSide.count == 0) {
                    noteCount++;
                }
                // A side pattern that does not match gets an item placed at endFrame, with width
                // endFrame - startFrame for both sizes. A match clears the anchor and event stored
                // at that frame.
                if (noteCount != ic.expected) {
                    int pos = ic.endFrame;
                    int width = ic.endFrame - ic.startFrame;
                    placeItem(result, pos, width, width);
                } else {
                    anchorsByIndex.remove(ic.endFrame);
                    result.removeEventAt(ic.endFrame);
                }
                finalMarks.add(ic);
            }
        }
        // The SparseArray is keyed by startFrame. Checked marks are inserted first so that anchors
        // never replace them, and a later mark with the same startFrame overwrites an earlier one.
        // Reading by valueAt returns the merged list in ascending startFrame order.
        if (this.anchors.size() != 0) {
            ArrayList<Intercept> merged = new ArrayList<>();
            SparseArray<Intercept> indexedSegs = new SparseArray<>();
            final int numMarks = finalMarks.size();
            for (int i = 0; i < numMarks; ++i) {
                Intercept seg = finalMarks.get(i);
                indexedSegs.put(seg.startFrame, seg);
            }
            final int numAnchors = anchors.size();
            for (int i = 0; i < numAnchors; ++i) {
                Intercept anchor = anchors.get(i);
                if (indexedSegs.indexOfKey(anchor.startFrame) >= 0) {
                    continue;
                }
                indexedSegs.put(anchor.startFrame, anchor);
            }
            final int NI = indexedSegs.size();
            for (int i = 0; i < NI; ++i) {
                merged.add(indexedSegs.valueAt(i));
            }
            finalMarks = merged;
        }
        // Each helper receives the result, and its returned list is the next helper's input.
        List<Intercept> marks = dedupeMatches(finalMarks, result);
        marks = refineSegments(marks, result);
        mergeRuns(marks, result, result.getNotePositions());

        // Peak scan, run only when not clamped and only for more than 20 marks. A span is opened
        // at p1's mark when the lastIndex jump exceeds 1, endIndex exceeds peakIndex and count is
        // above 4. Any later qualifying peak resets maxPos but keeps the same start.
        if (!this.clampEnabled) {
            if (marks.size() > 20) {
                ArrayList<PeakInfo> peaks = new ArrayList<>();
                buildDeltas(marks, peaks);
                int NP = peaks.size();
                if (NP >= 2) {
                    ArrayList<com.zennolia.xsrmservice.score.Span> spans = new ArrayList<>();
                    PeakInfo p1 = peaks.get(0);
                    Intercept ic1 = null;
                    int maxPos = 0;
                    int i = 1;
                    while (i < NP) {
                        PeakInfo p2 = peaks.get(i);
                        // maxPos adds up the counts seen since the last opening. For example, an
                        // opening count of 6 followed by 3 and 2 gives 11, so a later count of -25
                        // closes the span because it is below both -20 and -11.
                        maxPos += p2.count;
                        if (p2.lastIndex - p1.lastIndex > 1 && p2.endIndex > p2.peakIndex && p2.count > 4) {
                            if (ic1 == null) {
                                ic1 = marks.get(p1.startIndex);
                            }
                            maxPos = p2.count;
                        }
                        if (ic1 != null && p2.peakIndex > p2.endIndex) {
                            if (p2.count < -20 && p2.count < -maxPos) {
                                Intercept ic2 = marks.get(p2.startIndex);
                                spans.add(new com.zennolia.xsrmservice.score.Span(ic1.startFrame, ic1.endFrame, ic2.startFrame, ic2.endFrame));
                                ic1 = null;
                                maxPos = 0;
                            }
                        }
                        i++;
                        p1 = p2;
                    }
                    // Realignment runs even when no span was closed.
                    marks = realignSegments(marks, spans, result, false);
                }
            }
        }

        // locked starts false and becomes true as soon as any hint pass marks a node or finds a
        // balanced child; when true, it blocks the later refinement and sparse-beat stages.
        result.locked = false;
        if (this.hintsEnabled && !this.clampEnabled) {
            result.listener = new Hints();
            if (nodes != null) {
                // Adjacent marks whose frame gap is at most 3 (other than 1) and whose pages are
                // exactly two nodes apart are checked by scoring the node between them at each
                // frame in the gap. The first balanced result marks the nodes from the left page's
                // index up to, but not including, the right page's index.
                int scanLimit = marks.size() - 1;
                for (int i = 0; i < scanLimit; i++) {
                    Intercept left = marks.get(i);
                    Intercept right = marks.get(i + 1);
                    int gap = right.endFrame - left.endFrame;

                    if (gap == 1) continue;

                    if (gap <= 3) {
                        Page leftPage = frames.get(left.startFrame);
                        Page rightPage = frames.get(right.startFrame);
                        int gap2 = rightPage.index - leftPage.index;

                        if (gap2 == 1) continue;

                        if (gap2 == 2) {
                            Page denseNode = nodes.get(leftPage.index + 1);
                            for (int k = left.endFrame + 1; k < right.endFrame; k++) {
                                Intercept denseSeg = scoreGroupWithNeighbors(denseNode, -2, k, windowSize, false);
                                if (denseSeg.isBalanced()) {
                                    for (int j = leftPage.index; j < rightPage.index; j++) {
                                        if (!nodes.get(j).marked) {
                                            nodes.get(j).marked = true;
                                            result.locked = true;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // gapDelta acts as an open flag. A run opens at the first mark followed by a frame
                // gap larger than 1, and closes at the first mark that has two unit gaps after it.
                // For example, endFrames 10,12,13,15,16,17 open at 10 and close at 15, which gives
                // gap3 = 5. Nodes are marked only if the page span is at least that wide.
                int runLimit = marks.size() - 2;
                int gapDelta = 0;
                int denseStartIdx = -1;
                for (int i = 0; i < runLimit; i++) {
                    Intercept seg1 = marks.get(i);
                    Intercept seg2 = marks.get(i + 1);
                    Intercept seg3 = marks.get(i + 2);

                    if (gapDelta == 0) {
                        if (seg2.endFrame - seg1.endFrame > 1) {
                            denseStartIdx = i; // 记录开始索引
                            gapDelta = 1;
                        }
                    } else if (seg2.endFrame - seg1.endFrame == 1 && seg3.endFrame - seg2.endFrame == 1) {
                        Intercept startSeg = marks.get(denseStartIdx);
                        Intercept endSeg = marks.get(i);
                        int gap3 = endSeg.endFrame - startSeg.endFrame;
                        if (gap3 >= 3) {
                            int rawLeft2 = frames.get(startSeg.startFrame).index;
                            int rawRight2 = frames.get(endSeg.startFrame).index;
                            if (rawRight2 - rawLeft2 >= gap3) {
                                for (int j = rawLeft2; j < rawRight2; j++) {
                                    if (!nodes.get(j).marked) {
                                        nodes.get(j).marked = true;
                                        result.locked = true;
                                    }
                                }
                            }
                        }
                        gapDelta = 0;
                    }
                }
            }

            // Marks exactly two frames apart. The page taken here is the right mark's page, and
            // its first child is scored at the middle frame.
            int markCount = marks.size();
            for (int i = 1; i < markCount; i++) {
                Intercept s1 = marks.get(i - 1);
                Intercept s2 = marks.get(i);
                if (s2.endFrame - s1.endFrame != 2) {
                    continue;
                }
                int midFrame = s2.endFrame - 1;
                int pageIndex = s2.startFrame;
                Page leftPage = frames.get(pageIndex);
                if (leftPage.children != null && leftPage.children.size() > 1) {
                    Page childPage = leftPage.children.get(0);
                    Intercept seg1 = scoreGroupWithNeighbors(childPage, -2, midFrame, windowSize, false);

                    if (seg1.isBalanced()) {
                        result.locked = true;
                        if (nodes != null) {
                            // When nodes exist, the hint is keyed by Page.index; otherwise control
                            // falls through to the put that is keyed by startFrame.
                            result.listener.entries.put(leftPage.index, 0);
                            continue;
                        }
                    } else {
                        // Count how many intervals before the gap repeat the middle one
                        Interval midInterval = segments2.get(midFrame);
                        // dense starts at 1 to count the middle interval itself. For example, if
                        // intervals 19 and 18 equal interval 20 and interval 17 differs, dense is
                        // 3, and the mark three places back is checked at its own endFrame.
                        int k = midFrame - 1;
                        int dense = 1;
                        while (k >= 0 && segments2.get(k).isSameAs(midInterval, windowSize, false)) {
                            ++dense;
                            --k;
                        }

                        if (dense <= 0 || i < dense) {
                            continue;
                        }

                        Intercept s3 = marks.get(i - dense);
                        int bottom = s3.endFrame;
                        pageIndex = s3.startFrame;
                        leftPage = frames.get(pageIndex);

                        if (leftPage.children == null || leftPage.children.size() <= 1) {
                            continue;
                        }

                        Page denseChild = leftPage.children.get(0);
                        Intercept denseSeg = scoreGroupWithNeighbors(denseChild, -2, bottom, windowSize, false);

                        if (!denseSeg.isBalanced()) {
                            continue;
                        }
                        result.locked = true;
                        if (nodes != null) {
                            result.listener.entries.put(leftPage.index, 0);
                            continue;
                        }
                    }
                    result.listener.entries.put(pageIndex, 0);
                }
            }

            // Marks two or three frames apart. The last child of the left mark's page is scored at
            // the frame just after that mark, and a balanced result stores hint value 1.
            int pairLimit = marks.size() - 1;
            for (int i = 0; i < pairLimit; i++) {
                Intercept s1 = marks.get(i);
                Intercept s2 = marks.get(i + 1);
                int gap = s2.endFrame - s1.endFrame;
                if (gap <= 1 || gap >= 4) {
                    continue;
                }
                int midFrame = s1.endFrame + 1;
                Page leftPage = frames.get(s1.startFrame);
                if (leftPage.children == null || leftPage.children.size() <= 1) {
                    continue;
                }

                Page childPage = leftPage.children.get(leftPage.children.size() - 1);
                Intercept seg1 = scoreGroupWithNeighbors(childPage, -2, midFrame, windowSize, false);
                if (seg1.isBalanced()) {
                    result.locked = true;
                    if (nodes != null) {
                        result.listener.entries.put(leftPage.index, 1);
                    } else {
                        result.listener.entries.put(s1.startFrame, 1);
                    }
                }
            }
        }

        // Candidate refinement runs only when not clamped, not locked, with more than 20 marks and
        // more than 200 intervals.
        if (!this.clampEnabled) {
            if (!result.locked) {
                if (marks.size() > 20) {
                    if (segments2.size() > 200) {
                        marks = refineCandidates(marks, result);
                    }
                }
            }
        }

        if (!this.clampEnabled && !result.locked) {
            if (marks.size() > 10) {
                ArrayList<Integer> sparseBeats = new ArrayList<>();

                final int NS = marks.size();
                for (int i = 0; i < NS; ++i) {
                    Intercept segS = marks.get(i);
                    // Marks whose average is below 0.4 are collected by endFrame, grouped with a
                    // gap of 3 and turned into ranges, and these ranges are inserted as spans.
                    if (segS.getAverage() < 0.4) {
                        sparseBeats.add(segS.endFrame);
                    }
                }
                if (sparseBeats.size() != 0) {
                    List<com.zennolia.xsrmservice.score.Span> spans2 = TempoAnalyzer.toRanges(TempoAnalyzer.groupBeatsByGap(sparseBeats, marks, 3), 3);
                    if (spans2.size() != 0) {
                        marks = insertSpans(marks, spans2, result, null, null);
                    }
                }

                List<Intercept> closedSpans = mergeRuns(marks, result);
                // refineCandidates2 fills marks2 only when it replaces a span.
                List<Intercept> marks2 = new ArrayList<>();
                if (!refineCandidates2(closedSpans, result, marks2)) marks2 = closedSpans;
                List<Intercept> marks3 = refineSegments(marks2, result);
                // A fresh list is given to insertMidpoints on each round, so its output never shares
                // storage with its input.
                List<Intercept> nextMarks = new ArrayList<>();
                marks = marks3;
                // Repeat while splits keep changing; the last input list is kept
                while (insertMidpoints(marks, result, nextMarks)) {
                    marks = nextMarks;
                    nextMarks = new ArrayList<>();
                }
            }
        }

        // When two adjacent marks are separated by the same gap on both the frame and page sides
        // and that gap is larger than 1, one scored intercept is created per step. For example,
        // marks at (end 10, start 4) and (end 13, start 7) gain (11,5) and (12,6).
        ArrayList<Intercept> marks2 = new ArrayList<>();
        int scanLimit = marks.size() - 1;
        for (int i = 0; i < scanLimit; i++) {
            Intercept s1 = marks.get(i);
            marks2.add(s1);
            Intercept s2 = marks.get(i + 1);
            int sameCount = s2.endFrame - s1.endFrame;
            int gap2 = s2.startFrame - s1.startFrame;

            if (sameCount <= 1 || gap2 <= 1 || sameCount != gap2) {
                continue;
            }

            // Fill equal gaps on both sides with one intercept per step
            for (int j = s1.endFrame + 1, k = s1.startFrame + 1; j < s2.endFrame; j++, k++) {
                Intercept s0 = scoreGroupWithNeighbors(frames.get(k), k, j, windowSize, false);
                s0.endFrame = j;
                s0.startFrame = k;
                marks2.add(s0);
                int width = s0.endFrame - s0.startFrame;
                placeItem(result, s0.endFrame, width, width);

                // Because the two gaps are equal, this stop falls on the same step as the loop's
                // own frame bound.
                if (k + 1 >= s2.startFrame) {
                    break;
                }
            }
        }
        // The loop only adds the left mark of each pair, so the last mark is added here; marks
        // must not be empty at this point.
        marks2.add(marks.get(marks.size() - 1));

        List<BeatEvent> notePositions = new ArrayList<>();
        final int EVENT_SIZE = result.eventMap.size();
        for (int i = 0; i < EVENT_SIZE; i++) {
            BeatEvent event = result.eventMap.valueAt(i);
            // Only events of type 6 whose state is not -2 are treated as note positions; their
            // value is the page index used to look up a start time.
            if (event.state != -2 && event.type == 6) {
                notePositions.add(event);
            }
        }
        HashSet<Integer> bufferSet = new HashSet<>();
        HashSet<Integer> resultSet = new HashSet<>();

        final int NOTE_COUNT = notePositions.size();
        for (int i = 0; i < NOTE_COUNT; i++) {
            // The two sets are reused for every event and are cleared before each one.
            bufferSet.clear();
            resultSet.clear();
            BeatEvent bitPos = notePositions.get(i);
            int page = bitPos.value;
            long startTime = frames.get(page).timestamp;
            if (bitPos.removedSet != null) {
                copySmallIndices(bitPos.removedSet, bufferSet);
            }
            if (bitPos.extraSet != null) {
                copySmallIndices(bitPos.extraSet, bufferSet);
            }
            if (bufferSet.size() <= 0) {
                continue;
            }
            // Ids that checkRecognize returns for the page's start time are removed from both the
            // removed and extra sets. Once both sets are empty or null, the event and its anchor
            // are dropped.
            XSRMService.checkRecognize(startTime, bufferSet, resultSet);
            if (resultSet.size() > 0) {
                resultSet.toString();
                bitPos.toString();
            }

            if (bitPos.removedSet != null) {
                bitPos.removedSet.removeAll(resultSet);
            }

            if (bitPos.extraSet != null) {
                bitPos.extraSet.removeAll(resultSet);
            }

            if (bitPos.removedSet == null || bitPos.removedSet.size() == 0) {
                if (bitPos.extraSet == null || bitPos.extraSet.size() == 0) {
                    int noteIndexInSegments = bitPos.getPosition();
                    this.anchorsByIndex.remove(noteIndexInSegments);
                    result.removeEventAt(noteIndexInSegments);
                }
            }
        }

        List<Intercept> candidates = marks2;
        // Boundaries are applied twice, before and after realignment, and each time the current
        // note positions are read.
        this.fillGaps(candidates, result.getNotePositions(), result);

        // Uses the same gate as the earlier refinement, but counts the filled mark list.
        if (!this.clampEnabled && !result.locked) {
            if (marks2.size() > 20) {
                if (this.segments2.size() > 200) {
                    candidates = this.refineCandidates(candidates, result);
                }
            }
        }

        if (!this.clampEnabled) {
            if (!result.locked) {
                if (candidates.size() > 10) {
                    // computeIntervals runs first, and buildLayoutRanges then supplies the spans
                    // that realignSegments uses with its final flag set to true.
                    TempoAnalyzer.computeIntervals(candidates, this.segments2, this.frames);
                    candidates = this.realignSegments(candidates, TempoAnalyzer.buildLayoutRanges(candidates, this.segments2, this.frames), result, true);
                }
            }
        }

        List<Integer> locked = result.getNotePositions();
        this.fillGaps(candidates, locked, result);

        // The error-position set is reused: it is cleared first so that earlier candidate
        // positions do not carry over, and then filled with locked note positions and extra
        // inputs.
        Set<Integer> boundaries = activeErrorPositions;
        boundaries.clear();
        boundaries.addAll(locked);
        result.collectExtraInputs(boundaries);
        this.refineCuts(candidates, result, boundaries);
        if (this.active) {
            int listSize = result.getRangeEnd();
            int frameSize = this.segments2.size();
            for (int i = listSize + 1; i < frameSize; i++) {
                placeItem(result, i, padValue, padValue);
            }
        }
        if (this.mode == 0 || this.mode == 1) {
            // These are plain field assignments, so the result shares the same candidate list,
            // anchor map and index map that the planner holds.
            result.marks = candidates;
            result.marksByIndex = this.anchorsByIndex;
            result.remap = this.indexMap;
            new ArrayList<>(this.frames);
        }

        if (this.clampEnabled) {
            this.fillEdges(result);
        }

        result.trimEvents(this.clampEnabled);

        // totalCount is kept at least 1 so that the rate divisions below never divide by zero.
        int totalCount = segments2.size();
        if (totalCount <= 0) {
            totalCount = 1;
        }
        int myRangeStart = result.getRangeStart();
        int myRangeEnd = result.getRangeEnd();

        // An inverted range falls back to covering the whole interval list.
        if (myRangeEnd < myRangeStart) {
            myRangeEnd = totalCount - 1;
            myRangeStart = 0;
        }

        // For example, a range of 0..99 gives 100 target frames; with 10 missing, 90 beats are
        // valid, and with 120 intervals beatRate is 75.0. A validBeats of 0 makes the double
        // divisions below NaN or infinite instead of throwing.
        int targetFrames = myRangeEnd - myRangeStart + 1;
        int validBeats = targetFrames - result.getMissingCount();
        double beatRate = (double) validBeats * 100.0 / totalCount;

        // For example, 9 note errors out of 90 valid beats gives 0.9, which is stored as
        // progressPercent 90.
        double harmonyRate = (validBeats - result.getNoteCount()) / (double) validBeats;

        double stabilityRate = computeCoverage(result);

        result.stats.progressPercent = (int) (harmonyRate * 100.0);
        double extraCount2 = result.getExtraInputCount();
        // score1 subtracts note errors and extra inputs, and score2 subtracts beat errors and
        // extra inputs; both are scaled by beatRate. score3 scales coverage by the share of frames
        // inside the range.
        double score1Pct = (validBeats - result.getNoteCount() - extraCount2) / (double) validBeats * beatRate;
        double score2Pct = (validBeats - result.getBeatCount() - extraCount2) / (double) validBeats * beatRate;
        double score3Pct = stabilityRate * targetFrames * 100.0 / totalCount;

        result.setTiming(range.startTime,
                range.endTime,
                this.config.minBand, this.config.maxBand, this.windowSize,
                (int) beatRate, (int) score1Pct, (int) score2Pct, (int) score3Pct, this.config.label);
        // The weights are 40/30/30, and adding 0.5 rounds positive totals to the nearest integer.
        // For example, 80, 70 and 60 give 32+21+18 = 71, then 71.5, stored as 71, and the result
        // is clamped to 0..100.
        result.stats.totalScore = (int) (score1Pct * 0.4 + score2Pct * 0.3 + score3Pct * 0.3 + 0.5);
        if (result.stats.totalScore < 0) {
            result.stats.totalScore = 0;
        }
        if (result.stats.totalScore > 100) {
            result.stats.totalScore = 100;
        }

        return result;
    }

    // Picks the best chain of tracks whose intercepts start within [fromFrame, toFrame]. Tracks swallowed
    // by another track are flagged as merged and collected into set; gaps and the tail are filled afterwards.
    private Chain selectChain(int fromFrame, int toFrame, Set<Track> set, int left, int right) {
        // The band loop treats the first track's intercept count as the band size and stops at the
        // first smaller count, so it depends on this sort putting the largest counts first. With
        // counts 5,5,5,3 the band holds three tracks; they are re-sorted by position against
        // cursor and written back into slots 0 to 2, and the fourth keeps its place.
        Collections.sort(this.chains);
        List<Track> tracks = this.chains;
        // Copies the field for the band ordering; the later height test reads this.cursor
        // directly, which holds the same value.
        int cursor = this.cursor;
        int trackCount = tracks.size();

        if (trackCount >= 2) {
            int leadCount = tracks.get(0).intercepts.size();
            List<Track> band = new ArrayList<>();

            for (int index = 0; index < trackCount; index++) {
                Track current = tracks.get(index);
                if (current.intercepts.size() < leadCount) {
                    break;
                }
                band.add(current);
            }

            Collections.sort(band, new Track.ByPosition(cursor));
            int bandSize = band.size();
            for (int offset = 0; offset < bandSize; offset++) {
                // tracks is the same list object as this.chains, so this rewrites the front of
                // chains in place.
                tracks.set(offset, band.get(offset));
            }
        }

        List<Track> chosen = new ArrayList<>();

        // Each unmerged in-window track is compared with every later one. A later track is never
        // re-chosen as a candidate once it is flagged merged.
        for (int startIndex = 0; startIndex < this.chains.size(); startIndex++) {
            Track candidate = this.chains.get(startIndex);
            if (candidate.merged) {
                continue;
            }

            Intercept firstHit = candidate.getFirstIntercept();
            Intercept lastHit = candidate.getLastIntercept();
            int firstStart = firstHit.startFrame;
            int lastStart = lastHit.startFrame;

            // A track is in the window when its first intercept starts at or after fromFrame and
            // its last intercept starts at or before toFrame; end frames are not tested.
            if (firstStart < fromFrame || lastStart > toFrame) {
                continue;
            }

            int firstEnd = firstHit.endFrame;
            // The first in-window, unmerged track seeds the leader list. The startIndex == 0 tests
            // below refer to list position, not to this seeding.
            if (chosen.size() == 0) {
                chosen.add(candidate);
            }

            for (int compareIndex = startIndex + 1; compareIndex < this.chains.size(); compareIndex++) {
                Track other = this.chains.get(compareIndex);
                if (other.merged) {
                    continue;
                }

                Intercept otherFirst = other.getFirstIntercept();
                Intercept otherLast = other.getLastIntercept();
                int otherFirstStart = otherFirst.startFrame;
                int otherLastStart = otherLast.startFrame;

                if (otherFirstStart < fromFrame || otherLastStart > toFrame) {
                    continue;
                }

                int otherFirstEnd = otherFirst.endFrame;
                int candidateHeight = candidate.height;
                // Merge needs both conditions. Height: the candidate lies within [left, right], or
                // lies below left with the other lower still, or above right with the other higher
                // still. Span: the candidate's start range strictly encloses the other's while
                // sharing at most one end. Example: candidate starts 10 and 40, other starts 10
                // and 30, so it merges when the heights allow; identical ranges never merge.
                boolean shouldMerge = ((candidateHeight >= left && candidateHeight <= right) ||
                        (candidateHeight < left && other.height < candidateHeight) ||
                        (candidateHeight > right && other.height > candidateHeight)) &&
                        ((firstStart == otherFirstStart && lastStart > otherLastStart) ||
                                (firstStart < otherFirstStart && lastStart == otherLastStart) ||
                                (firstStart < otherFirstStart && lastStart > otherLastStart));

                // Only the track at index 0 gathers parallel leaders: a later track with exactly
                // the same first and last start frames that was not merged becomes another leader.
                if (!shouldMerge && startIndex == 0 && firstStart == otherFirstStart &&
                        lastStart == otherLastStart) {
                    chosen.add(other);
                }

                if (shouldMerge) {
                    other.merged = true;
                    set.add(other);
                    // Steps back so the same index is visited again; the track is now merged, so
                    // that extra pass skips it at once.
                    compareIndex--;
                } else if (startIndex == 0 && other.intercepts.size() == candidate.intercepts.size()) {
                    if (otherFirstEnd == firstEnd) {
                        chosen.add(other);
                    }
                }
            }
        }

        // Keeps the reordered chains order, so unmerged[0] is the first surviving track of the
        // leading band.
        List<Track> unmerged = new ArrayList<>();
        int totalChains = this.chains.size();
        for (int index = 0; index < totalChains; index++) {
            Track keep = this.chains.get(index);
            if (!keep.merged) {
                unmerged.add(keep);
            }
        }

        int unmergedCount = unmerged.size();
        // This starting value is always replaced by the segment-count rule before it is read.
        int upperBound = 2;
        if (unmergedCount > 1) {
            Track leadTrack = unmerged.get(0);
            int leadSize = leadTrack.intercepts.size();
            // The lead's mean score per intercept is the bar that an edge track must beat to join
            // the leaders.
            double leadAverage = (double) leadTrack.getScore() / leadSize;

            for (int index = 1; index < unmergedCount; index++) {
                Track middle = unmerged.get(index);
                if (chosen.contains(middle)) {
                    continue;
                }
                // Only tracks whose height is the negative of cursor qualify; with cursor 3 the
                // height must be -3.
                if (middle.height + this.cursor != 0) {
                    continue;
                }
                // The track must touch an edge: its first intercept ends at frame 0, or its last
                // ends at the final segment index. The first such track with a higher mean than
                // the lead is added, and the search stops.
                if (middle.getFirstIntercept().endFrame == 0 ||
                        middle.getLastIntercept().endFrame == this.segments2.size() - 1) {
                    double middleAverage = (double) middle.getScore() / middle.intercepts.size();
                    if (middleAverage > leadAverage) {
                        chosen.add(middle);
                        break;
                    }
                }
            }

            int leadIntercepts = leadTrack.intercepts.size();
            // Only leads with more than three intercepts look for distant tall tracks. Integer
            // halving sets the bar: a lead of 7 intercepts admits tracks with 3 or more. The lead
            // itself passes, so it sits at tallTracks[0] and the loop starts at 1.
            if (leadIntercepts > 3) {
                List<Track> tallTracks = new ArrayList<>();
                int halfThreshold = leadIntercepts / 2;

                for (int index = 0; index < unmergedCount; index++) {
                    Track candidate = unmerged.get(index);
                    if (candidate.intercepts.size() >= halfThreshold) {
                        tallTracks.add(candidate);
                    }
                }

                // Tracks more than 8 outside the current band become leaders, and each addition
                // moves that edge. Lead height 20 gives 12..28; a track at 10 is added and the low
                // edge becomes 2.
                int upperBand = leadTrack.height + 8;
                int lowerBand = leadTrack.height - 8;
                int tallSize = tallTracks.size();

                for (int index = 1; index < tallSize; index++) {
                    Track tall = tallTracks.get(index);
                    if (chosen.contains(tall)) {
                        continue;
                    }
                    if (tall.height < lowerBand) {
                        chosen.add(tall);
                        lowerBand = tall.height - 8;
                    }
                    if (tall.height > upperBand) {
                        chosen.add(tall);
                        upperBand = tall.height + 8;
                    }
                }
            }
        }

        List<Chain> candidates = new ArrayList<>();
        Chain winner = null;

        // With no unmerged tracks, winner stays null, segments becomes empty and null is returned.
        if (unmerged.size() != 0) {
            List<Track> pool = new ArrayList<>();
            // Active mode skips leader chaining, gap filling and cleanup. It returns right away,
            // before segments is assigned.
            if (this.active) {
                pool.clear();
                int seedId = this.config.hostIndex;
                int seedDepth = 0;
                int depthLimit = this.frames.size();

                // The seed depth is the negative index of the first page whose ids contain
                // hostIndex: found at frame 3 gives -3. It stays 0 when no page matches.
                for (int frameIndex = 0; frameIndex < depthLimit; frameIndex++) {
                    Page page = this.frames.get(frameIndex);
                    if (page.ids.contains(seedId)) {
                        seedDepth = -frameIndex;
                        break;
                    }
                }

                this.padValue = seedDepth;
                int poolLimit = unmerged.size();

                for (int poolIndex = 0; poolIndex < poolLimit; poolIndex++) {
                    Track candidate = unmerged.get(poolIndex);
                    if (candidate.height == seedDepth) {
                        pool.add(candidate);
                    }
                }

                pool.sort(this.segmentOrder);
                Chain seeded = new Chain();
                seeded.tracks.addAll(pool);
                return seeded;
            }

            // A track needs more intercepts than this bound. It is 3 for 10 or more segments, 2
            // for 8 to 9, 1 for 6 to 7 and 0 below 6. With 9 segments a track needs at least 3
            // intercepts.
            int segmentCount = this.segments2.size();
            if (segmentCount >= 10) {
                upperBound = 3;
            } else if (segmentCount >= 8) {
                upperBound = 2;
            } else if (segmentCount >= 6) {
                upperBound = 1;
            } else {
                upperBound = 0;
            }

            List<Track> backup = new ArrayList<>();

            // With hints present, tracks must also have firstFrame above 0. backup collects those
            // tracks whatever their intercept count.
            if (this.hints == null) {
                for (int index = 0; index < unmerged.size(); index++) {
                    Track keep = unmerged.get(index);
                    if (keep.intercepts.size() > upperBound) {
                        pool.add(keep);
                    }
                }
            } else {
                for (int index = 0; index < unmerged.size(); index++) {
                    Track keep = unmerged.get(index);
                    if (keep.firstFrame > 0 && keep.intercepts.size() > upperBound) {
                        pool.add(keep);
                    }
                    if (keep.firstFrame > 0) {
                        backup.add(keep);
                    }
                }
            }

            // An empty pool falls back to the unmerged list itself, not a copy. The identity test
            // further down relies on that aliasing to skip the duplicate build.
            if (pool.size() == 0) {
                pool = unmerged;
            }
            if (backup.size() == 0) {
                backup = pool;
            }

            int leaderCount = chosen.size();
            // A leader may have been flagged merged after it was chosen, by a later candidate in
            // the first loop, so such leaders are skipped. The four stages run in this fixed
            // order, each taking the previous stage's chain.
            for (int index = 0; index < leaderCount; index++) {
                Track leader = chosen.get(index);
                if (leader.merged) {
                    continue;
                }
                Chain raw = this.buildNodeChain(pool, leader, fromFrame, toFrame);
                raw = this.mergeSegmentsFlagged(pool, raw, false);
                raw = this.mergeSegments(pool, raw);
                raw = this.refineUntilStable(raw, backup, unmerged);
                candidates.add(raw);

                // When the pool was filtered, a second candidate built from all unmerged tracks
                // competes too, with unmerged also used as its refine backup.
                if (pool != unmerged) {
                    Chain alt = this.buildNodeChain(unmerged, leader, fromFrame, toFrame);
                    alt = this.mergeSegmentsFlagged(unmerged, alt, false);
                    alt = this.mergeSegments(unmerged, alt);
                    alt = this.refineUntilStable(alt, unmerged, unmerged);
                    candidates.add(alt);
                }
            }

            int bestCount = 0;
            double bestAverage = 0;
            int bestSpan = 0;
            int candidateCount = candidates.size();

            for (int index = 0; index < candidateCount; index++) {
                Chain current = candidates.get(index);

                // Count distinct end frames covered by the chain, skipping excluded intercepts
                Set<Integer> coveredFrames = new HashSet<>();
                Iterator<Track> iterator = current.tracks.iterator();
                int coveredCount = 0;
                while (iterator.hasNext()) {
                    for (Intercept hit : iterator.next().intercepts) {
                        if (!coveredFrames.contains(hit.endFrame) && !hit.isInactive()) {
                            coveredCount++;
                            coveredFrames.add(hit.endFrame);
                        }
                    }
                }

                // Ranking: more distinct covered end frames wins. Ties go to the higher
                // totalScore/length, and then to the larger span. Comparisons are strict, so on a
                // full tie the earlier candidate stays. Example: A and B both cover 12 frames with
                // averages 5.0 and 5.5, so B wins.
                if (coveredCount > bestCount) {
                    bestCount = coveredCount;
                    bestAverage = (double) current.totalScore / current.length;
                    bestSpan = current.getSpan();
                    winner = current;
                } else if (coveredCount == bestCount) {
                    double sample = (double) current.totalScore / current.length;
                    if (sample > bestAverage) {
                        bestAverage = sample;
                        bestSpan = current.getSpan();
                        winner = current;
                    } else if (sample == bestAverage) {
                        int localSpan = current.getSpan();
                        if (localSpan > bestSpan) {
                            bestAverage = sample;
                            bestSpan = localSpan;
                            winner = current;
                        }
                    }
                }
            }
        }

        if (winner != null) {
            List<Track> finalTracks = new ArrayList<>(winner.tracks);
            List<Track> seedLeft = new ArrayList<>();
            List<Track> seedRight = new ArrayList<>();
            List<Track> seedTracks = new ArrayList<>(finalTracks);
            // The sweep appends only the first track of each adjacent pair, so the last track is
            // held aside and appended after all bridges.
            Track lastTrack = finalTracks.get(finalTracks.size() - 1);
            finalTracks.clear();

            int scanIndex = seedTracks.size() - 1;
            for (int sweep = 0; sweep < scanIndex; sweep++) {
                Track anchorA = seedTracks.get(sweep);
                finalTracks.add(anchorA);

                Track anchorB = seedTracks.get(sweep + 1);
                // Tracks at the same height need no bridge, and neither do pairs whose end frames
                // are adjacent or overlapping.
                if (anchorA.height == anchorB.height) {
                    continue;
                }

                int endA = anchorA.getLastIntercept().endFrame;
                int endB = anchorB.getFirstIntercept().endFrame;
                int startA = anchorA.getLastIntercept().startFrame;
                int startB = anchorB.getFirstIntercept().startFrame;

                if (endB <= endA + 1) {
                    continue;
                }

                // The bridge band spans both heights widened by 4: heights 16 and 10 give 6..20.
                int minHeight = anchorA.height;
                int maxHeight = anchorB.height;
                if (maxHeight < minHeight) {
                    int swapTemp = minHeight;
                    minHeight = maxHeight;
                    maxHeight = swapTemp;
                }
                minHeight -= 4;
                maxHeight += 4;

                seedLeft.clear();
                seedRight.clear();
                int bandLimit = unmerged.size();

                for (int bandIndex = 0; bandIndex < bandLimit; bandIndex++) {
                    Track bandTrack = unmerged.get(bandIndex);
                    Intercept seedFirst = bandTrack.getFirstIntercept();
                    int seedEnd = seedFirst.endFrame;
                    int seedHeight = bandTrack.height;

                    if (seedHeight < minHeight || seedHeight > maxHeight) {
                        continue;
                    }
                    // A bridge track's first intercept must end strictly between the two anchors'
                    // end frames.
                    if (seedEnd <= endA || seedEnd >= endB) {
                        continue;
                    }

                    // Tracks at anchorA's height go into seedLeft and all others into seedRight;
                    // the left-then-right order puts same-height bridges first.
                    if (seedHeight == anchorA.height) {
                        seedLeft.add(bandTrack);
                    } else {
                        seedRight.add(bandTrack);
                    }
                }

                seedLeft.sort(this.segmentOrder);
                seedRight.sort(this.segmentOrder);

                Track lastAdded = null;
                int sideSize = seedLeft.size();

                for (int sideIndex = 0; sideIndex < sideSize; sideIndex++) {
                    Track sideTrack = seedLeft.get(sideIndex);
                    int sideEnd = sideTrack.getFirstIntercept().endFrame;
                    int sideStart = sideTrack.getFirstIntercept().startFrame;

                    // endA and startA advance with each accepted bridge, so later bridges must
                    // begin after it. The start must also stay within [startA, startB].
                    if (sideEnd <= endA || sideStart < startA || sideStart > startB) {
                        continue;
                    }

                    boolean allow = true;
                    if (lastAdded != null) {
                        Intercept lastSeed = lastAdded.getLastIntercept();
                        Intercept currentSeed = sideTrack.getLastIntercept();
                        // A bridge is accepted only when its last intercept ends later, or starts
                        // later, than the previously added bridge's last intercept.
                        allow = currentSeed.endFrame > lastSeed.endFrame ||
                                currentSeed.startFrame > lastSeed.startFrame;
                    }

                    if (allow) {
                        finalTracks.add(sideTrack);
                        lastAdded = sideTrack;
                        endA = sideEnd;
                        startA = sideStart;
                    }
                }

                int sameSize = seedRight.size();
                for (int sameIndex = 0; sameIndex < sameSize; sameIndex++) {
                    Track sameTrack = seedRight.get(sameIndex);
                    int sameEnd = sameTrack.getFirstIntercept().endFrame;
                    int sameStart = sameTrack.getFirstIntercept().startFrame;

                    if (sameEnd <= endA || sameStart < startA || sameStart > startB) {
                        continue;
                    }

                    boolean allow = true;
                    if (lastAdded != null) {
                        Intercept lastSeed = lastAdded.getLastIntercept();
                        Intercept currentSeed = sameTrack.getLastIntercept();
                        allow = currentSeed.endFrame > lastSeed.endFrame ||
                                currentSeed.startFrame > lastSeed.startFrame;
                    }

                    if (allow) {
                        finalTracks.add(sameTrack);
                        lastAdded = sameTrack;
                        endA = sameEnd;
                        startA = sameStart;
                    }
                }
            }

            finalTracks.add(lastTrack);

            // The upper clip is the smaller of the last segment index and the last frame index.
            // With 20 segments and 18 frames it is 17, so a chain ending before frame 17 gets tail
            // filling.
            int lastFrame = finalTracks.get(finalTracks.size() - 1).getLastIntercept().endFrame;
            int clipUpper = this.segments2.size() - 1;
            if (this.frames.size() - 1 < clipUpper) {
                clipUpper = this.frames.size() - 1;
            }

            if (lastFrame < clipUpper) {
                seedLeft = new ArrayList<>();
                seedRight = new ArrayList<>();
                Track tailTrack = finalTracks.get(finalTracks.size() - 1);
                int tailStart = tailTrack.getLastIntercept().startFrame;
                int frameCount = this.frames.size();
                int tailEnd = tailTrack.getLastIntercept().endFrame;
                // clipUpper never exceeds frameCount - 1, so this always yields clipUpper + 1.
                int tailLimit = frameCount >= clipUpper + 1 ? clipUpper + 1 : frameCount;

                if (tailLimit > tailEnd + 1) {
                    int tailHeight = tailTrack.height;
                    // Tail candidates must lie within 4 of the tail track's height and have a
                    // first intercept ending after tailEnd and before tailLimit.
                    int tailLow = tailHeight - 4;
                    int tailHigh = tailHeight + 4;

                    seedLeft.clear();
                    seedRight.clear();
                    int bandLimit = unmerged.size();

                    for (int bandIndex = 0; bandIndex < bandLimit; bandIndex++) {
                        Track bandTrack = unmerged.get(bandIndex);
                        Intercept seedFirst = bandTrack.getFirstIntercept();
                        int seedEnd = seedFirst.endFrame;
                        int seedHeight = bandTrack.height;

                        if (seedHeight < tailLow || seedHeight > tailHigh) {
                            continue;
                        }
                        if (seedEnd <= tailEnd || seedEnd >= tailLimit) {
                            continue;
                        }

                        if (seedHeight == tailTrack.height) {
                            seedLeft.add(bandTrack);
                        } else {
                            seedRight.add(bandTrack);
                        }
                    }

                    seedLeft.sort(this.segmentOrder);
                    seedRight.sort(this.segmentOrder);

                    int tailSize = seedLeft.size();
                    for (int tailIndex = 0; tailIndex < tailSize; tailIndex++) {
                        Track tailCandidate = seedLeft.get(tailIndex);
                        int tailCandidateEnd = tailCandidate.getFirstIntercept().endFrame;
                        int tailCandidateStart = tailCandidate.getFirstIntercept().startFrame;

                        // tailEnd and tailStart advance with each added track, so tail tracks are
                        // appended in forward order. Unlike the gap fill, there is no comparison
                        // with the previous addition's last intercept.
                        if (tailCandidateEnd <= tailEnd || tailCandidateStart < tailStart ||
                                tailCandidateStart > frameCount) {
                            continue;
                        }

                        finalTracks.add(tailCandidate);
                        tailEnd = tailCandidateEnd;
                        tailStart = tailCandidateStart;
                    }

                    int tailSameSize = seedRight.size();
                    for (int tailSameIndex = 0; tailSameIndex < tailSameSize; tailSameIndex++) {
                        Track tailSameCandidate = seedRight.get(tailSameIndex);
                        int tailSameEnd = tailSameCandidate.getFirstIntercept().endFrame;
                        int tailSameStart = tailSameCandidate.getFirstIntercept().startFrame;

                        if (tailSameEnd <= tailEnd || tailSameStart < tailStart ||
                                tailSameStart > frameCount) {
                            continue;
                        }

                        finalTracks.add(tailSameCandidate);
                        tailEnd = tailSameEnd;
                        tailStart = tailSameStart;
                    }
                }
            }

            // Cleanup walks a snapshot and sets merged flags on the shared tracks, so a track
            // dropped here is skipped when its own turn comes and is filtered out below.
            List<Track> cleanup = new ArrayList<>(finalTracks);
            int cleanupSize = cleanup.size();
            for (int cleanupIndex = 0; cleanupIndex < cleanupSize; cleanupIndex++) {
                Track cleanCurrent = cleanup.get(cleanupIndex);
                if (cleanCurrent.merged) {
                    continue;
                }

                Track cleanNext = null;
                if (cleanupIndex + 1 < cleanupSize) {
                    cleanNext = cleanup.get(cleanupIndex + 1);

                    // Two neighbours with identical first and last start frames: the one with the
                    // lower average value is dropped, and on a tie the current track stays.
                    if (cleanCurrent.getFirstIntercept().startFrame == cleanNext.getFirstIntercept().startFrame &&
                            cleanCurrent.getLastIntercept().startFrame == cleanNext.getLastIntercept().startFrame) {
                        if (cleanCurrent.getAverageValue() >= cleanNext.getAverageValue()) {
                            cleanNext.merged = true;
                        } else {
                            cleanCurrent.merged = true;
                        }
                    }

                    // A next track whose end-frame range lies strictly inside the current one's is
                    // dropped when the current track has the higher average.
                    if (cleanCurrent.getFirstIntercept().endFrame < cleanNext.getFirstIntercept().endFrame &&
                            cleanCurrent.getLastIntercept().endFrame > cleanNext.getLastIntercept().endFrame &&
                            cleanCurrent.getAverageValue() > cleanNext.getAverageValue()) {
                        cleanNext.merged = true;
                    }
                }

                // In a triple A, B, C where A and C share a height and C's first intercept ends
                // fewer than 4 frames after A's last, B is dropped: A ending at 10 and C at 13
                // gives a gap of 3. cleanNext is set here because index + 2 < size implies index +
                // 1 < size.
                if (cleanupIndex + 2 < cleanupSize) {
                    Track cleanFurther = cleanup.get(cleanupIndex + 2);
                    if (!cleanCurrent.merged && !cleanNext.merged &&
                            cleanCurrent.height == cleanFurther.height) {
                        Intercept currentTerminal = cleanCurrent.getLastIntercept();
                        Intercept futureInitial = cleanFurther.getFirstIntercept();
                        int gapFrames = futureInitial.endFrame - currentTerminal.endFrame;
                        if (gapFrames < 4) {
                            cleanNext.merged = true;
                        }
                    }
                }
            }

            finalTracks.clear();
            for (int finalIndex = 0; finalIndex < cleanupSize; finalIndex++) {
                Track finalCandidate = cleanup.get(finalIndex);
                if (!finalCandidate.merged) {
                    finalTracks.add(finalCandidate);
                }
            }

            // The winning Chain object is changed in place, so the returned chain and segments
            // hold the same filtered tracks.
            winner.tracks.clear();
            winner.tracks.addAll(finalTracks);
        }

        // segments gets its own list, so later edits to the returned chain's track list do not
        // change it.
        this.segments = winner != null ? new ArrayList<>(winner.tracks) : new ArrayList<>();
        return winner;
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
                                              List<com.zennolia.xsrmservice.score.Span> newTransients,
                                              BeatTracker beats,
                                              boolean withScores) {

        // result starts as a shallow copy, so appending to it leaves originalPath itself
        // unchanged.
        List<Intercept> result = new ArrayList<>(originalPath);

        for (com.zennolia.xsrmservice.score.Span h : newTransients) {
            // Pages run from pageStart up to pageEnd and segments from segStart up to segEnd, both
            // end-exclusive as subList takes them.
            int left = h.startIndex;
            int right = h.startFrame;
            int leftUpper = h.endIndex;
            int rightUpper = h.endFrame;
            List<Page> segmentFrames = frames.subList(left, leftUpper);
            List<Interval> segmentSegments = segments2.subList(right, rightUpper);

            SparseArray<Double> action = null;
            if (withScores) {
                SparseArray<Double> costs = new SparseArray<>();

                // known weights inside the span, keyed by segment relative to the span start
                for (int i = 0; i < originalPath.size(); i++) {
                    Intercept a = originalPath.get(i);
                    if (a.endFrame >= right && a.endFrame <= rightUpper) {
                        double weight = a.tempo;
                        if (weight > 0.0) {
                            costs.put(a.endFrame - right, weight);
                        }
                    }
                }

                // key -1 holds the average tempo of the span in beats per minute
                double adjustment = (segmentSegments.get(segmentSegments.size() - 1).kind
                        - segmentSegments.get(0).kind) / 480.0;
                double quarterBPM = 60.0 * adjustment
                        / ((segmentFrames.get(segmentFrames.size() - 1).timestamp - segmentFrames.get(0).timestamp) / 1000.0);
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
                // baseCount counts the span's segments that already have a note position in the
                // tracker.
                HashSet<Integer> alreadyProv = new HashSet<>(beats.getNotePositions());

                int hits = 0;
                for (int i = right; i < rightUpper; i++) {
                    if (alreadyProv.contains(i)) {
                        hits++;
                    }
                }
                baseCount = hits;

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
            SegmentPlanner n = new SegmentPlanner(config, segmentSegments, windowSize, mode3);
            n.callback = new Engine(this);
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
                result = removeRange(result, first + right,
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
                    Intercept action5 = scoreGroupWithNeighbors(frames.get(addition), addition, desf, windowSize, false);
                    action5.startFrame = addition;
                    action5.endFrame = desf;

                    // A balanced match needs no event; otherwise an event is placed with the
                    // segment-minus-page offset, for example segment 50 and page 47 give 3.
                    if (action5.isBalanced()) {
                        anchorsByIndex.remove(desf);
                        beats.removeEventAt(desf);
                    } else {
                        int fin = action5.endFrame;
                        placeItem(beats, fin, fin - action5.startFrame, fin - action5.startFrame);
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
                        addCandidate(beats, right + tr.position, tr.value + left, windowSize);
                    } else if (tr.type == 5) {
                        beats.addMissingBeat(right + tr.position, tr.value + left, windowSize);
                    } else if (tr.type == 3) {
                        int fin = right + tr.position;
                        int el = tr.value + left;
                        if (!segments2.get(fin).hasResult(windowSize)) {
                            beats.addFasterThanBeat(fin, el, windowSize);
                        }
                    } else if (tr.type == 4) {
                        int fin = right + tr.position;
                        int el = tr.value + left;
                        int span = tr.span;
                        if (!segments2.get(fin).hasResult(windowSize)) {
                            beats.addSlowerThanBeat(fin, el, windowSize, span);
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
                    if (cs.height == start && cs.getFirstIntercept().startFrame < h.startFrame) {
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
            if (right.endFrame - left.endFrame > 1 && right.startFrame - left.startFrame > 1) {
                int index = left.endFrame + 1;
                // i2 is the first page still free; it moves past each chosen page, so filled nodes
                // take strictly increasing pages.
                int i2 = left.startFrame + 1;
                // Searches the best element to place in the middle
                for (int y = index; y < right.endFrame; y++) {
                    Intercept best = null;
                    // Starting at 0 means a match whose score is not above zero is never chosen.
                    double bestScore = 0;
                    for (int yy = i2; yy < right.startFrame; yy++) {
                        if (!(yy < 0 || yy >= frames.size())) {

                            Intercept action = scoreGroupWithNeighbors(frames.get(yy), yy, y, windowSize, false);
                            action.endFrame = y;
                            action.startFrame = yy;

                            // With longPos a candidate needs at least one side whose count exceeds
                            // that side's level.
                            if (longPos) {
                                int length = 0;
                                Side n1 = action.leftSide;
                                if (n1 != null && action.leftCount > n1.count) {
                                    length++;
                                }
                                n1 = action.rightSide;
                                if (n1 != null && action.rightCount > n1.count) {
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
                                if (n1 != null && n1.count == 0) {
                                    length += 2;
                                }
                                n1 = action.rightSide;
                                if (n1 != null && n1.count == 0) {
                                    length++;
                                }
                                if (length != action.expected) {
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
                        anchorsByIndex.remove(best.endFrame);
                        beats.clearEvent(best.endFrame);
                    }
                    if (best != null) {
                        result.add(best);

                        int length = 0;
                        Side n1 = best.leftSide;
                        if (n1 != null && n1.count == 0) {
                            length += 2;
                        }
                        n1 = best.rightSide;
                        if (n1 != null && n1.count == 0) {
                            length++;
                        }

                        // A mismatched side code places an event with the segment-minus-page
                        // offset; a matching code removes the event instead.
                        if (length != best.expected) {
                            int final2 = best.endFrame;
                            placeItem(beats, final2, final2 - best.startFrame, final2 - best.startFrame);
                        } else {
                            anchorsByIndex.remove(best.endFrame);
                            beats.removeEventAt(best.endFrame);
                        }

                        i2 = best.startFrame + 1;
                        changed = true;
                        // With no pages left before the right node, the remaining segments of this
                        // gap stay empty.
                        if (i2 >= right.startFrame) {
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
        int rightLimit = baseOffset;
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
                    action = scoreGroupWithNeighbors(page, segmentFrame, j, windowSize, false);
                } else {
                    action = scoreGroup(page, j, windowSize);
                }

                // only good enough matches are kept
                if (action != null && action.getScore() > 0.6) {

                    action.startFrame = segmentFrame;
                    action.endFrame = j;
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
                                matchesTrackRatio(lPage, h);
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
                    Interval segment = segments2.get(h.endFrame);
                    double transitionContinuity = h.getScore();

                    int next = h.endFrame + 1;
                    Track cs = new Track();
                    assignTrack(cs, h);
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
                int f = t.startFrame;

                // Chains ending before the cursor are ignored.
                if (f < cursor) {
                    continue;
                }

                TrackCursor cursor2 = new TrackCursor();
                cursor2.firstIndex = h.startFrame;
                cursor2.lastIndex = f;
                cursor2.order = path.height;
                cursor2.track = path;
                // Chains split by whether their last match is on the last segment.
                if (t.endFrame == segments2.size() - 1) {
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
                Chain adaptive = selectChain(cursor, afternn, allTracks, aux1, aux2);
                List<Track> complete = adaptive != null ? adaptive.tracks : null;

                boolean confirmCommit1 = complete != null && complete.size() > 0;
                if (confirmCommit1) {
                    // the selected chains must reach the last segment
                    confirmCommit1 = complete.get(complete.size() - 1)
                            .getLastIntercept().endFrame == segments2.size() - 1;
                }

                if (confirmCommit1) {
                    Intercept firstIntercept = complete.get(0).getFirstIntercept();
                    Page firstPage = frames.get(firstIntercept.startFrame);

                    Intercept lastIntercept = complete.get(complete.size() - 1).getLastIntercept();
                    Page lastPage = frames.get(lastIntercept.startFrame);

                    // The plan covers the first selected page's start to the last selected page's
                    // end.
                    TimeRange tMap = new TimeRange();
                    tMap.startTime = firstPage.timestamp;
                    tMap.endTime = lastPage.timestamp + lastPage.duration;

                    for (Track cs : complete) {
                        tMap.segments.add(cs);
                        // latest frame used by the selected chains
                        int internalA = cs.getLastIntercept().startFrame;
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
                    if (!(planStats.totalScore >= 40.0)) {
                        String.valueOf(planStats.totalScore);
                        confirmCommit1 = false;
                    } else {
                        boolean r = planStats.fastIndex >= 80.0;

                        // Whole seconds, counted inclusively. Example: 12500 ms to 30200 ms gives
                        // 30 - 12 + 1 = 19.
                        long length = tMap.endTime / 1000L - tMap.startTime / 1000L + 1L;
                        startTime2 += length;
                        if (r) {
                            // count only grows for plans with coverage of at least 80.
                            count++;
                        }

                        // Export only runs outside clamp mode with a host set.
                        if (!clampEnabled) {
                            Host currentHost = host;
                            if (currentHost != null) {
                                PracticePractice.exportPlan(currentHost.outputFolder, stats, frames);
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
            Intercept voiceVector = beatTracker.getLastIntercept();
            Intercept next_intercept = beatTracker2.getFirstIntercept();
            // 相邻两段在两个方向上都有明显间隔时补点
            if ((next_intercept.endFrame - voiceVector.endFrame > 4) && (next_intercept.startFrame - voiceVector.startFrame > 4)) {
                List<Track> list = null;
                if (beatTracker2.lastFrame == 1) {
                    list = buildChain(pathVoiceData, beatTracker2, beatTracker);
                }
                if (beatTracker.lastFrame == 2) {
                    // The bridge aims at the first track of the buildChain list, or at the later
                    // track itself when that list is absent or empty.
                    Track nextStart = (list != null && list.size() > 0) ? list.get(0) : beatTracker2;
                    List<Track> pathNorm = collectChain(pathVoiceData, beatTracker, nextStart);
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
            Intercept voiceVector = beatTracker.getLastIntercept();
            Intercept next_intercept = beatTracker2.getFirstIntercept();
            if ((next_intercept.endFrame - voiceVector.endFrame > 4) && (next_intercept.startFrame - voiceVector.startFrame > 4)) {
                if (conf_counting || beatTracker2.lastFrame == 1) {
                    List<Track> pathNorm = collectChain(pathVoiceData, beatTracker, beatTracker2);
                    pathMerger.addAll(pathNorm);
                }
                if (!conf_counting) {
                    if (beatTracker.lastFrame == 2) {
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
            num_index = this.frames.size() - 1;
        }
        // The overshoot of segments2 past the end index becomes either an offset or an extra.
        // Example: with 10 entries and index 5 it is 4, passed as extra 4 with offset 0. With 3
        // entries it is -3, passed as offset -3 with extra 0.
        int offset = segments2.size() - 1 - num_index;
        int extra;
        if (offset < 0) {
            extra = 0;
        } else {
            extra = offset;
            offset = 0;
        }
        // This set is shared with selectChain and holds the tracks touched in this attempt. On
        // success they are removed; on failure they are released.
        HashSet<Track> usedTracks = new HashSet<>();
        // no chain is selected when no track is left to choose from
        Chain chain = selectChain(cursor, num_index, usedTracks, offset, extra);
        List<Track> tracks = chain != null ? chain.tracks : null;
        if (tracks != null && tracks.size() > 0) {
            Intercept first = tracks.get(0).getFirstIntercept();
            Page firstPage = this.frames.get(first.startFrame);
            Track lastTrack = tracks.get(tracks.size() - 1);
            int lastRow = lastTrack.getLastIntercept().startFrame;
            // The end index is pulled back to the last track's end row, so lastPage never lies
            // past the covered pages.
            if (lastRow < num_index) {
                num_index = lastRow;
            }
            Page lastPage = this.frames.get(num_index);
            TimeRange range = new TimeRange();
            range.startTime = firstPage.timestamp;
            range.endTime = lastPage.timestamp + lastPage.duration;
            for (Track track : tracks) {
                // Tracks starting after the end index stay out of the range but are still marked
                // used and later removed.
                if (track.getFirstIntercept().startFrame <= num_index) {
                    range.segments.add(track);
                }
                track.merged = true;
                usedTracks.add(track);
            }
            // 截掉超出结束位置的点
            while (true) {
                Intercept end = lastTrack.getLastIntercept();
                if (end == null || end.startFrame <= num_index) {
                    break;
                }
                List<Intercept> points = lastTrack.intercepts;
                if (points != null && points.size() > 0) {
                    points.remove(points.size() - 1);
                }
            }
            setThreshold(num_index + 1);
            BeatTracker result = buildPlan(range);
            // A score of 80 or more adds one to count. Seconds are counted inclusively
            // from whole seconds: start 2500 ms and end 7200 ms give 7 - 2 + 1 = 6.
            int highScore = result.stats.totalScore >= 80.0 ? 1 : 0;
            long seconds = range.endTime / 1000L - range.startTime / 1000L + 1L;
            count += highScore;
            startTime2 += seconds;
            // The host is notified only while clamping is off, but emitPath runs either way.
            if (!clampEnabled) {
                Host listener = host;
                if (listener != null) {
                    PracticePractice.exportPlan(listener.outputFolder, result, this.frames);
                }
            }
            emitPath(result);
        } else {
            emitted = false;
        }
        if (emitted) {
            for (Track track : usedTracks) {
                removeCluster(track);
            }
            usedTracks.clear();
        } else {
            Iterator<Track> it = usedTracks.iterator();
            while (it.hasNext()) {
                it.next().merged = false;
            }
        }
        return emitted;
    }

    /**
     * Works in three passes. It seeds a window of time-per-spacing ratios from the first matches,
     * drops seeds more than 30% from their mean, then walks every match and compares its ratio
     * with the window average. Matches that stay too slow or too fast are reported to u1, and the
     * next segment is added to ahead, which later iterations then skip. Matches that fit are
     * pushed into the window so the average follows gradual changes.
     */
    private void refineCuts(List<Intercept> list, BeatTracker u1, Set<Integer> ahead) {
        int size = list.size();
        int segmentCount = this.segments2.size();
        // Example: 8 segments give a window of 4 and 30 segments give 6; the seeding loop stops
        // after maxWindow + 1 ratios.
        int maxWindow = segmentCount < 10 ? segmentCount / 2 : 6;
        // Fewer than 11 segments allow seeding from segment 0, 11 to 20 skip segment 0, and more
        // than 20 skip segments 0 and 1.
        int minRun = segmentCount > 10 ? 1 : 0;
        if (segmentCount > 20) {
            minRun = 2;
        }
        LinkedList<Double> temp2 = new LinkedList<>();
        LinkedList<Double> recent = new LinkedList<>();
        double sumRecentIntervals = 0.0;
        int succeededCount2 = 0;
        // Collect the first intervals to get a reference tempo
        for (int i7 = 0; i7 < size; i7++) {
            Intercept check = list.get(i7);
            if (check.endFrame >= minRun) {
                Page beatPage = this.frames.get(check.startFrame);
                Interval segment = this.segments2.get(check.endFrame);
                int current = check.endFrame;
                int next = current + 1;
                // Both this segment and the next must be free of earlier flags, since the spacing
                // value reaches into the next segment.
                if (!ahead.contains(current) && !ahead.contains(next)) {
                    double refLen = getSpacingCost(segment, next);
                    if (this.mode != 1 && this.mode != 2 || !(refLen > segment.getValueAt(this.mode))) {
                        double interval = refLen / this.config.timeScale;
                        long interval2 = beatPage.duration;
                        if (i7 < size - 1) {
                            Intercept nextCheck = list.get(i7 + 1);
                            // For every match except the last, the time is the gap to the next
                            // match's page, not the page's own duration.
                            interval2 = this.frames.get(nextCheck.startFrame).timestamp - beatPage.timestamp;
                        }
                        if (interval2 != 0L && interval > 1.0E-6d) {
                            // Time per unit of scaled spacing; a zero time or a near-zero spacing
                            // is skipped to avoid a zero or unbounded ratio.
                            double recentAvg = interval2 / interval;
                            recent.addLast(recentAvg);
                            sumRecentIntervals += recentAvg;
                            succeededCount2++;
                            if (recent.size() > maxWindow) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Keep only the intervals close to their average
        double avgRecentIntervals2 = sumRecentIntervals / succeededCount2;
        double sumRecentIntervals1 = 0.0;
        int succeededCount1 = 0;
        for (Double value : recent) {
            double d8 = value;
            double diff = d8 - avgRecentIntervals2;
            if (diff < 0.0d) {
                diff = -diff;
            }
            // Example: with a mean of 500, only seeds from 350 to 650 are kept. With no seeds, the
            // mean is NaN but the list is empty, so temp2 stays empty and the first ratios are
            // recorded unchecked.
            if (diff > 0.3d * avgRecentIntervals2) {
                continue;
            }
            temp2.add(Double.valueOf(d8));
            sumRecentIntervals1 += d8;
            succeededCount1++;
        }
        double maxDiffThreshold = TOLERANCE + 1.0;
        double minDiffThreshold = 1.0 - TOLERANCE;
        // -1 after a slow flag, 1 after a fast flag, 0 after a fitting ratio; a second outlier in
        // the same direction is accepted as the new pace instead of being flagged again.
        int lastShiftDirection = 0;
        for (int index = 0; index < size; index++) {
            Intercept check = list.get(index);
            int beatIndex = check.startFrame;
            // Uses the page chosen when this match was pulled one page earlier in an earlier
            // iteration.
            if (this.indexMap.size() != 0) {
                int keyIndex = this.indexMap.indexOfKey(beatIndex);
                if (keyIndex >= 0) {
                    beatIndex = this.indexMap.valueAt(keyIndex).intValue();
                }
            }
            Page beatPage = this.frames.get(beatIndex);
            Interval segment = this.segments2.get(check.endFrame);
            if (!ahead.contains(check.endFrame)) {
                int nextIndex = check.endFrame + 1;
                int lastIndex = size - 1;
                if (index < lastIndex) {
                    int nextCheckIdx = list.get(index + 1).startFrame;
                    // A flagged next segment is skipped, except when the next match's page is in
                    // usedIndices, because that match may still be shifted below.
                    if (ahead.contains(nextIndex) && !this.usedIndices.contains(nextCheckIdx)) {
                        continue;
                    }
                } else if (ahead.contains(nextIndex)) {
                    continue;
                }
                double spacing = getSpacingCost(segment, nextIndex);
                if (this.mode != 1 && this.mode != 2 || !(spacing > segment.getValueAt(this.mode))) {
                    double interval = spacing / this.config.timeScale;
                    long start = beatPage.timestamp;
                    long length = beatPage.duration;
                    if (index < lastIndex) {
                        Intercept nextCheck = list.get(index + 1);
                        Page nextBeatPage = this.frames.get(nextCheck.startFrame);
                        int nextBeatIndex = nextCheck.startFrame;
                        // Pre-increment, so the onset search starts at the page right after the
                        // beat page and stops before the next match's page.
                        if (nextBeatIndex > ++beatIndex) {
                            int currentMode = this.mode;
                            HashSet<Integer> vector = new HashSet<>();
                            segment.collectInto(currentMode, vector);
                            // Look for a page between the two beats where a note clearly starts
                            Page onsetPage;
                            search:
                            while (true) {
                                if (beatIndex >= nextBeatIndex) {
                                    onsetPage = null;
                                    break;
                                }
                                onsetPage = this.frames.get(beatIndex);
                                for (Integer key : vector) {
                                    int vi = key;
                                    // -1 is the default for a missing key, so keys absent from
                                    // either page are ignored.
                                    double cur = onsetPage.scores.get(vi, Double.valueOf(-1.0)).doubleValue();
                                    if (cur == -1.0) {
                                        continue;
                                    }
                                    double prev = beatPage.scores.get(vi, Double.valueOf(-1.0)).doubleValue();
                                    if (prev != -1.0) {
                                        double curValue = onsetPage.strengthOf(vi);
                                        double preValue = beatPage.strengthOf(vi);
                                        // An onset is a key whose score crosses 0.75 between the
                                        // two pages and whose strength more than doubles.
                                        if (prev < 0.75d && cur > 0.75d && preValue < curValue / 2.0d) {
                                            break search;
                                        }
                                    }
                                }
                                beatIndex++;
                            }
                            if (onsetPage != null) {
                                // Example: beat at 1000 and onset at 1200 give a start of 1100,
                                // which shortens the measured length by 100.
                                start = (beatPage.timestamp + onsetPage.timestamp) / 2L;
                            }
                        }
                        // The next match's page is taken as-is here, without the indexMap
                        // remapping.
                        length = nextBeatPage.timestamp - start;
                    }
                    if (length != 0L && interval > 1.0E-6d) {
                        boolean record;
                        // The average is only trusted once at least three ratios are held; until
                        // then every ratio is recorded.
                        if (temp2.size() > 2) {
                            double avgMatchedLength = sumRecentIntervals1 / succeededCount1;
                            double currentMatchedLength = length / interval;
                            double upperLimit = avgMatchedLength * maxDiffThreshold;
                            // Both tests must hold. Example: an average of 500 gives a limit of
                            // 575, so 700 is slow (200 over), but 600 is only 100 over and is
                            // recorded as fitting.
                            if (currentMatchedLength > upperLimit && currentMatchedLength - avgMatchedLength > 150.0d) {
                                if (nextIndex < this.segments2.size()) {
                                    int following = index + 1;
                                    boolean slower;
                                    if (following < list.size()) {
                                        Intercept followingCheck = list.get(following);
                                        if (this.usedIndices.contains(followingCheck.startFrame)) {
                                            // Check whether ending one page earlier fits the tempo
                                            long interLen = this.frames.get(followingCheck.startFrame - 1).timestamp - start;
                                            // If the one-page-earlier end fits, the next match is
                                            // remapped to that page and u1 drops the extra input
                                            // there.
                                            double shorterLength = interLen / interval;
                                            slower = shorterLength > upperLimit && shorterLength - avgMatchedLength > 150.0d;
                                            if (!slower) {
                                                int shift = followingCheck.startFrame;
                                                // The next iteration reads this entry, so its beat
                                                // page becomes the earlier one.
                                                this.indexMap.put(shift, shift - 1);
                                                u1.removeExtraInput(followingCheck.startFrame - 1);
                                                currentMatchedLength = shorterLength;
                                                length = interLen;
                                            }
                                        } else {
                                            slower = true;
                                        }
                                    } else {
                                        slower = true;
                                    }
                                    if (slower) {
                                        // Two slow matches in a row: the second is recorded so the
                                        // average moves toward the new pace.
                                        if (lastShiftDirection == -1) {
                                            record = true;
                                        } else {
                                            int beatStart = check.startFrame;
                                            // The excess is truncated to an int; for example, 700
                                            // against 500 passes 200.
                                            int excess = (int) (currentMatchedLength - avgMatchedLength);
                                            if (!this.segments2.get(nextIndex).isAdjusted(this.mode)) {
                                                u1.addSlowerThanBeat(nextIndex, beatStart, this.mode, excess);
                                            }
                                            // Marks the next segment so the match that ends there
                                            // and the next seeding decisions skip it.
                                            ahead.add(nextIndex);
                                            lastShiftDirection = -1;
                                            record = false;
                                        }
                                    } else {
                                        // A match just shortened by a page is neither flagged nor
                                        // recorded.
                                        record = false;
                                    }
                                } else {
                                    record = false;
                                }
                            } else if (currentMatchedLength < avgMatchedLength * minDiffThreshold
                                    && avgMatchedLength - currentMatchedLength > 150.0d) {
                                // Mirror of the slow case. Example: an average of 500 gives a
                                // lower limit of 425, so 300 (200 under) is flagged as fast, while
                                // 400 (100 under) is recorded.
                                if (nextIndex < this.segments2.size()) {
                                    if (lastShiftDirection == 1) {
                                        record = true;
                                    } else {
                                        int beatStart = check.startFrame;
                                        if (!this.segments2.get(nextIndex).isAdjusted(this.mode)) {
                                            u1.addFasterThanBeat(nextIndex, beatStart, this.mode);
                                        }
                                        ahead.add(nextIndex);
                                        lastShiftDirection = 1;
                                        record = false;
                                    }
                                } else {
                                    record = false;
                                }
                            } else {
                                record = true;
                                lastShiftDirection = 0;
                            }
                        } else {
                            record = true;
                        }
                        if (record) {
                            double newValue = length / interval;
                            temp2.addLast(newValue);
                            sumRecentIntervals1 += newValue;
                            succeededCount1++;
                            // Drops one old ratio for each new one once more than three are held,
                            // so the window keeps the larger of three and the seed count.
                            if (temp2.size() > 3) {
                                sumRecentIntervals1 -= temp2.removeFirst();
                                succeededCount1--;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses, from list, the unmerged track outside set that best leads into track's first
     * intercept and, if track2 is given, ends past track2's last intercept. Candidates are scored
     * by usable intercepts per unit of distance; ties go to the smaller gap, then to the smaller
     * remaining count. Returns null if none qualifies or if track starts at page 0 or segment 0.
     */
    private Track pickBestChain(List<Track> list, Track track, Track track2, Set<Track> set) {
        Intercept firstIntercept = track.getFirstIntercept();
        Intercept lastIntercept = track2 != null ? track2.getLastIntercept() : null;
        int i2 = firstIntercept.endFrame - 1;
        int i3 = firstIntercept.startFrame - 1;
        if (i2 < 0 || i3 < 0) {
            return null;
        }
        int size = list.size();
        int abs = track.height;
        if (abs < 0) {
            abs = -abs;
        }
        Intercept reference = track.getFirstIntercept();
        double d2 = 0.0d;
        int i4 = 10000;
        int i5 = 10000;
        Track track3 = null;
        for (int i6 = 0; i6 < size; i6++) {
            Track track4 = list.get(i6);
            // A candidate must start no later than track on both the page and segment axes.
            if (!track4.merged && !set.contains(track4)) {
                Intercept firstIntercept2 = track4.getFirstIntercept();
                if (firstIntercept2.endFrame <= reference.endFrame && firstIntercept2.startFrame <= reference.startFrame) {
                    Intercept lastIntercept2 = track4.getLastIntercept();
                    // A candidate must end strictly after track2 on both axes, so the choice
                    // extends past it.
                    if (lastIntercept == null || (lastIntercept2.endFrame > lastIntercept.endFrame && lastIntercept2.startFrame > lastIntercept.startFrame)) {
                        if (this.costs != null) {
                            int i7 = firstIntercept.startFrame;
                            int i8 = firstIntercept.endFrame;
                            // Last intercept of the candidate that lies before the first one
                            Intercept intercept = null;
                            for (int size2 = track4.intercepts.size() - 1; size2 >= 0; size2--) {
                                Intercept intercept2 = track4.intercepts.get(size2);
                                if (intercept2.startFrame < i7 && intercept2.endFrame < i8) {
                                    intercept = intercept2;
                                    break;
                                }
                            }
                            if (intercept == null || !TempoAnalyzer.isWithinTempoLimit(this.costs, intercept, firstIntercept, this.segments2, this.frames)) {
                                continue;
                            }
                        }
                        int i9 = track4.height;
                        int abs2;
                        if (i9 >= 0) {
                            abs2 = i9;
                        } else {
                            abs2 = -i9;
                        }
                        // A candidate at or below track's height is measured on the page axis, and
                        // a higher one on the segment axis.
                        int heightDiff = i9 - track.height;
                        int count = track4.intercepts.size();
                        int skipped;
                        int remaining;
                        int distance;
                        int gap;
                        if (heightDiff <= 0) {
                            // Negative when the candidate's last intercept reaches into or past
                            // the page just before track's first intercept.
                            int i10 = i3 - lastIntercept2.startFrame;
                            int offset;
                            if (i10 < 0) {
                                // Shortens the count by the overlap; if the overlap exceeds the
                                // candidate's length, the candidate is dropped.
                                count += i10;
                                if (count < 0) {
                                    continue;
                                }
                                if (count != 0) {
                                    skipped = track4.countFlagged(count, true);
                                    remaining = track4.countValid(count, true);
                                    offset = 0;
                                } else {
                                    // A candidate whose usable part is exactly used up is kept
                                    // only if its absolute height is smaller, and it then counts
                                    // as a single intercept.
                                    if (abs2 >= abs) {
                                        continue;
                                    }
                                    offset = 0;
                                    count = 1;
                                    skipped = 0;
                                    remaining = 0;
                                }
                            } else {
                                // No overlap, so the whole candidate counts, and remaining is
                                // clamped at zero.
                                skipped = track4.matchCount;
                                remaining = count - track4.gapCount;
                                offset = i10;
                                if (remaining < 0) {
                                    remaining = 0;
                                }
                            }
                            // Without overlap this is the segment gap. With an overlap of k, it is
                            // the segment gap plus k, because offset is 0.
                            distance = i2 - lastIntercept2.endFrame - i10 + offset;
                            gap = offset + skipped;
                        } else if (heightDiff == 0) {
                            distance = i3 - lastIntercept2.startFrame;
                            skipped = track4.matchCount;
                            gap = distance + skipped;
                            remaining = count - track4.gapCount;
                            if (remaining < 0) {
                                remaining = 0;
                            }
                        } else {
                            // Segment-axis version: here a zero gap already counts as overlap,
                            // because the test is <= 0.
                            int i12 = i2 - lastIntercept2.endFrame;
                            int offset;
                            if (i12 <= 0) {
                                count += i12;
                                if (count < 0) {
                                    continue;
                                }
                                if (count == 0) {
                                    if (abs2 >= abs) {
                                        continue;
                                    }
                                    offset = 0;
                                    skipped = 0;
                                    remaining = 0;
                                    count = 1;
                                } else {
                                    skipped = track4.countFlagged(count, true);
                                    remaining = track4.countValid(count, true);
                                    offset = 0;
                                }
                            } else {
                                skipped = track4.matchCount;
                                remaining = count - track4.gapCount;
                                if (remaining < 0) {
                                    remaining = 0;
                                }
                                offset = i12;
                            }
                            distance = i3 - lastIntercept2.startFrame - i12 + offset;
                            gap = offset + skipped;
                        }
                        // Score = (count - skipped) / distance. Example: 5 intercepts, 1 skipped,
                        // distance 2 gives 2.0.
                        int i14 = count - skipped;
                        if (i14 < 0) {
                            i14 = 0;
                        }
                        double d = distance;
                        // A zero distance uses 0.9, which avoids dividing by zero and slightly
                        // favours touching candidates.
                        if (distance == 0) {
                            d = 0.9d;
                        }
                        double d3 = i14 / d;
                        if (d3 < 0.0d) {
                            d3 = -d3;
                        }
                        int firstFrame = track4.firstFrame;
                        // Adds firstFrame / 10 + 1. Example: firstFrame 3 adds 1.3, so 2.0 becomes
                        // 3.3.
                        if (firstFrame > 0) {
                            d3 += firstFrame / 10.0d + 1.0d;
                        }
                        // The best score starts at 0, so a candidate scoring 0 can still win
                        // through the gap tie-break against the 10000 start value.
                        if (d3 > d2) {
                            d2 = d3;
                            i4 = gap;
                        } else {
                            if (d3 != d2) {
                                continue;
                            }
                            if (gap >= i4) {
                                if (gap != i4 || remaining >= i5) {
                                    continue;
                                }
                            } else {
                                i4 = gap;
                            }
                        }
                        track3 = track4;
                        i5 = remaining;
                    }
                }
            }
        }
        return track3;
    }

    /**
     * limit/start and limit2/end are the page and segment bounds of the range. Each segment
     * strictly between start and end gets at most one match, found after the previous match's
     * page. The last segment uses findBestMatch at 0.5; the others use findBoundary with factor.
     * While factor is above 0.5, the gaps around the found matches are searched again at a factor
     * lowered by 0.2.
     */
    protected List<Intercept> collectCuts(int limit, int start, int limit2, int end, double factor) {
        List<Intercept> cuts = new ArrayList<>();

        Intercept seq3;

        // Page lower bound for the next search; after each found match it becomes the page just
        // after that match.
        int i2 = limit + 1;
        int i2Minus1 = -1;
        int i3Minus1 = -1;
        for (int i = start + 1; i < end; i++) {
            if (i == end - 1) {
                seq3 = findBestMatch(i, i2, limit2, 0.5d);
                if (seq3 != null && i2Minus1 != -1) {
                    int i9 = seq3.startFrame;
                    int i10 = seq3.endFrame;
                    // Adjusts the final match when it sits nearer the lower page bound, or when it
                    // follows the previous match by one page but skips segments. Example: previous
                    // (page 40, segment 5) and final (41, 8) make segments 6 and 7 candidates for
                    // the end.
                    if (i9 - limit < limit2 - i9 || (i9 - i3Minus1 == 1 && i10 - i2Minus1 > 1)) {
                        // Move the end to the first earlier segment that matches it
                        int currentMode = this.mode;
                        List<Interval> segments = this.segments2;
                        Interval target = segments.get(i10);
                        int candidate = i2Minus1 + 1;
                        while (candidate < i10 && !target.isSameAs(segments.get(candidate), currentMode, false)) {
                            candidate++;
                        }
                        if (candidate < i10) {
                            seq3.endFrame = candidate;
                        }
                    }
                }
            } else {
                seq3 = findBoundary(i, i2, limit2, factor);
            }

            if (seq3 != null) {
                i2 = seq3.startFrame + 1;
                cuts.add(seq3);
                i2Minus1 = seq3.endFrame;
                i3Minus1 = seq3.startFrame;
            }
        }
        // Example: factor 0.9 gives 0.7 and factor 0.6 gives 0.5; anything below 0.5 is clamped,
        // so the recursion ends once factor reaches 0.5.
        if (factor > 0.5d) {
            double refined_lower = factor - 0.2d;
            if (refined_lower < 0.5d) {
                refined_lower = 0.5d;
            }
            int size = cuts.size();
            if (size <= 0) {
                // With no match at all, the whole range is searched again at the lower factor.
                return collectCuts(limit, start, limit2, end, refined_lower);
            }

            // Search again with a lower factor between the found cuts
            List<Intercept> newIntercepts = new ArrayList<>();
            seq3 = cuts.get(0);
            // Searches the gaps from the lower bounds to the first match, between neighbours, and
            // from the last match to the upper bounds.
            alignSegments(limit, start, seq3.startFrame, seq3.endFrame, refined_lower, newIntercepts);
            Intercept previous = cuts.get(0);
            for (int i5 = 1; i5 < size; i5++) {
                Intercept seq4 = cuts.get(i5);
                alignSegments(previous.startFrame, previous.endFrame, seq4.startFrame, seq4.endFrame, refined_lower, newIntercepts);
                previous = seq4;
            }
            seq3 = cuts.get(cuts.size() - 1);
            alignSegments(seq3.startFrame, seq3.endFrame, limit2, end, refined_lower, newIntercepts);

            if (newIntercepts.size() > 0) {
                cuts.addAll(newIntercepts);
                // Restores segment order after the extra matches are appended.
                cuts.sort(new Comparator<Intercept>() {

                    @Override
                    public int compare(Intercept intercept, Intercept intercept2) {
                        return intercept.endFrame - intercept2.endFrame;
                    }
                });
            }
        }
        return cuts;
    }

    /**
     * Turns peak information from buildDeltas into spans and hands them, with a (count, error
     * sum) pair per span, to insertSpans. Returns list unchanged when there are fewer than two
     * peaks or no spans are found.
     */
    protected List<Intercept> mergeRuns(List<Intercept> list, BeatTracker u1) {
        ArrayList<PeakInfo> arrayList = new ArrayList<>();
        buildDeltas(list, arrayList);

        if (arrayList.size() < 2) {
            return list;
        }
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList4 = new ArrayList();
        int size = arrayList.size();
        PeakInfo cfVar = arrayList.get(0);

        // Only averages of at least 0.499 are summed and counted, both here and below.
        double errorSum = list.get(cfVar.startIndex).getAverage();
        int peakCount = 0;
        int i = 1;
        int needgapCount = 1;
        Intercept cVar = null;
        while (true) {
            double needGap = 0.0;
            if (i >= size) {
                break;
            }
            PeakInfo cfVar2 = arrayList.get(i);
            peakCount += cfVar2.count;
            double error = list.get(cfVar2.startIndex).getAverage();
            if (error >= 0.499) {
                errorSum += error;
                needgapCount++;
            }
            // Start of a run
            if (cfVar2.endIndex > cfVar2.peakIndex && cVar == null) {
                // The run starts at the intercept of the previous peak, which cfVar always holds,
                // and the sums restart from this peak.
                cVar = list.get(cfVar.startIndex);
                peakCount = cfVar2.count;
                if (error >= 0.499) {
                    errorSum = error;
                    needgapCount = 1;
                } else {
                    errorSum = 0.0;
                    needgapCount = 0;
                }
            }
            // End of the run: extend it over the following peaks
            if (cVar != null && cfVar2.peakIndex > cfVar2.endIndex && cfVar2.count < -peakCount) {
                // peakCount already includes this peak, so the test means its count is below minus
                // half of what came before. Example: a run holding 5, then a peak of -3, gives -3
                // < -2 and ends the run.
                int peakEnd = cfVar2.startIndex;
                int lastPeak = i;
                for (int data = i + 1; data < size; data++) {
                    PeakInfo peakTemp = arrayList.get(data);
                    // Extension stops at the first peak whose peakIndex is 1 or less.
                    if (peakTemp.peakIndex <= 1) {
                        break;
                    }
                    peakEnd = peakTemp.startIndex;
                    error = list.get(peakEnd).getAverage();
                    if (error >= 0.499) {
                        needgapCount++;
                        errorSum += error;
                    }
                    lastPeak = data;
                }
                Intercept cVar2 = list.get(peakEnd);
                arrayList4.add(new com.zennolia.xsrmservice.score.Span(cVar.startFrame, cVar.endFrame, cVar2.startFrame, cVar2.endFrame));
                // The end intercept's own error is taken out of this span's pair and carried into
                // the next run's sums instead.
                arrayList2.add(error >= 0.499 ? new Pair(Integer.valueOf(--needgapCount), Double.valueOf(errorSum - error))
                        : new Pair(Integer.valueOf(needgapCount), Double.valueOf(errorSum)));
                if (error >= 0.499) {
                    needGap = error;
                    needgapCount = 1;
                } else {
                    needgapCount = 0;
                }
                // Jumps past the peaks absorbed by the extension so they are not processed again.
                if (lastPeak != i) {
                    cfVar = arrayList.get(lastPeak);
                    i = lastPeak;
                    errorSum = needGap;
                    peakCount = 0;
                    cVar = null;
                } else {
                    errorSum = needGap;
                    peakCount = 0;
                    cVar = null;
                    cfVar = cfVar2;
                }
            } else {
                cfVar = cfVar2;
            }
            i++;
        }
        ArrayList outCut = new ArrayList();
        int count = arrayList.size();
        for (int index = 1; index < count; index++) {
            PeakInfo cfVar3 = arrayList.get(index - 1);
            PeakInfo cfVar4 = arrayList.get(index);
            // Adds a span from the intercept just before a flat peak to the start of a following
            // peak that rises in endIndex only; its pair takes the count from sumIntervalsBefore
            // with a zero error sum.
            if (cfVar3.endIndex == 1 && cfVar3.peakIndex == 1 && cfVar4.endIndex > 1 && cfVar4.peakIndex == 1) {
                Intercept cVar3 = list.get(cfVar3.startIndex - 1);
                Intercept cVar4 = list.get(cfVar4.startIndex);
                outCut.add(new com.zennolia.xsrmservice.score.Span(cVar3.startFrame, cVar3.endFrame, cVar4.startFrame, cVar4.endFrame));
                Pair sumSqrt = TempoAnalyzer.sumIntervalsBefore(list, cfVar3.startIndex, cVar4.endFrame, 0.5d);
                arrayList2.add(new Pair((Integer) sumSqrt.first, Double.valueOf(0.0)));
            }
        }
        // Run spans come before these spans, in the same order as their pairs in arrayList2, so
        // index k of each list refers to the same span.
        arrayList4.addAll(outCut);
        if (arrayList4.size() == 0) {
            return list;
        }
        return insertSpans(list, arrayList4, u1, arrayList2, null);
    }

    /**
     * Stores i in cursor and counts, by a full scan, the candidate start keys at or above it.
     * Example: keys 2, 5 and 9 with i = 5 give a counter of 2.
     */
    public void setThreshold(int i) {
        this.cursor = i;
        int size = this.candidatesByStart.size();
        int count = 0;
        for (int i2 = 0; i2 < size; i2++) {
            if (this.candidatesByStart.keyAt(i2) >= i) {
                count++;
            }
        }
        this.counter = count;
    }

}
