/*
 * A score row (PracticeMarkView) that adds phrase labels above its notes; no board creates it.
 */
package com.zennolia.xsrmservice.practice;

import android.content.Context;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.score.Aligner;

/**
 * Score view that adds phrase labels to the parent layout.
 */
public class PhraseLabelView extends PracticeMarkView {

    public PhraseLabelView(Context ctx, int width, int system, Aligner aligner) {
        super(ctx, width, system, aligner);
    }

    /** Indicator width ratio for this view. */
    @Override
    protected double getIndicatorWidthRatio() {
        return 1.5;
    }

    /**
     * Add a phrase label at the given left margin. The text size is derived
     * from {@code staffHeight}.
     */
    @Override
    public void addLabel(double noteY, String label) {
        double textHeightPx = staffHeight / 3.0 / 1.5;

        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(-2, -2);
        lp.leftMargin = (int) noteY;
        lp.topMargin = (int) (labelTopOffset + textHeightPx / 2.0);

        TextView tv = new TextView(context);
        tv.setText(label);
        tv.setTextSize(0, (int) textHeightPx);
        tv.setTextColor(getResources().getColor(R.color.sdk_theme_main_color, null));
        tv.setBackground(getResources().getDrawable(R.drawable.h_phrase_label_bg, null));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(10, 5, 10, 5);

        parentLayout.addView(tv, lp);
    }

}
