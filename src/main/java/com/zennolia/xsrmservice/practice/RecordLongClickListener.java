/*
 * Handles a long press, when tempo changes are allowed, by starting the panel's repeated tempo
 * increase once and consuming the event.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class RecordLongClickListener implements View.OnLongClickListener {
    final TempoPracticeView panel;

    RecordLongClickListener(TempoPracticeView tempoView) {
        panel = tempoView;
    }

    @Override
    public boolean onLongClick(View view) {
        if (!panel.isTempoChangeAllowed()) return false;

        // The longPressing flag prevents a second repeat loop. RecordTouchListener clears it on
        // release.
        if (!panel.longPressing) {
            panel.longPressing = true;
            panel.increaseTempoRepeatedly();
        }
        return true;
    }
}
