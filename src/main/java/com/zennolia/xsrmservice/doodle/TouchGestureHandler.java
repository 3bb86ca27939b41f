/*
 * Turns raw MotionEvents into writing callbacks on the DoodleLayout given as callback, tracking a
 * mode: 0 for idle, MODE_WRITE while one finger draws, and MODE_MULTITOUCH and MODE_PINCH for
 * two-finger gestures. ACTION_DOWN begins a stroke, moves of more than 4 px extend it, and
 * ACTION_UP or a second finger ends it through handleUp. The callback must be a DoodleLayout,
 * because every call casts it to that class.
 */
package com.zennolia.xsrmservice.doodle;

import android.graphics.PointF;
import android.view.MotionEvent;

public class TouchGestureHandler {
    public static final int MODE_WRITE      = 1;
    public static final int MODE_MULTITOUCH = 2;
    public static final int MODE_PINCH      = 3;

    public interface GestureCallback {
    }

    private int mode;
    /**
     * lastX and lastY hold the point the stroke last reached; startX and startY hold where the
     * current finger went down.
     */
    private float lastX, lastY;
    private float startX, startY;
    /**
     * Finger spacing and midpoint recorded when a pinch starts.
     */
    private double pinchSpan;
    private PointF pinchCenter;

    private GestureCallback callback;

    /**
     * Ends a write gesture: a stroke that moved, or a lift more than 4 px from the start, adds the
     * final segment, otherwise the tap is cancelled, and in both cases refreshPage runs and the
     * mode returns to 0. Other non-idle modes stay as they are.
     */
    private void handleUp(MotionEvent event) {
        float upX = event.getX();
        float upY = event.getY();

        if (mode == 0) {
            return;
        }

        switch (mode) {
            case MODE_WRITE:
                if (callback != null) {
                    // Measured from the touch-down point, not from the last point, so a tap that
                    // wobbled within 4 px and never moved the last point is cancelled.
                    if (isFarEnoughBy(upX, upY, startX, startY, 4) || lastX != startX || lastY != startY) {
                        ((DoodleLayout) callback).continueStroke(lastX, lastY, upX, upY);
                    } else {
                        ((DoodleLayout) callback).cancelStroke(upX, upY);
                    }
                    ((DoodleLayout) callback).refreshPage();
                }
                mode = 0;
                break;
        }

        // Cleared for every non-idle mode after the switch.
        lastX = lastY = 0;
    }

    /**
     * Distance between the first two pointers, e.g. (0,0) and (3,4) give 5; callers wrap it in
     * try/catch.
     */
    private double pinchDistance(MotionEvent e) {
        float x1 = e.getX(0) - e.getX(1);
        float y1 = e.getY(0) - e.getY(1);
        return Math.sqrt(x1 * x1 + y1 * y1);
    }

    public boolean onTouch(MotionEvent e) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new touch always resets both the start point and the last point.
                lastX = startX = e.getX();
                lastY = startY = e.getY();

                // Only an idle handler switches to writing; in MULTITOUCH the mode stays and no
                // stroke begins.
                if (mode == 0) {
                    mode = TouchGestureHandler.MODE_WRITE;
                }

                if (callback != null) {
                    if (mode == TouchGestureHandler.MODE_WRITE) {
                        ((DoodleLayout) callback).beginStroke(startX, startY);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float x = e.getX();
                float y = e.getY();

                // A write move must differ by more than 4 px on some axis from the last point.
                // Smaller moves return early without updating lastX and lastY, so small steps add
                // up: from x 0, moves to 2, 4 and 6 give one continueStroke from 0 to 6. In
                // MULTITOUCH, a move of more than 12 px updates the last point only.
                if (mode == MODE_WRITE && isFarEnoughBy(lastX, lastY, x, y, 4)) {
                    if (callback != null) {
                        ((DoodleLayout) callback).continueStroke(lastX, lastY, x, y);
                    }
                } else if (!(mode == MODE_MULTITOUCH && isFarEnoughBy(lastX, lastY, x, y, 12))) {
                    // below the threshold or pinching: the last point is kept
                    if (mode == MODE_PINCH && callback != null) {
                        try {
                            pinchDistance(e);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return true;
                }

                // Reached by a write move past 4 px or a MULTITOUCH move past 12 px; every other
                // case returned above.
                lastX = x;
                lastY = y;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends a write stroke as if it had lifted, leaving the mode at 0;
                // in MULTITOUCH it starts a pinch by recording the spacing and midpoint.
                if (e.getPointerCount() > 1) {
                    if (mode == MODE_WRITE) {
                        handleUp(e);
                    } else if (mode == MODE_MULTITOUCH) {
                        mode = MODE_PINCH;

                        try {
                            pinchSpan = pinchDistance(e);
                            pinchCenter = new PointF((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            pinchSpan = 0;
                            pinchCenter = null;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                handleUp(e);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Leaving a pinch returns to MULTITOUCH. While two pointers are still reported,
                // the one not lifting becomes the new start and last point, e.g. action index 0
                // selects pointer 1.
                if (mode == MODE_PINCH && e.getPointerCount() <= 2) {
                    mode = MODE_MULTITOUCH;

                    if (e.getPointerCount() == 2) {
                        int index = 1 - e.getActionIndex();
                        lastX = startX = e.getX(index);
                        lastY = startY = e.getY(index);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Public 4 px test that DoodleRenderer uses to choose between a dot and a path.
     */
    public static boolean isFarEnough(float x1, float y1, float x2, float y2) {
        return isFarEnoughBy(x1, y1, x2, y2, 4);
    }

    /**
     * True when either axis differs by more than factor, so 3 px on each axis (about 4.2 px
     * diagonally) is not far enough for a factor of 4.
     */
    private static boolean isFarEnoughBy(float x1, float y1, float x2, float y2, float factor) {
        return Math.abs(x1 - x2) > factor || Math.abs(y1 - y2) > factor;
    }

    /**
     * Sets the raw mode; DoodleLayout passes 0 or MODE_MULTITOUCH.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCallback(GestureCallback callback) {
        this.callback = callback;
    }
}
