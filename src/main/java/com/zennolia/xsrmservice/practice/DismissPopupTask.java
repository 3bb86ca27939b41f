/*
 * Timer task that closes the owner's hint dialog when it fires, clears that reference and then
 * calls onScoreEmpty.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;

import java.util.TimerTask;

class DismissPopupTask extends TimerTask {
    final ScorePracticeView2 owner;
    final Activity activity;

    DismissPopupTask(ScorePracticeView2 practiceView, Activity activity) {
        super();
        owner = practiceView;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A TimerTask runs on the timer's thread, so the dialog work is posted to the activity's
        // UI thread; hintDialog must still be set when it runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.hintDialog.dismiss();
                owner.hintDialog = null;
                owner.onScoreEmpty();
            }
        });
    }
}
