/*
 * A practice range on a board: its start and end marks (PracticeBoard.setPracticeRange).
 */
package com.zennolia.xsrmservice.score;

import com.zennolia.xsrmservice.model.PracticeMark;

public class Context2 {
    public PracticeMark start;
    public PracticeMark end;
}
