/*
 * Handles a click for a fixed phrase index by fading the slot view in, resetting the slot
 * highlight and selecting that phrase on the panel.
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
