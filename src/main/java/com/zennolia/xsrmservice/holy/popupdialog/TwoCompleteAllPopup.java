/*
 * The end of the phrase-improvement practice (PhrasePromoteView.showPracticeCompleteDialog): the
 * message and one button with the given label, which closes it and reports 0 to the
 * ConfirmListener. setContentBackground / setButtonBackground apply the screen's theme.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

public class TwoCompleteAllPopup extends BasePopupWindow {

    TextView button;

    public TwoCompleteAllPopup(Context context, String message, String buttonText, final ConfirmListener listener) {
        super(context);
        LinearLayout panel = (LinearLayout) getContentView();
        PopupViews.line(panel, message, 18);
        button = PopupViews.button(panel, buttonText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a();
                listener.onConfirm(0);
            }
        });
    }

    public void setContentBackground(Drawable drawable) {
        getContentView().setBackground(drawable);
    }

    public void setButtonBackground(Drawable drawable) {
        button.setBackground(drawable);
    }

    @Override
    public View g() {
        return PopupViews.panel(getContext());
    }

    public interface ConfirmListener {
        void onConfirm(int value);
    }
}
