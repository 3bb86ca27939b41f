/*
 * Click listener whose only action is to call exitRangeMode on its NoteLearningRangeAiScreen
 * owner, whichever view was clicked.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

/**
 * ClickListener forwarding to {@link NoteLearningRangeAiScreen#exitRangeMode()}.
 */
class ExitClickListener implements View.OnClickListener {
    final NoteLearningRangeAiScreen owner;

    ExitClickListener(NoteLearningRangeAiScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.exitRangeMode();
    }
}
