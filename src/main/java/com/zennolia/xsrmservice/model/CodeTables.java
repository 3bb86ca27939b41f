/*
 * Scoring factors by code prefix: prefixIndex maps a code's first character to an index into
 * factors. Empty until a score's tables are loaded.
 */
package com.zennolia.xsrmservice.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeTables {
    public static Map<String, Integer> prefixIndex = new HashMap<>();
    public static List<Double> factors = new ArrayList<>();
    // 乐谱画板 (PracticeBoard) 的记谱代码表: 代码, 字形平均长度与各自的拉伸比, 调号偏移, 主和弦
    public static List<com.zennolia.xsrmservice.drawing.Code> entries = new ArrayList<>();
    public static double average;
    public static List<Double> ratios = new ArrayList<>();
    public static int keyOffset;
    public static String[] defaultCodes;
}
