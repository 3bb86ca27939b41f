/*
 * Score following through SegmentPlanner: pages played against a score's intervals are chained,
 * a plan is built and emitted to the Controller, and the plan's events mark exactly the wrong and
 * the missed note; the same holds for a performance played at another tempo.
 */
package com.zennolia.xsrmservice;

import static org.junit.Assert.assertEquals;

import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.Fragment;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.ScoreProfile;
import com.zennolia.xsrmservice.score.ScoreSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Plays a scale score through SegmentPlanner as two-handed pages, emits the plan to a Controller
 * and reduces its events to a position-to-type map of marks. The performance replaces the
 * right-hand key of interval 5 and skips interval 12. The same marks are expected at 500 ms and at
 * 320 ms per note.
 */
@RunWith(RobolectricTestRunner.class)
public class SegmentPlannerTest {
    // C 大调音阶上下行, 每个音一个 interval: 右手此音, 双手时左手低八度
    static final int[] SCORE = {39, 41, 43, 44, 46, 48, 50, 51, 50, 48, 46, 44, 43, 41, 39, 41, 43, 44, 46, 48};

    /**
     * Each SCORE entry becomes one Interval whose ratio is its index and whose kind is index times
     * 480; for example, index 3 gives ratio 3 and kind 1440.
     */
    static List<Interval> intervals(boolean bothHands) {
        List<Interval> list = new ArrayList<>();
        for (int i = 0; i < SCORE.length; i++) {
            Interval iv = new Interval(true);
            iv.rightSide = new Fragment();
            iv.rightSide.profile = new ScoreProfile();
            iv.rightSide.ids.add(SCORE[i]);
            if (bothHands) {
                iv.leftSide = new Fragment();
                iv.leftSide.profile = new ScoreProfile();
                iv.leftSide.ids.add(SCORE[i] - 12);
            }
            iv.ratio = i;
            iv.kind = i * 480;
            list.add(iv);
        }
        return list;
    }

    /**
     * The right-hand key is added first, so keys.get(0) is always that key and key - 12 follows
     * only for both hands; each key gets a score of 1.0.
     */
    static Page page(int key, long time, long duration, boolean bothHands) {
        Page p = new Page();
        p.keys.add(key);
        p.scores.put(key, 1.0);
        if (bothHands) {
            p.keys.add(key - 12);
            p.scores.put(key - 12, 1.0);
        }
        p.timestamp = time;
        p.duration = duration;
        return p;
    }

    /** Plays the score with the right hand wrong at interval 5 and interval 12 left out, beatMs per note. */
    static ScoreSegment perform(long beatMs) {
        SegmentPlanner planner = new SegmentPlanner(new Aligner(), intervals(true), 3, 0);
        planner.setTargetSize(4);
        Controller controller = new Controller(RuntimeEnvironment.getApplication());
        planner.host = new Host(controller, null);
        long t = 1000;
        // The time advances only for pages that are pushed, so the skipped interval leaves no gap:
        // at 500 ms, interval 13 starts at 1000 + 12 * 500 = 7000 rather than 7500.
        for (int i = 0; i < SCORE.length; i++) {
            if (i == 12) continue;
            Page p = page(SCORE[i], t, beatMs, true);
            // Only the right-hand key 48 becomes 49; the left-hand key 36 is still played
            // correctly.
            if (i == 5) p.keys.set(0, 49);
            planner.pushMeasure(p);
            t += beatMs;
        }
        // The planner is flushed once here, and the assertion below requires that exactly one
        // segment reached the Controller.
        planner.emitSegment(-1, true);
        assertEquals(1, controller.segments.size());
        return controller.segments.get(0);
    }

    /**
     * A later event at the same position overwrites an earlier one in the map.
     */
    static TreeMap<Integer, Integer> marks(ScoreSegment segment) {
        TreeMap<Integer, Integer> marks = new TreeMap<>();
        for (BeatEvent e : segment.items) {
            // 起止标记和完全正确的音符事件不算
            boolean start = e.type == XSServiceEnums.ReportMarkType.START_NOTE.ordinal();
            boolean end = e.type == XSServiceEnums.ReportMarkType.END_NOTE.ordinal();
            boolean played = e.type == 6 && e.removedSet == null && e.extraSet == null;
            if (!start && !end && !played) marks.put(e.position, e.type);
        }
        return marks;
    }

    @Test
    public void wrongAndMissedNotesAreMarked() {
        TreeMap<Integer, Integer> marks = marks(perform(500));
        // Position 5 keeps its type-6 event because that event carries a removed or extra set, and
        // position 12 is marked as a missing beat.
        assertEquals("{5=6, 12=" + XSServiceEnums.ReportMarkType.MISSING_BEAT.ordinal() + "}", marks.toString());
    }

    @Test
    public void anotherTempoStillAligns() {
        // At 320 ms per note, every page time shrinks in proportion, yet the marks must equal
        // those at 500 ms.
        assertEquals(marks(perform(500)), marks(perform(320)));
    }
}
