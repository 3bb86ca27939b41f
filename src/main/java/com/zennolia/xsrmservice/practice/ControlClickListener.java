/*
 * Forwards any click to the tempo panel's increase handler, always passing the panel's ivPlus view
 * rather than the clicked view.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ControlClickListener implements View.OnClickListener {
    final TempoPracticeView panel;

    ControlClickListener(TempoPracticeView tempoView) {
        panel = tempoView;
    }

    @Override
    public void onClick(View view) {
        panel.onIncreaseClick(panel.ivPlus);
    }
}
