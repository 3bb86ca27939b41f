/*
 * Forwards Handler messages to a FrameProcessor: what 0 passes an AudioFrame to enqueue, what 2
 * passes it to finish as the closing frame, and anything else is dropped without notice. setTarget
 * must run before the first message is handled, or the call on target throws NullPointerException.
 */
package com.zennolia.xsrmservice.audio;

import android.os.Handler;
import android.os.Message;

import com.zennolia.xsrmservice.score.AudioFrame;

public class DataHandler extends Handler {
    private FrameProcessor target;

    public void setTarget(FrameProcessor target) {
        this.target = target;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 0:
                if (msg.obj instanceof AudioFrame) {
                    AudioFrame audioFrame = (AudioFrame) msg.obj;
                    target.enqueue(audioFrame);
                }
                break;
            case 2:
                if (msg.obj instanceof AudioFrame) {
                    AudioFrame audioFrame = (AudioFrame)msg.obj;
                    target.finish(audioFrame);
                }

                break;
            default:
                break;
        }
    }
}
