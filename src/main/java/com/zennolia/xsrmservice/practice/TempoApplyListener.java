/*
 * Long-click listener of the plus button in PracticeScreen2's tempo popup: keeps raising the
 * tempo until the touch ends (ScoreTouchUpListener clears longPressing), as ScoreLongClickListener
 * does for the minus button.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class TempoApplyListener implements View.OnLongClickListener {
    /** Outer instance reference. */
    final PracticeScreen2 screen;

    TempoApplyListener(PracticeScreen2 screen) {
        super();
        this.screen = screen;
    }

    @Override
    public boolean onLongClick(View v) {
        if (!screen.isTouchEnabled()) {
            return false;
        }
        if (!screen.longPressing) {
            screen.longPressing = true;
            screen.increaseTempoRepeatedly();
        }
        return true;
    }
}
