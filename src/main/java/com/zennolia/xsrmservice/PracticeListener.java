/*
 * The one listener the practice views register with XSRMService.setListener. The Controller calls
 * it on the UI thread for each message of its pipeline: playback progress and sync (AudioPlayer),
 * recognised batches and pages (Recognizer), the end of a take with its result (with the
 * planner's events for a take scored against the score), and NoteMatcher's
 * position changes; writeTaskInfo adds the view's task tags to a saved test case. Every method
 * has an empty default, so a view overrides only what it shows.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.score.AudioFrame;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.Page;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.List;

public interface PracticeListener {
    // NoteMatcher: 当前位置从oldKey移到newKey
    default void onPositionChanged(int oldKey, int newKey) {}
    // msg 24: 实时识别的一批按键
    default void onBatchResult(BatchResult result) {}
    // msg 25/27: 识别出的一页(小节), modified = 27
    default void onNoteEvent(Page page, boolean modified) {}
    // msg 26: 长时间无声
    default void onRecordEnd(long time) {}
    // msg 0: 采集到的一帧
    default void onPitchEvent(AudioFrame frame, double time) {}
    // msg 3: 播放进度(百分比, 采样位置)
    default void onTimeUpdate(int percent, long position) {}
    // msg 19: 播放位置同步
    default void onSync(boolean synced, double time, long timestamp) {}
    // msg 20: 解码进度
    default void onAudioProgress(int progress) {}
    // msg 6 / 11: 播放开始, 预备拍开始
    default void onRecordStart(long time) {}
    default void onPlayTime(long time) {}
    // msg 10: 背景音乐解码完成
    default void onBackgroundLoaded(boolean success) {}
    // msg 12: 播放出错, null表示播放结束
    default void onPlayError(String message) {}
    // 一次练习结束时的结果
    default void onPracticeResult(XSRMPracticeResult result) {}
    // 报告关闭时(XSRMService.setActive(false))一次练习结束时的结果
    default void onDetailResult(XSRMPracticeResult result) {}
    // 按乐谱评分的一次练习结束时: 计划器评出的结果, 它的事件和识别出的页
    default void onPracticeFinished(XSRMPracticeResult result, List<BeatEvent> events, List<Page> pages) {}
    // 保存测试用例时写入练习任务的标签
    default void writeTaskInfo(XmlSerializer serializer) throws IOException {}
}
