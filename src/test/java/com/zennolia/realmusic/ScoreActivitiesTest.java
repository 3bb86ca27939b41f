/*
 * The score viewer and score report jobs: MainActivity's startPractice (PracticeStarter, after
 * MainActivity has started XSRMService) opens the activity of the play mode, which shows a
 * two-page score placed in the app's storage. The viewer follows the orientation sensor until it
 * is closed.
 */
package com.zennolia.realmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.raldenex.peilian.MainActivity;
import com.raldenex.peilian.R;
import com.zennolia.xsrmservice.practice.PracticeJobTest;
import com.zennolia.xsrmservice.practice.PracticeMarkView;
import com.zennolia.xsrmservice.practice.ScoreBaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScoreActivitiesTest {
    private MainActivity main;

    /** Book 3, piece 7: PracticeJobTest's score, four rows, two on each page, one right-hand note per row. */
    @Before
    public void placeScore() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PracticeJobTest.placeScore(PracticeJobTest.KEYS);
    }

    private Activity start(XSServiceEnums.PlayMode mode, String result) throws Exception {
        Activity activity = PracticeJobTest.startPractice(main, mode, result);
        for (int i = 0; i < 100 && rows(activity).size() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    private static List<ScoreBaseView> rows(Activity activity) {
        List<ScoreBaseView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<ScoreBaseView> found) {
        if (view instanceof ScoreBaseView) {
            found.add((ScoreBaseView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void scoreViewerShowsTheRowsAndBackFinishes() throws Exception {
        SensorManager sensors = main.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Activity viewer = start(XSServiceEnums.PlayMode.SCORE_VIEWER, null);
        assertEquals(ScoreViewerActivity.class, viewer.getClass());
        assertEquals(4, rows(viewer).size());
        assertEquals(1, shadowOf(sensors).getListeners().size());
        viewer.findViewById(R.id.btnBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
        // destroyed once it finishes, it no longer listens to the orientation sensor
        ((ScoreViewerActivity) viewer).onDestroy();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void reportDrawsTheResultMarks() throws Exception {
        // a long type-4 item (800 ms) on the third note, at level 2
        String result = "{\"book_id\":3,\"piece_id\":7,\"rm\":[{\"t\":4,\"b1\":2,\"d1\":2,\"d2\":800}]}";
        Activity report = start(XSServiceEnums.PlayMode.SCORE_PLAY_REPORT, result);
        assertEquals(ScoreReportActivity.class, report.getClass());
        List<ScoreBaseView> rows = rows(report);
        assertEquals(4, rows.size());
        Field marks = PracticeMarkView.class.getDeclaredField("bitmapMarks");
        marks.setAccessible(true);
        assertNull(marks.get(rows.get(0)));
        assertEquals(1, ((List<?>) marks.get(rows.get(2))).size());
        // its icon is about a note head (a staff space) wide, and drawn on its row, not cut off
        PracticeJobTest.Recorder canvas = new PracticeJobTest.Recorder();
        rows.get(2).draw(canvas);
        assertEquals(1, canvas.bitmaps.size());
        RectF icon = canvas.bitmaps.get(0);
        assertTrue("icon width " + icon.width(), icon.width() >= 3);
        assertTrue("icon " + icon, new RectF(0, 0, rows.get(2).getWidth(), rows.get(2).getHeight()).contains(icon));
    }

    @Test
    public void reportForAnotherPieceShowsTheErrorOnly() throws Exception {
        String result = "{\"book_id\":3,\"piece_id\":8,\"rm\":[]}";
        Activity report = start(XSServiceEnums.PlayMode.SCORE_PLAY_REPORT, result);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("全曲测评报告的教材或曲目与当前选择不一致", shadowOf(dialog).getMessage().toString());
        assertNull(((ScoreReportActivity) report).xsrmPracticeView);
        assertEquals(0, rows(report).size());
    }
}
