/*
 * The recognition service's orchestrator behind XSRMService (see XSRMService for its entry
 * points). This file holds so far only the members score following uses.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.ScoreSegment;

import java.util.ArrayList;
import java.util.List;

public class Controller {
    // ---- score following (SegmentPlanner.emitPath, NoteMatcher.resetWindow) ----
    public PracticeListener uiListener;
    // NoteMatcher 上次报告的位置
    public int lastKey = -1;
    public Scorer scorer = new Scorer();
    // 锁定重试的次数, 也是重试后的播放索引
    public int retryCount;
    // 当前乐句(页)列表, 锁定时按提示拆分
    public List<Page> phrases = new ArrayList<>();
    // 待应用的事件列表, 每个段一组
    public List<List<BeatEvent>> pendingEvents = new ArrayList<>();
    public List<ScoreSegment> segments = new ArrayList<>();
    // 每个乐句的对齐窗口
    public List<SegmentPlanner.Span> spans;

    /** Keeps the per-phrase windows emitPath corrected, for the next planner run. */
    public void applyScores(List<SegmentPlanner.Span> spans) {
        this.spans = spans;
    }

    /** Takes an emitted segment: its events are queued and the segment is kept. */
    public static void applySegment(Controller controller, ScoreSegment segment) {
        controller.pendingEvents.add(segment.items);
        controller.segments.add(segment);
    }

    /** Whether the score follower is locked, and the play index it resumes from. */
    public static class Scorer {
        public boolean locked;
        public int playIndex;

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public void setPlayIndex(int playIndex) {
            this.playIndex = playIndex;
        }
    }
    // ---- end score following ----
}
