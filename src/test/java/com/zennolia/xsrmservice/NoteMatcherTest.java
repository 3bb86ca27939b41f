/*
 * NoteMatcher follows a right-hand performance over two score tracks: once the notes of the first track
 * have been played a few times in a row it selects that track, reports the change to the
 * Controller's UI listener, and moves its position with each further note. Notes it can't place
 * leave its window as it was set.
 */
package com.zennolia.xsrmservice;

import static org.junit.Assert.assertEquals;

import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.Interval;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteMatcherTest {

    @Test
    public void positionFollowsTheTrackAndIsReported() {
        List<Interval> all = SegmentPlannerTest.intervals(false);
        NoteMatcher matcher = new NoteMatcher();
        matcher.slots.put(0, new NoteTrack(new Aligner(), all.subList(0, 10), 0, 0, 2, 4));
        matcher.slots.put(1, new NoteTrack(new Aligner(), all.subList(10, 20), 1, 10, 2, 4));
        matcher.lastIndex = 1;
        matcher.setIndices(Arrays.asList(0, 1));
        Controller controller = new Controller(RuntimeEnvironment.getApplication());
        List<String> reported = new ArrayList<>();
        controller.uiListener = new PracticeListener() {
            @Override
            public void onPositionChanged(int oldKey, int newKey) {
                reported.add(oldKey + ">" + newKey);
            }
        };
        matcher.listener = new ControllerListener(controller);

        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            matcher.addFrame(SegmentPlannerTest.page(SegmentPlannerTest.SCORE[i], 1000 + 500 * i, 500, false));
            positions.add(matcher.position);
        }
        assertEquals(Arrays.asList("-1>0"), reported);
        assertEquals(Arrays.asList(0, 0, -1, 3, 4, 5, 6, 7), positions);

        // Notes the score doesn't hold, before any anchor: the window set from outside stays and
        // no position is reported.
        reported.clear();
        NoteMatcher unmatched = new NoteMatcher();
        unmatched.slots.put(0, new NoteTrack(new Aligner(), all.subList(0, 10), 0, 0, 2, 4));
        unmatched.slots.put(1, new NoteTrack(new Aligner(), all.subList(10, 20), 1, 10, 2, 4));
        unmatched.lastIndex = 1;
        unmatched.setIndices(Arrays.asList(0, 1));
        unmatched.listener = matcher.listener;
        for (int i = 0; i < 5; i++) {
            unmatched.addFrame(SegmentPlannerTest.page(80, 6000 + 500 * i, 500, false));
        }
        assertEquals(Arrays.asList(0, 1), unmatched.currentIndices);
        assertEquals(Arrays.asList(), reported);
    }
}
