/*
 * Common part of the score popups shown after a performance evaluation (EvaluationPopup,
 * BreakMaxScorePopup, ThreeCompleteFDPopup): text lines, then "再练一次" (choice 0) and "查看报告"
 * (choice 1). A button tells its choice to the OnChooseListener and closes the popup.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

public abstract class ChoicePopup extends BasePopupWindow {

    ChoicePopup(Context context, String[] lines, final OnChoose listener) {
        super(context);
        LinearLayout panel = (LinearLayout) getContentView();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null && lines[i].length() > 0) {
                PopupViews.line(panel, lines[i], i == 0 ? 20 : 16);
            }
        }
        LinearLayout row = PopupViews.row(panel);
        String[] labels = {"再练一次", "查看报告"};
        for (int i = 0; i < labels.length; i++) {
            final int choice = i;
            PopupViews.button(row, labels[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onChoose(choice);
                    }
                    a();
                }
            });
        }
    }

    @Override
    public View g() {
        return PopupViews.panel(getContext());
    }

    public interface OnChoose {
        void onChoose(int choose);
    }
}
