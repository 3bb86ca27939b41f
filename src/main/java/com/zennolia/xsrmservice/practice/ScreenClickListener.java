/*
 * Forwards a tap on the range screen's start column to NoteLearningRangeAiScreen.onStartClick,
 * passing along the tapped view.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ScreenClickListener implements View.OnClickListener {
    ScreenClickListener(NoteLearningRangeAiScreen view) {
        this.owner = view;
    }

    @Override
    public void onClick(View v) {
        owner.onStartClick(v);
    }

    final NoteLearningRangeAiScreen owner;
}
