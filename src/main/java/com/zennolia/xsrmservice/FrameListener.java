/*
 * Sink of captured audio frames: enqueue each frame, and setEndFrame marks the last one after
 * which the sink finishes. PeakDetector and AudioQueueThread (Recognizer) implement it.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.score.AudioFrame;

public interface FrameListener {
    void enqueue(AudioFrame frame);

    void setEndFrame(AudioFrame frame);
}
