/*
 * Handles a long press, when tempo changes are allowed, by starting the panel's repeated tempo
 * decrease once and consuming the event.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class PanelLongClickListener implements View.OnLongClickListener {
    final TempoPracticeView panel;

    PanelLongClickListener(TempoPracticeView tempoView) {
        panel = tempoView;
    }

    @Override
    public boolean onLongClick(View view) {
        if (!panel.isTempoChangeAllowed()) return false;

        // longPressing prevents a second repeat loop. RecordTouchListener clears it on release.
        if (!panel.longPressing) {
            panel.longPressing = true;
            panel.decreaseTempoRepeatedly();
        }
        return true;
    }
}
