/*
 * Drives the TempoPracticeView tempo arrow from the selector popup. Showing plays rotateDown;
 * hiding plays rotateUp and passes the owner's current tempo to its score board.
 */
package com.zennolia.xsrmservice.practice;

import com.zennolia.xsrmservice.holy.popupdialog.ChangeTempoSelectorPopup;

/**
 * SelectorListener for tempo show/hide animations.
 */
class TempoSelectorListener implements ChangeTempoSelectorPopup.SelectorListener {
    final TempoPracticeView owner;

    TempoSelectorListener(TempoPracticeView owner) {
        this.owner = owner;
    }

    @Override
    public boolean showTempo() {
        owner.ivRotateArrow.startAnimation(owner.rotateDown);
        // Both callbacks always return true.
        return true;
    }

    @Override
    public boolean hideTempo() {
        owner.ivRotateArrow.startAnimation(owner.rotateUp);
        owner.scoreView.setTempoShown(owner.tempo);
        return true;
    }
}
