/*
 * Click listener that forwards every click on ScorePracticeView's hand-mode button to its
 * showHandModeGuide, which shows the hand-mode popup.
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
