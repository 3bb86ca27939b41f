/*
 * The tempo selector of PracticeScreen2 as MusicPerformPractice opens it (showTempoSelector), on
 * the screen opened through startPractice: the popup shows and the tempo arrow turns down, and
 * turns up again when it is dismissed.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zennolia.realmusic.XSServiceEnums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PracticeTempoSelectorTest extends PracticeJobTest {

    @Test
    public void tempoSelectorOpensAndTurnsTheArrow() throws Exception {
        MusicPerformPractice screen = open(main, XSServiceEnums.PlayMode.MUSIC_PERFORM_AI, MusicPerformPractice.class);
        screen.showTempoSelector();
        assertTrue(screen.tempoSelectorPopup.c());
        assertSame(screen.rotateDown, screen.ivRotateArrow.getAnimation());
        screen.tempoSelectorPopup.a();
        assertSame(screen.rotateUp, screen.ivRotateArrow.getAnimation());
    }
}
