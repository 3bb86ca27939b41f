/*
 * The note-learning job: MainActivity's inbound startPractice opens NoteLearningAIActivity on a four-note score (one
 * right-hand note per row: C4, E4, G4, C5) split into two phrases; notes are played into
 * Robolectric's AudioRecord and recognised by the service.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raldenex.peilian.MainActivity;
import com.zennolia.realmusic.XSServiceEnums;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.util.PathUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NoteLearningTest {
    static final int RATE = 48000;
    static final int[] KEYS = {39, 43, 46, 51};
    final ConcurrentLinkedQueue<Short> audio = new ConcurrentLinkedQueue<>();
    final List<String> toFlutter = new ArrayList<>();
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    Short s = audio.poll();
                    buf[off + i] = s == null ? 0 : s;
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getFlutterEngine().getDartExecutor().setDartSide((call, result) -> {
            toFlutter.add(String.valueOf(call.arguments));
            result.success(null);
        });
        XSRMService.create(main);
        File dir = new File(PathUtils.getRootDir());
        dir.mkdirs();
        StringBuilder pages = new StringBuilder(), notes = new StringBuilder(), svg = new StringBuilder("<svg>");
        for (int row = 0; row < 4; row++) {
            String sep = row == 0 ? "" : ",";
            pages.append(sep).append("{\"s\":").append(row).append(",\"p\":").append(row / 2)
                    .append(",\"y\":").append(300 * (row % 2 + 1)).append(",\"h\":100}");
            notes.append(sep).append("{\"offset\":").append(row * 4).append(",\"d\":4,\"s\":").append(row)
                    .append(",\"m\":").append(row).append(",\"x\":200,\"r\":600,\"k\":[").append(KEYS[row]).append("]}");
            svg.append("<g page=\"").append(row / 2).append("\" width=\"1500\" height=\"200\">")
                    .append("<path d=\"M0 60 H1500 M0 80 H1500 M0 100 H1500 M0 120 H1500 M0 140 H1500\"/>")
                    .append("<path class=\"note\" d=\"M200 100 C200 90 214 90 214 100 Z\"/></g>");
        }
        Files.write(new File(dir, "7.json").toPath(), ("{\"scoreId\":\"7\",\"pageCount\":2,\"tempo\":90,\"pages\":["
                + pages + "],\"right\":[" + notes + "],\"phrases\":[{\"start\":0,\"end\":1,\"handMask\":1},"
                + "{\"start\":2,\"end\":3,\"handMask\":1}]}").getBytes("UTF-8"));
        Files.write(new File(dir, "7.svg").toPath(), (svg + "</svg>").getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        // the phrase-complete popup's countdown would otherwise pick the next phrase seconds later,
        // starting a take on whatever service the next test created
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null) popup.dismiss();
        XSRMService.destroy();
        ShadowAudioRecord.clearSource();
    }

    /** Opens the job; the board reports the score's phrases: rows 0-1 and rows 2-3, right hand. */
    NoteLearningRangeAiScreen open() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("title", "练习曲");
        args.put("book_id", 3);
        args.put("piece_id", 7);
        args.put("play_mode", XSServiceEnums.PlayMode.NOTE_LEARNING_AI.ordinal());
        Object[] reply = new Object[1];
        main.getFlutterEngine().getDartExecutor().sendFromDart("toFlutterChannelName",
                new MethodCall("startPractice", args), new MethodChannel.Result() {
                    public void success(Object r) { reply[0] = r; }
                    public void error(String code, String message, Object details) {}
                    public void notImplemented() {}
                });
        assertEquals(true, reply[0]);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        NoteLearningRangeAiScreen[] screen = new NoteLearningRangeAiScreen[1];
        await(() -> (screen[0] = find(activity.getWindow().getDecorView())) != null && screen[0].phraseList.size() > 0);
        return screen[0];
    }

    static NoteLearningRangeAiScreen find(View view) {
        if (view instanceof NoteLearningRangeAiScreen) {
            return (NoteLearningRangeAiScreen) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NoteLearningRangeAiScreen found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** A piano-like 0.6 s note of key (A0 = 0) into the microphone, after 0.2 s of silence. */
    void play(int key) {
        double f = 440.0 * Math.pow(2.0, (key - 48) / 12.0);
        for (int i = 0; i < RATE / 5; i++) audio.add((short) 0);
        for (int i = 0; i < RATE * 6 / 10; i++) {
            double t = i / (double) RATE;
            double env = Math.min(1.0, t / 0.005) * Math.exp(-t / 0.5);
            double v = 0;
            for (int h = 1; h <= 6; h++) v += Math.sin(2 * Math.PI * f * h * t) / (h * h);
            audio.add((short) (0.25 * env * v * 32767));
        }
    }

    static boolean showsText(View view, String suffix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().endsWith(suffix)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), suffix)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void playedNotesAdvanceToTheEndOfThePhrase() throws Exception {
        NoteLearningRangeAiScreen screen = open();
        assertEquals(Set.of(KEYS[0]), screen.keyboardView.getHighlight());
        assertTrue(toFlutter.stream().anyMatch(m -> m.contains("START")));
        play(KEYS[0]);
        await(() -> screen.currentIndex == 1);
        assertEquals(Set.of(KEYS[1]), screen.keyboardView.getHighlight());
        play(KEYS[1]);
        await(() -> screen.currentIndex == 2);
        assertEquals(2, screen.currentIndex);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing() && showsText(popup.getContentView(), "已完成"));
        screen.exitPractice();
        assertTrue(toFlutter.stream().anyMatch(m -> m.contains("END") && m.contains("\"mode\":\"1\"")));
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
    public void rangeModePractisesOnlyTheSelectedNotes() throws Exception {
        NoteLearningRangeAiScreen screen = open();
        screen.enterRangeMode();
        await(() -> !XSRMService.isRecognizingState());
        screen.onSelectRangeClick(screen.selectRangeButton);
        // the board marks the tapped start and end notes (the second and third) and reports each tap
        ((PracticeBoard) screen.board).setPracticeRangeByIndex(1, 2);
        screen.onNotePosition(4, 8);
        screen.onNotePosition(8, 12);
        screen.onStartClick(screen.startImage);
        assertEquals(screen.intervals.subList(1, 3), screen.noteList);
        assertEquals(Set.of(KEYS[1]), screen.keyboardView.getHighlight());
        play(KEYS[1]);
        play(KEYS[2]);
        await(() -> screen.practiceResult.all_finished);
        assertTrue(screen.practiceResult.all_finished);
    }
}
