/*
 * A practice range on a board: its start and end marks (PracticeBoard.setPracticeRange). A new
 * range holds a start (type 1) and an end (type 2) mark for PracticeScreen2.fillParts to fill.
 */
package com.zennolia.xsrmservice.score;

import com.zennolia.xsrmservice.model.PracticeMark;

public class Context2 {
    public PracticeMark start = new PracticeMark(1);
    public PracticeMark end = new PracticeMark(2);
}
