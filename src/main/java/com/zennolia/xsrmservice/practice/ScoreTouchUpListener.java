/*
 * Clears the screen's longPressing flag when a gesture ends by lifting or cancellation, which
 * stops a repeated tempo change. Returning false lets the view still handle clicks and long
 * clicks.
 */
package com.zennolia.xsrmservice.practice;

import android.view.MotionEvent;
import android.view.View;

class ScoreTouchUpListener implements View.OnTouchListener {
    /** Outer instance reference. */
    final PracticeScreen2 screen;

    ScoreTouchUpListener(PracticeScreen2 screen) {
        super();
        this.screen = screen;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!screen.isTouchEnabled()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            screen.longPressing = false;
        }
        return false;
    }
}
