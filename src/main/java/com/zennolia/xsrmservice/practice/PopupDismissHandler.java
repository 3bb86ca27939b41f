package com.zennolia.xsrmservice.practice;

import android.widget.ImageView;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

/**
 * Popup dismiss listener — removes the plus/minus button views from
 * {@code viewStates} when the popup closes.
 */
class PopupDismissHandler extends BasePopupWindow.e {
    /** Outer instance reference. */
    final PracticeScreen2 screen;

    PopupDismissHandler(PracticeScreen2 screen) {
        super();
        this.screen = screen;
    }

    @Override
    public void onDismiss() {
        ImageView plus = screen.ivPlus;
        screen.viewStates.remove(plus);
        ImageView subtract = screen.ivSubtract;
        screen.viewStates.remove(subtract);
    }
}
