/*
 * The recognition service through its static facade, as the activities and practice views call
 * it: create, a recognition take on audio fed through Robolectric's AudioRecord up to the practice
 * result (a performance evaluation take, judged by SegmentPlanner), a test case saved and loaded
 * back (and replayed for one take), the licence check against the refusing stand-in server, and the
 * recording upload bookkeeping (rec_map) that drives the dispatcher.
 */
package com.zennolia.xsrmservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zennolia.xsrmservice.network.LicenceServer;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.AudioFrame;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.Fragment;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.ScoreProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Drives XSRMService through its static calls and checks what each call triggers. A PCM phrase is
 * fed through Robolectric's AudioRecord and scored against a range. A test case is saved and
 * loaded, then the next take replays it before the microphone is used again. Validation runs
 * against a local LicenceServer. Recording ids and upload status move a file through the app
 * delegate and the rec_map preferences. setUp creates the service for each test, and tearDown
 * destroys it and clears the audio source so no test sees another's input.
 */
@RunWith(RobolectricTestRunner.class)
public class XSRMServiceTest {
    static final int RATE = 48000;
    /**
     * Keys map to frequency as 440 * 2^((key - 48) / 12), as in phrase; for example, C4 = 39 gives
     * 440 * 2^(-9/12), about 261.6 Hz.
     */
    static final int C4 = 39, E4 = 43, G4 = 46;

    Application app;
    // held here: the service keeps its app delegate only weakly
    XSRMServiceAppDelegate delegate;

    static class Listener implements PracticeListener {
        /**
         * This is a synchronized set because await's lambda reads it while the service's callbacks
         * may still be adding keys.
         */
        final Set<Integer> keys = Collections.synchronizedSet(new TreeSet<>());
        final List<short[]> frames = new ArrayList<>();
        XSRMPracticeResult result;
        List<BeatEvent> events;

        @Override
        public void onBatchResult(BatchResult r) {
            keys.addAll(r.keys);
        }

        @Override
        public void onNoteEvent(Page page, boolean modified) {
            keys.addAll(page.keys);
        }

        @Override
        public void onPitchEvent(AudioFrame frame, double time) {
            frames.add(frame.samples);
        }

        @Override
        public void onPracticeResult(XSRMPracticeResult r) {
            result = r;
        }

        /**
         * Both this and onPracticeResult store the result, so whichever arrives last is what the
         * test reads.
         */
        @Override
        public void onPracticeFinished(XSRMPracticeResult r, List<BeatEvent> events, List<Page> pages) {
            this.events = events;
            result = r;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        XSRMService.create(app);
    }

    @After
    public void tearDown() {
        XSRMService.destroy();
        ShadowAudioRecord.clearSource();
    }

    /**
     * Polls up to 3000 times at 10 ms, about 30 s, idling the main looper each round so posted
     * callbacks run. A timeout does not fail here; the caller's assertions do. The last idle
     * drains callbacks posted after the condition became true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** C4, E4 and G4 struck half a second apart, then silence: 3 s of 16-bit PCM at 48 kHz. */
    static short[] phrase() {
        short[] pcm = new short[3 * RATE];
        int[] keys = {C4, E4, G4};
        for (int k = 0; k < keys.length; k++) {
            double f = 440.0 * Math.pow(2.0, (keys[k] - 48) / 12.0);
            // Notes start at 0.5, 1.0 and 1.5 s and each lasts up to one second, so they overlap;
            // the envelope has a 5 ms attack, a 0.5 s decay and a 50 ms fade at the end.
            int from = (int) ((0.5 + 0.5 * k) * RATE);
            for (int i = 0; i < RATE && from + i < pcm.length; i++) {
                double t = i / (double) RATE;
                double env = Math.min(1.0, t / 0.005) * Math.exp(-t / 0.5) * Math.min(1.0, (1.0 - t) / 0.05);
                double v = 0;
                // The first six harmonics are weighted by 1/h², so the second has a quarter of the
                // fundamental's amplitude.
                for (int h = 1; h <= 6; h++) v += Math.sin(2 * Math.PI * f * h * t) / (h * h);
                pcm[from + i] += (short) (0.25 * env * v * 32767);
            }
        }
        return pcm;
    }

