/*
 * Target of DataHandler: enqueue takes each captured frame, finish the closing one.
 */
package com.zennolia.xsrmservice.audio;

import com.zennolia.xsrmservice.score.AudioFrame;

public interface FrameProcessor {
    void enqueue(AudioFrame frame);

    void finish(AudioFrame frame);
}
