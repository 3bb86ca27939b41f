/*
 * Chains Intercepts that share one height (endFrame minus startFrame, fixed by the first intercept
 * added), treating the first and last intercepts as the track's ends. Tracks sort by quality, then
 * by intercept count, both descending; ByPosition sorts instead by how far the height plus an
 * offset is from zero. countValid, countFlagged, matchesSpan and indexOfFrame read intercepts
 * without a null check, so at least one addIntercept call must come first.
 */
package com.zennolia.xsrmservice.score;

import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Track implements Comparable {
    /**
     * Shared by all tracks and starts at -1, so the first track gets serial 0.
     */
    private static long trackCounter = -1;
    public int firstFrame;
    public int lastFrame;
    public int height;
    public int quality = 0;
    public double confidence = 0.0d;
    public int lostCount = 0;
    public int hits = 0;
    public int gapCount = 0;
    public int matchCount = 0;
    // SegmentPlanner.matchesTrackRatio: 进入平均值的时长比例个数与总和
    public int ratioCount = 0;
    public double ratioSum = 0.0d;
    public List<Intercept> intercepts = null;
    public boolean merged = false;
    public long serial = 0;

    public Track() {
        long j = trackCounter + 1;
        trackCounter = j;
        this.serial = j;
    }

    @Override // java.lang.Comparable
    public int compareTo(Object another) {
        Track t = (Track) another;
        int lxs = 0;
        int rxs = 0;
        if (this.quality == t.quality) {
            int lxs2 = (this.intercepts != null ? this.intercepts.size() : 0);
            if (t.intercepts != null) {
                rxs = t.intercepts.size();
            }
            lxs = lxs2;
        }
        int lxh = this.quality;
        int rxh = t.quality;
        if (lxh == rxh) {
            return rxs - lxs;
        }
        return rxh - lxh;
    }

    /**
     * Mean of the intercepts' averages, each cached inside its Intercept; 0 when there are none.
     */
    public double getAverageValue() {
        int size = this.intercepts != null ? this.intercepts.size() : 0;
        double sum = 0.0d;
        if (this.intercepts != null && size > 0) {
            for (int i = 0; i < size; i++) {
                sum += this.intercepts.get(i).getAverage();
            }
            return sum / size;
        }
        return 0.0d;
    }

    /**
     * count must not be more than the number of intercepts, since there is no bound check here.
     * The method counts the complete intercepts among the first or last count entries.
     */
    public int countValid(int count, boolean fromStart) {
        int sum = 0;
        int total = this.intercepts.size();
        if (fromStart) {
            for (int i = 0; i < count; i++) {
                if (this.intercepts.get(i).isComplete()) {
                    sum++;
                }
            }
        } else {
            for (int i2 = total - count; i2 < total; i2++) {
                if (this.intercepts.get(i2).isComplete()) {
                    sum++;
                }
            }
        }
        return sum;
    }

    /**
     * A height that differs from the track's is only logged; the intercept is still marked linked
     * and added.
     */
    public void addIntercept(Intercept intercept) {
        if (this.intercepts == null) {
            this.intercepts = new ArrayList();
            this.height = intercept.endFrame - intercept.startFrame;
        } else if (intercept.endFrame - intercept.startFrame != this.height) {
            Log.e("XSRMService", "Inconsistent interception on Y for track " + this.serial);
        }
        intercept.linked = true;
        this.intercepts.add(intercept);
    }

    /**
     * True only when frameIndex lies between the first and last intercept's startFrame, inclusive.
     */
    public boolean coversFrame(int frameIndex) {
        return (this.intercepts == null || this.intercepts.size() == 0 || frameIndex < getFirstIntercept().startFrame || frameIndex > getLastIntercept().startFrame) ? false : true;
    }

    /**
     * The span must have exactly the track's height, and its start must fall within the startFrame
     * range the track covers.
     */
    public boolean matchesSpan(int start, int end) {
        if (this.intercepts.size() == 0 || this.height != end - start) {
            return false;
        }
        Intercept first = getFirstIntercept();
        Intercept last = getLastIntercept();
        return start >= first.startFrame && start <= last.startFrame;
    }

    /**
     * Hits per intercept; 0 when there are no intercepts.
     */
    public double getAverageHits() {
        return (this.intercepts != null && this.intercepts.size() > 0) ? (double) this.hits / this.intercepts.size() : 0.0d;
    }

    /**
     * Searches from the end by endFrame, so the latest matching intercept's index is returned.
     */
    public int indexOfFrame(int frameIndex) {
        for (int i = this.intercepts.size() - 1; i >= 0; i--) {
            if (this.intercepts.get(i).endFrame == frameIndex) {
                return i;
            }
        }
        return -1;
    }

    public int countFlagged(int count, boolean fromStart) {
        int sum = 0;
        int total = this.intercepts.size();
        // Returns 0 instead of reading past the list when count exceeds the number of intercepts.
        if (total == 0 || count > total) {
            return 0;
        }
        if (fromStart) {
            for (int i = 0; i < count; i++) {
                if (this.intercepts.get(i).isUnbalanced()) {
                    sum++;
                }
            }
        } else {
            for (int i2 = this.intercepts.size() - count; i2 < total; i2++) {
                if (this.intercepts.get(i2).isUnbalanced()) {
                    sum++;
                }
            }
        }
        return sum;
    }

    public Intercept getFirstIntercept() {
        if (this.intercepts != null && this.intercepts.size() > 0) {
            return this.intercepts.get(0);
        }
        return null;
    }

    public Intercept getLastIntercept() {
        if (this.intercepts != null && this.intercepts.size() > 0) {
            return this.intercepts.get(this.intercepts.size() - 1);
        }
        return null;
    }

    /**
     * hitRate is matchCount per intercept, and 1.0 with no intercepts, so quality then drops out.
     * For example, quality 4, 10 intercepts, 5 matches and height -2 give 100 × (4 × 0.5 - 2) = 0;
     * the int cast truncates toward zero.
     */
    public int getScore() {
        int count = this.intercepts != null ? this.intercepts.size() : 0;
        double hitRate = count > 0 ? (double) this.matchCount / count : 1.0d;
        int hgt = this.height;
        if (hgt < 0) {
            hgt = -hgt;
        }
        return (int) (100.0d * ((this.quality * (1.0d - hitRate)) - hgt));
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Sorts by the distance of height plus offset from zero, smaller first. At equal distance the
     * negative value comes first, so -2 sorts before 2. At equal shifted height the first
     * intercept's startFrame decides, so both tracks need intercepts.
     */
    public static class ByPosition implements Comparator {
        private int offset = 0;

        public ByPosition(int offset) {
            this.offset = offset;
        }

        @Override // java.util.Comparator
        public int compare(Object o1, Object o2) {
            Track t1 = (Track) o1;
            Track t2 = (Track) o2;
            int h1 = t1.height + this.offset;
            int h2 = t2.height + this.offset;
            if (h1 == h2) {
                int i1 = t1.getFirstIntercept().startFrame;
                int i2 = t2.getFirstIntercept().startFrame;
                return i1 - i2;
            }
            int hh1 = h1 < 0 ? -h1 : h1;
            int hh2 = h2 < 0 ? -h2 : h2;
            if (hh1 == hh2) {
                return h1 - h2;
            }
            return hh1 - hh2;
        }
    }
}
