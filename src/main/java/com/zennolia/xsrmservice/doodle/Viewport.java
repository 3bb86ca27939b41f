/*
 * A rectangle in page coordinates (left, top, right, bottom as public floats). The boards keep the
 * visible part of the score in one; DoodleLayout shifts strokes by its left/top, and each
 * DoodleAction keeps one as the bounds of its points. new Viewport() is empty (left/top at
 * +infinity, right/bottom at -infinity), so the first point a stroke adds sets all four sides.
 */
package com.zennolia.xsrmservice.doodle;

public class Viewport {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public Viewport() {
        this(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    }

    public Viewport(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Viewport(Viewport o) {
        this(o.left, o.top, o.right, o.bottom);
    }
}
