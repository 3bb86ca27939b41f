/*
 * The elements of one ScoreProfile key, with the bulk updates ScoreProfile applies: updateTag
 * (activity of the elements with a tag), updateAll (state of every element) and updateByIndex
 * (activity of one element). Each returns whether anything changed.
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
        boolean changed = false;
        for (Element e : items) {
            if (e.tag == tag && e.isActive() != active) {
                e.setActive(active);
                changed = true;
            }
        }
        return changed;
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
