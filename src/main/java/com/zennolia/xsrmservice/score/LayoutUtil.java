/*
 * Layout helper of the practice screens: setMargins sets a view's margins (left, top, right,
 * bottom in px) when its layout parameters carry margins; fitWidth shrinks a text until it fits a
 * width; prepareSize rounds a width and height in px to whole pixels (ScorePracticeView).
 */
package com.zennolia.xsrmservice.score;

import android.view.View;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

public class LayoutUtil {

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    public static void fitWidth(TextView view, int width) {
        float size = view.getTextSize();
        while (size > 1 && view.getPaint().measureText(view.getText().toString()) > width) {
            size -= 1;
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    public static int[] prepareSize(double width, double height) {
        return new int[]{(int) Math.round(width), (int) Math.round(height)};
    }
}
