/*
 * Touch listener for TempoPracticeView that resets its longPressing field on ACTION_UP or
 * ACTION_CANCEL, and does nothing while isTempoChangeAllowed returns false.
 */
package com.zennolia.xsrmservice.practice;

import android.view.MotionEvent;
import android.view.View;

/**
 * Clears the long-press flag when the touch is released or cancelled.
 */
class PracticeTouchListener implements View.OnTouchListener {
    final TempoPracticeView owner;

    PracticeTouchListener(TempoPracticeView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!owner.isTempoChangeAllowed()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            owner.longPressing = false;
        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false;
    }
}
