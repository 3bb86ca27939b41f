/*
 * Code tables of a guzheng score, filled by PracticeBoard when the piece's instrument is
 * "guzheng": the codes in order, their index by key, and the string codes by number.
 */
package com.zennolia.xsrmservice.drawing;

import java.util.List;
import java.util.Map;

public class GuzhengTables {
    public static List<Code> codes;
    public static Map<String, Integer> indexMap;
    public static Map<Integer, GuzhengCode> codeMap;
}
