/*
 * One drawing layer that keeps its own action list and redraws it through a DoodleRenderer in
 * onDraw, acting as its own CoordinateMapper. DoodleLayout fills it either with copies of a page's
 * saved actions or with the single action built from the stroke in progress, and sets the shared
 * viewport and the width scale.
 */
package com.zennolia.xsrmservice.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.WindowManager;

import com.zennolia.xsrmservice.doodle.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class DoodleView extends View implements DoodleRenderer.CoordinateMapper {

    List<DoodleAction> actions = new ArrayList<>();

    DoodleRenderer renderer = new DoodleRenderer();

    private WindowManager windowManager;
    private Matrix[] rotationMatrices;
    Viewport viewport;
    /**
     * Pixel width that stored width fractions are multiplied by; it is set from the constructor
     * width and by DoodleLayout.setViewSize.
     */
    int scale;

    public DoodleView(Context context, int viewWidth, int viewHeight) {
        super(context);
        setScale(viewWidth, viewHeight);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rotationMatrices = DisplayUtil.viewRotationMatrices(windowManager);
    }

    private Matrix getTransformMatrix() {
        final int rotation = windowManager.getDefaultDisplay().getRotation();
        return rotationMatrices[rotation];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An empty list skips the renderer, so a null viewport causes no trouble until actions
        // exist, since mapX and mapY read it.
        if (actions.size() == 0) {
            return;
        }
        renderer.drawAll(this, canvas, actions, viewport, null);
    }

    @Override
    public float mapX(float x) {
        return x - viewport.left;
    }

    @Override
    public float mapY(float y) {
        return y - viewport.top;
    }

    @Override
    public float scale(float rate) {
        return rate * scale;
    }

    /**
     * Only the width becomes the scale; the height does not affect it.
     */
    public void setScale(int viewWidth, int viewHeight) {
        this.scale = viewWidth;
    }

    /**
     * Replaces the list with objects made by the DoodleAction copy constructor; they share point
     * lists and bounds with the originals, so only the list itself is separate from the page's.
     */
    public void setJCActionList(List<DoodleAction> actions) {
        this.actions.clear();
        for (int i = 0; i < actions.size(); i++) {
            DoodleAction jcAction = actions.get(i);
            DoodleAction newJcAction = new DoodleAction(jcAction);
            this.actions.add(newJcAction);
        }
    }

    /**
     * Shows exactly one action built from the builder's current points; calling this on each move
     * redraws the growing stroke.
     */
    public void setAction(DoodleAction.DoodleActionBuilder builder) {
        this.actions.clear();
        DoodleAction action = builder.build();
        this.actions.add(action);
    }

    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }
}
