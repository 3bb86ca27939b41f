/*
 * The performance evaluation job (issue 9): MainActivity's startPractice opens
 * MusicPerformAIActivity on the four-note score; the notes are played into Robolectric's
 * AudioRecord between start and stop, and the result reaches Flutter with END.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.zennolia.realmusic.MusicPerformAIActivity;
import com.zennolia.realmusic.XSServiceEnums;
import com.zennolia.xsrmservice.XSRMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicPerformAITest extends PracticeJobTest {

    /** Start, the notes, stop; returns the score the activity keeps for Flutter. */
    double take(MusicPerformPractice screen, int... keys) throws Exception {
        MusicPerformAIActivity.m_ReservedResult = null;
        screen.startButton.performClick();
        assertTrue(XSRMService.isRecognizing());
        for (int key : keys) play(key);
        await(audio::isEmpty);
        screen.startButton.performClick();
        await(() -> MusicPerformAIActivity.m_ReservedResult != null && screen.score > 0);
        assertNotNull(MusicPerformAIActivity.m_ReservedResult);
        return MusicPerformAIActivity.m_ReservedResult.total_score;
    }

    @Test
    public void aFullRunEndsWithTheScoreAtFlutter() throws Exception {
        MusicPerformPractice screen = open(main, XSServiceEnums.PlayMode.MUSIC_PERFORM_AI, MusicPerformPractice.class);
        double score = take(screen, KEYS);
        assertTrue(score > 0);
        assertTrue(toFlutter.stream().anyMatch(m -> m.contains("START")));
        // "report": the marks on the score, then the analysis popup from its button
        screen.showReport();
        assertEquals(3, screen.practiceMode);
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
    }

    @Test
    public void wrongNotesScoreLowerThanTheRightOnes() throws Exception {
        MusicPerformPractice screen = open(main, XSServiceEnums.PlayMode.MUSIC_PERFORM_AI, MusicPerformPractice.class);
        double right = take(screen, KEYS);
        screen.resetToStart(null);
        double wrong = take(screen, 58, 60, KEYS[2], 62);
        assertTrue(wrong + " < " + right, wrong < right);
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
}
