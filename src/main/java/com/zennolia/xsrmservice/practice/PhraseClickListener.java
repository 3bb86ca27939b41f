/*
 * Click listener that restarts practice on its ScorePracticeView owner. It always passes the
 * owner's restartButton to restartPractice, not the clicked view.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

/**
 * ClickListener forwarding the restart button to {@link ScorePracticeView#restartPractice}.
 */
class PhraseClickListener implements View.OnClickListener {
    final ScorePracticeView owner;

    PhraseClickListener(ScorePracticeView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.restartPractice(owner.restartButton);
    }
}
