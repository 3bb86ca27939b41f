/*
 * The score viewer and score report jobs: MainActivity's startPractice (PracticeStarter, after
 * MainActivity has started XSRMService) opens the activity of the play mode, which shows a
 * two-page score placed in the app's storage.
 */
package com.zennolia.realmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.raldenex.peilian.MainActivity;
import com.raldenex.peilian.R;
import com.zennolia.xsrmservice.practice.PracticeMarkView;
import com.zennolia.xsrmservice.practice.ScoreBaseView;
import com.zennolia.xsrmservice.util.PathUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScoreActivitiesTest {
    private MainActivity main;

    /** Book 3, piece 7: four rows, two on each page, one right-hand note per row. */
    @Before
    public void placeScore() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = new File(PathUtils.getRootDir());
        dir.mkdirs();
        StringBuilder pages = new StringBuilder(), notes = new StringBuilder(), svg = new StringBuilder("<svg>");
        for (int row = 0; row < 4; row++) {
            String sep = row == 0 ? "" : ",";
            pages.append(sep).append("{\"s\":").append(row).append(",\"p\":").append(row / 2)
                    .append(",\"y\":").append(300 * (row % 2 + 1)).append(",\"h\":100}");
            notes.append(sep).append("{\"offset\":").append(row * 4).append(",\"d\":4,\"s\":").append(row)
                    .append(",\"m\":").append(row).append(",\"x\":200,\"r\":600,\"k\":[").append(39 + row).append("]}");
            svg.append("<g page=\"").append(row / 2).append("\" width=\"1500\" height=\"200\">")
                    .append("<path d=\"M0 60 H1500 M0 80 H1500 M0 100 H1500 M0 120 H1500 M0 140 H1500\"/>")
                    .append("<path class=\"note\" d=\"M200 100 C200 90 214 90 214 100 Z\"/></g>");
        }
        String json = "{\"scoreId\":\"7\",\"pageCount\":2,\"tempo\":90,\"pages\":[" + pages
                + "],\"right\":[" + notes + "]}";
        Files.write(new File(dir, "7.json").toPath(), json.getBytes("UTF-8"));
        Files.write(new File(dir, "7.svg").toPath(), (svg + "</svg>").getBytes("UTF-8"));
    }

    private Activity start(XSServiceEnums.PlayMode mode, String result) throws Exception {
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
        Activity activity = build(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        for (int i = 0; i < 100 && rows(activity).size() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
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
        Activity viewer = start(XSServiceEnums.PlayMode.SCORE_VIEWER, null);
        assertEquals(ScoreViewerActivity.class, viewer.getClass());
        assertEquals(4, rows(viewer).size());
        viewer.findViewById(R.id.btnBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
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
