/*
 * The tempo selector of PracticeScreen2 on MusicPerformPractice, opened through startPractice:
 * the title bar's speed button shows the score's tempo and opens the popup (the tempo arrow turns
 * down), plus raises the tempo, and dismissing the popup (the arrow turns up) loads the lesson
 * sound at the new tempo, the one the next take runs at.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zennolia.realmusic.XSServiceEnums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
