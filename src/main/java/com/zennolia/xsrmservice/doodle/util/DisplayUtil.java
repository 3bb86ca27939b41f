/*
 * Display helpers for the doodle layers: the display metrics, and per Surface rotation (index
 * ROTATION_0..ROTATION_270) the matrix that turns the rotated screen's coordinates back into the
 * portrait ones (rotationMatrices) and its inverse for drawing on a view (viewRotationMatrices).
 */
package com.zennolia.xsrmservice.doodle.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtil {

    public static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static Matrix[] rotationMatrices(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        // 竖屏尺寸：短边为宽
        int w = Math.min(size.x, size.y);
        int h = Math.max(size.x, size.y);
        Matrix[] matrices = new Matrix[4];
        for (int r = 0; r < 4; r++) {
            Matrix m = new Matrix();
            m.setRotate(-90 * r);
            switch (r) {
                case 1: m.postTranslate(0, h); break;
                case 2: m.postTranslate(w, h); break;
                case 3: m.postTranslate(w, 0); break;
            }
            matrices[r] = m;
        }
        return matrices;
    }

    public static Matrix[] viewRotationMatrices(WindowManager windowManager) {
        Matrix[] matrices = rotationMatrices(windowManager);
        for (Matrix m : matrices) {
            m.invert(m);
        }
        return matrices;
    }
}
