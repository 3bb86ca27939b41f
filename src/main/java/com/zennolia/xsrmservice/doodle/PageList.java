/*
 * Holds the ordered list of DoodlePage objects that DoodleLayout edits directly.
 */
package com.zennolia.xsrmservice.doodle;

import java.util.ArrayList;
import java.util.List;

public class PageList {
    public List<DoodlePage> pages = new ArrayList<DoodlePage>();

    public PageList() {
    }
}
