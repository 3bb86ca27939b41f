/*
 * Finds matched frame spans (Intercept objects pairing a start frame with an end frame) across the
 * pages in frames, then reshapes them. buildSpans searches inward from both ends of a range, and
 * refineSegments runs a fixed sequence of passes that each write a fresh list and report whether
 * they changed anything. splitByTempo inserts spans in two passes, guided by tempo ranges and the
 * tracker's note positions. The boundary passes keep anchorsByIndex and the BeatTracker in step,
 * adding or removing an entry at a span's end frame whenever that span is replaced. Every search
 * indexes frames directly, so frames must be filled before any of these methods run.
 */
package com.zennolia.xsrmservice;

import android.util.Pair;
import android.util.SparseArray;

import com.zennolia.xsrmservice.audio.AudioConfig;
import com.zennolia.xsrmservice.pitch2.PitchDetector;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.BeatTracker;
import com.zennolia.xsrmservice.score.Frame;
import com.zennolia.xsrmservice.score.Intercept;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.Side;
import com.zennolia.xsrmservice.score.TempoRange;
import com.zennolia.xsrmservice.tempo.PeakInfo1;
import com.zennolia.xsrmservice.tempo.TempoAnalyzer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds mutable planning state that the span passes share, so one instance should not run two
 * plans at once.
 */
public class SegmentPlanner {
    public interface Callback2 {
    }

    protected Aligner config = null;

    /**
     * Serves as the expected count that findBoundary passes when scoring, and usesStrictMode needs
     * it to be exactly 3.
     */
    private int windowSize = 0;

    protected int count = 0;

    /**
     * Written only through setTargetSize, which applies the lower clamp of 10 when clampEnabled is
     * set.
     */
    private int baseOffset;

    private int densityScale;

    protected boolean clampEnabled;

    protected long startTime2 = 0L;

    private boolean active;

    private boolean fastMode;

    private boolean dirty = false;

    /**
     * Pages indexed by frame number; span start frames are used directly as indexes into this
     * list.
     */
    protected List<Page> frames = new ArrayList<>();

    private List<Page> nodes;

    /**
     * Keyed by a span's end frame; the boundary passes remove the entry whenever a replaced span
     * needs no placement.
     */
    private SparseArray<Intercept> anchorsByIndex;

    /**
     * Plain data holder; toString keeps Object's default form.
     */
    public static class Span {
        public int startIndex;

        public int endIndex;

        public int depth;

        public int cost;

        public boolean closed;

        @Override
        public String toString() {
            return super.toString();
        }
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
        if (adjustSplits(currentSpans, tracker, nextSpans)) {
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
                        Intercept test = scoreGroupWithNeighbors(current, newStart, endFrame, expected, false);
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
                        } else if (current.type == 3 && !prev.matches(current)) {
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
        ArrayList<PeakInfo1> deltas = new ArrayList<>();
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
        List<TempoRange> firstSpans = TempoAnalyzer.detectRanges(input, positions, deltas, valueHints, 1.5d, 3);
        if (firstSpans.size() == 0) {
            return input;
        }
        ArrayList<TempoRange> secondSpans = new ArrayList<>();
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
        List<TempoRange> remaining = TempoAnalyzer.detectRanges(firstPass, positions, deltas, valueHints, 1.3d, 1);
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
        HashSet<Integer> nextColors = new HashSet<>(nextPage.notes);
        int initialCount = nextColors.size();
        // The level floor for unvoiced pitches scales linearly with AudioConfig.ratio.
        double minLevel = AudioConfig.ratio * 1333.333d;
        Page currentPage = this.frames.get(offset);
        Frame firstFrame = currentPage.frames.get(0);
        int stablePitchCount = currentPage.confidences.size();
        for (int i = 0; i < stablePitchCount; i++) {
            int pitchPos = currentPage.confidences.keyAt(i);
            double pitchVal = currentPage.confidences.valueAt(i).doubleValue();
            PitchDetector.PitchNote pitch = firstFrame.pitches.get(pitchPos);
            // Voiced pitches need only a confidence above 0.4, while unvoiced ones must also
            // exceed the level floor.
            if (pitch.voiced) {
                if (pitchVal > 0.4d) {
                    nextColors.add(Integer.valueOf(pitchPos));
                }
            } else if (pitch.level > minLevel && pitchVal > 0.4d) {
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
                        Intercept candidate = scoreGroupWithNeighbors(frame, tryStart, endFrame, expected, false);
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
}
