/*
 * Slides a bar out of sight or back (ScorePracticeView's toolbar toggle): direction 0 out to the
 * left, 1 back in from the left, 2 out to the top, 3 back in from the top, by the view's own size.
 */
package com.zennolia.xsrmservice.anim.view;

import android.animation.ObjectAnimator;
import android.view.View;

public class SlideAnimator {

    public static void animate(View view, long duration, int direction) {
        boolean vertical = direction >= 2;
        boolean in = direction % 2 == 1;
        float size = vertical ? view.getHeight() : view.getWidth();
        ObjectAnimator.ofFloat(view, vertical ? "translationY" : "translationX", in ? -size : 0, in ? 0 : -size)
                .setDuration(duration).start();
    }
}
