/*
 * The mode popup of the score-playback screen (TempoPracticeView.showModeSelector): one row per
 * mode of setModeList (mode numbers as in ModeRows); the display mode in use is the image mode
 * (4) when setImageTagged(true), else the score mode (3). The picked mode goes to the
 * ModeSelectListener.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.ui.callback.ModeSelectListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectModleStuPopup extends BasePopupWindow {

    List<Integer> modeList = new ArrayList<>();
    boolean imageTagged;
    final ModeSelectListener[] listener = new ModeSelectListener[1];

    public SelectModleStuPopup(Context context) {
        super(context);
    }

    public void setModeList(List<Integer> modeList) {
        this.modeList = modeList;
        refresh();
    }

    public void setImageTagged(boolean imageTagged) {
        this.imageTagged = imageTagged;
        refresh();
    }

    public void setModeSelectListener(ModeSelectListener listener) {
        this.listener[0] = listener;
    }

    private void refresh() {
        ModeRows.fill(this, (LinearLayout) getContentView(), modeList, Collections.singletonList(imageTagged ? 4 : 3), listener);
    }

    @Override
    public View g() {
        return PopupViews.panel(getContext());
    }
}
