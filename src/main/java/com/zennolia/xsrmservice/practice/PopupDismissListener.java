/*
 * Dismiss listener that removes the owner's ivPlus and ivSubtract entries from its viewStates map
 * each time the popup closes.
 */
package com.zennolia.xsrmservice.practice;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

/**
 * Removes the plus and subtract buttons from the owner's view states when the popup is dismissed.
 */
class PopupDismissListener extends BasePopupWindow.OnDismissListener {
    final TempoPracticeView owner;

    PopupDismissListener(TempoPracticeView owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss() {
        owner.viewStates.remove(owner.ivPlus);
        owner.viewStates.remove(owner.ivSubtract);
    }
}
