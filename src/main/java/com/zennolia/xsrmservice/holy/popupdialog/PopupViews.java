/*
 * Builds the plain content of the popups that have no layout resource (AnaResultPopup,
 * EvaluationPopup, SelectPhrasePopup ...): a white rounded vertical panel, text lines and
 * buttons. A popup's g() returns panel(...); its constructor then adds lines and buttons to
 * (LinearLayout) getContentView().
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

class PopupViews {

    /**
     * Accent colour shared by button backgrounds and by the current-mode rows that ModeRows marks.
     */
    static final int MAIN_COLOR = Color.rgb(255, 132, 77);

    /**
     * Converts dp to device pixels and truncates, so 20 dp at density 2.0 gives 40 px and 12.5 dp
     * at density 1.5 gives 18 px.
     */
    static int dp(Context c, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    /**
     * Panels and buttons both take this 12 dp corner radius, so they look alike.
     */
    static GradientDrawable rounded(Context c, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, 12));
        return d;
    }

    static LinearLayout panel(Context c) {
        LinearLayout panel = new LinearLayout(c);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        int p = dp(c, 20);
        panel.setPadding(p, p, p, p);
        panel.setBackground(rounded(c, Color.WHITE));
        // Width is fixed at 300 dp while height wraps whatever lines and buttons the popup adds.
        panel.setLayoutParams(new ViewGroup.LayoutParams(dp(c, 300), ViewGroup.LayoutParams.WRAP_CONTENT));
        return panel;
    }

    /**
     * Returns the new line so callers can recolour it or make it clickable, as ModeRows and
     * SelectPhrasePopup do; it fills the panel's width and centres its text.
     */
    static TextView line(LinearLayout panel, CharSequence text, float sp) {
        TextView t = new TextView(panel.getContext());
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(Color.rgb(51, 51, 51));
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(panel.getContext(), 6), 0, dp(panel.getContext(), 6));
        panel.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }

    static TextView button(ViewGroup parent, CharSequence text, View.OnClickListener l) {
        Context c = parent.getContext();
        TextView b = new TextView(c);
        b.setText(text);
        b.setTextSize(16);
        b.setTextColor(Color.WHITE);
        b.setGravity(Gravity.CENTER);
        b.setBackground(rounded(c, MAIN_COLOR));
        b.setOnClickListener(l);
        // These default params suit a horizontal row: width 0 with weight 1 shares the row
        // equally, so two buttons in a row() each take half.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(c, 40), 1);
        // In a vertical panel the weight would act on height and width 0 would hide the button, so
        // it gets full width and a fixed 40 dp height instead.
        if (parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation() == LinearLayout.VERTICAL) {
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 40));
        }
        // A 6 dp margin on every side keeps neighbouring buttons apart.
        lp.setMargins(dp(c, 6), dp(c, 6), dp(c, 6), dp(c, 6));
        parent.addView(b, lp);
        return b;
    }

    /** A horizontal row for buttons, added to the panel. */
    static LinearLayout row(LinearLayout panel) {
        // Buttons passed this row through button() get the weighted, equal-width layout.
        LinearLayout row = new LinearLayout(panel.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
