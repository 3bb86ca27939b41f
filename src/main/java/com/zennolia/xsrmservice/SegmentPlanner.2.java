/*
 * Scores one time range of a performance by comparing the range's tracks and intercepts with the
 * stored intervals (segments2) and pages (frames), and records missing beats, note errors,
 * candidates and hints in a BeatTracker. buildPlan works in a fixed order of stages. First it
 * reconciles the gaps between consecutive tracks using two cursors, re-checks every valid
 * intercept and merges in stored anchors. It then passes the mark list through a chain of dedupe,
 * refine and realign helpers, where each stage's output is the next stage's input. After that it
 * optionally marks hint nodes, fills equal gaps, prunes note events by recognition and finally
 * computes percentage scores. The planner's lists and maps are read by index and also changed in
 * place, so they must be filled before buildPlan runs.
 */
package com.zennolia.xsrmservice;

import android.util.SparseArray;

import com.zennolia.xsrmservice.tempo.PeakInfo;
import com.zennolia.xsrmservice.tempo.TempoAnalyzer;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.BeatTracker;
import com.zennolia.xsrmservice.score.Defaults;
import com.zennolia.xsrmservice.score.Frame;
import com.zennolia.xsrmservice.score.FrameSpan;
import com.zennolia.xsrmservice.score.Hints;
import com.zennolia.xsrmservice.score.Intercept;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.TimeRange;
import com.zennolia.xsrmservice.score.Track;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Throughout this class an intercept's endFrame indexes segments2 and its startFrame indexes
 * frames, so both lists must cover every intercept in the range being planned.
 */
public class SegmentPlanner {
    /**
     * Read only when timing is set at the end of buildPlan (minBand, maxBand, label), so it must
     * be non-null by then.
     */
    protected Aligner config = null;
    /**
     * Passed unchanged to every scoring, id-collection and interval-comparison call, so all
     * comparisons in one plan use the same window.
     */
    private int windowSize = 0;
    protected int status = 0;
    protected int mode = 0;
    protected long timestamp = 0L;
    /**
     * When true, buildPlan skips peak realignment, hint marking, candidate refinement and the
     * sparse-beat pass, and instead calls fillEdges before trimming events.
     */
    protected boolean clampEnabled;
    /**
     * Indexed by frame position (an intercept's endFrame); its size also gates refineCandidates
     * (more than 200) and bounds the tail padding.
     */
    protected List<Interval> segments2 = new ArrayList<>();
    protected List<Page> frames = new ArrayList<>();
    /**
     * Copied into every BeatTracker that buildPlan creates.
     */
    private XSServiceEnums.PerformMode mode2 = XSServiceEnums.PerformMode.MUSIC_PERFORM_AI;
    /**
     * When set, every frame after the result's range end, up to segments2's size, is given a
     * placed item of padValue.
     */
    private boolean active;
    private boolean hintsEnabled;
    private boolean pending = false;
    /**
     * Indexed by Page.index; the hint passes set the marked flag on entries and also choose
     * whether hint values are keyed by page index or by startFrame.
     */
    private List<Page> nodes;
    private int padValue;

    /**
     * Merged into the final mark list only where no checked intercept already has the same
     * startFrame.
     */
    private List<Intercept> anchors;
    /**
     * Keyed by endFrame; an entry is dropped whenever the intercept at that frame matches its
     * expected sides or a note event there is fully recognized, and the map is handed to the
     * result in modes 0 and 1.
     */
    private SparseArray<Intercept> anchorsByIndex;
    /**
     * Receives the page index just after a run of excess pages when the run's last page is stable.
     */
    private Set<Integer> usedIndices;
    private SparseArray<Integer> indexMap;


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
                                    segments2.get(childFrameIndex).collectIds(expectedSet, windowSize);
                                    if (expectedSet.size() > 0) {
                                        final int NM = child.noteMap.size();
                                        for (int k = 0; k < NM; ++k) {
                                            int id = child.noteMap.keyAt(k);
                                            if (!expectedSet.contains(id) && prevPage.noteMap.indexOfKey(id) >= 0) {
                                                extraSet.add(id);
                                            }
                                        }
                                        if (extraSet.size() > 0) {
                                            for (int id : extraSet) {
                                                child.noteMap.delete(id);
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
                                                plan.rightSide != null ? plan.rightSide.ids : null,
                                                plan.leftSide != null ? plan.leftSide.ids : null);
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
                    ArrayList<FrameSpan> spans = new ArrayList<>();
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
                                spans.add(new FrameSpan(ic1.startFrame, ic1.endFrame, ic2.startFrame, ic2.endFrame));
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
                            result.listener.values.put(leftPage.index, 0);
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
                            result.listener.values.put(leftPage.index, 0);
                            continue;
                        }
                    }
                    result.listener.values.put(pageIndex, 0);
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
                        result.listener.values.put(leftPage.index, 1);
                    } else {
                        result.listener.values.put(s1.startFrame, 1);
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
                    List<FrameSpan> spans2 = TempoAnalyzer.toRanges(TempoAnalyzer.groupBeatsByGap(sparseBeats, marks, 3), 3);
                    if (spans2.size() != 0) {
                        marks = insertSpans(marks, spans2, result, null, null);
                    }
                }

                List<Intercept> closedSpans = closeRuns(marks, result);
                List<Intercept> marks2 = refineCandidates2(closedSpans, result);
                List<Intercept> marks3 = refineSegments(marks2, result);
                // A fresh list is given to adjustSplits on each round, so its output never shares
                // storage with its input.
                List<Intercept> nextMarks = new ArrayList<>();
                marks = marks3;
                // Repeat while splits keep changing; the last input list is kept
                while (adjustSplits(marks, result, nextMarks)) {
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
            long startTime = frames.get(page).startTime;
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
        this.applyBoundaries(candidates, result.getNotePositions(), result);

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
        this.applyBoundaries(candidates, locked, result);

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




    /**
     * Plain data holder for an index span with a closed flag, a cost and a depth; toString only
     * defers to Object's form.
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
     * Declares no methods, so implementing it adds no behaviour.
     */
    public interface Callback2 {
    }

}
