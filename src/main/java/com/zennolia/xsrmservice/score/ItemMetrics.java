/*
 * A practice mark to draw on a score row, as ScoreViewer builds it from a report item and hands
 * it to PracticeBoard.showPracticeMark: the mark type (4 a highlighted span, 5 a practised note),
 * its level (1-3), the index of its note among the selected intervals, the row (startIndex) and
 * the position and width on that row's score image.
 */
package com.zennolia.xsrmservice.score;

public class ItemMetrics {
    public int type;
    public int mode;
    public int index;
    public int level;
    public int startIndex;
    public double x;
    public double y;
    public double width;

    public ItemMetrics(int type) {
        this.type = type;
    }
}
