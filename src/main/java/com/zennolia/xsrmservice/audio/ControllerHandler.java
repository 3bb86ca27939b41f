/*
 * Bridges Handler messages to a PeakDetector on the handler's thread: what 0 queues the AudioFrame
 * through enqueue, and what 2 marks it as the final frame through finish.
 */
package com.zennolia.xsrmservice.audio;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zennolia.xsrmservice.score.AudioFrame;

public class ControllerHandler extends Handler  {
    private PeakDetector detector;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 0:
                if (msg.obj instanceof AudioFrame) {
                    AudioFrame message = (AudioFrame) msg.obj;
                    detector.enqueue(message);
                }
                else
                    Log.e("XSRMService", "Incorrect type of message has been sent.");
                // A wrong payload under what 0 is logged, while one under what 2 is dropped
                // silently.
                break;
            case 2:
                if (msg.obj instanceof AudioFrame) {
                    final  AudioFrame endMessage = (AudioFrame)msg.obj;
                    detector.finish(endMessage);
                }

                break;
            default:
                break;
        }
    }

    public ControllerHandler(PeakDetector detector ) {
        this.detector = detector;
    }

    /**
     * Only messages handled after the swap reach the new detector; frames already queued in the
     * old one stay there.
     */
    public void setDetector(PeakDetector detector) {
        this.detector = detector;
    }
}
