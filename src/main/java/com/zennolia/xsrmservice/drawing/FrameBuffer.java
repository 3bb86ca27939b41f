/*
 * What is drawn of a score item: the box it covers on a row image (left, top, right, bottom, its
 * width and the cursor position at its left edge) and the keys applied to it (keys, and
 * variableKeys for those that may be played an octave off). reset() empties it; include()
 * grows the box, add() collects keys. The boards cut rows with its box, ScoreViewer and the
 * mark views read the box of the notes drawn into it.
 */
package com.zennolia.xsrmservice.drawing;

import java.util.HashSet;
import java.util.Set;

public class FrameBuffer {
    public Set<Integer> keys = new HashSet<>();
    public Set<Integer> variableKeys = new HashSet<>();
    public double left;
    public double top;
    public double right;
    public double bottom;
    public double width;
    public double position;
    private boolean empty = true;

    public void reset() {
        keys.clear();
        variableKeys.clear();
        left = top = right = bottom = width = position = 0;
        empty = true;
    }

    public void add(Set<Integer> ids, boolean variable) {
        (variable ? variableKeys : keys).addAll(ids);
    }

    /**
     * Grows the box to cover the given one; the first box drawn sets it.
     */
    public void include(double l, double t, double r, double b) {
        if (empty) {
            left = l;
            top = t;
            right = r;
            bottom = b;
            empty = false;
        } else {
            left = Math.min(left, l);
            top = Math.min(top, t);
            right = Math.max(right, r);
            bottom = Math.max(bottom, b);
        }
        width = right - left;
        position = left;
    }

    public double getX() {
        return left;
    }

    public double getY() {
        return top;
    }

    public double height() {
        return bottom - top;
    }
}
