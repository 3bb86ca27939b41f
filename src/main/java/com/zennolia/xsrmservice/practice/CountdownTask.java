/*
 * Timer-thread side of the next-phrase countdown. Each second it posts a CountdownTick to the
 * activity's UI thread, and skips the tick when no activity reference remains.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;

import java.util.TimerTask;

class CountdownTask extends TimerTask {
    final PracticeScreen owner;
    final AlertDialog dialog;
    final Button button;
    CountdownTask(PracticeScreen practiceScreen, AlertDialog dialog, Button btnNextPhrase){
        super();
        this.owner = practiceScreen;
        this.dialog = dialog;
        button = btnNextPhrase;
    }

    @Override
    public void run() {
        Activity parent = owner.getParentRef();
        if(parent != null){
            parent.runOnUiThread(new CountdownTick(this));
        }
    }
}
