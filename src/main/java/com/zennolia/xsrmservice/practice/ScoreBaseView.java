package com.zennolia.xsrmservice.practice;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.doodle.DoodleRenderer;
import com.zennolia.xsrmservice.doodle.DoodleSession;
import com.zennolia.xsrmservice.doodle.Viewport;
import com.zennolia.xsrmservice.holy.hview.StarViewControl;
import com.zennolia.xsrmservice.raster.RasterData;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.NoteLayout;
import com.zennolia.xsrmservice.score.PageMetrics;

import java.util.List;

/**
 * Base class for a score strip view: holds one score system, scales its
 * image onto {@code scoreRect}, keeps an indicator bar in the parent layout
 * and maps doodle coordinates through its viewport.
 */
public class ScoreBaseView extends View {

    public static int labelTopOffset = 5;
    public static double noteScale = 1.0;
    public static int scoreMarginX = 50;
    public static int defaultScoreWidth = 200;
    public static double staffHeight;

    /** Context. */
    protected Context context;
    protected Aligner imageData;
    protected RasterData rasterData;

    /** Source bitmap rect (width x height of bitmap). */
    protected Rect sourceRect = new Rect();

    /** Source rect used when drawing the scaled bitmap. */
    private Rect scratchRect = new Rect();

    /** Set by setScoreRect. */
    private Rect scoreRect = new Rect();

    /** True if the view shows the current system. */
    public boolean currentSystem = false;

    /** System index (line number). */
    protected int system;

    /** Layout width in pixels. */
    protected int scoreWidth;
    int backgroundRes;

    protected View indicatorView;
    private int noteWidth = 10;
    SparseArray<Interval> noteImages = new SparseArray<>();
    protected android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    ScoreImageView imageView;
    float scrollOffset;
    private ObjectAnimator fadeAnimator;
    boolean shown = false;
    Viewport viewport;
    boolean fillBackground = true;
    RelativeLayout parentLayout;
    DoodleSession doodleControl;
    int errorBackgroundRes = R.drawable.xs_indicator_bar_for_ai_error;
    private StarViewControl starViewControl;

    public ScoreBaseView(Context ctx, int width, int system, Aligner aligner) {
        super(ctx);
        this.context = ctx;
        this.system = system;
        this.scoreWidth = width;
        this.imageData = aligner;
    }

    public ScoreBaseView(Context ctx, int width, int system, RasterData rasterData) {
        super(ctx);
        this.context = ctx;
        this.system = system;
        this.scoreWidth = width;
        this.rasterData = rasterData;
    }

    /** Show or hide this view. */
    public void setShown(boolean shown) {
        if (this.shown != shown) {
            this.shown = shown;
            if (shown) {
                addOverlay();
            } else if (imageView != null) {
                if (imageView.scoreBitmap != null) imageView.scoreBitmap.recycle();
                parentLayout.removeView(imageView);
                imageView = null;
            }
        }
    }

    /** Set the viewport from the given top offset. */
    public void setViewport(int top) {
        viewport = new Viewport();
        viewport.left = 0;
        viewport.top = top;
        viewport.right = scoreWidth + 0;
        float h = getBackgroundHeight();
        viewport.bottom = (float) (viewport.top + h);
    }

    /** Scale a bitmap to (newW, newH) using bilinear filter. */
    static Bitmap scaleBitmap(Bitmap src, int newW, int newH) {
        int w = src.getWidth();
        int h = src.getHeight();
        Matrix m = new Matrix();
        float sx = (float) newW / w;
        float sy = (float) newH / h;
        m.postScale(sx, sy);
        return Bitmap.createBitmap(src, 0, 0, w, h, m, true);
    }

    /** No-op in base. */
    public void onAttach() {
    }

    /** Cancel any active animations. */
    public void cancelAnimation() {
        if (fadeAnimator != null) fadeAnimator.cancel();
    }

    /** No-op in base. */
    public void onDetach() {
    }

    /** No-op in base. */
    public void setBeatPosition(double beatPos) {
    }

    /** No-op in base. */
    public void setTimeline(double timeline) {
    }

    /** No-op in base. */
    public void setNoteRanges(List<NoteLayout> ranges) {
    }

    /** No-op in base. */
    public void setNoteInvisible(int noteIndex) {
    }

