/*
 * Click listener that passes the clicked back button to flashButton (the back flow) on the ScorePracticeView it holds.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    final ScorePracticeView owner;

    ActionClickListener(ScorePracticeView practiceView) {
        owner = practiceView;
    }

    @Override
    public void onClick(View v) {
        owner.flashButton(v);
    }
}
