/*
 * Static helpers that work on beat Intercepts, which point into the Interval and Page lists
 * through endFrame and startFrame. computeIntervals writes each beat's tempo field, and
 * buildLayoutRanges later divides by that field to find fast and slow beats. Span ranges in page
 * and interval coordinates come from buildLayoutRanges, from groupBeatsByGap followed by toRanges,
 * and from detectRanges, which also fills per-range skip statistics. removeRanges filters such
 * spans and their statistics together, and isBetterLayout compares two beat lists using the
 * summing helpers.
 */
package com.zennolia.xsrmservice.tempo;

import android.util.Pair;
import android.util.SparseArray;

import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.Intercept;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.Span;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TempoAnalyzer {

    /**
     * Finds beats whose tempo ratio jumps above 1.8 within less than a
     * quarter second and builds ranges around them, bounded by nearby
     * beats whose tempo ratio falls below 0.4.
     */
    public static List<Span> buildLayoutRanges(List<Intercept> beats, List<Interval> intervals, List<Page> pages) {
        // Both maps are keyed by interval index and hold the list position of the last beat that
        // qualified there; SparseArray keeps keys sorted, so the later pass visits fast beats in
        // ascending interval order.
        SparseArray<Integer> tempoStDrops = new SparseArray<>();
        SparseArray<Integer> tempoNdDrops = new SparseArray<>();

        // Starts at 3 and stops two before the end, so the first three and last two beats are
        // never classified; this also keeps lastI + 1 and lastI - 1 inside the list below.
        for (int i = 3, len = beats.size() - 2; i < len; i++) {
            Intercept prevBeat = beats.get(i - 1);
            Intercept thisBeat = beats.get(i);

            Interval prevInterval = intervals.get(prevBeat.endFrame);
            Interval thisInterval = intervals.get(thisBeat.endFrame);
            double duration = (thisInterval.kind - prevInterval.kind) / (double) 480;

            Page prevPage = pages.get(prevBeat.startFrame);
            Page thisPage = pages.get(thisBeat.startFrame);
            double time = (thisPage.timestamp - prevPage.timestamp) / (double) 1000;

            // The measured rate is divided by thisBeat.tempo, the field computeIntervals writes.
            // Example: duration 1, tempo 120, time 0.2 gives (1/120)*60/0.2 = 2.5, above 1.8 with
            // time under 0.25, so the beat counts as fast.
            double calcTempo = (duration / thisBeat.tempo) * 60D / time;

            if (time < 0.25 && calcTempo > 1.8) {
                /* Later beats at the same interval replace older ones. */
                tempoStDrops.put(thisBeat.endFrame, i);
            }

            // This test is independent of the one above, so a beat can land in both maps.
            if (calcTempo < 0.4) {
                tempoNdDrops.put(thisBeat.endFrame, i);
            }
        }

        List<Span> layoutRanges = new ArrayList<Span>();

        for (int d = 0, len = tempoStDrops.size(); d < len; d++) {

            // drop is an interval index, compared with tempoNdDrops keys below; lastI is the
            // beat's position in beats.
            int drop = tempoStDrops.keyAt(d);
            int lastI = tempoStDrops.valueAt(d);
            Intercept lastB = beats.get(lastI);

            int lastTick = lastB.endFrame;
            int lastPage = lastB.startFrame;

            /* Look back for a slow beat whose page span fits the tick span. */
            int leftJump = -1;
            boolean leftFound = false;
            // Walks interval indices down from drop - 1, stopping above max(0, drop - 6). A slow
            // beat resets leftJump to its position; any other interval either ends the search, if
            // none was seen yet, or steps one beat further back and tests the spans.
            for (int i = drop - 1, u = Math.max(0, drop - 6); i > u; i--) {
                int ri = tempoNdDrops.indexOfKey(i);
                if (ri >= 0) {
                    leftJump = tempoNdDrops.valueAt(ri);
                    continue;
                }
                if (leftJump == -1) break;
                leftJump--;
                Intercept beat2 = beats.get(leftJump);
                int pageSpan = lastPage - beat2.startFrame;
                int tickSpan = drop - beat2.endFrame;
                // Accepts when the page span exceeds the tick span but is at most twice it.
                // Example: lastPage 20 and beat page 14 give 6, drop 10 and beat interval 7 give
                // 3; 6 > 3 and 6 <= 6, so found.
                if (pageSpan > tickSpan && pageSpan <= 2 * tickSpan) {
                    leftFound = true;
                    break;
                }
            }
            // A slow beat seen without an accepted span does not bound the range.
            if (!leftFound) leftJump = -1;

            int firstTick;
            int firstPage;
            // With no left bound the range start collapses onto the fast beat itself.
            if (leftJump != -1) {
                Intercept leftBeat = beats.get(leftJump);
                firstTick = leftBeat.endFrame;
                firstPage = leftBeat.startFrame;
            } else {
                firstPage = lastPage;
                firstTick = lastTick;
            }

            /* Look ahead the same way. */
            int rightJump = -1;
            boolean rightFound = false;
            // Mirrors the left search, with the upper limit also capped at intervals.size() - 1.
            for (int i = drop + 1, u = Math.min(intervals.size() - 1, drop + 6); i < u; i++) {
                int ri = tempoNdDrops.indexOfKey(i);
                if (ri >= 0) {
                    rightJump = tempoNdDrops.valueAt(ri);
                    continue;
                }
                if (rightJump == -1) break;
                rightJump++;
                if (rightJump >= beats.size()) break;
                Intercept beat2 = beats.get(rightJump);
                // lastPage is still the fast beat's page here; it is only reassigned after this
                // loop.
                int pageSpan = beat2.startFrame - lastPage;
                int tickSpan = beat2.endFrame - drop;
                if (pageSpan > tickSpan && pageSpan <= 2 * tickSpan) {
                    rightFound = true;
                    break;
                }
            }
            if (!rightFound) rightJump = -1;

            if (rightJump != -1) {
                Intercept rightBeat = beats.get(rightJump);
                lastTick = rightBeat.endFrame;
                lastPage = rightBeat.startFrame;
            }

            // A range is only produced when exactly one side found a bound; if both or neither
            // did, this fast beat adds nothing.
            if (leftJump != -1 && rightJump == -1) {
                int i2 = lastI + 1;
                Intercept next;
                // Moves right from the beat after the fast one past slow beats and beats fewer
                // than 4 intervals beyond firstTick; if the list runs out, next stays the last
                // beat.
                while (true) {
                    next = beats.get(i2);
                    if ((next.getTempoRatio() < 0.4)
                            || (next.endFrame - firstTick) < 4) {
                        if (++i2 < beats.size()) continue;
                    }
                    break;
                }
                Span range = new Span(firstPage, firstTick, next.startFrame, next.endFrame);
                int pageSpan = next.startFrame - firstPage;
                int tickSpan = next.endFrame - firstTick;
                // Same page-to-tick proportion test as in the search, now over the whole range.
                if (pageSpan > tickSpan && pageSpan <= 2 * tickSpan) {
                    layoutRanges.add(range);
                    String str = "Tempo layout range is added: " + range;
                }
            }
            if (rightJump != -1 && leftJump == -1) {
                // Moves left from the beat before the fast one past slow beats and beats fewer
                // than 4 intervals before lastTick; when i2 drops below 0, prev stays beat 0.
                int i2 = lastI - 1;
                Intercept prev;
                do {
                    prev = beats.get(i2);
                } while (((prev.getTempoRatio() < 0.4)
                        || (lastTick - prev.endFrame) < 4) && --i2 >= 0);
                Span range = new Span(prev.startFrame, prev.endFrame, lastPage, lastTick);
                int pageSpan = lastPage - prev.startFrame;
                int tickSpan = lastTick - prev.endFrame;
                if (pageSpan > tickSpan && pageSpan <= 2 * tickSpan) {
                    layoutRanges.add(range);
                    String str = "Tempo layout range is added: " + range;
                }
            }
        }

        return layoutRanges;
    }

    /**
     * Kind difference over 480, times 60, over page time difference in thousandths. Example: kinds
     * 0 and 480, times 1000 and 1500 give 1*60/0.5 = 120; equal page times divide by zero and
     * yield an infinite or NaN double.
     */
    public static double tempoBetween(Intercept pred, Intercept self, List<Interval> intervals, List<Page> pages) {
        Interval predInterval = intervals.get(pred.endFrame);
        Interval selfInterval = intervals.get(self.endFrame);
        double deltaQ = (selfInterval.kind - predInterval.kind) / (double) 480;

        Page predPage = pages.get(pred.startFrame);
        Page selfPage = pages.get(self.startFrame);
        double deltaTime = (selfPage.timestamp - predPage.timestamp) / (double) 1000;

        return deltaQ * 60D / deltaTime;
    }

    /**
     * Counts beats not reported inactive; an empty list yields 0.
     */
    public static int countActiveBeats(List<Intercept> beats) {

        int count = 0;
        for (int i = 0, len = beats.size(); i < len; i++) {
            if (!beats.get(i).isInactive()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scans from offset for the first beat whose interval index reaches tick, not the first in the
     * whole list; with no match, or offset past the end, it returns the last position, and -1 for
     * an empty list.
     */
    public static int indexAtTick(List<Intercept> beats, int offset, int tick) {
        int index = beats.size() - 1;
        for (int j = offset, len = beats.size(); j < len; j++) {
            if (beats.get(j).endFrame >= tick) {
                index = j;
                break;
            }
        }
        return index;
    }

    /**
     * Returns 1 if newBeats is the better layout, 0 otherwise.
     */
    public static int isBetterLayout(List<Intercept> oldBeats, List<Intercept> newBeats) {
        // More beats wins regardless of tempo; fewer beats always returns 0.
        if ((newBeats.size() > oldBeats.size()))
            return 1;

        if ((newBeats.size() == oldBeats.size())) {
            double tempoSum = sumTempos(oldBeats);
            double newTempoSum = sumTempos(newBeats);

            if (newTempoSum > tempoSum) {
                return 1;
            } else if (newTempoSum < tempoSum && tempoSum - newTempoSum < 0.1) {
                int countActive = countActiveBeats(oldBeats);
                int newActive = countActiveBeats(newBeats);

                int countNotes = sumNoteCounts(oldBeats);
                int newNotes = sumNoteCounts(newBeats);

                if ((newActive < countActive)
                        || (newActive == countActive && newNotes < countNotes)) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * From position index up to the first beat at or past tick, counts beats whose ratio is at
     * least threshold + 0.001 and sums those ratios. Example with 0.5: ratios 0.4, 0.6, 0.5005
     * give (1, 0.6); an index past the end gives (0, 0.0).
     */
    public static Pair<Integer, Double> sumIntervalsBefore(List<Intercept> beats, int index, int tick, double threshold) {
        int skips = 0;
        double sumTempos = 0.0d;

        int len = beats.size();
        for (int i = index; i < len; i++) {
            Intercept beat = beats.get(i);
            if (beat.endFrame >= tick)
                break;
            double t = beat.getTempoRatio();
            if (t >= threshold + 0.001) {
                skips++;
                sumTempos += t;
            }
        }
        return new Pair<>(skips, sumTempos);
    }


    /**
     * Splits the ticks into groups wherever the gap to the previous tick
     * is at least minGap, and collects for each group the beats around
     * its ticks.
     */
    public static SparseArray<List<Intercept>> groupBeatsByGap(List<Integer> ticks, List<Intercept> beats, int minGap) {

        // Keys are consecutive group numbers from 0; each list starts with the beat before its
        // tick's position, clamped to 0, then gains one beat per close tick.
        SparseArray<List<Intercept>> beatGroups = new SparseArray<>();

        int windowBI = 0;
        // ticks and beats must both be non-empty, or these reads fail.
        int prevTick = ticks.get(0);
        int nextBIdx = indexAtTick(beats, 0, prevTick);

        Intercept bHead = beats.get((nextBIdx - 1 >= 0) ? nextBIdx - 1 : 0);
        List<Intercept> newBeats = new ArrayList<>();
        newBeats.add(bHead);
        beatGroups.put(windowBI, newBeats);

        int lastI = ticks.size();
        for (int i = 1; i < lastI; i++) {
            int pos = ticks.get(i);

            // Example: ticks 10, 12, 30 with minGap 5: 12 - 10 = 2 extends group 0, and 30 - 12 =
            // 18 opens group 1.
            if (pos - prevTick < minGap) {
                // gap below minGap: extend the current group
                nextBIdx = indexAtTick(beats, nextBIdx, pos);
                // Adds the beat after the found one, clamped to the last beat.
                Intercept bTail = beats.get((nextBIdx + 1 < beats.size())
                        ? nextBIdx + 1 : (beats.size() - 1));
                newBeats.add(bTail);
            } else {
                windowBI++;
                // start a new group
                newBeats = new ArrayList<>();
                beatGroups.put(windowBI, newBeats);
                nextBIdx = indexAtTick(beats, nextBIdx, pos);
                bHead = beats.get((nextBIdx - 1 >= 0) ? nextBIdx - 1 : 0);
                newBeats.add(bHead);
            }
            // The gap is always measured from the previous tick, not from the group's first.
            prevTick = pos;
        }
        return beatGroups;
    }

    /**
     * Groups with fewer than minSize beats are dropped; each other group becomes a span from its
     * first to its last beat, in key order.
     */
    public static List<Span> toRanges(SparseArray<List<Intercept>> groups, int minSize) {

        List<Span> ranges = new ArrayList<>();

        for (int i = 0, len = groups.size(); i < len; i++) {
            List<Intercept> beats = groups.valueAt(i);
            if (beats.size() >= minSize) {
                Intercept bHead = beats.get(0);
                Intercept bTail = beats.get(beats.size() - 1);

                Span range = new Span(bHead.startFrame, bHead.endFrame, bTail.startFrame, bTail.endFrame);
                ranges.add(range);
            }
        }
        return ranges;
    }

    /**
     * Builds ranges from peaks that start at a trimmed beat and end where
     * the peak count advances; each kept range also adds its skip
     * statistics to peakInfo.
     */
    public static List<Span> detectRanges(
            List<Intercept> beats, Set<Integer> trimBeats, List<PeakInfo> cache,
            List<Pair<Integer, Double>> peakInfo,
            double ratio, int minX) {
        // rTi holds the count of the latest trimmed peak, or -1 when no range is open; g1 and
        // lastG are the start beat and its position.
        List<Span> ranges = new ArrayList<>();

        int rTi = -1;
        Intercept g1 = null;
        int lastG = -1;

        for (int i = 0, len = cache.size(); i < len; i++) {
            PeakInfo peak = cache.get(i);

            Intercept b0 = beats.get(peak.startIndex);
            // Every trimmed peak refreshes rTi, but g1 is fixed by the first one while the range
            // stays open.
            if (trimBeats.contains(b0.endFrame)) {

                if (g1 == null) {
                    lastG = peak.startIndex - 1;
                    if (lastG < 0) lastG = 0;
                    g1 = beats.get(lastG);
                }
                rTi = peak.count;
            }
            // The peak that sets rTi cannot close the range, since its count equals rTi; a later
            // peak with a higher count closes it.
            if (rTi != -1 && (peak.count - rTi >= 1)) {
                Intercept g2 = beats.get(peak.startIndex);
                int nX = g2.startFrame - g1.startFrame;
                int nY = g2.endFrame - g1.endFrame;
                // Example: ratio 1.5, minX 5, nX 20, nY 10: 20 >= 15, 10 > 5 and 200 <= 600, so
                // the range is kept.
                if (nX >= ratio * nY && (nY > minX && nX * nY <= (30D / ratio) * 30D)) {
                    ranges.add(new Span(g1.startFrame, g1.endFrame, g2.startFrame, g2.endFrame));
                    // Statistics run from the beat after the start up to g2's interval; one entry
                    // per kept range keeps peakInfo parallel to the result, as removeRanges
                    // expects.
                    Pair<Integer, Double> skipStats = sumIntervalsBefore(beats, lastG + 1, g2.endFrame, 0.5);
                    peakInfo.add(skipStats);
                }
                // Reset even when rejected, so the next range needs a new trimmed peak.
                rTi = -1;
                g1 = null;
            }
        }
        return ranges;
    }

    public static void computeIntervals(List<Intercept> beats, List<Interval> intervals, List<Page> pages) {
        /* Store each beat's tempo, then give the beat two places back the
         * average of the last five tempos, limited to two standard
         * deviations around their mean. */

        LinkedList<Double> window = new LinkedList<>();

        // Needs at least six beats: beats 0 to 5 fill the first window with five tempos.
        Intercept firstBeat = beats.get(0);

        int lastStartedI = beats.size();

        double dTotal = 0d;
        double dTotal2 = 0d;
        int i = 1;
        // firstBeat trails thisBeat, so each tempo is measured between consecutive beats.
        for (; i < 6; i++) {
            Intercept thisBeat = beats.get(i);
            double tempo = tempoBetween(firstBeat, thisBeat, intervals, pages);

            thisBeat.tempo = tempo;
            window.add(tempo); // adds to the end

            dTotal += tempo;
            dTotal2 += tempo * tempo;
            firstBeat = thisBeat;
        }

        double avgTempo = dTotal / window.size();
        double stDev = Math.sqrt(dTotal2 / window.size() - avgTempo * avgTempo);

        double maxTempo = avgTempo + 2 * stDev;
        double minTempo = avgTempo - 2 * stDev;
        avgTempo = com.zennolia.xsrmservice.score.Defaults.averageWithin(window, maxTempo, minTempo);

        // i is 6 here, so beat 4 gets the first smoothed value, which the main loop's first pass
        // overwrites.
        Intercept existingBeat = beats.get(i - 2);
        existingBeat.tempo = avgTempo;

        // Each beat from 6 on first gets its raw tempo and is replaced two steps later; beats 1 to
        // 3 and the last two keep raw tempos.
        for (; i < lastStartedI; i++) {
            Intercept thisBeat = beats.get(i);
            double tempo = tempoBetween(firstBeat, thisBeat, intervals, pages);

            thisBeat.tempo = tempo;

            Double head = window.removeFirst();  // removes head
            window.add(tempo);          // adds to tail

            // Swapping the head for the new tempo keeps five values and lets mean and variance
            // come from the sums without rescanning.
            dTotal = dTotal - head + tempo;
            dTotal2 = dTotal2 - head * head + tempo * tempo;

            avgTempo = dTotal / window.size();
            double variance = dTotal2 / window.size() - avgTempo * avgTempo;

            /* With (almost) no variance the plain average is kept. */
            if (!(variance <= .000001)) {
                // Reached only for variance above 0.000001, so sqrt never receives a negative
                // value.
                stDev = Math.sqrt(variance);

                maxTempo = avgTempo + 2 * stDev;
                minTempo = avgTempo - 2 * stDev;

                avgTempo = com.zennolia.xsrmservice.score.Defaults.averageWithin(window, maxTempo, minTempo);
            }
            existingBeat = beats.get(i - 2);
            existingBeat.tempo = avgTempo;
            firstBeat = thisBeat;
        }
    }

    /**
     * Returns false if a tempo is registered at thisBeat's interval and,
     * measured against it (averaged with the tempo at key -1 when the two
     * differ too much), the step from prevBeat is not positive or the
     * tempo ratio exceeds 1.8.
     */
    public static boolean isWithinTempoLimit(
            SparseArray<Double> staticTempos, Intercept prevBeat, Intercept thisBeat,
            List<Interval> intervals, List<Page> pages
    ) {
        // A beat whose interval has no registered tempo always passes.
        int idx = staticTempos.indexOfKey(thisBeat.endFrame);

        if (idx >= 0) {
            double segBase = staticTempos.valueAt(idx);
            // Key -1 must exist whenever thisBeat's interval is registered: get returns null for a
            // missing key, and unboxing it throws NullPointerException.
            double prevTempo = staticTempos.get(-1);

            // Example: segBase 200 against 120 exceeds 180, so the base becomes 160.
            if (segBase > 1.5 * prevTempo
                    || segBase < 0.5 * prevTempo) {
                segBase = (segBase + prevTempo) / 2;
            }

            Interval prevInterval = intervals.get(prevBeat.endFrame);
            Interval thisInterval = intervals.get(thisBeat.endFrame);

            double deltaQ = (thisInterval.kind - prevInterval.kind) / (double) 480;
            // A step that does not advance in interval kind or in page time is rejected.
            if (deltaQ <= 0) return false;

            Page prevPage = pages.get(prevBeat.startFrame);
            Page  thisPage = pages.get(thisBeat.startFrame);
            double deltaT = (thisPage.timestamp - prevPage.timestamp) / (double) 1000;
            if (deltaT <= 0) return false;

            // Same ratio form as the fast-beat test in buildLayoutRanges, but measured against
            // segBase.
            double calcTempo = (deltaQ / segBase) * 60D / deltaT;
            if (calcTempo > 1.8) {
                return false;
            }
        }
        return true;
    }

    public static int sumNoteCounts(List<Intercept> beats) {
        int total = 0;
        for (int i = 0, len = beats.size(); i < len; i++) {
            // An empty list yields 0.
            total += beats.get(i).noteCount;
        }
        return total;
    }

    public static double sumTempos(List<Intercept> beats) {
        double sumTempos = 0.0d;
        for (int i = 0, len = beats.size(); i < len; i++) {
            // The sum isBetterLayout compares; an empty list yields 0.0.
            sumTempos += beats.get(i).getTempoRatio();
        }
        return sumTempos;
    }

    /**
     * Drops each span in main whose key() matches any span in extra, keeping order; info, if
     * given, is read by main's positions, so it needs at least main.size() entries and is filtered
     * alike.
     */
    public static void removeRanges(List<Span> main, List<Pair<Integer, Double>> info, List<Span> extra) {
        ArrayList<Span> filtered = new ArrayList<>();
        List<Pair<Integer, Double>> infoF;
        if (info != null) {
            infoF = new ArrayList<>();
        } else {
            infoF = null;
        }
        Set<Object> keys = new HashSet<>();
        for (int i = 0, len = extra.size(); i < len; i++) {
            keys.add(extra.get(i).key());
        }

        for (int i = 0, len = main.size(); i < len; i++) {
            Span range = main.get(i);
            if (!keys.contains(range.key())) {
                filtered.add(range);
                if (info != null) {
                    Pair<Integer, Double> stats = info.get(i);
                    infoF.add(stats);
                }
            }
        }
        // Both lists change in place, so callers holding them see the result.
        main.clear();
        main.addAll(filtered);
        if (info != null) {
            info.clear();
            info.addAll(infoF);
        }
    }

    public static void sortByTick(List<Intercept> bx) {
        // Ascending endFrame; List.sort is stable, so beats with equal indices keep their
        // relative order.
        bx.sort(new Comparator() {
            @Override
            public int compare(Object o, Object t1) {
                Intercept i1 = (Intercept) o;
                Intercept i2 = (Intercept) t1;
                return i1.endFrame - i2.endFrame;
            }
        });
    }
}
