/*
 * Long-note tips of the note-learning screen (PracticeScreen), used when the recognition model is
 * loaded (XSRMService.isReady): while a phrase is practised it collects the keys recognised with
 * high confidence and held long (addKey); reset() starts a phrase at the normal prompt volume
 * (ratio 1), and showTip() reports the keys collected so far to the log.
 */
package com.zennolia.xsrmservice.practice;

import android.content.Context;
import android.util.Log;

import com.zennolia.xsrmservice.KeyResult;

import java.util.ArrayList;
import java.util.List;

public class NoteTipHelper {
    /** 提示音量的倍数, XSRMService.setVolume(1 / ratio) */
    public float ratio = 1.0f;
    final List<KeyResult> keys = new ArrayList<>();

    public void reset() {
        keys.clear();
        ratio = 1.0f;
    }

    public void addKey(KeyResult key) {
        keys.add(key);
    }

    public void showTip(Context context) {
        if (context == null || keys.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (KeyResult key : keys) {
            sb.append(key.key).append(' ');
        }
        Log.i("XSRMService", "long notes: " + sb.toString().trim());
    }
}
