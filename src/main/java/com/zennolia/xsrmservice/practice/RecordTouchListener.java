/*
 * Clears the panel's longPressing flag when the finger lifts or the gesture is cancelled, when
 * tempo changes are allowed. The long-click listeners set that flag before starting repeated
 * tempo changes.
 */
package com.zennolia.xsrmservice.practice;

import android.view.MotionEvent;
import android.view.View;

class RecordTouchListener implements View.OnTouchListener {
    final TempoPracticeView panel;

    RecordTouchListener(TempoPracticeView tempoView) {
        panel = tempoView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (!panel.isTempoChangeAllowed()) return false;

        if (motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            panel.longPressing = false;
        // Returning false leaves the event to the view, so its click and long-click handling still
        // run.
        return false;
    }
}
