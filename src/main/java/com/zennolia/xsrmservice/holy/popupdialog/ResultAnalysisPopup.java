/*
 * Shown while a performance is being analysed (MusicPerformPractice.onAnalysisStarted,
 * PhrasePromoteView, PracticeScreen2.showAnalysis): a spinner and "正在分析". The screen closes it
 * with a() when the result is ready.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

public class ResultAnalysisPopup extends BasePopupWindow {

    public ResultAnalysisPopup(Activity activity) {
        super(activity);
        LinearLayout panel = (LinearLayout) getContentView();
        panel.addView(new ProgressBar(activity));
        PopupViews.line(panel, "正在分析", 16);
    }

    @Override
    public View g() {
        return PopupViews.panel(getContext());
    }
}
