/*
 * Holds a record with two optional sides (left and right Fragment) plus index, bound and ratio
 * fields, and marks the sides a bit mask selects (findIndex*: each selected side is marked, with no
 * short cut between them). A mark returns hitIndex when a selected side's elements changed and -1
 * otherwise; a null side is always skipped. Merging, id
 * collection, weight lookups and validity checks all follow this left-then-right pattern. An
 * instance gets a serial from a static counter only when built with generateId true. copy() keeps
 * the serial and shares the fragments and id sets, and the active state is kept as flag 8 through
 * the inherited flag methods.
 */
package com.zennolia.xsrmservice.score;

import com.zennolia.xsrmservice.base.BaseRecord;
import com.zennolia.xsrmservice.drawing.FrameBuffer;

import java.util.HashSet;
import java.util.Set;

public class Interval extends BaseRecord {
    /**
     * Shared by all instances and starts at -1, so the first generated serial is 0.
     */
    private static long idCounter = -1;
    public int startIndex = -1;
    public int hitIndex = -1;
    public int endIndex = -1;
    public Fragment leftSide = null;
    public Fragment rightSide = null;
    public Set<Integer> rightIds = null;
    public Set<Integer> leftIds = null;
    public int leftBound = -1;
    public int rightBound = -1;
    public double ratio = -1.0d;
    public double span = 0.0d;
    public double offset = 0.0d;
    public boolean marked = false;
    public int kind = -1;
    public long serial = 0;

    /**
     * With generateId false, serial stays 0; copy() relies on this and then overwrites serial with
     * the source's value, so no counter value is used up.
     */
    public Interval(boolean generateId) {
        if (generateId) {
            long j = idCounter + 1;
            idCounter = j;
            this.serial = j;
        }
    }

    public int getLength() {
        ScoreProfile scoreProfile;
        int length = -1;
        Fragment fragment = this.leftSide;
        if (fragment != null && (scoreProfile = fragment.profile) != null) {
            length = scoreProfile.rank;
        }
        // Falls back to the right side both when the left profile is missing and when the left
        // rank is itself -1. The result is -1 only when neither side gives a rank other than -1.
        if (length == -1) {
            Fragment fragment2 = this.rightSide;
            if (fragment2 != null && fragment2.profile != null) {
                length = this.rightSide.profile.rank;
            }
        }
        return length;
    }

    // In the "sides" masks, bit 1 selects the left side and bit 2 the right side.
    public int findIndex(int index, boolean variable, int sides) {
        boolean leftIDs = (1 & sides) != 0 && this.leftSide != null && this.leftSide.hasIndex(index, variable);
        boolean rightIDs = (sides & 2) != 0 && this.rightSide != null && this.rightSide.hasIndex(index, variable);
        if (rightIDs || leftIDs) {
            return this.hitIndex;
        }
        return -1;
    }

    /**
     * Counts the ids of the selected sides even when targetSet is null, so a null set can be
     * passed just to count. The total adds both sides' sizes, so an id held by both sides is
     * counted twice although the set stores it once.
     */
    public int collectSharedIds(Set<Integer> targetSet, int sides) {
        int total = 0;
        if ((1 & sides) != 0 && this.leftSide != null && this.leftSide.ids != null) {
            if (targetSet != null) {
                targetSet.addAll(this.leftSide.ids);
            }
            total = 0 + this.leftSide.ids.size();
        }
        if ((sides & 2) != 0 && this.rightSide != null && this.rightSide.ids != null) {
            if (targetSet != null) {
                targetSet.addAll(this.rightSide.ids);
            }
            total += this.rightSide.ids.size();
        }
        return total;
    }

    /**
     * The boolean parameter is passed unchanged to whichever fragment is marked; only the sides
     * mask chooses which side is marked.
     */
    public int findIndexInRange(boolean rightSide, int size, int sides) {
        boolean leftRange = (1 & sides) != 0 && this.leftSide != null && this.leftSide.hasRange(rightSide, size);
        boolean rightRange = (sides & 2) != 0 && this.rightSide != null && this.rightSide.hasRange(rightSide, size);
        if (rightRange || leftRange) {
            return this.hitIndex;
        }
        return -1;
    }

