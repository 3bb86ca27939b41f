/*
 * Click listener of ScorePracticeView's phrase selector: calls showHandModeGuide on the owner for
 * any click, whichever view was clicked.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

/**
 * ClickListener forwarding to {@link ScorePracticeView#showHandModeGuide()}.
 */
class ExitConfirmClickListener implements View.OnClickListener {
    final ScorePracticeView owner;

    ExitConfirmClickListener(ScorePracticeView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.showHandModeGuide();
    }
}