    /**
     * The phrase played as a performance evaluation take against a range of the given keys, up
     * to its result.
     */
    Listener scoredTake(int... rangeKeys) throws Exception {
        short[] pcm = phrase();
        int[] pos = {0};
        // The source hands out phrase samples in order, then zeros, and sleeps 2 ms per read to
        // pace the capture; pos is an array so the anonymous class can advance it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++) buf[off + i] = pos[0] < pcm.length ? pcm[pos[0]++] : 0;
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Listener l = new Listener();
        XSRMService.setListener(l);
        XSRMService.setModes(XSServiceEnums.PerformMode.MUSIC_PERFORM_AI.ordinal(), XSServiceEnums.PerformMode.MUSIC_PERFORM_AI.ordinal());
        // the range scored for the right hand (hand bit 1, the interval's first side): one interval
        // per key of the phrase, each with a left-hand key an octave up that is not played
        List<Interval> range = new ArrayList<>();
        for (int key : rangeKeys) {
            Interval interval = new Interval(false);
            interval.leftSide = new Fragment();
            interval.leftSide.profile = new ScoreProfile();
            interval.leftSide.ids.add(key);
            interval.rightSide = new Fragment();
            interval.rightSide.profile = new ScoreProfile();
            interval.rightSide.ids.add(key + 12);
            range.add(interval);
        }
        // After scoreRange succeeds, the service must already be ready, hold a score and be
        // recognizing, which means capture runs without any further call.
        assertTrue(XSRMService.scoreRange(new Aligner(), range, 1, 0));
        assertTrue(XSRMService.isReady());
        assertTrue(XSRMService.hasScore());
        assertTrue(XSRMService.isRecognizingState());
        // The take is stopped only after the whole phrase has been read and all three keys have
        // been reported; the result then arrives asynchronously.
        await(() -> pos[0] >= pcm.length && l.keys.containsAll(List.of(C4, E4, G4)));
        assertTrue(XSRMService.stopAndFlush(false));
        await(() -> l.result != null);
        assertTrue(l.keys.containsAll(List.of(C4, E4, G4)));
        assertNotNull(l.result);
        assertTrue(l.result.end_time >= l.result.start_time);
        // Once the result is in, the recognizing state must have ended.
        assertFalse(XSRMService.isRecognizingState());
        return l;
    }

    @Test
    public void recognitionTakeReportsKeysAndResult() throws Exception {
        Listener l = scoredTake(C4, E4, G4);
        // the planner's figures: every note in place, the start and end marks only
        for (double measure : new double[]{l.result.completeness, l.result.pitch_accuracy, l.result.beat_accuracy,
                l.result.continuity, l.result.total_score}) {
            assertEquals(100.0, measure, 0.0);
        }
        assertEquals(2, l.events.size());
        assertEquals(2, l.result.rm.size());
        // The second mark's b1 must be 2.
        assertEquals(2, l.result.rm.get(1).b1);
    }

    @Test
    public void aTakeTheRangeDoesNotFollowKeepsItsFiguresAndHasNoMarks() throws Exception {
        // each key of the range a semitone above the one played: no page matches, no plan is made
        Listener l = scoredTake(C4 + 1, E4 + 1, G4 + 1);
        // The take still ends with error 0 and a result object, but with zero score and zero
        // completeness.
        assertEquals(0, l.result.error);
        assertEquals(0.0, l.result.total_score, 0.0);
        assertEquals(0, l.result.completeness);
        assertTrue(l.events.isEmpty() && l.result.rm.isEmpty());
    }

