/*
 * Records one doodle operation: a type code, flags, a color, a width fraction, a list of [time, x,
 * y] points and the Viewport that bounds those points. DoodleActionBuilder gathers points and
 * widens the bounds as each one is added, and build() hands the builder's list and bounds to the
 * new action without copying them. The copy constructor shares points and bounds in the same way,
 * so actions built more than once from one builder, and copies of an action, all see points added
 * later.
 */
package com.zennolia.xsrmservice.doodle;

import java.util.ArrayList;
import java.util.List;

public class DoodleAction {

    public static final int PAGE = 0x0502;

    public static final int DRAW_PEN = 0x0104;

    public static final int DRAW_HIGHLIGHT      = 0x0105;

    public static class DoodleActionBuilder {
        private int type;   

        private int flags;

        private int color;  
        private float width;   

        /**
         * Each entry is [timestamp as float, x, y] in page coordinates.
         */
        private List<List<Float>> points; 
        /**
         * Grown by addPoint to enclose every point; its starting values come from new Viewport().
         */
        private Viewport bounds;   

        public DoodleActionBuilder(int type) {
            this.type   = type;
            this.flags  = 0;
            this.color  = 0;
            this.width  = 0;
            this.points = new ArrayList<List<Float>>();
            this.bounds = new Viewport();
        }

        /**
         * DoodleLayout stores the page index here.
         */
        public DoodleActionBuilder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public DoodleActionBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public DoodleActionBuilder setWidth(float width) {
            this.width = width;
            return this;
        }

        public DoodleAction build() {
            return new DoodleAction(this);
        }

        public DoodleActionBuilder addPoint(int timestamp, float x, float y) {
            List<Float> temp = new ArrayList<Float>();
            // The timestamp is stored as a float, which is exact for whole milliseconds up to 2^24
            // (16,777,216).
            temp.add((float) timestamp);
            temp.add(x);
            temp.add(y);

            // Each coordinate is compared on its own, so the box spans the minimum and maximum x
            // and y seen, and the bounds only grow.
            if (x < bounds.left) {
                bounds.left = x;
            }
            if (y < bounds.top) {
                bounds.top = y;
            }
            if (x > bounds.right) {
                bounds.right = x;
            }
            if (y > bounds.bottom) {
                bounds.bottom = y;
            }

            this.points.add(temp);
            return this;
        }

    }

    private int type;

    private String title;

    private int flags;

    private int color;

    private float width;

    private List<List<Float>> points;

    /**
     * Public so that DoodleRenderer.drawAll can test it against the viewport.
     */
    public  Viewport bounds;

    private String note;

    private String label;

    private float offsetX, offsetY;

    private float scaleX, scaleY;

    private int order;

    private String extra;

    /**
     * Takes the builder's points list and bounds by reference; fields the builder has no value for
     * start as null or 0.
     */
    private DoodleAction(DoodleActionBuilder builder) {
        this.type   = builder.type;
        this.title  = null;
        this.flags  = builder.flags;
        this.color  = builder.color;
        this.width  = builder.width;

        this.points = builder.points;
        this.bounds = builder.bounds;
        this.note   = null;
        this.label  = null;
        this.offsetX = this.offsetY = 0;
        this.scaleX = this.scaleY = 0;
        this.order  = 0;
        this.extra  = null;
    }

    /**
     * Copies field by field; points and bounds are shared with o, not duplicated.
     */
    public DoodleAction(DoodleAction o) {
        this.type    = o.type;
        this.title   = o.title;
        this.flags   = o.flags;
        this.color   = o.color;
        this.width   = o.width;

        this.points  = o.points;
        this.bounds  = o.bounds;
        this.note    = o.note;
        this.label   = o.label;
        this.offsetX = o.offsetX;
        this.offsetY = o.offsetY;
        this.scaleX  = o.scaleX;
        this.scaleY  = o.scaleY;
        this.order   = o.order;
        this.extra   = o.extra;
    }

    public List<List<Float>> getPoints() {
        return points;
    }

    public int getType() {
        return type;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

}
