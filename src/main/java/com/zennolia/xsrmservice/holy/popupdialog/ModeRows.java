/*
 * Rows of modes for SelectModlePopup and SelectModleStuPopup: one row per mode number (1 标准模式,
 * 2 严格模式, 3 曲谱模式, 4 图片模式), the current ones marked in the main colour. A tap tells the
 * ModeSelectListener the row's mode and closes the popup.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.ui.callback.ModeSelectListener;

import java.util.List;

class ModeRows {

    static final String[] NAMES = {"", "标准模式", "严格模式", "曲谱模式", "图片模式"};

    static void fill(final BasePopupWindow popup, LinearLayout panel, List<Integer> modes, List<Integer> current, final ModeSelectListener[] listener) {
        panel.removeAllViews();
        PopupViews.line(panel, "模式选择", 20);
        for (final Integer mode : modes) {
            TextView row = PopupViews.line(panel, NAMES[mode], 16);
            if (current.contains(mode)) {
                row.setTextColor(PopupViews.MAIN_COLOR);
            } else {
                row.setTextColor(Color.GRAY);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.a();
                    if (listener[0] != null) {
                        listener[0].onModeSelected(mode);
                    }
                }
            });
        }
    }
}
