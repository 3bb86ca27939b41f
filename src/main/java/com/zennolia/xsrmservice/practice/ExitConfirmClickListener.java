/*
 * Click listener that calls showGuide on its ScorePracticeView owner for any click, whichever view
 * was clicked.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

/**
 * ClickListener forwarding to {@link ScorePracticeView#showGuide()}.
 */
class ExitConfirmClickListener implements View.OnClickListener {
    final ScorePracticeView owner;

    ExitConfirmClickListener(ScorePracticeView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.showGuide();
    }
}
