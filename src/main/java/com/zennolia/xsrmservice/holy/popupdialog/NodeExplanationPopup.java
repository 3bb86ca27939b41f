/*
 * Explains the marks drawn on the score (ScorePracticeView's help: "标注说明"), with a button
 * that closes it.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

public class NodeExplanationPopup extends BasePopupWindow {

    public NodeExplanationPopup(Activity activity) {
        super(activity);
        // The cast holds only because g() returns the vertical LinearLayout built by
        // PopupViews.panel, so the lines and button below stack in the order they are added.
        LinearLayout panel = (LinearLayout) getContentView();
        PopupViews.line(panel, "标注说明", 20);
        PopupViews.line(panel, "红色：弹错的音符\n灰色：漏弹的音符\n绿色：弹对的音符", 16);
        PopupViews.button(panel, "知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the popup; no listener is told anything, since the help has no
                // result to report.
                a();
            }
        });
    }

    @Override
    public View g() {
        return PopupViews.panel(getContext());
    }
}
