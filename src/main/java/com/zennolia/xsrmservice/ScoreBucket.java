/*
 * Matches a list of timed pages against a list of segments and refines those matches. Each
 * Intercept pairs a page (startFrame, an index into frames) with a segment (endFrame, an index
 * into segments2). collectCuts gathers matches between two bounds and retries with a lower factor.
 * mergeRuns groups runs of peaks into spans for insertSpans. refineCuts compares each match's time
 * per spacing with a short running average and reports outliers to the BeatTracker. pickBestChain
 * chooses which track may precede another, and countBefore and setThreshold keep counts over the
 * shared track and candidate state.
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
                                    remaining = track4.countMatched(count, true);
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
                                remaining = count - track4.trailingCount;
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
                            remaining = count - track4.trailingCount;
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
                                    remaining = track4.countMatched(count, true);
                                    offset = 0;
                                }
                            } else {
                                skipped = track4.matchCount;
                                remaining = count - track4.trailingCount;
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
     * page. The last segment uses findBestSplit at 0.5; the others use findBoundary with factor.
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
                seq3 = findBestSplit(i, i2 - 1, limit2, 0.5d);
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
                        while (candidate < i10 && !target.matches(segments.get(candidate), currentMode, false)) {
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
     * Turns peak information from collectPeaks into spans and hands them, with a (count, error
     * sum) pair per span, to insertSpans. Returns list unchanged when there are fewer than two
     * peaks or no spans are found.
     */
    protected List<Intercept> mergeRuns(List<Intercept> list, BeatTracker u1) {
        ArrayList<PeakInfo> arrayList = new ArrayList<>();
        collectPeaks(list, arrayList);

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
                arrayList4.add(new Span(cVar.startFrame, cVar.endFrame, cVar2.startFrame, cVar2.endFrame));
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
                outCut.add(new Span(cVar3.startFrame, cVar3.endFrame, cVar4.startFrame, cVar4.endFrame));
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
