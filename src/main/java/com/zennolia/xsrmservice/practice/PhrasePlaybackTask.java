/*
 * The drawing handler NoteLearningRangeScreen gives its PracticeBoard: the board's last row sends
 * message 18 with the perform mode (1 or 2) as arg1 each time it is drawn, and this handler passes
 * the mode to the screen's onIndexChanged, which advances the board's drawing stage.
 */
package com.zennolia.xsrmservice.practice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class PhrasePlaybackTask extends Handler {
    final NoteLearningRangeScreen owner;

    PhrasePlaybackTask(NoteLearningRangeScreen owner) {
        super(Looper.getMainLooper());
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 18) {
            owner.onIndexChanged(msg.arg1);
        }
    }
}
