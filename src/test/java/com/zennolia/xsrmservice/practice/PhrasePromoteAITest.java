/*
 * The phrase improvement job: MainActivity's startPractice opens
 * PhrasePromoteAIActivity on the four-note score of PracticeJobTest, whose two phrases (rows
 * 0-1, rows 2-3) the board reports; a phrase is chosen in SelectPhrasePopup, played into
 * Robolectric's AudioRecord between start and stop, and its result is marked and reaches Flutter.
 * SegmentPlanner judges the take: its marks reach the result's rm and the screen's
 * practice notes at their notes.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zennolia.realmusic.PhrasePromoteAIActivity;
import com.zennolia.realmusic.XSServiceEnums;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.model.Element;
import com.zennolia.xsrmservice.score.BeatEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PhrasePromoteAITest extends PracticeJobTest {

    PhrasePromoteView openPhrases() throws Exception {
        PhrasePromoteView screen = open(main, XSServiceEnums.PlayMode.PHRASE_PROMOTE_AI, PhrasePromoteView.class);
        screen.showPhraseSelector();
        return screen;
    }

    static View withText(View view, String prefix) {
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
    }

    /** Chooses phrase 2 in the selector's popup, plays the keys between start and stop. */
    PhrasePromoteView playPhraseTwo(int... keys) throws Exception {
        PhrasePromoteView screen = openPhrases();
        screen.selectorView.performClick();
        PopupWindow popup = latestPopup();
        withText(popup.getContentView(), "第二乐句").performClick();
        assertEquals(1, screen.phraseIndex);
        PhrasePromoteAIActivity.m_ReservedResult = null;
        screen.startButton.performClick();
        assertTrue(XSRMService.isRecognizing());
        synchronized (audio) {
            rest();
            for (int key : keys) play(key);
        }
        await(audio::isEmpty);
        screen.startButton.performClick();
        await(() -> PhrasePromoteAIActivity.m_ReservedResult != null);
        assertNotNull(PhrasePromoteAIActivity.m_ReservedResult);
        return screen;
    }

    @Test
    public void thePlayedLastPhraseIsMarkedRightCompletesAndEndsAtFlutter() throws Exception {
        PhrasePromoteView screen = playPhraseTwo(KEYS[2], KEYS[3]);
        assertEquals(screen.allIntervals.subList(2, 4), screen.currentIntervals);
        assertTrue(screen.practiceNotes.isEmpty());
        // phrase 2 is the last: its "next" leaves, and the completion popup follows the result
        assertEquals("退出", screen.nextButton.getText().toString());
        await(() -> withText(latestPopup().getContentView(),
                "分句提升已全部完成") != null);
        assertNotNull(withText(latestPopup().getContentView(),
                "分句提升已全部完成"));
        screen.exitPractice();
        JSONObject end = JSONObject.parseObject(toFlutter.get(toFlutter.size() - 1));
        assertEquals("END", end.getString("status"));
        assertEquals("2", end.getString("mode"));
        JSONObject data = JSONObject.parseObject(end.getString("data"));
        assertEquals(3, data.getIntValue("book_id"));
        assertEquals(7, data.getIntValue("piece_id"));
        assertEquals(1, data.getIntValue("phrase_index"));
        assertEquals(1, data.getIntValue("hand_mode"));
    }

    @Test
    public void aWrongAndAMissedNoteAreMarkedAtTheirNotes() throws Exception {
        // phrase 2 is rows 1-7; its second note is left out and its fourth played a semitone up
        placeScore(new int[]{39, 41, 43, 46, 48, 50, 51, 57},
                "[{\"start\":0,\"end\":0,\"handMask\":1},{\"start\":1,\"end\":7,\"handMask\":1}]");
        PhrasePromoteView screen = playPhraseTwo(41, 46, 49, 50, 51, 57);
        String expected = "{1=5, 3=6}";
        assertEquals(expected, MusicPerformAITest.marks(PhrasePromoteAIActivity.m_ReservedResult.rm).toString());
        Map<Integer, Integer> notes = new TreeMap<>();
        for (BeatEvent e : screen.practiceNotes) notes.put(e.getPosition(), e.type);
        assertEquals(expected, notes.toString());
        assertEquals(screen.allIntervals.get(2), screen.currentIntervals.get(1));
        // the wrong and the missed note carry the error mark, a right one the range's, note 0 none
        assertEquals(ScorePracticeView.STYLE_MARKED, head(screen, 4).state);
        assertEquals(ScorePracticeView.STYLE_MARKED, head(screen, 2).state);
        assertEquals(ScorePracticeView.STYLE_NORMAL, head(screen, 3).state);
        assertFalse(head(screen, 0).isActive());
        // each row: its staff lines (path 0) in black, then its note head (path 1)
        PracticeJobTest.Recorder canvas = new PracticeJobTest.Recorder();
        screen.board.rows.get(4).draw(canvas);
        screen.board.rows.get(3).draw(canvas);
        screen.board.rows.get(0).draw(canvas);
        assertEquals(Arrays.asList(0xff000000, ScorePracticeView.RED_COLOR, 0xff000000, ScorePracticeView.GREEN_COLOR,
                0xff000000, 0xff000000), canvas.pathColors);
    }

    /** The note's head on its row: the one element of its one key. */
    static Element head(PhrasePromoteView screen, int note) {
        return screen.allIntervals.get(note).leftSide.profile.entries.values().iterator().next().items.get(0);
    }
}
