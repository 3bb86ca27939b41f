/*
 * One hand (side) of a score Interval: the keys that side plays (ids; closed is the same set, the
 * notes a played page must close) and the ScoreProfile describing them, whose elements are the
 * side's note heads on the board. Interval's side marks (hasIndex, hasRange, hasIdsIn,
 * hasIndexFor), its side tests (isValid, isResolved, hasResult) and merge/applyTo work through
 * these.
 */
package com.zennolia.xsrmservice.score;

import com.zennolia.xsrmservice.drawing.FrameBuffer;

import java.util.HashSet;
import java.util.Set;

public class Fragment {
    public ScoreProfile profile;
    public Set<Integer> ids = new HashSet<>();
    public Set<Integer> closed = ids;
    /** The top line of the side's row as drawn (PracticeBoard.placeNotes), in row pixels. */
    public double top;

    /*
     * The side calls of the practice screens' marks (Interval.findIndex*): each writes a mark
     * through the profile's setter of the same shape and answers whether any element changed.
     */

    /** Gives every element of the side the mark style (on: marked, off: cleared). */
    public boolean hasRange(boolean on, int style) {
        return profile != null && profile.hasItemAndTagEquals(on, style);
    }

    /** The same for the elements of the side's keys that are in set. */
    public boolean hasIdsIn(boolean on, int style, Set<Integer> set) {
        return profile != null && profile.applyToKeys(on, style, set);
    }

    /** Gives every element the mark style (as state) and turns it on or off. */
    public boolean hasIndexFor(int style, boolean on) {
        return profile != null && profile.applyToEntries(style, on);
    }

    /** Turns the element at index of each key's list on or off, keeping its style. */
    public boolean hasIndex(int index, boolean on) {
        return profile != null && profile.applyFlagByIndex(index, on);
    }

    public void merge(Fragment other) {
        ids.addAll(other.ids);
        if (profile == null) profile = other.profile;
        else if (other.profile != null) profile.mergeFrom(other.profile);
    }

    public void applyTo(FrameBuffer buffer, boolean variable) {
        buffer.add(ids, variable);
    }

    /**
     * Draws the side's note head box into the buffer: from its x (the profile's level) to its
     * right end (the profile's rank, or the same x when unknown), on the row's top line (top),
     * in row pixels once the board has placed the side.
     */
    public void drawInto(FrameBuffer buffer) {
        if (profile == null) {
            return;
        }
        double x = profile.level;
        double r = profile.rank >= 0 ? profile.rank : x;
        buffer.include(x, top, Math.max(x, r), top);
    }

    /** Marks this hand of its interval active or not: its profile's flag 8. */
    public void setActive(boolean state) {
        profile.applyEightFlag(state);
    }

    public boolean isValid() {
        return profile != null && !ids.isEmpty();
    }

    public boolean isResolved() {
        return profile != null && profile.ready;
    }

    public boolean hasResult() {
        return isResolved() && !ids.isEmpty();
    }
}
