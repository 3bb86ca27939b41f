/*
 * A group of score elements with a level; ScoreProfile.computeLevel averages the levels of the
 * valid clusters its elements belong to.
 */
package com.zennolia.xsrmservice.model;

import java.util.ArrayList;
import java.util.List;

public class Cluster {
    public List<Element> elements = new ArrayList<>();
    public LevelInfo levelInfo = new LevelInfo();

    public static class LevelInfo {
        public int level = -1;

        public boolean isValid() {
            return level >= 0;
        }

        public int getLevel() {
            return level;
        }
    }
}
