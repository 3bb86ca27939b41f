/*
 * Groups BeatEvent items into three lists, each created empty per instance, with a total count.
 */
package com.zennolia.xsrmservice.score;

import java.util.ArrayList;
import java.util.List;

public class ItemLists {
    public List<BeatEvent> primary = new ArrayList();
    public List<BeatEvent> secondary = new ArrayList();
    public List<BeatEvent> tertiary = new ArrayList();
    public int total;

    public ItemLists() {
    }
}
