/*
 * Handles a click by dismissing the count dialog and dropping the image view's entry from the
 * panel's viewStates. It then applies the number in the text view as the total play count.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class DialogConfirmListener implements View.OnClickListener {
    final ScorePracticeView panel;
    final AlertDialog dialog;
    final ImageView imageView;
    final TextView countView;

    DialogConfirmListener(ScorePracticeView practiceView, AlertDialog aled, ImageView imageView, TextView textView) {
        panel = practiceView;
        dialog = aled;
        this.imageView = imageView;
        countView = textView;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        panel.viewStates.remove(imageView);

        // Parsing happens after dismissal, so text that is not a number throws
        // NumberFormatException once the dialog is already closed.
        int count = Integer.valueOf(countView.getText().toString());
        panel.setTotalPlayCount(count);
    }
}
