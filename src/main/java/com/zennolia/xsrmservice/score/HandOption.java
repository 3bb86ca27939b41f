/*
 * One choice of the hand-mode and phrase popups: its title ("第一乐句 /右手练习", "整曲/双手练习"),
 * its index in the screen's option list, the hands it practises (bit 1, bit 2, 3 both), the
 * phrase (BeatSpan) it covers, or null for the whole piece, the intervals it plays and the
 * offsets of its first and last interval. The note-learning screens build them from the board's
 * phrases (PracticeScreen.buildPhraseList) and the popups list them by title.
 */
package com.zennolia.xsrmservice.score;

import java.util.ArrayList;
import java.util.List;

public class HandOption {
    public String title;
    public int index;
    public int handMode;
    public BeatSpan span;
    public List<Interval> note = new ArrayList<Interval>();
    public double startPosition;
    public double endPosition;
    /** Performance check (MusicPerformPractice): 0 the whole option, 1 a range picked on the board; the rows it starts and ends on. */
    public int practiceType;
    public int startSystem;
    public int endSystem;

    /** Takes the intervals of source that its hands play (Interval.hasSide(handMode)) as its notes. */
    public void fillNotes(List<Interval> source) {
        note.clear();
        for (Interval interval : source) {
            if (interval.hasSide(handMode)) {
                note.add(interval);
            }
        }
    }
}
