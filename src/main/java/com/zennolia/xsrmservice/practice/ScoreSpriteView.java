/*
 * A score row that sets its source rectangle from the system's row bitmap or from raster data,
 * then computes the on-screen score rectangle for the given width.
 */
package com.zennolia.xsrmservice.practice;

import android.content.Context;
import android.graphics.Bitmap;

import com.zennolia.xsrmservice.raster.RasterData;
import com.zennolia.xsrmservice.score.Aligner;

/**
 * Score view that sizes its source rect from the system's bitmap or raster
 * data.
 */
public class ScoreSpriteView extends ScoreBaseView {

    public ScoreSpriteView(Context ctx, int width, int system, Aligner aligner) {
        super(ctx, width, system, aligner);
        // The bitmap is used only when the system index is in range and the bitmap is not
        // recycled; otherwise sourceRect stays empty.
        if (imageData != null && imageData.noteBitmaps != null && imageData.noteBitmaps.size() > system) {
            Bitmap b = imageData.noteBitmaps.get(system);
            if (b != null && !b.isRecycled())
                sourceRect.set(0, 0, b.getWidth(), b.getHeight());
        }
        // This must follow sourceRect: width 1000 leaves 900 px inside the margins, so a 600x100
        // image is centred at left 200 with height 100.
        setScoreRect(width);
    }

    public ScoreSpriteView(Context ctx, int width, int system, RasterData raster) {
        super(ctx, width, system, raster);
        if (rasterData != null)
            sourceRect.set(0, 0, rasterData.width, rasterData.height);
        setScoreRect(width);
    }
}
