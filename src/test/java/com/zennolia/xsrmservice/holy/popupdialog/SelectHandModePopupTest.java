/*
 * SelectHandModePopup as PracticeScreen.showModeSelector opens it: its list shows one row per
 * phrase group, and a tap on a row's left-hand icon reports that group's left-hand pick mode and
 * label to the HandSelectListener and closes the popup.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.score.HandOption;
import com.zennolia.xsrmservice.ui.handitem.HandModeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SelectHandModePopupTest {

    /**
     * Builds a HandOption whose index holds the pick mode, so the mode passed to onSelect can be
     * traced back to the option it came from.
     */
    private static HandOption option(int pickMode) {
        HandOption o = new HandOption();
        o.index = pickMode;
        return o;
    }

    @Test
    public void listsGroupsAndReportsThePickedHand() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, List<HandOption>> groups = new LinkedHashMap<>();
        List<HandModeItem> items = new ArrayList<>();
        for (String title : new String[]{"第一乐句", "第二乐句"}) {
            // Each group's three options are numbered from ten times its position: the first group
            // gets 0, 1, 2 and the second 10, 11, 12, so the 11 asserted below is the second
            // group's middle option.
            groups.put(title, Arrays.asList(option(items.size() * 10), option(items.size() * 10 + 1), option(items.size() * 10 + 2)));
            HandModeItem item = new HandModeItem();
            item.title = title;
            // All three hand icons are made visible so the left-hand icon of a row can be tapped.
            item.rightVisible = item.leftVisible = item.bothVisible = true;
            items.add(item);
        }
        // Holds position, mode and label from the listener; an array lets the anonymous class
        // write to a local.
        final Object[] got = new Object[3];
        SelectHandModePopup popup = new SelectHandModePopup(activity, groups, items, new SelectHandModePopup.HandSelectListener() {
            @Override
            public void onSelect(int position, int mode, String label) {
                got[0] = position;
                got[1] = mode;
                got[2] = label;
            }
        });
        popup.d(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        popup.v();
        assertTrue(popup.c());

        RecyclerView list = (RecyclerView) popup.b(R.id.rec_hands_mode);
        // One row per group put into the map, so two groups give two rows.
        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("第二乐句", ((TextView) second.findViewById(R.id.title)).getText().toString());

        second.performClick();                       // expands the second group
        // The row is looked up again after the click, since expanding the group may rebind or
        // replace the child view.
        second = list.getChildAt(1);
        assertEquals(View.VISIBLE, second.findViewById(R.id.ll_show).getVisibility());
        second.findViewById(R.id.img_left).performClick();

        // The tapped row is the second, at position 1.
        assertEquals(1, got[0]);
        assertEquals(11, got[1]);
        // The label joins the group title and the left-hand text with a slash.
        assertEquals("第二乐句/左手练习", got[2]);
        // The tap writes the selection back into the caller's HandModeItem, not only into the
        // popup.
        assertTrue(items.get(1).leftSelected);
        assertFalse(popup.c());
    }
}
