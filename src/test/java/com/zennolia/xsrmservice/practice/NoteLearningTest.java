/*
 * The note-learning job: MainActivity's inbound startPractice opens NoteLearningAIActivity on a four-note score (one
 * right-hand note per row: C4, E4, G4, C5) split into two phrases; notes are played into
 * Robolectric's AudioRecord and recognised by the service.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennolia.realmusic.XSServiceEnums;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.model.ScoringConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NoteLearningTest extends PracticeJobTest {

    /** Opens the job; the board reports the score's phrases: rows 0-1 and rows 2-3, right hand. */
    NoteLearningRangeAiScreen open() throws Exception {
        Activity activity = startPractice(main, XSServiceEnums.PlayMode.NOTE_LEARNING_AI, null);
        NoteLearningRangeAiScreen[] screen = new NoteLearningRangeAiScreen[1];
        await(() -> (screen[0] = find(activity.getWindow().getDecorView(), NoteLearningRangeAiScreen.class)) != null
                && screen[0].phraseList.size() > 0);
        return screen[0];
    }

    static boolean showsText(View view, String suffix) {
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith(suffix)) != null;
    }

    @Test
    public void playedNotesAdvanceToTheEndOfThePhrase() throws Exception {
        NoteLearningRangeAiScreen screen = open();
        assertEquals(Set.of(KEYS[0]), screen.keyboardView.getHighlight());
        assertTrue(toFlutter.stream().anyMatch(m -> m.contains("START")));
        // the phrase's prompt (the microphone muted) and hand-mode tip open 0.5 s in; the tip closes
        // by itself 4 s later, before the player starts
        await(() -> latestPopup() != null && latestPopup().isShowing());
        await(() -> !latestPopup().isShowing());
        play(KEYS[0]);
        await(() -> screen.currentIndex == 1);
        assertEquals(Set.of(KEYS[1]), screen.keyboardView.getHighlight());
        play(KEYS[1]);
        await(() -> screen.currentIndex == 2);
        assertEquals(2, screen.currentIndex);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing() && showsText(popup.getContentView(), "已完成"));
        screen.exitPractice();
        assertTrue(toFlutter.stream().anyMatch(m -> m.contains("END") && m.contains("\"mode\":\"1\"")));
    }

    @Test
    public void aPhrasePlayedBeforeTheHandModeTipClosesStaysFinished() throws Exception {
        NoteLearningRangeAiScreen screen = open();
        rest();
        play(KEYS[0]);
        play(KEYS[1]);
        // heard while the main looper's clock stands still, before the phrase's prompt and tip (0.5 s in)
        for (int i = 0; i < 800 && screen.currentIndex < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, screen.currentIndex);
        // the tip opens, then closes by itself 4 s later, with no note left to show
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // the phrase's completion popup is still up
        WindowManager windows = ((Activity) screen.getContext()).getWindowManager();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream().anyMatch(v -> showsText(v, "已完成")));
    }

    @Test
    public void goingOnToPhraseImprovementEndsOnce() throws Exception {
        NoteLearningRangeAiScreen screen = open();
        screen.showFinishDialog();
        find(latestPopup().getContentView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals("去分句提升")).performClick();
        screen.exitPractice();
        assertEquals(1, toFlutter.stream().filter(m -> m.contains("END")).count());
    }

    @Test
    public void aWrongNoteDoesNotAdvance() throws Exception {
        NoteLearningRangeAiScreen screen = open();
        play(58);
        await(() -> audio.isEmpty());
        await(() -> false);
        assertEquals(0, screen.currentIndex);
        assertEquals(Set.of(KEYS[0]), screen.keyboardView.getHighlight());
    }

    @Test
    public void theRangeBarSitsBesideTheScore() throws Exception {
        NoteLearningRangeAiScreen screen = open();
        Rect bar = bounds(screen.rangeSegmentLayout);
        assertTrue(bar.width() > 0 && bar.height() > 0);
        for (ScoreBaseView row : screen.board.rows) {
            assertFalse(Rect.intersects(bar, bounds(row)));
        }
    }

    static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** A tap on a score row at its score x x. */
    static void tap(View row, double x) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) x, 10, 0));
        }
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land-mdpi")
    public void rangeModePractisesOnlyTheTappedNotes() throws Exception {
        NoteLearningRangeAiScreen screen = open();
        screen.enterRangeMode();
        await(() -> !XSRMService.isRecognizingState());
        screen.onSelectRangeClick(screen.selectRangeButton);
        // taps the drawn heads of the second and third notes (x 200 of the SVG's 1500 wide rows);
        // the range's highlight starts at the first tapped head, and its start control is on screen
        PracticeBoard board = (PracticeBoard) screen.board;
        PracticeMarkView second = (PracticeMarkView) board.rows.get(1);
        double head = 200 * second.svgScoreDrawer.getScaleX();
        tap(second, head);
        tap(board.rows.get(2), head);
        double start = board.startMark.x - board.startMark.width / 2;
        assertTrue("highlight at " + start + ", head at " + head, start <= head && start >= head - ScoringConfig.noteWidth);
        Rect control = bounds(screen.startImage);
        assertTrue("start control " + control, control.width() > 0 && control.left >= 0 && control.right <= screen.getRootView().getWidth());
        screen.onStartClick(screen.startImage);
        assertEquals(screen.intervals.subList(1, 3), screen.noteList);
        assertEquals(Set.of(KEYS[1]), screen.keyboardView.getHighlight());
        rest();
        play(KEYS[1]);
        play(KEYS[2]);
        await(() -> screen.practiceResult.all_finished);
        assertTrue(screen.practiceResult.all_finished);
    }
}
