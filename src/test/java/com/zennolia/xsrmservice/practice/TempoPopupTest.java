/*
 * The tempo popup as TempoPracticeView opens it (a tap on its tempo control, layoutBase): the
 * popup's plus and minus buttons move the screen's tempo one step at a time and stop at the tempo
 * bounds, and the popup shows the tempo.
 */
package com.zennolia.xsrmservice.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.holy.popupdialog.ChangeTempoSelectorPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TempoPopupTest {

    @Test
    public void plusAndMinusKeepTheTempoInItsBounds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        TempoPracticeView view = new TempoPracticeView(activity);
        view.setLessonIds(3, 12);
        view.initMetrics(layout);
        layout.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.minTempo = 30;
        view.maxTempo = 120;
        view.tempo = 119;

        view.layoutBase.performClick();
        ChangeTempoSelectorPopup popup = view.tempoPopup;
        assertTrue(popup.c());
        popup.getPlusButton().performClick();
        popup.getPlusButton().performClick();
        assertEquals(120, view.tempo);
        assertEquals("120", popup.getTempoText().getText().toString());

        view.tempo = 31;
        popup.getMinusButton().performClick();
        popup.getMinusButton().performClick();
        assertEquals(30, view.tempo);
        assertEquals("30", popup.getTempoText().getText().toString());
    }
}
