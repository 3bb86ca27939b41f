/*
 * CompleteOnePopup as the note-learning screen opens it after a phrase: its "next" button counts
 * down once a second and, at zero, picks "next" (choice 1) by itself and closes.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompleteOnePopupTest {

    @Test
    public void countsNextDownAndChoosesItAtZero() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> choices = new ArrayList<>();
        CompleteOnePopup popup = new CompleteOnePopup(activity, "第一乐句已完成", new CompleteOnePopup.OneChoiceListener() {
            @Override
            public void onChoice(int choice) {
                choices.add(choice);
            }
        });
        popup.d(Gravity.CENTER);
        popup.v();
        TextView next = (TextView) popup.b(R.id.to_up);

        for (int left = 4; left >= 1; left--) {
            tick();
            assertEquals("下一步(" + left + "s)", next.getText().toString());
            assertTrue(choices.isEmpty());
        }
        tick();
        assertEquals(1, choices.size());
        assertEquals(1, (int) choices.get(0));
        assertFalse(popup.c());
    }

    // The popup's Timer ticks on its own thread each second and posts to the main looper.
    private static void tick() throws InterruptedException {
        Thread.sleep(1000);
        long end = System.currentTimeMillis() + 2000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end && !shadowOf(Looper.getMainLooper()).isIdle());
    }
}
