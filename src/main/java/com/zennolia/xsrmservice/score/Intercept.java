/*
 * Pairs an optional left and right Side over a frame span and turns them into an average and a
 * score. getAverage weights each side by its own count subtracted from the intercept's count for
 * that side and caches the result, so later changes are not reflected; getScore recomputes on
 * every call. The balance checks compare expected with a code built from which sides have a zero
 * count.
 */
package com.zennolia.xsrmservice.score;

public class Intercept {
    public Side leftSide;
    public Side rightSide;
    public double scale;
    public Track track;
    public int startFrame = -1;
    public int endFrame = -1;
    public int leftCount = 0;
    public int rightCount = 0;
    public int extra = 0;
    public int penalty = 0;
    public boolean linked = false;
    public int expected = 0;
    public boolean valid = true;
    /**
     * -1 marks the average as not computed yet; a real average of exactly -1 would be computed
     * again on each call.
     */
    public double cachedAverage = -1.0d;
    /**
     * Beat tempo (beats per minute) written by TempoAnalyzer.computeIntervals, and the number of
     * score notes the beat covers.
     */
    public double tempo;
    public int noteCount;

    /**
     * The beat's share of matched notes (getAverage), which TempoAnalyzer compares and sums when it
     * looks for slow beats and weighs layouts.
     */
    public double getTempoRatio() {
        return getAverage();
    }

    public boolean isInactive() {
        return !this.valid;
    }

    /**
     * Sets closed on each present Side; the linked field itself is not touched.
     */
    public void setLinked(boolean linked) {
        if (this.leftSide != null) {
            this.leftSide.closed = linked;
        }
        if (this.rightSide != null) {
            this.rightSide.closed = linked;
        }
    }

    public boolean isComplete() {
        return (this.leftSide == null || this.leftSide.closed) && (this.rightSide == null || this.rightSide.closed);
    }

    public double getAverage() {
        if (this.cachedAverage == -1.0d) {
            int cnt = 0;
            double sum = 0.0d;
            if (this.leftSide != null) {
                // For example, left weight 0.5, leftCount 10 and side count 4 give a sum of 3.0;
                // with no right side, the average is 3.0 / 10 = 0.3.
                sum = 0.0d + (this.leftSide.weight * (this.leftCount - this.leftSide.count));
                cnt = 0 + this.leftCount;
            }
            if (this.rightSide != null) {
                sum += this.rightSide.weight * (this.rightCount - this.rightSide.count);
                cnt += this.rightCount;
            }
            if (cnt > 0) {
                this.cachedAverage = sum / cnt;
            } else {
                this.cachedAverage = 0.0d;
            }
        }
        return this.cachedAverage;
    }

    public double getScore() {
        int cnt = 0;
        double sum = 0.0d;
        if (this.leftSide != null) {
            sum = 0.0d + (this.leftSide.weight * (this.leftCount - this.leftSide.count));
            cnt = 0 + this.leftSide.count;
        }
        if (this.rightSide != null) {
            sum += this.rightSide.weight * (this.rightCount - this.rightSide.count);
            cnt += this.rightSide.count;
        }
        // Adds 0.15 only when there is no penalty and neither side has a count. A penalty of n
        // subtracts 0.1 + 0.05 × (n - 1), so a penalty of 3 subtracts 0.2.
        if (this.penalty == 0 && cnt == 0) {
            sum += 0.15d;
        }
        if (this.penalty > 0) {
            sum -= (this.penalty - 1) * 0.05d + 0.1d;
        }
        return sum;
    }

    public boolean hasSide() {
        return (this.leftSide != null && this.leftSide.count > 0) || (this.rightSide != null && this.rightSide.count > 0);
    }

    public boolean isBalanced() {
        // Code 2 means the left side has a zero count and code 1 the right, so both zero gives 3;
        // a missing side adds nothing. The result is compared with expected.
        int c = 0 + ((this.leftSide == null || this.leftSide.count != 0) ? 0 : 2);
        return this.expected == c + ((this.rightSide == null || this.rightSide.count != 0) ? 0 : 1);
    }

    public boolean isUnbalanced() {
        int c = 0 + ((this.leftSide == null || this.leftSide.count != 0) ? 0 : 2);
        return this.expected != c + ((this.rightSide == null || this.rightSide.count != 0) ? 0 : 1);
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
