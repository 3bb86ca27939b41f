/*
 * The idle-timeout dialog of PracticeScreen2 (showTimeoutDialog): "等待超时请重新开始练习" with one
 * button, which closes it and reports action 0 to the OnActionListener.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

public class TipDialogPopup extends BasePopupWindow {

    public TipDialogPopup(Activity activity, final OnActionListener listener) {
        super(activity);
        LinearLayout panel = (LinearLayout) getContentView();
        PopupViews.line(panel, "等待超时请重新开始练习", 16);
        PopupViews.button(panel, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a();
                listener.onAction(0);
            }
        });
    }

    @Override
    public View g() {
        return PopupViews.panel(getContext());
    }

    public interface OnActionListener {
        void onAction(int action);
    }
}
