/*
 * Shows a completion prompt with a caller-supplied tip and second-button label. The first button
 * reports choice 0 and the second reports choice 1 to the AllChoiceListener. Each button calls a()
 * after reporting.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

public class CompleteAllPopup extends BasePopupWindow {

    TextView againText;
    TextView toUpText;
    TextView tipText;

    public CompleteAllPopup(Context context, String tip, String uptip, AllChoiceListener choiceListener) {
        super(context);
        // context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity)context;
        tipText = (TextView) b(R.id.tip);
        againText = (TextView) b(R.id.again);
        toUpText = (TextView) b(R.id.to_up);
        RelativeLayout conLayout = (RelativeLayout) b(R.id.rl_con);
        toUpText.setText(uptip);
        tipText.setText(tip);
        againText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so a null choiceListener fails only
                // when a button is tapped.
                choiceListener.onChoice(0);
                a();
            }
        });
        toUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceListener.onChoice(1);
                a();
            }
        });

    }

    @Override
    public View g() {
        return a(R.layout.complete_all_layout);
    }

    public interface AllChoiceListener{
        void onChoice(int choice);
    }

}
