/*
 * Drawing stage shared by a board and the score drawers it creates: 1 laid out, 2 drawn for
 * practice, 3 drawn with the practice results (PracticeBoard.onDrawStage). The drawers report it
 * as their perform mode.
 */
package com.zennolia.xsrmservice.drawing;

public class DrawState {
    public int mode;
}
