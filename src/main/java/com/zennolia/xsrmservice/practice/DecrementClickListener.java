/*
 * Handles a click by flashing the clicked button and lowering the number shown in a text view by
 * one, never below one.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;
import android.widget.TextView;

class DecrementClickListener implements View.OnClickListener {
    final ScorePracticeView panel;
    final TextView countView;

    DecrementClickListener(ScorePracticeView practiceView, TextView textView) {
        panel = practiceView;
        countView = textView;
    }

    @Override
    public void onClick(View view) {
        panel.showPressedEffect(view);
        // Text that is not an integer throws NumberFormatException. A value of 1 is written back
        // unchanged.
        int count = Integer.valueOf(countView.getText().toString());
        if (count > 1) count--;
        countView.setText(String.valueOf(count));
    }
}
