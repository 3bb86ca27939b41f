/*
 * The performance evaluation job (issue 9): MainActivity's startPractice opens
 * MusicPerformAIActivity on a four-note score placed in storage; the notes are played into
 * Robolectric's AudioRecord between start and stop, and the result reaches Flutter with END.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.raldenex.peilian.MainActivity;
import com.zennolia.realmusic.MusicPerformAIActivity;
import com.zennolia.realmusic.PracticeStarter;
import com.zennolia.realmusic.XSServiceEnums;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.util.PathUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MusicPerformAITest {
    static final int RATE = 48000;
    static final int[] KEYS = {39, 43, 46, 51};
    final ConcurrentLinkedQueue<Short> audio = new ConcurrentLinkedQueue<>();
    final List<String> toFlutter = new ArrayList<>();
    MainActivity main;

    /** Book 3, piece 7: four rows, one right-hand note each (KEYS), as the board reads them. */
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
        placeScore(KEYS);
    }

    static void placeScore(int[] keys) throws Exception {
        File dir = new File(PathUtils.getRootDir());
        dir.mkdirs();
        StringBuilder pages = new StringBuilder(), notes = new StringBuilder(), svg = new StringBuilder("<svg>");
        for (int row = 0; row < keys.length; row++) {
            String sep = row == 0 ? "" : ",";
            pages.append(sep).append("{\"s\":").append(row).append(",\"p\":").append(row / 2)
                    .append(",\"y\":").append(300 * (row % 2 + 1)).append(",\"h\":100}");
            notes.append(sep).append("{\"offset\":").append(row * 4).append(",\"d\":4,\"s\":").append(row)
                    .append(",\"m\":").append(row).append(",\"x\":200,\"r\":600,\"k\":[").append(keys[row]).append("]}");
            svg.append("<g page=\"").append(row / 2).append("\" width=\"1500\" height=\"200\">")
                    .append("<path d=\"M0 60 H1500 M0 80 H1500 M0 100 H1500 M0 120 H1500 M0 140 H1500\"/>")
                    .append("<path class=\"note\" d=\"M200 100 C200 90 214 90 214 100 Z\"/></g>");
        }
        Files.write(new File(dir, "7.json").toPath(), ("{\"scoreId\":\"7\",\"pageCount\":2,\"tempo\":90,\"pages\":["
                + pages + "],\"right\":[" + notes + "]}").getBytes("UTF-8"));
        Files.write(new File(dir, "7.svg").toPath(), (svg + "</svg>").getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        XSRMService.destroy();
        ShadowAudioRecord.clearSource();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Opens the practice from MainActivity and waits for the board's score. */
    static <T extends PracticeScreen2> T open(MainActivity main, XSServiceEnums.PlayMode mode, Class<T> type)
            throws Exception {
        assertTrue(PracticeStarter.startPractice(main, "练习曲", 3, 7, 1, mode.ordinal(), null));
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        List<T> screen = new ArrayList<>();
        await(() -> {
            T s = find(activity.getWindow().getDecorView(), type);
            if (s != null && s.scoreReady) screen.add(s);
            return !screen.isEmpty();
        });
        assertFalse("score not loaded", screen.isEmpty());
        return screen.get(0);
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
