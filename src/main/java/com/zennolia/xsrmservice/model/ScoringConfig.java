/*
 * Global scoring mode and the last score ScoreProfile.computeScore produced.
 */
package com.zennolia.xsrmservice.model;

public class ScoringConfig {
    public static int mode;
    public static double currentScore;
    // 乐谱绘制: 音符宽度, 符头宽度, 标记起点偏移, 行高的取值范围与缩放
    public static double noteWidth = 20;
    public static double noteHeadWidth = 25;
    public static double startOffset = 0;
    public static int drawMode;
    public static double maxValue;
    public static double minValue;
    public static double scaleFactor = 1.0;
    public static double totalLength;
    // 乐器 (乐谱的 instrument)
    public static String source;
}
