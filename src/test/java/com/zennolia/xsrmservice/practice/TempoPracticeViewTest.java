/*
 * Score playback with tempo (ScorePlaySvg21JanActivity) as Flutter starts it: MainActivity's
 * startPractice with the SCORE_PLAY_SVG_21JAN mode opens the activity, whose TempoPracticeView
 * loads a one-row score and plays the lesson's MP3, both placed in storage by the test. While the
 * sound and the version-check suffixes are hidden (empty) strings, the view cannot tell the
 * sound download's reply from the version check's, so the test gives the view that reply's effect.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.raldenex.peilian.MainActivity;
import com.zennolia.realmusic.ScorePlaySvg21JanActivity;
import com.zennolia.xsrmservice.JNIMp3Encode;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.util.PathUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class TempoPracticeViewTest {
    /**
     * BOOK and PIECE choose where the test puts the lesson: the score files are named by PIECE in
     * the root folder, the MP3 lies in a folder named by BOOK in the data folder, and both numbers
     * go to startPractice as book_id and piece_id.
     */
    private static final int BOOK = 3;
    private static final int PIECE = 12;
    private TempoPracticeView view;
    private ActivityController<ScorePlaySvg21JanActivity> screen;
    private SensorManager sensors;

    @Before
    public void startFromFlutter() throws Exception {
        // MainActivity is built first because its Flutter engine carries the channel that takes
        // the startPractice call.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The files are in place before the call, because the view in the activity it starts reads
        // them while loading.
        placeScoreAndSound();
        Map<String, Object> args = new HashMap<>();
        args.put("title", "t");
        args.put("book_id", BOOK);
        args.put("piece_id", PIECE);
        args.put("count", 1);
        args.put("play_mode", 7);
        // The reply is ignored; the test needs only the intent MainActivity starts, which the
        // application's shadow hands over next.
        main.getFlutterEngine().getDartExecutor().sendFromDart("toFlutterChannelName",
                new MethodCall("startPractice", args), new MethodChannel.Result() {
                    public void success(Object result) {}
                    public void error(String code, String message, Object details) {}
                    public void notImplemented() {}
                });
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        sensors = main.getSystemService(SensorManager.class);
        // The accelerometer is added before the activity is built, so the screen has a sensor to
        // register its listener on; closingTheScreenReleasesTheOrientationSensor counts that
        // listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // setup takes the activity through create, start and resume; the controller is kept so a
        // test can pause, stop and destroy it.
        screen = Robolectric.buildActivity(ScorePlaySvg21JanActivity.class, intent).setup();
        ScorePlaySvg21JanActivity activity = screen.get();
        ViewGroup top = activity.findViewById(com.raldenex.peilian.R.id.topLayout);
        // The view is taken as the last child of topLayout once it appears there, with the main
        // looper driven by waitFor until then.
        waitFor(() -> top.getChildCount() > 0 && top.getChildAt(top.getChildCount() - 1) instanceof TempoPracticeView);
        view = (TempoPracticeView) top.getChildAt(top.getChildCount() - 1);
        waitFor(() -> view.backgroundLoaded);
        // what onSuccess does for the sound's reply
        view.soundLoaded = true;
        // Playback starts only after the background has loaded and soundLoaded is set by hand, and
        // every test begins from a view that reports isReady.
        view.startPlayback();
        waitFor(() -> view.isReady());
    }

    @After
    public void stopService() {
        // Stops the service after every test, including tests that leave playback running, such as
        // tempoCannotChangeWhilePlaying.
        XSRMService.stopAndFlush(true);
    }

    /** One row of four quarter notes at 60 bpm (4 s), and a 4.5 s MP3 at the lesson's path. */
    private static void placeScoreAndSound() throws Exception {
        File storage = new File(PathUtils.getRootDir());
        storage.mkdirs();
        StringBuilder notes = new StringBuilder();
        // Four notes, one beat each, at offsets 0 to 3 and x of 200, 500, 800 and 1100 (200 + 300
        // * i), all key 39 on row 0.
        for (int i = 0; i < 4; i++) {
            notes.append(i == 0 ? "" : ",").append("{\"offset\":").append(i).append(",\"d\":1,\"s\":0,\"m\":0,\"x\":")
                    .append(200 + 300 * i).append(",\"k\":[39]}");
        }
        // pageCount is 1, with one row at y 400 and height 120; only right-hand notes are given,
        // with no left hand and no phrases.
        Files.write(new File(storage, PIECE + ".json").toPath(), ("{\"scoreId\":\"s\",\"pageCount\":1,\"tempo\":60,"
                + "\"pages\":[{\"s\":0,\"p\":0,\"y\":400,\"h\":120}],\"right\":[" + notes + "]}").getBytes(StandardCharsets.UTF_8));
        // A 1600x900 PNG is written under the score's id s with page number 1.
        try (FileOutputStream out = new FileOutputStream(new File(storage, "s-1."))) {
            Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(storage, PIECE + ".svg").toPath(), ("<svg><g width=\"1500\" height=\"200\" page=\"0\">"
                + "<path class=\"note\" d=\"M200 100 h14\"/></g></svg>").getBytes(StandardCharsets.UTF_8));
        // 48000 * 9 / 2 = 216000 samples, 4.5 s at 48 kHz; the 440 Hz sine peaks at 8000, well
        // inside a short's range.
        short[] pcm = new short[48000 * 9 / 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000.0));
        }
        File lesson = new File(XSRMService.getDataDir(), String.valueOf(BOOK));
        lesson.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(lesson, PIECE + "."))) {
            // flush appends whatever the encoder still holds after encode, so the file ends with
            // the last frames of the 4.5 s.
            out.write(JNIMp3Encode.encode(pcm, pcm.length));
            out.write(JNIMp3Encode.flush());
        }
    }

    /**
     * Each of up to 2000 rounds advances the main looper's clock by 20 ms and sleeps 10 ms of real
     * time; if the condition still fails, assertTrue fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // the player runs in real time (4.5 s), so this waits up to about 20 s
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void toolbarButtonsAreLaidOutWithASize() {
        for (View button : new View[] {view.startButton, view.backButton}) {
            assertTrue(button.getWidth() > 0 && button.getHeight() > 0);
        }
    }

    @Test
    public void closingTheScreenReleasesTheOrientationSensor() {
        assertEquals(1, shadowOf(sensors).getListeners().size());
        screen.pause().stop().destroy();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void startPlaysTheScoreToItsEndAndCountsOnePlay() throws Exception {
        view.startButton.performClick();
        // A noteIndex above 0 shows the indicator has left the first note.
        waitFor(() -> view.scoreView.noteIndex > 0);
        // playback alone: the indicator follows the player with the microphone closed
        assertFalse(XSRMService.isRecognizing());
        waitFor(() -> view.playedCount == 1);
        // After one full play the index has reached the count of default note ranges, the end of
        // the row.
        assertEquals(view.scoreView.defaultNoteRanges.size(), view.scoreView.noteIndex);
        // The played count is shown over the count of 1 given to startPractice.
        assertEquals("1/1", view.countText.getText().toString());
    }

    @Test
    public void tempoPlusRaisesThePlaybackRate() throws Exception {
        // For example, with the score's tempo of 60, one plus makes 61, and start plays at 61 / 60
        // ≈ 1.0167, checked to 1e-4.
        int base = view.tempo;
        view.layoutBase.performClick();
        view.tempoPopup.getPlusButton().performClick();
        assertEquals(base + 1, view.tempo);
        view.startButton.performClick();
        assertEquals((base + 1) / (double) base, view.currentSound.tempoRatio, 1e-4);
    }

    @Test
    public void tempoCannotChangeWhilePlaying() throws Exception {
        view.startButton.performClick();
        int tempo = view.tempo;
        view.layoutBase.performClick();
        // The toast tells the player to stop playback before changing the speed, and the popup
        // stays closed.
        assertEquals("停止播放后方可调整速度", ShadowToast.getTextOfLatestToast());
        // The increase handler is called directly, since the popup can't be reached, and the tempo
        // must stay the same.
        view.onIncreaseClick(view.ivPlus);
        assertEquals(tempo, view.tempo);
    }
}
