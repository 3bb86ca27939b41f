/*
 * The doodle pens: the colours and the stroke widths in pixels that DoodleLayout picks from
 * (colors[0] and widths[penIndex]).
 */
package com.zennolia.xsrmservice.doodle;

import android.graphics.Color;

public class PenConfig {
    public static int[] colors = {Color.RED, Color.BLUE, Color.BLACK};
    public static int[] widths = {3, 6, 12};
}
