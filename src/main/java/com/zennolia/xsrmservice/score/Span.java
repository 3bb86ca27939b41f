/*
 * A page x segment range to re-align: from page startIndex / segment startFrame to page
 * endIndex / segment endFrame. TempoAnalyzer builds these from beat groups, SegmentPlanner's
 * insertSpans realigns each one and removeRanges compares them by key().
 */
package com.zennolia.xsrmservice.score;

import java.util.Arrays;

public class Span {
    public int startIndex;
    public int startFrame;
    public int endIndex;
    public int endFrame;

    public Span(int startIndex, int startFrame, int endIndex, int endFrame) {
        this.startIndex = startIndex;
        this.startFrame = startFrame;
        this.endIndex = endIndex;
        this.endFrame = endFrame;
    }

    /** Equality key over the four bounds. */
    public Object key() {
        return Arrays.asList(startIndex, startFrame, endIndex, endFrame);
    }
}
