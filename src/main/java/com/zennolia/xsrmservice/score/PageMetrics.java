/*
 * Geometry of a score page image: rows are cut from startX, 1500 page pixels wide; DEFAULT is
 * the one layout the page images use. ScoreBaseView maps score x coordinates relative to it.
 */
package com.zennolia.xsrmservice.score;

public class PageMetrics {
    public static final PageMetrics DEFAULT = new PageMetrics(80, 1500);

    public final double startX;
    public final double width;

    public PageMetrics(double startX, double width) {
        this.startX = startX;
        this.width = width;
    }
}
