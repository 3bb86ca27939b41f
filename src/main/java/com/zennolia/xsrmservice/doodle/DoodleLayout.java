/*
 * Stacks two DoodleView layers sized to the portrait display and turns touch gestures into pen
 * strokes stored per page. TouchGestureHandler calls beginStroke, continueStroke, cancelStroke and
 * refreshPage. The stroke in progress lives in currentBuilder and is drawn on the overlay layer,
 * while the base layer shows copies of the selected page's saved actions. Points are stored in
 * page coordinates by adding the viewport's left and top, and mapX and mapY subtract them again.
 * setViewport must run before any stroke, because beginStroke and continueStroke read viewport
 * fields, and syncPages fills the page list that selectPage and refreshPage index into.
 */
package com.zennolia.xsrmservice.doodle;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.doodle.util.DisplayUtil;
import com.zennolia.xsrmservice.score.FileSuffixes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoodleLayout extends RelativeLayout implements TouchGestureHandler.GestureCallback, DoodleRenderer.CoordinateMapper {

    private TouchGestureHandler touchHandler;

    private Path strokePath;
    private Paint paint;
    private Paint highlightPaint;

    private DoodleView baseView; //保存画布内容
    private DoodleView overlayView; // 叠加前景

    /**
     * Indexed by Display.getRotation(), so the array needs one entry for each Surface rotation
     * constant.
     */
    private Matrix[] rotationMatrices;
    private WindowManager windowManager;

    private int pageIndex = 0;
    private PageList pages = new PageList();
    /**
     * Width used as the stroke-width scale: pen widths are stored divided by it, and scale()
     * multiplies them back.
     */
    private int viewWidth;

    /**
     * Index into PenConfig.widths; init reads widths[penIndex], so the default 1 selects the
     * second width.
     */
    int penIndex = 1;
    private int penColor = PenConfig.colors[0];
    private int penWidth = PenConfig.widths[1];
    private Viewport viewport;
    /**
     * SystemClock.elapsedRealtime() of the previous stroke point; each new point records the
     * milliseconds elapsed since then.
     */
    private long lastStrokeTime = -1L;
    private DoodleControllerListener controllerListener;
    /**
     * Builder of the stroke being drawn; beginStroke creates it and continueStroke extends it.
     */
    private DoodleAction.DoodleActionBuilder currentBuilder;
    /**
     * When false, every stroke callback and refreshPage return at once, so touches leave the
     * layers and pages as they are.
     */
    private boolean writable = true;

    public interface DoodleControllerListener{

    }

    public DoodleLayout(Context context) {
        super(context);
        init(context);
    }

    public DoodleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        penColor = PenConfig.colors[0];
        penWidth = PenConfig.widths[penIndex];

        touchHandler = new TouchGestureHandler();
        touchHandler.setCallback(this);

        strokePath = new Path();

        paint = FileSuffixes.createPaint(0);
        paint.setStrokeWidth(penWidth);
        paint.setColor(penColor);

        highlightPaint = FileSuffixes.createPaint(1);
        highlightPaint.setStrokeWidth(penWidth);
        highlightPaint.setColor(penColor);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rotationMatrices = DisplayUtil.rotationMatrices(windowManager);

        DisplayMetrics dm = DisplayUtil.metrics(getContext());
        int displayWidth = dm.widthPixels;
        int displayHeight = dm.heightPixels;

        // In landscape the metrics report the long side as width; taking min and max keeps both
        // layers portrait-sized, e.g. 1920x1080 becomes width 1080 and height 1920.
        final int rotation = windowManager.getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            int min = Math.min(dm.widthPixels, dm.heightPixels);
            int max = Math.max(dm.widthPixels, dm.heightPixels);
            displayWidth = min;
            displayHeight = max;
        }

        // viewWidth keeps this portrait width until setViewSize replaces it.
        viewWidth = displayWidth;
        baseView = new DoodleView(context, displayWidth, displayHeight);
        overlayView = new DoodleView(context, displayWidth, displayHeight);

        // overlayView is added second, so it draws above baseView and the live stroke appears over
        // the saved ones.
        addView(baseView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(overlayView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Mode 0 leaves the gesture handler idle; its first ACTION_DOWN switches it to writing.
        setDoodleMode(0);
    }

    private Matrix getTransformMatrix() {
        final int rotation = windowManager.getDefaultDisplay().getRotation();
        return rotationMatrices[rotation];
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event goes to the gesture handler and true is returned, so this view receives the
        // whole gesture.
        touchHandler.onTouch(ev);
        return true;
    }

    public void selectPage(int pageIndex) {
        // Indexes out of range are ignored, which includes every index while the page list is
        // empty.
        if (pageIndex < 0 || pageIndex >= pages.pages.size()) {
            return;
        }

        if (this.pageIndex != pageIndex) {
            this.pageIndex = pageIndex;
        }

        DoodlePage doodlePage = pages.pages.get(this.pageIndex);
        int pageNumber = doodlePage.index;
        List<DoodleAction> pageActions = doodlePage.actions;

        // Both layers get the same Viewport object, so later changes to its fields show on both.
        Viewport clipBounds = viewport;
        overlayView.setViewport(clipBounds);
        baseView.setViewport(clipBounds);
        // The base layer receives copies of the page's actions; see DoodleView.setJCActionList.
        baseView.setJCActionList(pageActions);
        baseView.invalidate();

        int newPageNumber = pageIndex;
        DoodleAction action = new DoodleAction.DoodleActionBuilder(DoodleAction.PAGE)
                .setFlags(newPageNumber)
                .build();

        // 页面切换后前景层重画
        overlayView.invalidate();
    }

    private void setDoodleColor(int doodleColor) {
        this.penColor = doodleColor;
        paint.setColor(this.penColor);
        highlightPaint.setColor(this.penColor);
    }

    public int getDoodleColor() {
        return 0;
    }

    private void setDoodlePen(int doodlePen) {
        penWidth = doodlePen;
        paint.setStrokeWidth(penWidth);
        highlightPaint.setStrokeWidth(penWidth);
    }

    /**
     * Returns the width index, not the pixel width held in penWidth.
     */
    public int getDoodlePen() {
        return penIndex;
    }

    /**
     * Modes 0 and 1 both map to the idle handler mode and 2 enables multitouch; any other value
     * leaves the handler's mode as it was.
     */
    private void setDoodleMode(int mode) {
        if (mode == 0 || mode == 1) {
            touchHandler.setMode(0);
        } else if (mode == 2) {
            touchHandler.setMode(TouchGestureHandler.MODE_MULTITOUCH);
        }
    }

    public void beginStroke(float x, float y) {
        if (!writable) {
            return;
        }

        // drawing
        lastStrokeTime = SystemClock.elapsedRealtime();

        // The width is stored as a fraction of viewWidth, e.g. 6 px on a 1080 px view gives about
        // 0.0056, so scale() can restore it at any later view width; flags carries the page index.
        DoodleAction.DoodleActionBuilder actionBuilder = currentBuilder = new DoodleAction.DoodleActionBuilder(DoodleAction.DRAW_PEN)
                .setFlags(pageIndex)
                .setColor(penColor)
                .setWidth((float) penWidth / viewWidth);
        // The first point has time 0 and is shifted by the viewport origin, which turns view
        // coordinates into page coordinates.
        actionBuilder.addPoint(0, x + viewport.left, y + viewport.top);
    }

    public void continueStroke(float startX, float startY, float endX, float endY) {
        if (!writable) {
            return;
        }

        // Moves that arrive before any stroke has begun are dropped.
        if (currentBuilder != null) {
            long now = SystemClock.elapsedRealtime();
            // deltaT is the gap since the previous point, and adding it makes lastStrokeTime equal
            // now; points at 1000 ms and 1016 ms record 16 for the second.
            long deltaT = now - lastStrokeTime;

            lastStrokeTime += deltaT;
            // Only the end point is stored. build() shares the builder's point list, so the
            // overlay redraws the whole stroke so far as one action.
            currentBuilder.addPoint((int) deltaT, endX + viewport.left, endY + viewport.top);
            overlayView.setAction(currentBuilder);
            overlayView.invalidate();
        }
    }

    public void cancelStroke(float x, float y) {
        if (!writable) {
            return;
        }
        // The stroke is dropped, so the refreshPage that follows saves nothing.
        strokePath.reset();
        currentBuilder = null;
    }

    /**
     * Runs when a finger lifts: a finished stroke is saved to the current page, the base layer
     * reloads the page's saved actions and the overlay's live stroke is dropped.
     */
    public void refreshPage() {
        if (!writable) {
            return;
        }

        lastStrokeTime = 0;
        strokePath.reset();

        int index = pageIndex;
        // Needs at least one page at pageIndex, so syncPages must have filled the list first.
        List<DoodleAction> pageActions = pages.pages.get(index).actions;
        if (currentBuilder != null) {
            pageActions.add(currentBuilder.build());
            currentBuilder = null;
        }

        baseView.setJCActionList(pageActions);
        baseView.invalidate();

        // The overlay list is cleared directly rather than through setAction, since there is no
        // builder to show.
        overlayView.actions.clear();
        overlayView.invalidate();
    }

    public void setDoodleControllerListener(DoodleControllerListener listener) {
        this.controllerListener = listener;
    }

    /**
     * Rebuilds the page list in the order of pageKeys. Pages whose key is already known keep their
     * actions and take the new position as index, unknown keys get empty pages, and pages whose
     * key is absent are dropped. A key repeated in pageKeys puts the same page object at several
     * positions, and its index ends up as the last of them.
     */
    public void syncPages(List<String> pageKeys) {
        this.pages.getClass();
        // This local map shadows the pages field; this.pages still refers to the PageList.
        Map<String, DoodlePage> pages = new HashMap<>();
        for (int i = 0, n = this.pages.pages.size(); i < n; i++) {
            DoodlePage page = this.pages.pages.get(i);
            pages.put(page.key, page);
        }

        // The old list is cleared only after its pages are in the map, so they can be reused
        // below.
        this.pages.pages.clear();

        for (int i = 0, n = pageKeys.size(); i < n; i++) {
            String key = pageKeys.get(i);
            DoodlePage newPage = pages.get(key);
            if (newPage != null) {
                newPage.index = i;
            } else {
                newPage = new DoodlePage();
                newPage.index = i;
                newPage.key = key;
            }

            this.pages.pages.add(newPage);
        }
    }

    /**
     * Reverses the viewport offset added in beginStroke and continueStroke, turning page
     * coordinates back into view coordinates.
     */
    @Override
    public float mapX(float x) {
        return x - viewport.left;
    }

    @Override
    public float mapY(float y) {
        return y - viewport.top;
    }

    /**
     * Turns a width fraction back into pixels, e.g. 0.005 at viewWidth 1080 gives 5.4.
     */
    @Override
    public float scale(float rate) {
        return rate * viewWidth;
    }

    /**
     * Keeps both layers' scale in step with viewWidth, so stored width fractions render at the new
     * size.
     */
    public void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.baseView.scale = viewWidth;
        this.overlayView.scale = viewWidth;
    }

    /**
     * Stores the same Viewport here and in both layers; strokes and the mappers read its left and
     * top.
     */
    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
        baseView.setViewport(viewport);
        overlayView.setViewport(viewport);
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }
}
