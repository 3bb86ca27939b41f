/*
 * Rotates the arrow icon down while the tempo selector popup is open and back up when it closes.
 * Dismissing the popup also applies the chosen tempo.
 */
package com.zennolia.xsrmservice.practice;

import com.zennolia.xsrmservice.holy.popupdialog.ChangeTempoSelectorPopup;

class TempoAnimationListener implements ChangeTempoSelectorPopup.PopupStateListener {
    /** Outer instance reference. */
    final PracticeScreen2 screen;

    TempoAnimationListener(PracticeScreen2 screen) {
        super();
        this.screen = screen;
    }

    @Override
    public boolean onShow() {
        screen.ivRotateArrow.startAnimation(screen.rotateDown);
        return true;
    }

    @Override
    public boolean onDismiss() {
        screen.ivRotateArrow.startAnimation(screen.rotateUp);
        // The tempo is applied only when the popup closes, not while the selection changes.
        screen.applyTempoIfChanged();
        return true;
    }
}
