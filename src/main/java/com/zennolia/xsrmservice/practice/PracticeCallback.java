/*
 * Callbacks of a score-playing view that XSRMService's PracticeListener does not carry: score and
 * audio events by index, time and frame, the detailed result and the play progress width.
 * ScorePracticeView and ScorePracticeView2 implement it beside PracticeListener; the service
 * itself calls only PracticeListener, so these are reached only when a view calls them itself
 * (setScoreWidth, from the layout and from TempoPracticeView.setTasks).
 */
package com.zennolia.xsrmservice.practice;

import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.Page;

import java.util.List;

public interface PracticeCallback {
    void setScoreWidth(int value, long duration);
    void onMeasureChanged(int index, int count);
    void onIndexChanged(int index);
    void onDuration(long duration);
    void onPosition(long position);
    void onFrame(long frame);
    void onBegin();
    void onStop();
    void onTempoChanging(int value);
    void onTextEvent(String text);
    void onAudioData(short[] data, double time);
    void onAudioChunk(short[] buffer, double time);
    void onDetailResult(XSRMPracticeResult result, List<BeatEvent> noteResults, List<Page> pages);
}
