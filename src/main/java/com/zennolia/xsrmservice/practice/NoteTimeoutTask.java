/*
 * Hint timer of the note-learning screen. PracticeScreen.showNoteAt schedules it 5 s after a note
 * is shown while recognizing; if that note is still the current one when it runs, it makes the
 * note's indicator blink on the board and shows the keyboard tip image, on the UI thread.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.view.View;

import com.zennolia.xsrmservice.score.Interval;

import java.util.TimerTask;

class NoteTimeoutTask extends TimerTask {
    final PracticeScreen owner;
    final Interval note;

    NoteTimeoutTask(PracticeScreen practiceScreen, Interval interval) {
        super();
        this.owner = practiceScreen;
        this.note = interval;
    }

    @Override
    public void run() {
        Activity parent = owner.getParentRef();
        if (parent == null) {
            return;
        }
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner.currentNote != note || owner.board == null) {
                    return;
                }
                owner.board.rows.get(note.startIndex).startBlinkAnimation(2);
                if (owner.tipGif != null) {
                    owner.tipGif.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