    @Test
    public void savedCaseLoadsBackAndReplays() throws Exception {
        // The data directory is created first because saveScore writes the case there.
        new File(XSRMService.getDataDir()).mkdirs();
        List<AudioFrame> frames = new ArrayList<>();
        short[] pcm = phrase();
        // Ten frames of blockSize / 2 samples are cut from 0.5 s, where C4 begins, and stamped 40
        // ms apart.
        for (int i = 0; i < 10; i++) {
            short[] s = new short[AudioConfig.blockSize / 2];
            System.arraycopy(pcm, RATE / 2 + i * s.length, s, 0, s.length);
            frames.add(new AudioFrame(s, i * 40L));
        }
        XSRMService.setInstrumentMode(XSServiceEnums.InstrumentType.XS_Acoustic_Piano_POST.ordinal());
        assertTrue(XSRMService.saveScore("XSRM_1_t.xml", "XSRM_1_t.wav", frames));
        // The case is saved under POST and the mode is then switched to REAL, so loadScore
        // restoring POST shows that the instrument mode travels with the case.
        XSRMService.setInstrumentMode(XSServiceEnums.InstrumentType.XS_Acoustic_Piano_REAL.ordinal());

        assertTrue(XSRMService.loadScore("XSRM_1_t.xml"));
        assertEquals(XSServiceEnums.InstrumentType.XS_Acoustic_Piano_POST.ordinal(), XSRMService.getInstrumentMode());
        // the next take plays the loaded case instead of the microphone
        Listener l = new Listener();
        XSRMService.setListener(l);
        assertTrue(XSRMService.hasScore());
        await(() -> l.result != null);
        // The replay must deliver exactly the saved frames, in order, to onPitchEvent.
        assertEquals(frames.size(), l.frames.size());
        for (int i = 0; i < frames.size(); i++) assertTrue(java.util.Arrays.equals(frames.get(i).samples, l.frames.get(i)));
        // the take after it listens to the microphone again
        int[] read = {0};
        // This source only counts the samples requested, pausing 2 ms per read with parkNanos.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                read[0] += size;
                LockSupport.parkNanos(2_000_000);
                return size;
            }
        });
        // hasScore starts the next take, which must read from this microphone source rather than
        // from the loaded case.
        assertTrue(XSRMService.hasScore());
        await(() -> read[0] > 0);
        assertTrue(read[0] > 0);
    }

    @Test
    public void validateIsRefusedByTheLicenceServer() throws Exception {
        LicenceServer server = new LicenceServer();
        // Port 0 lets the server choose a free port, which start returns and the property then
        // points validate at.
        int port = server.start(0);
        System.setProperty("xsrm.validate.host", "localhost:" + port);
        String[] answer = new String[2];
        try {
            XSRMService.validate("user-1", new XSValidateListener() {
                @Override
                public void onSuccess(String userCode) {
                    answer[0] = userCode;
                }

                @Override
                public void onFailure(String message) {
                    answer[1] = message;
                }
            });
            await(() -> answer[0] != null || answer[1] != null);
        } finally {
            // This runs even if await gives up, so the server and the property never outlive the
            // test.
            server.stop();
            System.clearProperty("xsrm.validate.host");
        }
        assertEquals(null, answer[0]);
        // The failure message must mention both the refusal and the user id, and no validated
        // state may be kept.
        assertTrue(answer[1], answer[1].contains("refused") && answer[1].contains("user-1"));
        assertFalse(XSRMService.isValidated());
    }

    @Test
    public void recordingIdsAndUploadDriveTheDispatcher() throws Exception {
        File rec = new File(XSRMService.getRecDir());
        rec.mkdirs();
        // The file's name starts with 5_, the second id given to setRecordingIds below.
        File take = new File(rec, "5_take.mid");
        take.createNewFile();
        Object[][] upload = new Object[1][];
        delegate = (taskId, recordId, fileName, filePath) -> upload[0] = new Object[]{taskId, recordId, fileName};
        XSRMService.setAppDelegate(delegate);

        // setRecordingIds(7, 5) must lead the dispatcher to call the delegate with task id 5,
        // record id 7 and the file name, and to store rem_7 = 1 in rec_map.
        XSRMService.setRecordingIds(7, 5);
        await(() -> upload[0] != null);
        assertEquals(5L, upload[0][0]);
        assertEquals(7L, upload[0][1]);
        assertEquals("5_take.mid", upload[0][2]);
        SharedPreferences recMap = app.getSharedPreferences("rec_map", 0);
        assertEquals(1, recMap.getInt("rem_7", -1));

        // Marking record 7 as uploaded must delete the file and remove rem_7, and leave no res_5
        // entry.
        XSRMService.setRecordingUploaded(7);
        await(() -> !take.exists() && !recMap.contains("rem_7"));
        assertFalse(take.exists());
        assertFalse(recMap.contains("res_5"));
    }
}
