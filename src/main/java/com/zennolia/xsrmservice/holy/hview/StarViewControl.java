/*
 * The star layer of one score row (PracticeBoard creates one per row over the row's layout and
 * hands it to ScoreBaseView.setStarViewControl): holds the layout the row's stars are shown in.
 */
package com.zennolia.xsrmservice.holy.hview;

import android.widget.RelativeLayout;

public class StarViewControl {

    public final RelativeLayout layout;

    public StarViewControl(RelativeLayout layout) {
        this.layout = layout;
    }
}
