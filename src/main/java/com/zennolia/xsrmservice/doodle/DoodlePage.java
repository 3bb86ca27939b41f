/*
 * Holds one page's doodle state: its key, its position in the page list, the actions drawn on it,
 * a second action list and an id set, with the lists and the set empty when created.
 */
package com.zennolia.xsrmservice.doodle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DoodlePage {

    /**
     * syncPages matches on this key so a page keeps its actions when the page order changes.
     */
    public String key; 
    public Set<Integer> ids;

    
    public List<DoodleAction> actions;
    public List<DoodleAction> undoneActions;

    /**
     * Position in the PageList, rewritten by syncPages.
     */
    public int index;

    public DoodlePage() {
        this.actions = new ArrayList<DoodleAction>();
        this.undoneActions = new ArrayList<DoodleAction>();
        this.ids = new HashSet<Integer>();
    }
}
