/*
 * Holds a download-failure dialog whose title, description, confirm text and background are handed
 * to the caller through getters, so the caller fills in the text and click handling. The
 * constructor only binds these views, and g returns a(...) for
 * resource_file_download_failed_layout.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

public class ResourcesDownloadFailedPopup extends BasePopupWindow {
    /**
     * 标题
     */
    TextView titleText;
    TextView descText;
    /**
     * 确认文字
     */
    TextView sureText;

    /**
     * 弹窗背景
     */
    RelativeLayout dialogBg;

   int flag;


    public ResourcesDownloadFailedPopup(Context context) {
        super(context);
        flag = flag;
        titleText = (TextView) b(R.id.title);
        descText = (TextView) b(R.id.desc);
        sureText = (TextView) b(R.id.sure);
        dialogBg = (RelativeLayout) b(R.id.dialog_bg);


    }

    /**
     * The getters return the bound views themselves, so any change the caller makes shows directly
     * in the dialog.
     */
    public TextView getTitleText() {
        return titleText;
    }

    public TextView getDescText() {
        return descText;
    }

    public RelativeLayout getDialogBg() {
        return dialogBg;
    }

    public TextView getSureText() {
        return sureText;
    }

    @Override
    public View g() {
        return a(R.layout.resource_file_download_failed_layout);
    }

}
