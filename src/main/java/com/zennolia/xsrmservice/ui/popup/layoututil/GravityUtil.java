/*
 * Tells on which side of its anchor a popup was laid out, for the popups that point an arrow at
 * the anchor (ChangeHandModePopup, NoteAIViewStandOrDiffPopup in a(Rect, Rect)). The result
 * combines a vertical part (TOP: the popup is above the anchor, BOTTOM: below, CENTER_VERTICAL:
 * they overlap vertically) and a horizontal part (LEFT, RIGHT, CENTER_HORIZONTAL likewise).
 */
package com.zennolia.xsrmservice.ui.popup.layoututil;

import android.graphics.Rect;
import android.view.Gravity;

public class GravityUtil {

    public static int computeGravity(Rect popupRect, Rect anchorRect) {
        int gravity;
        if (popupRect.bottom <= anchorRect.top) {
            gravity = Gravity.TOP;
        } else if (popupRect.top >= anchorRect.bottom) {
            gravity = Gravity.BOTTOM;
        } else {
            gravity = Gravity.CENTER_VERTICAL;
        }
        if (popupRect.right <= anchorRect.left) {
            gravity |= Gravity.LEFT;
        } else if (popupRect.left >= anchorRect.right) {
            gravity |= Gravity.RIGHT;
        } else {
            gravity |= Gravity.CENTER_HORIZONTAL;
        }
        return gravity;
    }
}
