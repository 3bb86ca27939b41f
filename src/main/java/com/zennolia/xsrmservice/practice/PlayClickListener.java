/*
 * Play toggle of ScoreViewer's portrait toolbar: the same togglePlay as the landscape one.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class PlayClickListener implements View.OnClickListener {
    final ScoreViewer owner;

    PlayClickListener(ScoreViewer owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.togglePlay(v);
    }
}
