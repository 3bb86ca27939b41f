/*
 * One hand (side) of a score Interval: the keys that side plays (ids; closed is the same set, the
 * notes a played page must close) and the ScoreProfile describing them. Interval's side tests
 * (hasIndex, hasRange, hasIdsIn, hasIndexFor, isValid, isResolved, hasResult) and merge/applyTo
 * work through these.
 */
package com.zennolia.xsrmservice.score;

import com.zennolia.xsrmservice.drawing.FrameBuffer;

import java.util.HashSet;
import java.util.Set;

public class Fragment {
    public ScoreProfile profile;
    public Set<Integer> ids = new HashSet<>();
    public Set<Integer> closed = ids;

    /** Whether the side plays key index (variable: also an octave above or below). */
    public boolean hasIndex(int index, boolean variable) {
        return ids.contains(index) || variable && (ids.contains(index - 12) || ids.contains(index + 12));
    }

    /** Whether the side plays at least size keys (upper: more than size). */
    public boolean hasRange(boolean upper, int size) {
        return upper ? ids.size() > size : ids.size() >= size;
    }

    /** Whether at least size of the side's keys are in set (all of them when all is true). */
    public boolean hasIdsIn(boolean all, int size, Set<Integer> set) {
        int n = 0;
        for (int id : ids) if (set.contains(id)) n++;
        return all ? n == ids.size() && n > 0 : n >= size && n > 0;
    }

    public boolean hasIndexFor(int rawIndex, boolean useAdjusted) {
        return hasIndex(rawIndex, useAdjusted);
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
     * right end (the profile's rank, or the same x when unknown), on the row's top line.
     */
    public void drawInto(FrameBuffer buffer) {
        if (profile == null) {
            return;
        }
        double x = profile.level;
        double r = profile.rank >= 0 ? profile.rank : x;
        buffer.include(x, 0, Math.max(x, r), 0);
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
