/*
 * The mode popup of the note-learning screen (NoteLearningRangeAiScreen.showModeSelectPopup):
 * standard (1) or strict (2) recognition, and, when setShowImage(true), the score (3) or image (4)
 * display; the current ones are marked. The picked mode goes to the ModeSelectListener.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.ui.callback.ModeSelectListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectModlePopup extends BasePopupWindow {

    /**
     * Chooses which recognition row is marked: true marks mode 1, false marks mode 2.
     */
    boolean standardMode = true;
    /**
     * The display mode marked as current, 3 unless set; it shows as marked only when showImage
     * adds rows 3 and 4.
     */
    int currentMode = 3;
    boolean showImage;
    /**
     * A one-element array, so the click handlers built by ModeRows read whatever listener is set
     * later, even without a refresh.
     */
    final ModeSelectListener[] listener = new ModeSelectListener[1];

    public SelectModlePopup(Context context) {
        super(context);
        // Builds the rows once so the popup is not empty before any setter runs.
        refresh();
    }

    public void setStandardMode(boolean standardMode) {
        this.standardMode = standardMode;
        // Every setter rebuilds all rows, because ModeRows.fill clears the panel first.
        refresh();
    }

    public void setCurrentMode(int currentMode) {
        this.currentMode = currentMode;
        refresh();
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
        refresh();
    }

    public void setModeSelectListener(ModeSelectListener listener) {
        this.listener[0] = listener;
    }

    private void refresh() {
        List<Integer> modes = new ArrayList<>(Arrays.asList(1, 2));
        if (showImage) {
            modes.add(3);
            modes.add(4);
        }
        // Both the recognition mode and currentMode are marked: with standardMode false,
        // currentMode 4 and showImage true, rows 1 to 4 appear and rows 2 and 4 take the main
        // colour.
        ModeRows.fill(this, (LinearLayout) getContentView(), modes, Arrays.asList(standardMode ? 1 : 2, currentMode), listener);
    }

    @Override
    public View g() {
        return PopupViews.panel(getContext());
    }
}
