/*
 * DoodleLayout as BaseBoard sets it up (syncPages, setViewport): a finger stroke is recorded on
 * the overlay layer in page coordinates, and lifting the finger saves it to the page on the base
 * layer; a closed stroke lifted near its start is saved too, and a tap is not.
 */
package com.zennolia.xsrmservice.doodle;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoodleLayoutTest {

    private static void touch(DoodleLayout layout, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void recordsAStrokeAndSavesItOnLift() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DoodleLayout layout = new DoodleLayout(activity);
        layout.syncPages(Arrays.asList("page-1"));
        layout.setViewport(new Viewport(0, 100, 500, 600));
        DoodleView base = (DoodleView) layout.getChildAt(0);
        DoodleView overlay = (DoodleView) layout.getChildAt(1);

        touch(layout, MotionEvent.ACTION_DOWN, 10, 10);
        touch(layout, MotionEvent.ACTION_MOVE, 50, 50);
        touch(layout, MotionEvent.ACTION_MOVE, 90, 90);

        assertEquals(1, overlay.actions.size());
        DoodleAction stroke = overlay.actions.get(0);
        assertEquals(DoodleAction.DRAW_PEN, stroke.getType());
        List<List<Float>> points = stroke.getPoints();
        assertEquals(3, points.size());
        assertEquals(110f, points.get(0).get(2), 0f);        // shifted by the viewport's top
        assertEquals(10f, stroke.bounds.left, 0f);
        assertEquals(190f, stroke.bounds.bottom, 0f);

        touch(layout, MotionEvent.ACTION_UP, 90, 90);
        assertEquals(0, overlay.actions.size());
        assertEquals(1, base.actions.size());

        touch(layout, MotionEvent.ACTION_DOWN, 200, 200);
        touch(layout, MotionEvent.ACTION_MOVE, 260, 200);
        touch(layout, MotionEvent.ACTION_MOVE, 260, 260);
        touch(layout, MotionEvent.ACTION_MOVE, 203, 203);
        touch(layout, MotionEvent.ACTION_UP, 201, 201);
        assertEquals(2, base.actions.size());

        touch(layout, MotionEvent.ACTION_DOWN, 300, 300);
        touch(layout, MotionEvent.ACTION_UP, 301, 300);
        assertEquals(2, base.actions.size());
    }
}
