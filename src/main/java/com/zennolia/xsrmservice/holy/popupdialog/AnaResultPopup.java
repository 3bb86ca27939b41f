/*
 * The analysis of a performance evaluation (MusicPerformPractice's analysis button): pitch, beat,
 * continuity and completeness scores from the XSRMPracticeResult, and a button that closes it.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

public class AnaResultPopup extends BasePopupWindow {

    public AnaResultPopup(Activity activity, int pitch, int beat, int continuity, int completeness) {
        super(activity);
        LinearLayout panel = (LinearLayout) getContentView();
        PopupViews.line(panel, "演奏分析", 20);
        PopupViews.line(panel, "音准 " + pitch, 16);
        PopupViews.line(panel, "节奏 " + beat, 16);
        PopupViews.line(panel, "连贯性 " + continuity, 16);
        PopupViews.line(panel, "完整性 " + completeness, 16);
        PopupViews.button(panel, "知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a();
            }
        });
    }

    @Override
    public View g() {
        return PopupViews.panel(getContext());
    }
}
