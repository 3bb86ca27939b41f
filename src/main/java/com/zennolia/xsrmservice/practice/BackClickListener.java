/*
 * Back button of ScoreViewer's portrait toolbar: the same flashButton as the landscape one.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final ScoreViewer owner;

    BackClickListener(ScoreViewer owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.flashButton(v);
    }
}
