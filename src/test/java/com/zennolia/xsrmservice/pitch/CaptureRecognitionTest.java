/*
 * Live note detection through the capture path: a synthesised piano-like phrase (C4, E4, G4, then
 * the chord C4-E4-G4) is fed frame by frame to PeakDetector, whose blocks reach the Recognizer
 * through ProcessingHandler; REAL mode reports the keys as BatchResults (message 24), POST mode with
 * recording on (PitchDetector) as Pages (messages 25/27). Each key from C4 to C8 played alone is
 * reported as itself.
 */
package com.zennolia.xsrmservice.pitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.zennolia.xsrmservice.AudioConfig;
import com.zennolia.xsrmservice.AudioPlayerTest;
import com.zennolia.xsrmservice.BatchResult;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.audio.PeakDetector;
import com.zennolia.xsrmservice.audio.ProcessingHandler;
import com.zennolia.xsrmservice.interpreter.Interpreter;
import com.zennolia.xsrmservice.pitch2.PitchDetector;
import com.zennolia.xsrmservice.pitch2.RecogEngine;
import com.zennolia.xsrmservice.score.AudioFrame;
import com.zennolia.xsrmservice.score.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class CaptureRecognitionTest {
    static final int RATE = 48000;
    /**
     * Keys are numbered with 48 as 440 Hz (see addNote), so C4, E4 and G4 lie 9, 5 and 3 semitones
     * below it.
     */
    static final int C4 = 39, E4 = 43, G4 = 46;

    static void addNote(float[] pcm, double startSec, double seconds, int key) {
        // Equal-tempered frequency: key 39 gives 440 × 2^(-9/12) ≈ 261.6 Hz.
        double f = 440.0 * Math.pow(2.0, (key - 48) / 12.0);
        // Seconds become sample indices: a note at 0.6 s starts at sample 28800.
        int from = (int) (startSec * RATE);
        int n = (int) (seconds * RATE);
        // Samples past the buffer's end are skipped, so a note running beyond it is cut short.
        for (int i = 0; i < n && from + i < pcm.length; i++) {
            double t = i / (double) RATE;
            // 5 ms attack, exponential decay, 50 ms release at the end
            double env = Math.min(1.0, t / 0.005) * Math.exp(-t / 0.5) * Math.min(1.0, (seconds - t) / 0.05);
            double v = 0;
            // Six harmonics weighted 1/h², so the second is a quarter and the sixth a thirty-sixth
            // of the fundamental.
            for (int h = 1; h <= 6; h++) v += Math.sin(2 * Math.PI * f * h * t) / (h * h);
            // Samples are added rather than assigned, so overlapping notes mix, as the chord's
            // three notes do.
            pcm[from + i] += (float) (0.25 * env * v);
        }
    }

    /** 0.6 s of silence, C4, E4, G4 half a second apart, the chord at 2.1 s, silence to 4 s. */
    static List<AudioFrame> phrase() {
        // Four seconds of mono samples, 192000 in all.
        float[] pcm = new float[4 * RATE];
        addNote(pcm, 0.6, 1.0, C4);
        addNote(pcm, 1.1, 1.0, E4);
        addNote(pcm, 1.6, 1.0, G4);
        for (int key : new int[]{C4, E4, G4}) addNote(pcm, 2.1, 1.0, key);
        return frames(pcm);
    }

    static List<AudioFrame> frames(float[] pcm) {
        int frame = AudioConfig.blockSize / 2;
        List<AudioFrame> frames = new ArrayList<>();
        // Trailing samples too few to fill a frame are dropped.
        for (int start = 0; start + frame <= pcm.length; start += frame) {
            short[] s = new short[frame];
            for (int i = 0; i < frame; i++) s[i] = (short) (pcm[start + i] * 32767);
            // Timestamps are in milliseconds from 1000: the frame starting at sample 48000 is
            // stamped 2000.
            frames.add(new AudioFrame(s, 1000L + start * 1000L / RATE));
        }
        return frames;
    }

    static List<Message> run(XSServiceEnums.InstrumentType mode, boolean recording) throws Exception {
        return run(mode, recording, phrase());
    }

    static List<Message> run(XSServiceEnums.InstrumentType mode, boolean recording, List<AudioFrame> frames) throws Exception {
        Recognizer recognizer = new Recognizer(new Interpreter(ByteBuffer.allocate(0), null), new RecogEngine());
        recognizer.setMode(mode);
        recognizer.setRecording(recording);
        recognizer.setSampleRate(RATE);
        AudioPlayerTest.Collector out = new AudioPlayerTest.Collector();
        recognizer.setHandler(out);
        // The recogniser is started before any block can reach it through the handler.
        recognizer.start();

        ProcessingHandler blocks = new ProcessingHandler();
        blocks.setCallback(recognizer);
        PeakDetector detector = new PeakDetector(1000);
        detector.setResultHandler(blocks);
        detector.start();
        for (AudioFrame f : frames) detector.enqueue(f);
        // Marking the last frame as the end lets the detector thread finish, which the loop below
        // waits for.
        detector.setEndFrame(frames.get(frames.size() - 1));
        // Idles the main looper in 10 ms steps while the detector runs, so whatever it posts there
        // is handled; the idle after the loop handles what it posted last.
        while (detector.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // a last silent frame marks the end of the recogniser's queue
        AudioFrame last = new AudioFrame(new short[AudioConfig.blockSize / 2], 0);
        recognizer.setEndFrame(last);
        recognizer.enqueue(last);
        // Waits at most 60 s; if the recogniser is still running, whatever messages have arrived
        // so far are returned.
        recognizer.join(60000);
        // A copy, so the list returned does not change if messages arrive afterwards.
        return new ArrayList<>(out.messages);
    }

    @Test
    public void realModeReportsThePlayedKeys() throws Exception {
        List<Set<Integer>> batches = new ArrayList<>();
        for (Message m : run(XSServiceEnums.InstrumentType.XS_Acoustic_Piano_REAL, false)) {
            // Keys go into a TreeSet so the comparison ignores order; Set equality compares
            // contents, so it matches Set.of.
            if (m.what == 24) batches.add(new TreeSet<>(((BatchResult) m.obj).keys));
        }
        // Four batches in order: one for each single note and one for the chord.
        assertEquals(Arrays.asList(Set.of(C4), Set.of(E4), Set.of(G4), new TreeSet<>(Set.of(C4, E4, G4))), batches);
    }

    @Test
    public void eachKeyFromC4ToC8AloneIsHeardAsItself() throws Exception {
        // keys 39..87 one at a time: 0.4 s each, 0.3 s apart
        List<Set<Integer>> played = new ArrayList<>();
        // 0.5 + 49 × 0.7 = 34.8 s, or 1670400 samples; the last note starts at 34.1 s and ends at
        // 34.5 s.
        float[] pcm = new float[(int) ((0.5 + 49 * 0.7) * RATE)];
        for (int key = 39; key <= 87; key++) {
            // Notes start 0.7 s apart and last 0.4 s, leaving 0.3 s of silence between them.
            addNote(pcm, 0.5 + (key - 39) * 0.7, 0.4, key);
            played.add(Set.of(key));
        }
        List<Set<Integer>> batches = new ArrayList<>();
        for (Message m : run(XSServiceEnums.InstrumentType.XS_Acoustic_Piano_REAL, false, frames(pcm))) {
            if (m.what == 24) batches.add(new TreeSet<>(((BatchResult) m.obj).keys));
        }
        // Exactly 49 batches, one per key, in the order played.
        assertEquals(played, batches);
    }

    @Test
    public void postModeReportsPagesWithMeasuredNotes() throws Exception {
        List<Set<Integer>> pages = new ArrayList<>();
        int measured = 0;
        for (Message m : run(XSServiceEnums.InstrumentType.XS_Acoustic_Piano_POST, true)) {
            if (m.what == 25 || m.what == 27) {
                Page page = (Page) m.obj;
                pages.add(new TreeSet<>(page.keys));
                for (int key : page.keys) {
                    // Each key's note is read from the page's first frame.
                    PitchDetector.PitchNote note = page.frames.get(0).notes.get(key);
                    // a note PitchDetector measured replaces the table estimate (selected false)
                    if (!note.selected) {
                        measured++;
                        double f = 440.0 * Math.pow(2.0, (key - 48) / 12.0);
                        // A 3% tolerance: for C4 it is about ±7.8 Hz, less than the 15.6 Hz gap up
                        // to the next key.
                        assertEquals(f, note.frequency, f * 0.03);
                    }
                }
            }
        }
        // At least one note must be measured; otherwise the frequency check above would never run.
        assertTrue(measured > 0);
        // Pages follow the same sequence as the batches in REAL mode.
        assertEquals(Arrays.asList(Set.of(C4), Set.of(E4), Set.of(G4), new TreeSet<>(Set.of(C4, E4, G4))), pages);
    }
}
