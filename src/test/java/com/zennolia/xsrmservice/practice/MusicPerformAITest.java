/*
 * The performance evaluation job: MainActivity's startPractice opens
 * MusicPerformAIActivity on the four-note score; the notes are played into Robolectric's
 * AudioRecord between start and stop, and the result reaches Flutter with END. The take is judged
 * by SegmentPlanner: its four measures, and its marks in the result's rm and the
 * screen's report notes.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.SparseArray;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.zennolia.realmusic.MusicPerformAIActivity;
import com.zennolia.realmusic.XSServiceEnums;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.pitch2.PitchDetector;
import com.zennolia.xsrmservice.score.Frame;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.json.RM;
import com.zennolia.xsrmservice.score.BeatEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MusicPerformAITest extends PracticeJobTest {

    /** Start, the notes, stop; returns the score the activity keeps for Flutter. */
    double take(MusicPerformPractice screen, int... keys) throws Exception {
        MusicPerformAIActivity.m_ReservedResult = null;
        screen.startButton.performClick();
        assertTrue(XSRMService.isRecognizing());
        synchronized (audio) {
            rest();
            for (int key : keys) play(key);
        }
        await(audio::isEmpty);
        screen.startButton.performClick();
        await(() -> MusicPerformAIActivity.m_ReservedResult != null);
        assertNotNull(MusicPerformAIActivity.m_ReservedResult);
        return MusicPerformAIActivity.m_ReservedResult.total_score;
    }

    @Test
    public void aFullRunEndsWithTheScoreAtFlutter() throws Exception {
        MusicPerformPractice screen = open(main, XSServiceEnums.PlayMode.MUSIC_PERFORM_AI, MusicPerformPractice.class);
        double score = take(screen, KEYS);
        XSRMPracticeResult r = MusicPerformAIActivity.m_ReservedResult;
        for (double measure : new double[]{r.completeness, r.pitch_accuracy, r.beat_accuracy, r.continuity, score}) {
            assertTrue(measure + " of " + score, measure >= 90);
        }
        assertTrue(toFlutter.stream().anyMatch(m -> m.contains("START")));
        // "report": the marks on the score, then the analysis popup from its button
        screen.showReport();
        assertEquals(3, screen.practiceMode);
        // one report note a page the planner matched; listening to the take moves the cursor on
        assertEquals(KEYS.length, screen.scoreNotes.size());
        screen.reportButton.performClick();
        assertTrue(XSRMService.isLooping());
        await(() -> screen.board.noteIndex > 1);
        assertTrue("note " + screen.board.noteIndex, screen.board.noteIndex > 1);
        screen.reportButton.performClick();
        PopupWindow scorePopup = latestPopup();
        screen.analysisButton.performClick();
        assertTrue(latestPopup() != scorePopup && latestPopup().isShowing());
        // back from the report returns to practice
        screen.backButton.performClick();
        assertEquals(0, screen.practiceMode);
        screen.exitPractice();
        JSONObject end = JSONObject.parseObject(toFlutter.get(toFlutter.size() - 1));
        assertEquals("END", end.getString("status"));
        assertEquals("3", end.getString("mode"));
        assertEquals(String.valueOf((int) score), end.getString("lxScore"));
        // a new screen's take with no notes gives no result, and its END reports none, not the
        // last screen's
        MusicPerformPractice next = open(main, XSServiceEnums.PlayMode.MUSIC_PERFORM_AI, MusicPerformPractice.class);
        XSRMPracticeResult before = next.practiceResult;
        next.startButton.performClick();
        next.startButton.performClick();
        await(() -> next.practiceResult != before);
        next.exitPractice();
        end = JSONObject.parseObject(toFlutter.get(toFlutter.size() - 1));
        assertEquals("END", end.getString("status"));
        assertEquals("0", end.getString("lxScore"));
    }

    /** Position to type of the marks that are not the take's start and end (types 1 and 2). */
    static Map<Integer, Integer> marks(List<RM> rm) {
        Map<Integer, Integer> marks = new TreeMap<>();
        for (RM m : rm) if (m.t > 2) marks.put(m.b1, m.t);
        return marks;
    }

    @Test
    public void aWrongAndAMissedNoteScoreLowerAndAreMarkedAtTheirNotes() throws Exception {
        int[] scale = {39, 41, 43, 46, 48, 50, 51, 57};
        placeScore(scale, PHRASES);
        MusicPerformPractice screen = open(main, XSServiceEnums.PlayMode.MUSIC_PERFORM_AI, MusicPerformPractice.class);
        double right = take(screen, scale);
        screen.resetToStart(null);
        // the third note left out, the fifth played a semitone up
        double wrong = take(screen, 39, 41, 46, 49, 50, 51, 57);
        assertTrue(wrong + " < " + right, wrong < right);
        // 5 a missing note, 6 a wrong one
        String expected = "{2=5, 4=6}";
        assertEquals(expected, marks(MusicPerformAIActivity.m_ReservedResult.rm).toString());
        Map<Integer, Integer> notes = new TreeMap<>();
        for (BeatEvent e : screen.reportNotes) if (e.type > 2) notes.put(e.getPosition(), e.type);
        assertEquals(expected, notes.toString());
    }

    @Test
    public void aNoteLeftOutOfATwoHandPieceIsMarkedAndTheTakeFollowedToItsEnd() throws Exception {
        // right hand D4 F#4 | A4 F5, then left hand B3 C#4, a phrase each pair
        placeScore(new int[]{41, 45, 48, 56, 38, 40}, "[{\"start\":0,\"end\":1,\"handMask\":1},"
                + "{\"start\":2,\"end\":3,\"handMask\":1},{\"start\":4,\"end\":5,\"handMask\":2}]", 4);
        MusicPerformPractice screen = open(main, XSServiceEnums.PlayMode.MUSIC_PERFORM_AI, MusicPerformPractice.class);
        // F5 left out
        take(screen, 41, 45, 48, 38, 40);
        List<RM> rm = MusicPerformAIActivity.m_ReservedResult.rm;
        assertEquals("{3=5}", marks(rm).toString());
        assertTrue("the end at the last note", rm.stream().anyMatch(m -> m.t == 2 && m.b1 == 5));
    }

    @Test
    public void aTakeWithTwoStrayNotesIsStillJudged() throws Exception {
        placeScore(new int[]{39, 41, 43, 46, 48, 50, 51, 57}, PHRASES);
        MusicPerformPractice screen = open(main, XSServiceEnums.PlayMode.MUSIC_PERFORM_AI, MusicPerformPractice.class);
        // a high key struck by mistake twice: the pages run ahead of the notes they play
        double score = take(screen, 39, 63, 41, 43, 46, 63, 48, 50, 51, 57);
        assertTrue("score " + score, score >= 60);
    }

    @Test
    public void modeSelectorAndBackAreRefusedWhileRecognising() throws Exception {
        MusicPerformPractice screen = open(main, XSServiceEnums.PlayMode.MUSIC_PERFORM_AI, MusicPerformPractice.class);
        screen.startButton.performClick();
        assertTrue(XSRMService.isRecognizing());
        screen.onModeClick(null);
        assertEquals("请先退出演奏模式", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        screen.showSelector();
        assertEquals("请先退出演奏模式", ShadowToast.getTextOfLatestToast());
        ((Activity) screen.getContext()).onBackPressed();
        assertEquals("请先结束弹奏", ShadowToast.getTextOfLatestToast());
        assertFalse(((Activity) screen.getContext()).isFinishing());
    }

    /** A page in which the recogniser found key in a frame at each of the times (ms), peak 0.8. */
    static Page pageOf(int key, long... times) {
        Page page = new Page();
        for (long t : times) {
            Frame frame = new Frame();
            frame.notes = new SparseArray<>();
            frame.notes.put(key, new PitchDetector.PitchNote());
            frame.firstTimestamp = t;
            page.frames.add(frame);
        }
        page.timestamp = times[0];
        page.finish();
        page.peakValues.put(key, 0.8);
        return page;
    }

    @Test
    public void aKeyHeldFiveSecondsCancelsTheIdleTimer() throws Exception {
        MusicPerformPractice screen = open(main, XSServiceEnums.PlayMode.MUSIC_PERFORM_AI, MusicPerformPractice.class);
        screen.startButton.performClick();
        screen.recognitionListener.onRecordEnd(0);
        assertNotNull(screen.idleTimer);
        screen.recognitionListener.onNoteEvent(pageOf(KEYS[0], 1000, 5900), true);
        assertNotNull(screen.idleTimer);
        screen.recognitionListener.onNoteEvent(pageOf(KEYS[0], 1000, 6000), true);
        assertNull(screen.idleTimer);
    }
}
