/*
 * One onset of a key in a recognised batch, as NoteHistory keeps it: the batch's timestamp. The
 * note-learning screen (PracticeScreen.matchPieces) reads its time to tell a fresh onset from one
 * already used by an earlier note or too old for the match window.
 */
package com.zennolia.xsrmservice;

public class NoteEvent {
    public long time;

    public NoteEvent(long time) {
        this.time = time;
    }
}
