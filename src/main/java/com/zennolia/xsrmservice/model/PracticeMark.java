/*
 * A mark drawn on a score row by PracticeMarkView: type 1 starts a range and type 2 ends it
 * (paired by pairId), types 4 and 5 are icons, and marks given to setPracticeAll fill a whole
 * row. x and width place it on the row's score (in drawer pixels), y its top; row and system
 * the row it is on; index the interval it marks; role 1/2 its end of a range; style, level and
 * colours how it is drawn.
 */
package com.zennolia.xsrmservice.model;

public class PracticeMark {
    public long tag;
    public int kind;
    public int type;
    public double x;
    public double y;
    public double width;
    public int row;
    public int system;
    public boolean visible = true;
    public boolean spanning;
    public int style;
    public int level;
    public int index = -1;
    public int role;
    public int color;
    public int lineColor;
    public boolean showRange = true;
    public boolean showLine;
    public long pairId;
    public int partIndex;

    public PracticeMark(int type) {
        this.type = type;
        this.role = type;
    }
}
