/*
 * The elements of one ScoreProfile key (on the board: the head of that key's note), with the bulk
 * updates ScoreProfile applies to their marks: updateTag and updateAll (mark style as state, and
 * on or off, of every element) and updateByIndex (on or off of one element). Each returns whether
 * anything changed.
 */
package com.zennolia.xsrmservice.model;

import java.util.ArrayList;
import java.util.List;

public class ElementList {
    public List<Element> items = new ArrayList<>();

    public void add(Element e) {
        items.add(e);
    }

    public boolean updateTag(boolean active, int tag) {
        return updateAll(tag, active);
    }

    public boolean updateAll(int state, boolean active) {
        boolean changed = false;
        for (Element e : items) {
            if (e.state != state || e.isActive() != active) {
                e.state = state;
                e.setActive(active);
                changed = true;
            }
        }
        return changed;
    }

    public boolean updateByIndex(int index, boolean active) {
        if (index < 0 || index >= items.size() || items.get(index).isActive() == active) return false;
        items.get(index).setActive(active);
        return true;
    }
}
