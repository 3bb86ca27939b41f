/*
 * Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif, served only as an aar):
 * an ImageView; the app only uses inherited ImageView calls on it, so an image resource shows as
 * its first frame through the platform decoder.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
