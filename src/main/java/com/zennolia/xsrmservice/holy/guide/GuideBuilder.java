/*
 * Builds the guide overlay that the practice screens lay over the activity to point at one control
 * (the hand-mode or phrase selector): the target view, the darkness of the mask (alpha 0-255), the
 * corner radius and padding of the lit hole around the target. createGuide() gives the
 * GuideOverlay; show(activity) puts it up, dismiss() takes it down.
 */
package com.zennolia.xsrmservice.holy.guide;

import android.view.View;

public class GuideBuilder {

    View targetView;
    int alpha = 150;
    int corner;
    int padding;

    public GuideBuilder setTargetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    public GuideBuilder setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public GuideBuilder setHighTargetCorner(int corner) {
        this.corner = corner;
        return this;
    }

    public GuideBuilder setHighTargetPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public GuideOverlay createGuide() {
        return new GuideOverlay(this);
    }
}
