/*
 * Small view animations of the practice screens: rotate (the selector arrows), shake (style 0
 * sideways, 1 up and down, by amount/10 px) and slide (direction 0 moves the view down by the
 * distance, out of sight; 1 brings it back).
 */
package com.zennolia.xsrmservice.ui.anim;

import android.animation.ObjectAnimator;
import android.view.View;

public class AnimUtil {

    public static void rotate(View view, long duration, float from, float to) {
        ObjectAnimator.ofFloat(view, "rotation", from, to).setDuration(duration).start();
    }

    public static void shake(View view, long duration, float amount, int style) {
        float d = amount / 10f;
        ObjectAnimator.ofFloat(view, style == 0 ? "translationX" : "translationY", 0, -d, d, -d, d, 0)
                .setDuration(duration).start();
    }

    public static void slide(View view, int duration, float distance, int direction) {
        float from = direction == 0 ? 0 : distance;
        float to = direction == 0 ? distance : 0;
        ObjectAnimator.ofFloat(view, "translationY", from, to).setDuration(duration).start();
    }
}
