/*
 * A plain click lowers the tempo once by passing the screen's subtract button to onDecreaseClick,
 * whichever view was actually clicked.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ScoreClickListener implements View.OnClickListener {
    /** Outer instance reference. */
    final PracticeScreen2 screen;

    ScoreClickListener(PracticeScreen2 screen) {
        super();
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        screen.onDecreaseClick(screen.ivSubtract);
    }
}
