/*
 * A popup panel inside a practice screen's layout (the tempo and hand-mode popups of
 * PracticeView). The owner builds view, adds it with alpha 0 and then calls toggle(), which
 * leaves it closed and sets animation to the opening animation; starting that animation on view
 * fades the panel in (sliding from above when down, from below otherwise) and marks it open.
 * toggle() on an open panel hides it again. reset() makes the next toggle() a closing one, as
 * after building.
 */
package com.zennolia.xsrmservice.practice;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class AnimatedPopup {
    public RelativeLayout view;
    public Animation animation;
    protected boolean down;
    protected boolean open = true;

    public AnimatedPopup(boolean down) {
        this.down = down;
    }

    public boolean isOpen() {
        return open;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public void reset() {
        if (view != null) {
            view.clearAnimation();
        }
        open = true;
    }

    public void toggle() {
        if (open) {
            open = false;
            if (view != null) {
                view.clearAnimation();
                view.setAlpha(0.0F);
            }
            animation = createOpenAnimation();
        } else {
            if (view != null) {
                view.startAnimation(animation != null ? animation : createOpenAnimation());
            }
        }
    }

    protected Animation createOpenAnimation() {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(0.0F, 1.0F));
        float from = down ? -0.2F : 0.2F;
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, 0.0F));
        set.setDuration(200);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                open = true;
                if (view != null) {
                    view.setAlpha(1.0F);
                }
            }

            @Override
            public void onAnimationEnd(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        return set;
    }
}
