/*
 * Live note detection through MainActivity's inbound calls: a C major chord (after its notes) fed
 * to Robolectric's AudioRecord is recognised, recorded into record_paino.pcm and reported to Flutter;
 * a soft note gets a lower volume than a loud one.
 */
package com.raldenex.peilian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LiveDetectionTest {
    /**
     * Sample rate of the synthesised mono audio; strike also uses it as the one-second length of
     * each note.
     */
    private static final int RATE = 48000;
    private MainActivity activity;
    private FlutterSide flutter;
    /**
     * A one-element array, so the anonymous AudioRecordSource can advance it. It counts the
     * samples handed to AudioRecord, and the tests read it to tell whether recording started.
     */
    private final int[] fed = {0};
    private short[] pcm = new short[4 * RATE];
    /**
     * Volatile because the recording thread reads it while the test thread moves it. Samples from
     * this index on are not consumed: silence is read in their place.
     */
    private volatile int gate = Integer.MAX_VALUE;

    /**
     * key 48 gives 440 Hz and each key step is a semitone, so key 39 gives 440·2^(-9/12) ≈ 261.6
     * Hz. The note starts at half half-seconds (half 4 starts at sample 96000, i.e. 2 s) and fills
     * RATE samples. In the 4 s buffer, half can therefore be at most 6.
     */
    static void strike(short[] pcm, int key, int half, double gain) {
        double f = 440.0 * Math.pow(2.0, (key - 48) / 12.0);
        for (int i = 0; i < RATE; i++) {
            double t = i / (double) RATE;
            // 5 ms linear attack, exponential decay with a 0.5 s time constant, and a 50 ms fade
            // to zero at the end of the second.
            double env = Math.min(1.0, t / 0.005) * Math.exp(-t / 0.5) * Math.min(1.0, (1.0 - t) / 0.05);
            double v = 0;
            for (int h = 1; h <= 6; h++) v += Math.sin(2 * Math.PI * f * h * t) / (h * h);
            // The += mixes strikes that overlap, so the three chord notes at half 4 sum into one
            // signal.
            pcm[half * RATE / 2 + i] += (short) (gain * env * v * 32767);
        }
    }

    @Before
    public void start() {
        // C4, E4 and G4 half a second apart from 0.5 s, then the C major chord at 2 s, silence to 4 s
        int[][] strikes = {{39, 1}, {43, 2}, {46, 3}, {39, 4}, {43, 4}, {46, 4}};
        for (int[] strike : strikes) strike(pcm, strike[0], strike[1], 0.25);
        // Each read fills the whole request and always returns size, so the stream never ends. The
        // 2 ms sleep paces reads so the main looper and detection keep up.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++) buf[off + i] = fed[0] < Math.min(pcm.length, gate) ? pcm[fed[0]++] : 0;
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // Built after the source is set, so any AudioRecord the activity creates reads this pcm.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        flutter = new FlutterSide(activity);
    }

    @After
    public void stop() {
        // Ends a live session a test left running; clearing the static source keeps it from
        // reaching later tests.
        flutter.call("stopLive", null);
        ShadowAudioRecord.clearSource();
    }

    /**
     * Checks that the pending request asks for RECORD_AUDIO and answers it with grant, as the
     * system dialog would.
     */
    private void answerPermission(int grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grant});
    }

    @Test
    public void chordIsDetectedAfterTheGrantAndRecordingStops() throws Exception {
        flutter.call("prepareLive", null);
        flutter.call("startLive", null);
        // Nothing is read before the grant, so recording waits for the permission answer.
        assertEquals(0, fed[0]);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Polls up to 1000 × 10 ms, idling the main looper so the messages posted to Flutter are
        // delivered.
        for (int i = 0; i < 1000 && flutter.received.size() < 6; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the three notes one by one, then the chord: six notes reached Flutter
        assertEquals(6, flutter.received.size());
        // Volumes are stripped so only the codes are compared; 60, 64 and 67 are the MIDI numbers
        // of C4, E4 and G4 (strike key + 21).
        String codes = ((String) flutter.call("getVoiceFrequency", null)).replaceAll(",\"volume\":\\d+", "");
        assertEquals("[{\"code\":60},{\"code\":64},{\"code\":67}]", codes);
        assertEquals("4C,4E,4G", flutter.call("getNotesListString", null));
        assertEquals("4G", flutter.last("singleNote").arguments);

        flutter.call("stopLive", null);
        File pcm = new File(activity.getExternalFilesDir(null), "zenlevex/record_paino.pcm");
        // Recording has stopped if the file no longer grows in the 100 ms after stopLive.
        long recorded = pcm.length();
        assertTrue(recorded > 0);
        Thread.sleep(100);
        assertEquals(recorded, pcm.length());
    }

    @Test
    public void aSoftAndALoudNoteGiveDifferentVolumes() throws Exception {
        // A4 at gain 0.01 from 0.5 s, then at gain 0.3 from 2 s, held back until the first is read
        pcm = new short[4 * RATE];
        strike(pcm, 48, 1, 0.01);
        strike(pcm, 48, 4, 0.3);
        // 2*RATE is sample 96000, the first sample of the loud strike, so the feed pauses just
        // before it.
        gate = 2 * RATE;
        flutter.call("prepareLive", null);
        flutter.call("startLive", null);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        int soft = volumeOfNote(1);
        gate = Integer.MAX_VALUE;
        // Lifting the gate lets the loud note through, and the second reported note is measured.
        int loud = volumeOfNote(2);
        assertTrue(soft + " < " + loud, soft < loud);
    }

    // the volume getVoiceFrequency gives once count notes reached Flutter, the last of them A4
    private int volumeOfNote(int count) throws Exception {
        for (int i = 0; i < 1000 && flutter.received.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly count calls: more would mean the soft note was split or a spurious note was
        // found.
        assertEquals(count, flutter.received.size());
        String json = (String) flutter.call("getVoiceFrequency", null);
        // 69 is A4, key 48 + 21.
        assertTrue(json, json.startsWith("[{\"code\":69,\"volume\":"));
        // Takes the number between the last ':' and the first '}', which is the volume while the
        // JSON holds one entry: [{"code":69,"volume":12}] gives 12.
        return Integer.parseInt(json.substring(json.lastIndexOf(':') + 1, json.indexOf('}')));
    }

    @Test
    public void nothingRecordsWhenThePermissionIsDeclined() throws Exception {
        // Without prepareLive and with the permission declined, no sample may be read and no pcm
        // file may appear.
        flutter.call("startLive", null);
        answerPermission(PackageManager.PERMISSION_DENIED);
        Thread.sleep(100);
        assertEquals(0, fed[0]);
        assertFalse(new File(activity.getExternalFilesDir(null), "zenlevex/record_paino.pcm").exists());
    }
}
