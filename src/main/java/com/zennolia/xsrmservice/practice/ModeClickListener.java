/*
 * Forwards any click to the tempo panel's decrease handler, always passing the panel's ivSubtract
 * view rather than the clicked view.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ModeClickListener implements View.OnClickListener {
    final TempoPracticeView panel;

    ModeClickListener(TempoPracticeView tempoView) {
        panel = tempoView;
    }

    @Override
    public void onClick(View view) {
        panel.onDecreaseClick(panel.ivSubtract);
    }
}
