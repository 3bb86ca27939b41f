/*
 * Where and when the board's cursor sits on one note: the interval's serial (id) and index, its
 * row (startIndex) and measure (hitIndex), its tempo, its x range on the row (leftX to rightX,
 * touch bounds leftBound to rightBound) and its time range in seconds (timeStart to timeEnd).
 * BaseBoard.buildNoteRanges fills these; positionAt moves the cursor linearly through the note
 * and toTime gives the x on the note for an x.
 */
package com.zennolia.xsrmservice.score;

public class NoteLayout {
    public long id;
    public int index;
    public int startIndex;
    public int hitIndex;
    public int row;
    public double tempo;
    public double leftX;
    public double rightX;
    public double leftBound;
    public double rightBound;
    public double timeStart;
    public double timeEnd;
    /** Cursor x of the note, set by computeBounds to leftX. */
    public double position;

    /**
     * The x at the given time: leftX at timeStart, rightX at timeEnd, clamped to the note.
     */
    public double positionAt(double time) {
        double duration = timeEnd - timeStart;
        if (duration <= 0 || time <= timeStart) {
            return leftX;
        }
        if (time >= timeEnd) {
            return rightX;
        }
        return leftX + (rightX - leftX) * (time - timeStart) / duration;
    }

    /**
     * The x on the row that x on the note stands for, kept within the note (leftX to rightX):
     * PracticeBoard places a tapped note's range mark and progress at toTime(position).
     */
    public double toTime(double x) {
        return Math.max(leftX, Math.min(x, rightX));
    }

    /**
     * Keeps the touch bounds around the drawn range and the row in step with startIndex.
     */
    public void computeBounds() {
        if (leftBound > leftX) {
            leftBound = leftX;
        }
        if (rightBound < rightX) {
            rightBound = rightX;
        }
        row = startIndex;
        position = leftX;
    }
}
