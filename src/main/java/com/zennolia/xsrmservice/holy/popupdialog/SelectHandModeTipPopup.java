/*
 * Shows a short-lived hint banner that fades its text from alpha 1.0 to 0.8 and calls a() when the
 * fade ends, so the banner stays up for exactly the animation's duration. One constructor takes
 * the duration, picks one of two background drawables by bgShape and toggles a suggestion line.
 * The other uses a caller-supplied drawable and a fixed 3000 ms duration. Only onAnimationEnd does
 * any work.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

public class SelectHandModeTipPopup extends BasePopupWindow {



    RelativeLayout topLayout;
    TextView hintText;
    TextView suggestionText;

    /**
     * @param context 上下文
     * @param delayMillis 显示时间
     * @param text 显示文字
     * @param bgShape 0-》黑色 其他-》主题色
     */
    public SelectHandModeTipPopup(Context context, int delayMillis, String text, int bgShape, boolean showSuggest) {
        super(context);
        topLayout = (RelativeLayout) b(R.id.layoutTop);
        hintText = (TextView) b(R.id.hands_mode_tip);
        suggestionText = (TextView) b(R.id.tvSuggestion);
        suggestionText.setVisibility(showSuggest ? View.VISIBLE : View.GONE);
        hintText.setText(text);
        // bgShape 0 selects r_000000_r90_90 and any other value selects sdk_main_color_r90_90;
        // getDrawable with a theme argument, here null, needs API level 21 or higher.
        topLayout.setBackground(context.getResources().getDrawable(bgShape == 0 ? R.drawable.r_000000_r90_90 : R.drawable.sdk_main_color_r90_90,null));
        ObjectAnimator txtAl = ObjectAnimator.ofFloat(hintText, "alpha", 1.0f, 0.8f);
        // delayMillis sets how long the banner stays, because a() runs only when this animation
        // ends.
        txtAl.setDuration(delayMillis);
        txtAl.start();

        txtAl.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A cancelled fade also arrives here, since Animator.cancel reports
                // onAnimationCancel and then onAnimationEnd.
                a();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    public SelectHandModeTipPopup(Context context, String text, Drawable drawable) {
        super(context);
        topLayout = (RelativeLayout) b(R.id.layoutTop);
        hintText = (TextView) b(R.id.hands_mode_tip);
        suggestionText = (TextView) b(R.id.tvSuggestion);
        // suggestionText is bound but not changed here, so its visibility is whatever the layout
        // declares.
        hintText.setText(text);
        topLayout.setBackground(drawable);
        ObjectAnimator txtAl = ObjectAnimator.ofFloat(hintText, "alpha", 1.0f, 0.8f);
        // Fixed three-second display time for this variant.
        txtAl.setDuration(3000);
        txtAl.start();

        txtAl.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                a();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }

    @Override
    public View g() {
        return a(R.layout.select_hand_mode_popup);
    }

}
