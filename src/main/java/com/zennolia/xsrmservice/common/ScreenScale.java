/*
 * Screen size relative to a 1920 x 1200 design, shared by the practice views; PracticeView's
 * computeLayoutMetrics sets both ratios.
 */
package com.zennolia.xsrmservice.common;

public class ScreenScale {
    public static double widthRatio = 1.0;
    public static double heightRatio = 1.0;
}
