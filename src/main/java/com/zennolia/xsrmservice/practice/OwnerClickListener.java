/*
 * Routes every click on ScorePracticeView's record button to its onRetryClick hook, passing the
 * clicked view through.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

/**
 * ClickListener dispatching to outer owner.
 */
class OwnerClickListener implements View.OnClickListener {
    final ScorePracticeView owner;

    OwnerClickListener(ScorePracticeView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onRetryClick(v);
    }
}