    /** No-op in base. */
    public void addLabel(double y, String text) {
    }

    /** Returns 0 in base. */
    public int getExtraSpacing() {
        return 0;
    }

    /**
     * Start the indicator's blink animation: alpha fades between 1.0 and 0.3.
     *
     * @param mode 1 = repeat twice with the error background, 2 = repeat infinitely
     */
    public void startBlinkAnimation(final int mode) {
        fadeAnimator = (ObjectAnimator) ((ObjectAnimator)
                ObjectAnimator.ofFloat(indicatorView, "alpha", 1.0f, 0.3f)
        ).setDuration(400);

        if (mode == 1) {
            fadeAnimator.setRepeatCount(2);
        } else if (mode == 2) {
            fadeAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        fadeAnimator.setRepeatMode(ValueAnimator.REVERSE);
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mode == 1) {
                    indicatorView.setBackgroundResource(errorBackgroundRes);
                } else if (mode == 2) {
                    indicatorView.setBackgroundResource(backgroundRes);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mode == 1) {
                    if (backgroundRes == 0) return;
                    indicatorView.setBackgroundResource(backgroundRes);
                    indicatorView.setAlpha(0.8f);
                } else if (mode == 2) {
                    indicatorView.setAlpha(1.0f);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        fadeAnimator.start();
    }

    /**
     * Attach a hidden indicator view (noteWidth x 88% of the background height)
     * with the given background resource to the layout.
     */
    public void attachIndicator(RelativeLayout layout, int bgRes) {
        indicatorView = new View(context);
        indicatorView.setAlpha(0.8f);
        backgroundRes = bgRes;
        indicatorView.setBackgroundResource(bgRes);
        int w = (int) (noteWidth * noteScale + 0.5);
        double h = getBackgroundHeight();
        double barH = h * 0.88;
        android.widget.RelativeLayout.LayoutParams lp =
                new android.widget.RelativeLayout.LayoutParams(w, (int) barH);
        int topMargin = (int) ((h - barH) / 2.0);
        lp.topMargin = topMargin;
        layout.addView(indicatorView, lp);
        setIndicatorVisible(false);
    }

    /** Convert a x score coordinate to a screen X within this view. */
    public double scoreToScreenX(double scoreX) {
        return (double) (scoreRect.width() / 1500.0 * (scoreX - PageMetrics.DEFAULT.startX) + scoreRect.left);
    }

    /** Inverse of scoreToScreenX. */
    public double screenToScoreX(double screenX) {
        return (double) ((double) (screenX - scoreRect.left) / (scoreRect.width() / 1500.0)
                + PageMetrics.DEFAULT.startX);
    }

    /** Move the indicator view to the given score x. */
    public void positionIndicator(double scoreX) {
        double screenX = scoreToScreenX(scoreX);
        android.widget.RelativeLayout.LayoutParams lp =
                (android.widget.RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
        lp.leftMargin = (int) (screenX + getNoteHeadOffset());
        indicatorView.setLayoutParams(lp);
    }

    /** Toggle visibility of the indicator view. */
    public void setIndicatorVisible(boolean v) {
        if (indicatorView != null) {
            if (v) {
                indicatorView.setBackgroundResource(backgroundRes);
                indicatorView.setVisibility(VISIBLE);
            } else {
                indicatorView.setVisibility(INVISIBLE);
            }
        }
    }

    /** Store the scroll offset scaled by the image's y scale. */
    public void setScrollTopOffset(float offset) {
        scrollOffset = (float) (offset * getImageYScale());
    }

    /** Compute scoreRect for given available width. */
    protected void setScoreRect(int width) {
        int left = scoreMarginX;
        int w = width - left * 2;
        // Image fits within the margins: use its own width and centre it
        if (w >= sourceRect.width()) {
            left = (width - sourceRect.width()) / 2;
            w = sourceRect.width();
        }
        int h = (int) ((double) w * sourceRect.height() / sourceRect.width());
        scoreRect.set(left, 0, w + left, h + 0);
    }

    /** Horizontal offset added when positioning the indicator. */
    protected double getNoteHeadOffset() {
        return 0.0;
    }

    /** Recompute the score rect for a new width and resize the indicator. */
    public void updateScoreWidth(int widthPx) {
        setScoreRect(widthPx);
        if (indicatorView != null) {
            int w = (int) (noteWidth * noteScale + 0.5);
            double h = getBackgroundHeight();
            double barH = h * 0.88;
            android.widget.RelativeLayout.LayoutParams lp =
                    new android.widget.RelativeLayout.LayoutParams(w, (int) barH);
            lp.topMargin = (int) ((h - barH) / 2.0);
            indicatorView.setLayoutParams(lp);
        }
    }

    public void setFillBackground(boolean fill) {
        fillBackground = fill;
    }

    public void setDoodleDrawingControl(DoodleSession control) {
        doodleControl = control;
    }

    public void setIsCurrentSystem(boolean v) {
        boolean changed = (currentSystem != v);
        currentSystem = v;
        if (changed) {
            invalidate();
        }
    }

    /** System index. */
    public int getSystem() {
        return system;
    }

    public float getScrollTopOffset() {
        return scrollOffset;
    }

    /** Ratio of drawn height to source bitmap height. */
    public float getImageYScale() {
        return (float) scoreRect.height() / sourceRect.height();
    }

    public void setParentLayout(RelativeLayout parent) {
        this.parentLayout = parent;
    }

    public int getBackgroundHeight() {
        return scoreRect.height() + 0;
    }

    /** Add the score-image overlay view to the parent layout. */
    protected void addOverlay() {
        this.imageView = new ScoreImageView(context);
        android.widget.RelativeLayout.LayoutParams lp =
                new android.widget.RelativeLayout.LayoutParams(-1, -1);
        parentLayout.addView(imageView, lp);
        indicatorView.bringToFront();
    }

    public RelativeLayout getParentLayout() {
        return parentLayout;
    }

    /** Left edge of drawn score image in screen coords. */
    public int getScoreImageLeft() {
        return scoreRect.left;
    }

    /** Width of drawn score image (after scaling). */
    public int getScoreImageWidth() {
        return scoreRect.width();
    }

    public void setStarViewControl(StarViewControl control) {
        starViewControl = control;
    }

    /**
     * The drawn score image. Fills a white background behind the image
     * (if fillBackground), then scales the bitmap onto scoreRect. Also maps
     * doodle coordinates through the viewport.
     */
    public class ScoreImageView extends View implements DoodleRenderer.CoordinateMapper {
        Bitmap scoreBitmap;

        public ScoreImageView(Context ctx) {
            super(ctx);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            android.graphics.Paint p = paint;
            canvas.save();

            if (fillBackground) {
                Rect bgRect = new Rect();
                bgRect.left = 0;
                bgRect.top = scoreRect.top;
                bgRect.right = bgRect.left + getWidth() - 1;
                bgRect.bottom = bgRect.top + scoreRect.height() - 1;
                p.setStyle(Paint.Style.FILL);
                p.setColor(-1);
                canvas.drawRect(bgRect, p);
            }

            Bitmap src;
            if (rasterData != null) {
                if (scoreBitmap == null) {
                    // Build bitmap from raster data, values go to the alpha channel
                    scoreBitmap = Bitmap.createBitmap(rasterData.width, rasterData.height, Bitmap.Config.ARGB_8888);
                    int[] pixels = new int[rasterData.width * rasterData.height];
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = rasterData.alpha[i] << 24;
                    }
                    scoreBitmap.setPixels(pixels, 0, rasterData.width, 0, 0, rasterData.width, rasterData.height);
                }
                src = scoreBitmap;
                if (src == null || src.isRecycled()) {
                    canvas.restore();
                    return;
                }
            } else if (imageData != null && imageData.noteBitmaps != null && system < imageData.noteBitmaps.size()) {
                // Rows drawn from SVG (PracticeMarkView) have no row images.
                src = imageData.noteBitmaps.get(system);
            } else {
                canvas.restore();
                return;
            }

            Bitmap out = scaleBitmap(src, scoreRect.width(), scoreRect.height());
            scratchRect.set(0, 0, scoreRect.width(), scoreRect.height());
            canvas.drawBitmap(out, scratchRect, scoreRect, p);
            out.recycle();

            canvas.restore();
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
        public float scale(float v) {
            return (float) (v * (viewport.right - viewport.left));
        }
    }
}
