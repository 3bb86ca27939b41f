/*
 * Recording upload bookkeeping in rec_map: a recording whose state is 0 (as setRecordingIds writes
 * it) is asked for upload with message 28 and marked 1; state 2 (setRecordingUploaded) deletes the
 * file and both keys. A recording that fails to convert doesn't stop later scans.
 */
package com.zennolia.xsrmservice.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zennolia.xsrmservice.AppConfig;
import com.zennolia.xsrmservice.XSRMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConvertThreadTest {

    /** A thread whose messages to the service (from any thread) are kept in sent. */
    private static ConvertThread threadSendingTo(List<Message> sent) {
        ConvertThread thread = new ConvertThread(RuntimeEnvironment.getApplication());
        // Handler sends its messages through sendMessageAtTime, so overriding it catches them;
        // each is copied with Message.obtain because the sender may recycle it, and none reaches
        // the main looper.
        thread.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                sent.add(Message.obtain(msg));
                return true;
            }
        });
        return thread;
    }

    @Test
    public void uploadStatesDriveTheRecordingMap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Pointing deviceId at a new temporary folder gives each test an empty recording folder,
        // which mkdirs must create.
        AppConfig.deviceId = Files.createTempDirectory("docs").toString();
        File dir = new File(XSRMService.getRecDir());
        assertTrue(dir.mkdirs());
        // The name starts with 42, which matches the key res_42; that key maps to 7, and rem_7
        // holds the upload state.
        File recording = new File(dir, "42_piece.mid");
        assertTrue(recording.createNewFile());
        SharedPreferences map = context.getSharedPreferences("rec_map", Context.MODE_PRIVATE);
        map.edit().putLong("res_42", 7L).putInt("rem_7", 0).apply();

        List<Message> sent = new CopyOnWriteArrayList<>();
        ConvertThread thread = threadSendingTo(sent);
        thread.scanCacheDir();
        assertEquals(1, sent.size());
        assertEquals(28, sent.get(0).what);
        // The message carries the id from the name, the value mapped to it, the file name and the
        // full path.
        assertArrayEquals(new Object[]{42L, 7L, "42_piece.mid", recording.getPath()}, (Object[]) sent.get(0).obj);
        // State 1 means asked for, so a later scan doesn't send this recording again.
        assertEquals(1, map.getInt("rem_7", -1));

        map.edit().putInt("rem_7", 2).apply();
        thread.scanCacheDir();
        // Still one message: with state 2 the scan sends nothing and clears the file and both
        // keys.
        assertEquals(1, sent.size());
        assertFalse(recording.exists());
        assertFalse(map.contains("res_42"));
        assertFalse(map.contains("rem_7"));
    }

    @Test
    public void aFileThatFailsToConvertLeavesTheThreadScanning() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.deviceId = Files.createTempDirectory("docs").toString();
        File dir = new File(XSRMService.getRecDir());
        assertTrue(dir.mkdirs());
        List<Message> sent = new CopyOnWriteArrayList<>();
        ConvertThread thread = threadSendingTo(sent);
        // its output can't be written: the recording's path is a folder
        ConvertThread.ConvertTask broken = new ConvertThread.ConvertTask(5L);
        broken.fileName = "5_piece";
        broken.filePath = Files.createDirectory(new File(dir, "5_piece").toPath()).toString();
        // The broken task is queued before start, so the thread meets it first.
        thread.queue.add(broken);
        thread.start();
        try {
            Thread.sleep(500);
            assertTrue(new File(dir, "42_piece.mid").createNewFile());
            // commit rather than apply, so the keys are stored before the scan runs on the thread.
            context.getSharedPreferences("rec_map", Context.MODE_PRIVATE).edit().putLong("res_42", 7L).putInt("rem_7", 0).commit();
            thread.requestScan();
            // Polls for up to 100 × 100 ms, about 10 s.
            for (int i = 0; i < 100 && sent.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, sent.size());
            assertEquals(28, sent.get(0).what);
        } finally {
            // quit sits in finally so the thread stops even when an assertion fails.
            thread.quit();
        }
    }
}