    /**
     * The non-null sets choose the sides here, not a mask. Each fragment marks the keys of its own
     * set: the left those in leftIDs and the right those in rightIDs.
     */
    public int findIndexInSets(boolean rightSide, int size, Set<Integer> leftIDs, Set<Integer> rightIDs) {
        boolean leftMatch = leftIDs != null && this.leftSide != null && this.leftSide.hasIdsIn(rightSide, size, leftIDs);
        boolean rightMatch = rightIDs != null && this.rightSide != null && this.rightSide.hasIdsIn(rightSide, size, rightIDs);
        if (rightMatch || leftMatch) {
            return this.hitIndex;
        }
        return -1;
    }

    /**
     * Unlike collectSharedIds, nothing is counted, and targetSet must be non-null whenever a
     * selected side has ids.
     */
    public void collectInto(int sides, Set<Integer> targetSet) {
        if ((sides & 1) != 0 && this.leftSide != null && this.leftSide.ids != null) {
            targetSet.addAll(this.leftSide.ids);
        }
        if ((sides & 2) != 0 && this.rightSide != null && this.rightSide.ids != null) {
            targetSet.addAll(this.rightSide.ids);
        }
    }

    /**
     * With variable true only the right fragment and rightIds are merged; with false only the left
     * fragment and leftIds. A missing fragment on this side is created empty before merging.
     */
    public void mergeFrom(Interval other, boolean variable) {
        if (variable) {
            if (other.rightSide == null) {
                return;
            }
            if (this.rightSide == null) {
                this.rightSide = new Fragment();
            }
            this.rightSide.merge(other.rightSide);
            // Returns before touching rightIds when the other interval has none, so this.rightIds
            // keeps its current instance.
            if (other.rightIds == null) {
                return;
            }
            if (this.rightIds == null) {
                this.rightIds = new HashSet();
            } else {
                // Copies into a new set before adding, so a set shared with a copy() of this
                // interval is not changed by the merge.
                this.rightIds = new HashSet(this.rightIds);
            }
            this.rightIds.addAll(other.rightIds);
            return;
        }
        if (other.leftSide == null) {
            return;
        }
        if (this.leftSide == null) {
            this.leftSide = new Fragment();
        }
        this.leftSide.merge(other.leftSide);
        if (other.leftIds == null) {
            return;
        }
        if (this.leftIds == null) {
            this.leftIds = new HashSet();
        } else {
            // Same copy-before-add as on the right side, which keeps leftIds shared with copies
            // unchanged.
            this.leftIds = new HashSet(this.leftIds);
        }
        this.leftIds.addAll(other.leftIds);
    }

    public void applyTo(FrameBuffer buffer, boolean variable) {
        // A side counts only when its profile has at least one entry. When both sides count, left
        // is applied before right; when neither counts, nothing is applied.
        boolean hasLeft = this.leftSide != null && this.leftSide.profile != null && this.leftSide.profile.entries.size() > 0;
        boolean hasRight = this.rightSide != null && this.rightSide.profile != null && this.rightSide.profile.entries.size() > 0;
        if (hasLeft && !hasRight) {
            this.leftSide.applyTo(buffer, variable);
        } else if (!hasRight || hasLeft) {
            if (!hasLeft || !hasRight) {
                return;
            }
            this.leftSide.applyTo(buffer, variable);
            this.rightSide.applyTo(buffer, variable);
        } else {
            this.rightSide.applyTo(buffer, variable);
        }
    }

    /**
     * Passes the same collector to each present profile, left first, so both sides add into one
     * set.
     */
    public void addIdsTo(Set<Integer> collector) {
        if (this.leftSide != null && this.leftSide.profile != null) {
            this.leftSide.profile.propagateStates(collector);
        }
        if (this.rightSide != null && this.rightSide.profile != null) {
            this.rightSide.profile.propagateStates(collector);
        }
    }

    /**
     * Bit 8 of the inherited flags holds the state that isActive reads back.
     */
    public void setActive(boolean state) {
        setFlag(state, 8);
    }

    public boolean matchesLevel(double minValue) {
        // Both sides must be present, resolved and have a threshold exactly equal to minValue,
        // compared with double ==; one missing side makes the result false.
        boolean leftMatch = this.leftSide != null && this.leftSide.isResolved() && this.leftSide.profile != null && this.leftSide.profile.threshold == minValue;
        boolean rightMatch = this.rightSide != null && this.rightSide.isResolved() && this.rightSide.profile != null && this.rightSide.profile.threshold == minValue;
        if (!leftMatch || !rightMatch) {
            return false;
        }
        return true;
    }

