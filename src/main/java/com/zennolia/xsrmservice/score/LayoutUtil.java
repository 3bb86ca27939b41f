/*
 * Layout helper of the practice screens: setMargins sets a view's margins (left, top, right,
 * bottom in px) when its layout parameters carry margins.
 */
package com.zennolia.xsrmservice.score;

import android.view.View;
import android.view.ViewGroup;

public class LayoutUtil {

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }
}
