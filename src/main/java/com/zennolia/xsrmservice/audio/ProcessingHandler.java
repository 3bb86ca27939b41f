/*
 * Routes Handler messages to an AudioQueueThread held as target. what 0 hands an AudioFrame to its
 * enqueue, and what 2 sets endMarked and stores the frame as endFrame. Other codes and
 * non-AudioFrame payloads are ignored. setCallback must receive an AudioQueueThread before
 * messages arrive, or the casts throw.
 */
package com.zennolia.xsrmservice.audio;

import android.os.Handler;
import android.os.Message;

import com.zennolia.xsrmservice.score.AudioFrame;

public class ProcessingHandler extends Handler {

    public interface Callback2 {
    }

    private Callback2 target;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 0:
                if (msg.obj instanceof AudioFrame) {
                    AudioFrame audioFrame = (AudioFrame)msg.obj;
                    ((AudioQueueThread)target).enqueue(audioFrame);
                }
                break;
            case 2:
                if (msg.obj instanceof AudioFrame) {
                    ((AudioQueueThread)target).endMarked = true;
                    ((AudioQueueThread)target).endFrame = (AudioFrame)msg.obj;
                }

                break;
            default:
                break;
        }
    }

    public void setCallback(Callback2 dt)
    {
        target = dt;
    }

}