    /**
     * Compares left id sets when bit 1 of types is set and right id sets when bit 2 is set; a side
     * that is not selected counts as matching. A null set matches an empty set, and two nulls
     * match. With variable true and both profiles present, the profile weights must also be equal.
     */
    public boolean isSameAs(Interval other, int types, boolean variable) {
        boolean z = false;
        boolean leftMatch = true;
        if ((types & 1) != 0) {
            Set<Integer> leftIDs = this.leftSide != null ? this.leftSide.ids : null;
            Set<Integer> otherLeftIDs = other.leftSide != null ? other.leftSide.ids : null;
            if (leftIDs != null && otherLeftIDs != null) {
                leftMatch = leftIDs.equals(otherLeftIDs);
                if (variable && other.leftSide.profile != null && this.leftSide.profile != null) {
                    if (!leftMatch || other.leftSide.profile.weight != this.leftSide.profile.weight) {
                        leftMatch = false;
                    } else {
                        leftMatch = true;
                    }
                }
            } else if (leftIDs != null || otherLeftIDs != null) {
                if (leftIDs == null && otherLeftIDs != null) {
                    leftMatch = otherLeftIDs.size() == 0;
                } else if (leftIDs != null && otherLeftIDs == null) {
                    leftMatch = leftIDs.size() == 0;
                } else {
                    leftMatch = false;
                }
            }
        }
        if ((types & 2) != 0) {
            Set<Integer> rightIDs = this.rightSide != null ? this.rightSide.ids : null;
            Set<Integer> otherRightIDs = other.rightSide != null ? other.rightSide.ids : null;
            if (rightIDs != null && otherRightIDs != null) {
                boolean rightMatch = rightIDs.equals(otherRightIDs);
                if (!variable || other.rightSide.profile == null || this.rightSide.profile == null) {
                    z = rightMatch;
                } else if (rightMatch && other.rightSide.profile.weight == this.rightSide.profile.weight) {
                    z = true;
                }
            } else if (rightIDs == null && otherRightIDs == null) {
                z = true;
            } else if (rightIDs == null && otherRightIDs != null) {
                z = otherRightIDs.size() == 0;
            } else if (rightIDs != null && otherRightIDs == null) {
                z = rightIDs.size() == 0;
            }
        } else {
            z = true;
        }
        if (!leftMatch || !z) {
            return false;
        }
        return true;
    }

    /**
     * Position 1 gives the left weight and position 2 the right weight, each 0 when that side is
     * missing or invalid. Any other position, such as 0 or 3, gives getMinValue().
     */
    public double getValueAt(int position) {
        if (position == 1) {
            if (this.leftSide == null || !this.leftSide.isValid()) {
                return 0.0d;
            }
            return this.leftSide.profile.weight;
        }
        if (position != 2) {
            return getMinValue();
        }
        if (this.rightSide == null || !this.rightSide.isValid()) {
            return 0.0d;
        }
        return this.rightSide.profile.weight;
    }

    /**
     * A side takes part only when its profile has tags and is ready. If exactly one side takes
     * part, its level is returned. If both do, a valid side wins over an invalid one; otherwise
     * the integer mean is returned, so levels 7 and 10 give 8. -1 means neither side takes part.
     */
    public int getMidIndex() {
        boolean valid1 = this.leftSide != null && this.leftSide.profile != null && this.leftSide.profile.tags != null && this.leftSide.profile.ready;
        int level1;
        boolean active1;
        if (valid1) {
            level1 = this.leftSide.profile.level;
            active1 = this.leftSide.isValid();
        } else {
            active1 = false;
            level1 = -1;
        }
        boolean valid2 = this.rightSide != null && this.rightSide.profile != null && this.rightSide.profile.tags != null && this.rightSide.profile.ready;
        int level2;
        boolean active2;
        if (valid2) {
            level2 = this.rightSide.profile.level;
            active2 = this.rightSide.isValid();
        } else {
            active2 = false;
            level2 = -1;
        }
        if (valid1 && !valid2) {
            return level1;
        }
        if (valid2 && !valid1) {
            return level2;
        }
        if (valid2 && valid1) {
            if (active1 && !active2) {
                return level1;
            }
            if (active2 && !active1) {
                return level2;
            }
            return (level1 + level2) / 2;
        }
        return -1;
    }

    /**
     * Same mask and hitIndex result as findIndex, but each fragment is marked with hasIndexFor.
     */
    public int findIndexFor(int rawIndex, boolean useAdjusted, int sides) {
        boolean leftHit = (1 & sides) != 0 && this.leftSide != null && this.leftSide.hasIndexFor(rawIndex, useAdjusted);
        boolean rightOnly = (sides & 2) != 0 && this.rightSide != null && this.rightSide.hasIndexFor(rawIndex, useAdjusted);
        if (rightOnly || leftHit) {
            return this.hitIndex;
        }
        return -1;
    }

