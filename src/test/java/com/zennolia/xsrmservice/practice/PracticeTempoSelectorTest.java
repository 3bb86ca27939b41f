/*
 * The tempo selector of PracticeScreen2 on MusicPerformPractice, opened through startPractice:
 * the title bar's speed button shows the score's tempo and opens the popup (the tempo arrow turns
 * down), plus raises the tempo, and dismissing the popup (the arrow turns up) loads the lesson
 * sound at the new tempo, the one the next take runs at. A phrase restarted at a slower tempo
 * tells the recogniser the tempo's inverse (restartOption), and a take played at that tempo is
 * heard in the right keys and scores fully.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zennolia.realmusic.PhrasePromoteAIActivity;
import com.zennolia.realmusic.XSServiceEnums;
import com.zennolia.xsrmservice.score.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PracticeTempoSelectorTest extends PracticeJobTest {

    @Test
    public void speedButtonOpensTheTempoPopupAndSetsTheTempo() throws Exception {
        MusicPerformPractice screen = open(main, XSServiceEnums.PlayMode.MUSIC_PERFORM_AI, MusicPerformPractice.class);
        assertEquals(View.VISIBLE, screen.speedButton.getVisibility());
        assertEquals("90", screen.tempoLabel.getText().toString());
        screen.speedButton.performClick();
        assertTrue(screen.tempoSelectorPopup.c());
        assertSame(screen.rotateDown, screen.ivRotateArrow.getAnimation());
        screen.tempoSelectorPopup.getPlusButton().performClick();
        assertEquals("91", screen.tempoText.getText().toString());
        assertEquals("91", screen.tempoLabel.getText().toString());
        screen.tempoSelectorPopup.a();
        assertSame(screen.rotateUp, screen.ivRotateArrow.getAnimation());
        assertEquals(91, screen.soundConfig.bpm, 0);
        assertEquals(91 / 90.0, screen.soundConfig.tempoRatio, 1e-6);
    }

    @Test
    public void aPhraseRestartedAtASlowerTempoIsHeardRightWhenPlayedAtIt() throws Exception {
        PhrasePromoteView screen = open(main, XSServiceEnums.PlayMode.PHRASE_PROMOTE_AI, PhrasePromoteView.class);
        screen.speedButton.performClick();
        for (int i = 0; i < 29; i++) screen.tempoSelectorPopup.getMinusButton().performClick();
        screen.tempoSelectorPopup.a();
        assertEquals(61 / 90.0, screen.soundConfig.tempoRatio, 1e-6);
        screen.showPhraseSelector();
        screen.selectorView.performClick();
        PhrasePromoteAITest.withText(latestPopup().getContentView(), "第二乐句").performClick();
        screen.retryCurrent();
        PhrasePromoteAIActivity.m_ReservedResult = null;
        screen.startButton.performClick();
        synchronized (audio) {
            play(KEYS[2], screen.soundConfig.tempoRatio);
            play(KEYS[3], screen.soundConfig.tempoRatio);
        }
        await(audio::isEmpty);
        screen.startButton.performClick();
        await(() -> PhrasePromoteAIActivity.m_ReservedResult != null);
        List<Integer> heard = new ArrayList<>();
        for (Page page : screen.pageEvents) heard.addAll(page.keys);
        assertEquals(Arrays.asList(KEYS[2], KEYS[3]), heard);
        assertEquals(100, PhrasePromoteAIActivity.m_ReservedResult.total_score, 0);
    }
}
