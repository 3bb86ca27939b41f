/*
 * Click listener of ScorePracticeView's reset button: replays the current phrase through
 * onReplayClick, always passing the owner's reset icon (czIcon), not the clicked view.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

/**
 * ClickListener forwarding the restart button to {@link ScorePracticeView#onReplayClick}.
 */
class PhraseClickListener implements View.OnClickListener {
    final ScorePracticeView owner;

    PhraseClickListener(ScorePracticeView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onReplayClick(owner.czIcon);
    }
}
