/*
 * Handles a click by dismissing a dialog and removing the given image view's entry from the
 * panel's viewStates, without applying any value.
 */
package com.zennolia.xsrmservice.practice;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

class DialogCloseListener implements View.OnClickListener {
    final ScorePracticeView panel;
    final AlertDialog dialog;
    final ImageView imageView;

    DialogCloseListener(ScorePracticeView practiceView, AlertDialog aled, ImageView imageView) {
        panel = practiceView;
        dialog = aled;
        this.imageView = imageView;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        panel.viewStates.remove(imageView);
    }
}
