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
}
