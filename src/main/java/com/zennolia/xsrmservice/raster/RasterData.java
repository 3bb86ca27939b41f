/*
 * A score row as an alpha mask: width x height bytes, the alpha channel of the row's page
 * image. BaseBoard builds one per row in debug mode and ScoreBaseView draws it as a bitmap.
 */
package com.zennolia.xsrmservice.raster;

public class RasterData {
    public int width;
    public int height;
    public byte[] alpha;

    public RasterData(int width, int height) {
        this.width = width;
        this.height = height;
        this.alpha = new byte[width * height];
    }
}