    /**
     * Returns the smaller weight when both sides are valid, the one valid side's weight when only
     * one is, and 0 when neither is. For example, valid weights 2.5 and 1.0 give 1.0, and an
     * invalid side's 0 never takes part in the minimum.
     */
    public double getMinValue() {
        boolean rightValid = this.rightSide != null && this.rightSide.isValid();
        boolean leftValid = this.leftSide != null && this.leftSide.isValid();
        double rightVal = rightValid ? this.rightSide.profile.weight : 0.0d;
        double leftVal = leftValid ? this.leftSide.profile.weight : 0.0d;
        if (rightValid && leftValid) {
            return leftVal < rightVal ? leftVal : rightVal;
        }
        if (leftValid && !rightValid) {
            return leftVal;
        }
        if (rightValid && !leftValid) {
            return rightVal;
        }
        return 0.0d;
    }

    /**
     * Side 1 tests the left, side 2 the right, and any other value tests whether either side is
     * valid.
     */
    public boolean hasSide(int side) {
        if (side != 1) {
            if (side != 2) {
                return hasAnyData();
            }
            return this.rightSide != null && this.rightSide.isValid();
        }
        return this.leftSide != null && this.leftSide.isValid();
    }

    public boolean hasAnyData() {
        return (this.rightSide != null && this.rightSide.isValid()) || (this.leftSide != null && this.leftSide.isValid());
    }

    public boolean hasResult(int sides) {
        boolean hasLeft = (sides & 1) != 0 && this.leftSide != null && this.leftSide.hasResult();
        // The right side is tested only when the left did not already give a result, so its
        // hasResult is skipped in that case.
        boolean hasRight = !hasLeft && (sides & 2) != 0 && this.rightSide != null && this.rightSide.hasResult();
        if (!hasLeft && !hasRight) {
            return false;
        }
        return true;
    }

    public boolean hasIds() {
        // Tests the profiles' tags, not the leftIds or rightIds fields or the fragments' ids.
        return (this.rightSide != null && this.rightSide.profile != null && this.rightSide.profile.tags != null) || (this.leftSide != null && this.leftSide.profile != null && this.leftSide.profile.tags != null);
    }

    public boolean hasIdsOn(int side) {
        if (side != 1) {
            if (side != 2) {
                return hasIds();
            }
            return this.rightSide != null && this.rightSide.profile != null && this.rightSide.profile.tags != null;
        }
        return this.leftSide != null && this.leftSide.profile != null && this.leftSide.profile.tags != null;
    }

    public boolean hasClosedEnd() {
        // True when either side's profile reports hasFlag4.
        return (this.leftSide != null && this.leftSide.profile != null && this.leftSide.profile.hasFlag4()) || (this.rightSide != null && this.rightSide.profile != null && this.rightSide.profile.hasFlag4());
    }

    /**
     * Whether a slow or fast beat at this interval is written into the score (a marked interval),
     * so refineCuts reports none there.
     */
    public boolean isAdjusted(int sides) {
        return this.marked && hasSide(sides);
    }

    public boolean isActive() {
        return hasFlag(8);
    }

    public boolean hasComplete() {
        // True when either side's profile reports hasFlag2.
        return (this.leftSide != null && this.leftSide.profile != null && this.leftSide.profile.hasFlag2()) || (this.rightSide != null && this.rightSide.profile != null && this.rightSide.profile.hasFlag2());
    }

    /**
     * Shallow copy: fragments and id sets are the same objects as in this interval, so changes
     * made through one interval's fragment are seen by the other. mergeFrom replaces id sets
     * instead of changing them in place. The serial and inherited flags are carried over.
     */
    public Interval copy() {
        Interval result = new Interval(false);
        result.serial = this.serial;
        result.startIndex = this.startIndex;
        result.hitIndex = this.hitIndex;
        result.endIndex = this.endIndex;
        result.leftSide = this.leftSide;
        result.rightSide = this.rightSide;
        result.rightIds = this.rightIds;
        result.leftIds = this.leftIds;
        result.leftBound = this.leftBound;
        result.rightBound = this.rightBound;
        result.ratio = this.ratio;
        result.span = this.span;
        result.offset = this.offset;
        result.marked = this.marked;
        result.kind = this.kind;
        result.flags = this.flags;
        return result;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
