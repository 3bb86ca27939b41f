/*
 * Handles a click for a fixed phrase index by starting the panel's phrase-list popup
 * animation, resetting that popup and selecting the phrase on the panel.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class SlotClickListener implements View.OnClickListener {
    final ScorePracticeView panel;
    final int index;

    SlotClickListener(ScorePracticeView practiceView, int i) {
        panel = practiceView;
        index = i;
    }

    @Override
    public void onClick(View view) {
        panel.tipPopup.view.startAnimation(panel.tipPopup.animation);
        panel.tipPopup.reset();
        panel.selectPhrase(index);
    }
}
