/*
 * Click listener that forwards every click to resetPlayback on the ScorePracticeView it was built
 * with.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ResetClickListener implements View.OnClickListener {
    final ScorePracticeView owner;

    ResetClickListener(ScorePracticeView practiceView) {
        owner = practiceView;
    }

    @Override
    public void onClick(View v) {
        owner.showHandModeGuide();
    }
}
