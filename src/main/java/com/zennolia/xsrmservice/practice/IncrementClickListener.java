/*
 * Handles a click by flashing the clicked button and raising the count shown in a text view by
 * one, capped at 100.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;
import android.widget.TextView;

class IncrementClickListener implements View.OnClickListener {
    final ScorePracticeView panel;
    final TextView countView;

    IncrementClickListener(ScorePracticeView practiceView, TextView textView) {
        panel = practiceView;
        countView = textView;
    }

    @Override
    public void onClick(View view) {
        panel.showPressedEffect(view);
        int count = Integer.valueOf(countView.getText().toString());
        // At 100 the value is written back unchanged. Text that is not a number throws
        // NumberFormatException.
        if (count < 100) count++;
        countView.setText(String.valueOf(count));
    }
}
