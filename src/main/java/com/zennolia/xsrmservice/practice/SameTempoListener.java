/*
 * Click listener of the plus button in PracticeScreen2's tempo popup: raises the tempo by one
 * step, as ScoreClickListener lowers it on the minus button.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class SameTempoListener implements View.OnClickListener {
    /** Outer instance reference. */
    final PracticeScreen2 screen;

    SameTempoListener(PracticeScreen2 screen) {
        super();
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        screen.onIncreaseClick(screen.ivPlus);
    }
}
