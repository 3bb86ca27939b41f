/*
 * Click listener that calls enterRangeMode on its NoteLearningRangeAiScreen owner for any click on
 * the attached view.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

/**
 * ClickListener forwarding to {@link NoteLearningRangeAiScreen#enterRangeMode()}.
 */
class PauseClickListener implements View.OnClickListener {
    final NoteLearningRangeAiScreen owner;

    PauseClickListener(NoteLearningRangeAiScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.enterRangeMode();
    }
}
