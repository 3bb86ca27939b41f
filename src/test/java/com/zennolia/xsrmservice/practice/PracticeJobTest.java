/*
 * What the practice job tests share: MainActivity with a Flutter side that records what reaches
 * it, a four-note score in two phrases (book 3, piece 7) placed in storage, Robolectric's
 * AudioRecord fed with synthesised piano notes, opening a practice through startPractice, and a
 * canvas that records what a score row draws.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.raldenex.peilian.MainActivity;
import com.zennolia.realmusic.XSServiceEnums;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.util.PathUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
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
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public abstract class PracticeJobTest {
    static final int RATE = 48000;
    public static final int[] KEYS = {39, 43, 46, 51};
    /** Two right-hand phrases: rows 0-1 and rows 2-3. */
    static final String PHRASES = "[{\"start\":0,\"end\":1,\"handMask\":1},{\"start\":2,\"end\":3,\"handMask\":1}]";
    final ConcurrentLinkedQueue<Short> audio = new ConcurrentLinkedQueue<>();
    final List<String> toFlutter = new ArrayList<>();
    MainActivity main;

    /** Book 3, piece 7: four rows, one right-hand note each (KEYS), in two phrases, as the board reads them. */
    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // never between the samples of a note (or a take) that play adds
                synchronized (audio) {
                    for (int i = 0; i < size; i++) {
                        Short s = audio.poll();
                        buf[off + i] = s == null ? 0 : s;
                    }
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

    public static void placeScore(int[] keys) throws Exception {
        placeScore(keys, PHRASES);
    }

    /** A score of one right-hand note a row (keys), two rows a page, in the given phrases. */
    static void placeScore(int[] keys, String phrases) throws Exception {
        placeScore(keys, phrases, keys.length);
    }

    /** The same score with the rows from leftFrom on played by the left hand. */
    static void placeScore(int[] keys, String phrases, int leftFrom) throws Exception {
        File dir = new File(PathUtils.getRootDir());
        dir.mkdirs();
        StringBuilder pages = new StringBuilder(), right = new StringBuilder(), left = new StringBuilder(), svg = new StringBuilder("<svg>");
        for (int row = 0; row < keys.length; row++) {
            String sep = row == 0 ? "" : ",";
            pages.append(sep).append("{\"s\":").append(row).append(",\"p\":").append(row / 2)
                    .append(",\"y\":").append(300 * (row % 2 + 1)).append(",\"h\":100}");
            StringBuilder notes = row < leftFrom ? right : left;
            notes.append(notes.length() == 0 ? "" : ",").append("{\"offset\":").append(row * 4).append(",\"d\":4,\"s\":").append(row)
                    .append(",\"m\":").append(row).append(",\"x\":200,\"r\":600,\"k\":[").append(keys[row]).append("]}");
            svg.append("<g page=\"").append(row / 2).append("\" width=\"1500\" height=\"200\">")
                    .append("<path d=\"M0 60 H1500 M0 80 H1500 M0 100 H1500 M0 120 H1500 M0 140 H1500\"/>")
                    .append("<path class=\"note\" d=\"M200 100 C200 90 214 90 214 100 Z\"/></g>");
        }
        Files.write(new File(dir, "7.json").toPath(), ("{\"scoreId\":\"7\",\"pageCount\":" + (keys.length + 1) / 2 + ",\"tempo\":90,\"pages\":["
                + pages + "],\"right\":[" + right + "],\"left\":[" + left + "],\"phrases\":" + phrases + "}").getBytes("UTF-8"));
        Files.write(new File(dir, "7.svg").toPath(), (svg + "</svg>").getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        // a popup's countdown (the phrase-complete popup) would otherwise choose for itself seconds
        // later, starting a take on whatever service the next test created
        PopupWindow popup = latestPopup();
        if (popup != null) popup.dismiss();
        XSRMService.destroy();
        ShadowAudioRecord.clearSource();
    }

    /** The first view in the tree under view (itself included) that matches, or null. */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Opens the practice through MainActivity's startPractice and waits for the board's score. */
    static <T extends PracticeScreen2> T open(MainActivity main, XSServiceEnums.PlayMode mode, Class<T> type)
            throws Exception {
        Activity activity = startPractice(main, mode, null);
        List<T> screen = new ArrayList<>();
        await(() -> {
            T s = find(activity.getWindow().getDecorView(), type);
            if (s != null && s.scoreReady) screen.add(s);
            return !screen.isEmpty();
        });
        assertFalse("score not loaded", screen.isEmpty());
        return screen.get(0);
    }

    /** Flutter's startPractice call on MainActivity's channel (result: a report's JSON, or null); builds the activity it starts. */
    public static Activity startPractice(MainActivity main, XSServiceEnums.PlayMode mode, String result) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("title", "练习曲");
        args.put("book_id", 3);
        args.put("piece_id", 7);
        args.put("play_mode", mode.ordinal());
        args.put("result", result);
        Object[] reply = new Object[1];
        main.getFlutterEngine().getDartExecutor().sendFromDart("toFlutterChannelName", new MethodCall("startPractice", args),
                new MethodChannel.Result() {
                    public void success(Object r) { reply[0] = r; }
                    public void error(String code, String message, Object details) {}
                    public void notImplemented() {}
                });
        assertEquals(true, reply[0]);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Keeps the colour of each path and where each bitmap is drawn on it, in order. */
    public static class Recorder extends Canvas {
        public final List<Integer> pathColors = new ArrayList<>();
        public final List<RectF> bitmaps = new ArrayList<>();

        public Recorder() {
            super(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            pathColors.add(paint.getColor());
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            bitmaps.add(new RectF(dst));
        }
    }

    /**
     * The pause a player leaves after start, 0.4 s of silence into the microphone: the recogniser
     * hears no onset in a take's first frames.
     */
    void rest() {
        synchronized (audio) {
            for (int i = 0; i < RATE * 4 / 10; i++) audio.add((short) 0);
        }
    }

    /**
     * A piano-like 0.6 s note of key (A0 = 0) into the microphone, after 0.2 s of silence; its last
     * 50 ms fade out, as a released key does, so its end makes no click for the recogniser to hear.
     */
    void play(int key) {
        play(key, 1);
    }

    /** The same note, 0.8 s / tempoRatio after the last one began (silence first). */
    void play(int key, double tempoRatio) {
        double f = 440.0 * Math.pow(2.0, (key - 48) / 12.0);
        List<Short> note = new ArrayList<>();
        for (int i = 0; i < RATE * 0.8 / tempoRatio - RATE * 6 / 10; i++) note.add((short) 0);
        for (int i = 0; i < RATE * 6 / 10; i++) {
            double t = i / (double) RATE;
            double env = Math.min(1.0, t / 0.005) * Math.exp(-t / 0.5) * Math.min(1.0, (0.6 - t) / 0.05);
            double v = 0;
            for (int h = 1; h <= 6; h++) v += Math.sin(2 * Math.PI * f * h * t) / (h * h);
            note.add((short) (0.25 * env * v * 32767));
        }
        synchronized (audio) {
            audio.addAll(note);
        }
    }
}
