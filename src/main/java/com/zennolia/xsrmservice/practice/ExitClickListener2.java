/*
 * Confirm button of PracticeView's download-failed popup: leaves the practice (exitPractice) and
 * closes the activity even when the view keeps it open on exit.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.view.View;

class ExitClickListener2 implements View.OnClickListener {
    final PracticeView owner;
    final Activity activity;

    ExitClickListener2(PracticeView owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        owner.exitPractice();
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
