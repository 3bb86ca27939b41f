/*
 * The tempo popup of the practice screens (TempoPracticeView.toggleTempoPopup,
 * PracticeScreen2.showTempoSelector): a hint image above a row of minus button, tempo text and
 * plus button. The screen owns the tempo: it hands the buttons its click, long-click and touch
 * listeners (setPlusButtonListeners / setMinusButtonListeners), writes the tempo into
 * getTempoText(), and themes the buttons. On show and on dismiss the
 * popup tells tempoChangeListener (showTempo / hideTempo) and dismissListener (onShow /
 * onDismiss), so the screen can turn its arrow and apply a changed tempo.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

public class ChangeTempoSelectorPopup extends BasePopupWindow {

    /**
     * Public fields the screen sets; notifyShown and onDismiss check each for null.
     */
    public SelectorListener tempoChangeListener;
    public PopupStateListener dismissListener;

    ImageView hintImage;
    LinearLayout tempoRow;
    ImageView minusButton;
    TextView tempoText;
    ImageView plusButton;

    /**
     * super() has already built the panel through g(), so the content view is the PopupViews panel
     * and can be cast to LinearLayout.
     */
    public ChangeTempoSelectorPopup(Context context) {
        super(context);
        LinearLayout panel = (LinearLayout) getContentView();
        panel.setBackground(null);
        hintImage = new ImageView(context);
        panel.addView(hintImage);
        // tempoRow must exist before button() is called, since button() adds each button to it;
        // the call order makes the row minus, text, plus from left to right.
        tempoRow = new LinearLayout(context);
        tempoRow.setGravity(Gravity.CENTER_VERTICAL);
        int size = PopupViews.dp(context, 40);
        minusButton = button(context, size);
        tempoText = new TextView(context);
        tempoText.setTextSize(24);
        tempoText.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 lets the text take all the row width the two buttons leave.
        tempoRow.addView(tempoText, new LinearLayout.LayoutParams(0, size, 1));
        plusButton = button(context, size);
        // Default white rounded row, which setTempoBackground replaces.
        tempoRow.setBackground(PopupViews.rounded(context, android.graphics.Color.WHITE));
        // The row is 240dp wide and 20dp taller than a button, e.g. 60dp for the 40dp buttons.
        panel.addView(tempoRow, new LinearLayout.LayoutParams(PopupViews.dp(context, 240), size + PopupViews.dp(context, 20)));
    }

    private ImageView button(Context context, int size) {
        ImageView b = new ImageView(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(PopupViews.MAIN_COLOR);
        b.setBackground(circle);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        // A quarter of the size on each side, 10dp for a 40dp button.
        lp.setMargins(size / 4, 0, size / 4, 0);
        tempoRow.addView(b, lp);
        return b;
    }

    public void setHintImage(int resId) {
        hintImage.setImageResource(resId);
    }

    /** The tempo row's background and the tempo text's colour. */
    public void setTempoBackground(Drawable background, int color) {
        tempoRow.setBackground(background);
        tempoText.setTextColor(color);
    }

    /**
     * Under Android's touch handling, a touch listener that returns true from its events keeps the
     * click and long-click listeners from firing.
     */
    public void setPlusButtonListeners(View.OnClickListener click, View.OnLongClickListener longClick, View.OnTouchListener touch) {
        plusButton.setOnClickListener(click);
        plusButton.setOnLongClickListener(longClick);
        plusButton.setOnTouchListener(touch);
    }

    public void setMinusButtonListeners(View.OnClickListener click, View.OnLongClickListener longClick, View.OnTouchListener touch) {
        minusButton.setOnClickListener(click);
        minusButton.setOnLongClickListener(longClick);
        minusButton.setOnTouchListener(touch);
    }

    public TextView getTempoText() {
        return tempoText;
    }

    public ImageView getPlusButton() {
        return plusButton;
    }

    public ImageView getMinusButton() {
        return minusButton;
    }

    @Override
    public void v() {
        super.v();
        // Listeners hear of the show only if the popup is showing after super.v(), so a show that
        // could not happen (no activity) is not reported.
        notifyShown();
    }

    @Override
    public void b(View anchor) {
        super.b(anchor);
        // Same check as in v(): a null anchor leaves the popup unshown and unreported.
        notifyShown();
    }

    private void notifyShown() {
        if (!c()) {
            return;
        }
        if (tempoChangeListener != null) {
            tempoChangeListener.showTempo();
        }
        if (dismissListener != null) {
            dismissListener.onShow();
        }
    }

    /**
     * Base hook run from the PopupWindow's dismiss callback, before any listener given through
     * b(e); the boolean results are not used.
     */
    @Override
    protected void onDismiss() {
        if (tempoChangeListener != null) {
            tempoChangeListener.hideTempo();
        }
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public View g() {
        return PopupViews.panel(getContext());
    }

    public interface PopupStateListener {
        boolean onShow();

        boolean onDismiss();
    }

    public interface SelectorListener {
        boolean showTempo();

        boolean hideTempo();
    }
}
