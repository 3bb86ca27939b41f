/*
 * A mark drawn on a score row by PracticeMarkView: type 1 starts a range and type 2 ends it
 * (paired by pairId), types 4 and 5 are icons, and marks given to setPracticeAll fill a whole
 * row. x and width place it on the row's score (in drawer pixels), y its top; row and system
 * the row it is on; index the interval it marks; role 1/2 its end of a range; style, level and
 * colours how it is drawn. Type, x, y, width, level and index are the ItemMetrics it extends, so
 * a range mark is laid out as one (PracticeScreen2.fillParts).
 */
package com.zennolia.xsrmservice.model;

import com.zennolia.xsrmservice.score.ItemMetrics;

public class PracticeMark extends ItemMetrics {
    public long tag;
    public int kind;
    public int row;
    public int system;
    public boolean visible = true;
    public boolean spanning;
    public int style;
    public int role;
    public int color;
    public int lineColor;
    public boolean showRange = true;
    public boolean showLine;
    public long pairId;
    public int partIndex;

    public PracticeMark(int type) {
        super(type);
        this.index = -1;
        this.role = type;
    }
}
