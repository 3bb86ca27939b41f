/*
 * Shows a one-step completion prompt with a retry button (choice 0) and a next button (choice 1),
 * and picks choice 1 by itself after a five-second countdown. A java.util.Timer ticks once a
 * second on its own thread. Each tick is posted to the UI thread through the Activity, where
 * countdown is decremented and the next button's label is updated. The button handlers, the
 * countdown end and any dismissal all go through cancelTimer, which stops and clears the shared
 * timer field, so a popup dismissed otherwise never picks choice 1 later.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

import java.util.Timer;
import java.util.TimerTask;

public class CompleteOnePopup extends BasePopupWindow {

    TextView againText;
    TextView toUpText;
    TextView tipText;
    /**
     * Seconds left; starting from 5 it reaches 0 on the fifth tick, five seconds after
     * construction.
     */
    protected int countdown = 5;
    protected Timer timer;

    //取消计时器
    static void cancelTimer(CompleteOnePopup popup){
        // The null check lets this run more than once: the first call cancels and clears the
        // field, and later calls do nothing.
        if (popup.timer != null){
            popup.timer.cancel();
            popup.timer = null;
        }
    }

    public CompleteOnePopup(Context context, String tip, OneChoiceListener choiceListener) {
        super(context);
        // The cast requires an Activity context; the Activity is then used to move timer ticks
        // onto the UI thread.
        Activity activity = (Activity)context;
        tipText = (TextView) b(R.id.tip);
        againText = (TextView) b(R.id.again);
        toUpText = (TextView) b(R.id.to_up);
        tipText.setText(tip);
        againText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceListener.onChoice(0);
                cancelTimer(CompleteOnePopup.this);
                a();
            }
        });
        toUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceListener.onChoice(1);
                cancelTimer(CompleteOnePopup.this);
                a();
            }
        });

        //开启倒计时
        timer = new Timer();
        // First run after 1000 ms, then every 1000 ms; views may only be touched on the UI thread,
        // hence runOnUiThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (activity != null){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // a tick posted just before cancelTimer is dropped
                            if (timer == null) return;
                            // Trace: the label shows 4, 3, 2 and 1 on the first four ticks, and
                            // the fifth tick hits 0 and ends the countdown.
                            countdown --;
                            //倒计时结束
                            if (countdown == 0){
                                // At timeout the order is cancel, a(), then the listener, whereas
                                // the button handlers call the listener first.
                                cancelTimer(CompleteOnePopup.this);
                                a();
                                choiceListener.onChoice(1);
                            }else {
                                toUpText.setText("下一步("+countdown+"s)");
                            }
                        }
                    });
                }
            }
        },1000,1000);
    }

    @Override
    protected void onDismiss() {
        cancelTimer(this);
    }

    @Override
    public View g() {
        return a(R.layout.complete_one_layout);
    }

    public interface OneChoiceListener{
        void onChoice(int choice);
    }

}
