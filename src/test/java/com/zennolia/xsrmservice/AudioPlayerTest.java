/*
 * Accompaniment playback: an MP3 made here (JNIMp3Encode over jump3r) is decoded through
 * Mp3Decoder by AudioPlayer.load and played at tempo ratio 1 and 1.5 (SoundTouch time-stretch);
 * the decoded length follows the ratio and playback ends with message 12.
 */
package com.zennolia.xsrmservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zennolia.xsrmservice.decoder.Mp3Decoder;
import com.zennolia.xsrmservice.score.ProgressInfo;
import com.zennolia.xsrmservice.score.SampleBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    static final int RATE = 48000, FRAME = 1024;

    /** Collects what a pipeline part sends, from any thread (CaptureRecognitionTest uses it too). */
    public static class Collector extends Handler {
        public final List<Message> messages = Collections.synchronizedList(new ArrayList<>());

        public Collector() {
            super(Looper.getMainLooper());
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            messages.add(Message.obtain(msg));
            return true;
        }

        Message await(int what, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < end) {
                synchronized (messages) {
                    for (Message m : messages) if (m.what == what) return m;
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no message " + what);
        }
    }

    /** Two seconds of a 440 Hz tone, encoded to MP3. The file name ends in "." (see the README). */
    static File makeMp3() throws Exception {
        short[] pcm = new short[2 * RATE];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
        File file = new File(Files.createTempDirectory("mp3").toFile(), "tone.");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(JNIMp3Encode.encode(pcm, pcm.length));
            out.write(JNIMp3Encode.flush());
        }
        return file;
    }

    static void playAt(File mp3, float ratio) throws Exception {
        AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication());
        player.configure(RATE, 1, FRAME);
        Collector events = new Collector();
        player.handler = events;
        PieceConfig config = new PieceConfig();
        config.path = mp3.getAbsolutePath();
        config.bpm = 120;
        config.tempoRatio = ratio;
        SampleBuffer click = new SampleBuffer(new short[480], 0, 480, 1);
        assertTrue(player.load(config, click, click, click));
        assertEquals(Boolean.TRUE, events.await(10, 30000).obj);

        // blocks of the stretched music (the MP3's length over the ratio), plus two beats of silence
        double mp3Ms;
        try (FileInputStream in = new FileInputStream(mp3)) {
            mp3Ms = new Mp3Decoder(in).getTimeAt(mp3.length());
        }
        assertEquals(2000.0, mp3Ms, 100.0);
        double musicMs = mp3Ms / ratio;
        int expected = (int) (musicMs * RATE / 1000 / FRAME) - 1 + (int) (RATE * 60.0 / 120 * 2 / FRAME);
        assertEquals(expected, player.primaryBlocks.size(), 1);

        player.trackProgress = false;
        assertTrue(player.play());
        Message done = events.await(12, 30000);
        assertEquals(null, done.obj);
        ProgressInfo end = (ProgressInfo) events.await(3, 1000).obj;
        assertEquals(player.totalBlocks * (long) FRAME, end.samplePos);
        player.release();
    }

    @Test
    public void playsAnMp3AtTempoRatioOne() throws Exception {
        playAt(makeMp3(), 1.0f);
    }

    @Test
    public void playsAnMp3FasterAtTempoRatioOneAndAHalf() throws Exception {
        playAt(makeMp3(), 1.5f);
    }
}
