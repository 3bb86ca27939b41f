/*
 * The help menu of ScorePracticeView: three rows, each with its icon from icons[0..2], that call
 * the Callback's onExplanationSelected, onGuideSelected and onNotationSelected and close the
 * menu.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

public class Helppopup extends BasePopupWindow {

    /**
     * icons needs at least three entries, one per row, and callback must not be null, as it is
     * called unchecked.
     */
    public Helppopup(Activity activity, final Callback callback, int[] icons) {
        super(activity);
        LinearLayout panel = (LinearLayout) getContentView();
        String[] labels = {"标注说明", "新手引导", "音符示意"};
        for (int i = 0; i < labels.length; i++) {
            // Copy of the loop index for the click listener to select the callback.
            final int item = i;
            TextView row = PopupViews.line(panel, labels[i], 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablePadding(PopupViews.dp(activity, 8));
            // icons[i] is the row's left drawable; 0 there means no icon.
            row.setCompoundDrawablesWithIntrinsicBounds(icons[i], 0, 0, 0);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu closes before the callback runs.
                    a();
                    if (item == 0) {
                        callback.onExplanationSelected();
                    } else if (item == 1) {
                        callback.onGuideSelected();
                    } else {
                        callback.onNotationSelected();
                    }
                }
            });
        }
    }

    @Override
    public View g() {
        return PopupViews.panel(getContext());
    }

    /**
     * Method order here differs from the row order: row 1 calls onGuideSelected, row 2
     * onNotationSelected.
     */
    public interface Callback {
        void onExplanationSelected();

        void onNotationSelected();

        void onGuideSelected();
    }
}
