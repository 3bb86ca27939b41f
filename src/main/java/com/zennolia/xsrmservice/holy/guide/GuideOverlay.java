/*
 * The guide overlay a GuideBuilder makes: a view over the whole activity, dark at the builder's
 * alpha except a rounded hole (corner radius, padding) over the target view. show(activity) adds
 * it to the activity's decor view; dismiss() or a tap on it removes it.
 */
package com.zennolia.xsrmservice.holy.guide;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

public class GuideOverlay {

    private final GuideBuilder config;
    /**
     * Non-null exactly while the mask is up: show() sets it and dismiss() clears it, so a second
     * show() while shown, or a show() with a null activity, adds nothing.
     */
    private View maskView;

    GuideOverlay(GuideBuilder config) {
        this.config = config;
    }

    public void show(Activity activity) {
        if (maskView != null || activity == null) {
            return;
        }
        // The hole is recomputed on every draw from the target's current place, so it follows the
        // target if it moves, but only when the mask redraws.
        maskView = new View(activity) {
            final Path hole = new Path();
            final RectF rect = new RectF();

            @Override
            protected void onDraw(Canvas canvas) {
                View target = config.targetView;
                canvas.save();
                // A target of width 0 has not been laid out yet, so the whole window is darkened
                // with no hole.
                if (target != null && target.getWidth() > 0) {
                    int[] t = new int[2];
                    int[] me = new int[2];
                    target.getLocationInWindow(t);
                    getLocationInWindow(me);
                    float p = config.padding;
                    // The target's window position minus the mask's own window position gives the
                    // target in mask coordinates, grown by the padding on each side; e.g. target
                    // at (100,200) of size 80x40, mask at (0,24), padding 10 gives
                    // (90,166)-(190,226).
                    rect.set(t[0] - me[0] - p, t[1] - me[1] - p, t[0] - me[0] + target.getWidth() + p, t[1] - me[1] + target.getHeight() + p);
                    hole.reset();
                    hole.addRoundRect(rect, config.corner, config.corner, Path.Direction.CW);
                    // Clipping out the hole leaves drawColor to fill only around it; restore()
                    // drops the clip again.
                    canvas.clipOutPath(hole);
                }
                canvas.drawColor(Color.argb(config.alpha, 0, 0, 0));
                canvas.restore();
            }
        };
        // A tap anywhere on the mask, inside the hole too, dismisses the guide rather than
        // reaching the target.
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(maskView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        // The parent check makes a second dismiss() harmless, and clearing maskView lets a later
        // show() build a fresh mask.
        if (maskView != null && maskView.getParent() != null) {
            ((ViewGroup) maskView.getParent()).removeView(maskView);
        }
        maskView = null;
    }
}
