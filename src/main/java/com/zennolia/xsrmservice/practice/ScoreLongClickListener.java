/*
 * A long press starts a repeated tempo decrease; longPressing keeps a second loop from starting
 * until the touch listeners clear the flag on release.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ScoreLongClickListener implements View.OnLongClickListener {
    /** Outer instance reference. */
    final PracticeScreen2 screen;

    ScoreLongClickListener(PracticeScreen2 screen) {
        super();
        this.screen = screen;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so the normal click still fires.
        if (!screen.isTouchEnabled()) {
            return false;
        }

        if (!screen.longPressing) {
            screen.longPressing = true;
            screen.decreaseTempoRepeatedly();
        }
        return true;
    }
}
