/*
 * Lays a loaded SVG score out row by row for PracticeBoard. After setSource, computeScale picks
 * the header block and computeRowScale the next score row, each returning its height-to-width
 * ratio (0 when there is none); layoutRows gives the picked block its size in pixels and returns
 * its height, and createDrawer makes the drawer for it (then the next row can be picked).
 */
package com.zennolia.xsrmservice.drawing;

import java.util.List;
import java.util.Set;

public class ScoreLayout {
    protected List<List<String>> paths;
    protected List<Double> widths;
    protected List<Double> heights;
    protected List<Integer> pages;
    protected int selected = -1;
    protected int nextRow = 0;
    protected int targetWidth;
    protected int targetHeight;

    public void setSource(List<List<String>> paths, List<Double> widths, List<Double> heights, List<Integer> pages) {
        this.paths = paths;
        this.widths = widths;
        this.heights = heights;
        this.pages = pages;
        this.selected = -1;
        this.nextRow = 0;
    }

    private double ratio(int index) {
        if (index < 0 || index >= widths.size() || widths.get(index) <= 0) {
            return 0;
        }
        return heights.get(index) / widths.get(index);
    }

    /**
     * Picks the header block; rows given in skip are not considered.
     */
    public double computeScale(Set skip) {
        selected = pages.indexOf(-1);
        return ratio(selected);
    }

    public double computeRowScale(int page, int rowsOnPage, Object unused) {
        while (nextRow < pages.size() && pages.get(nextRow) < 0) {
            nextRow++;
        }
        selected = nextRow < pages.size() ? nextRow : -1;
        return ratio(selected);
    }

    public double layoutRows(int width, int height, int x, int y, boolean fit) {
        targetWidth = width;
        targetHeight = fit ? height : (int) (width * ratio(selected));
        return targetHeight;
    }

    public SvgScoreDrawer createDrawer(DrawState state) {
        if (selected < 0) {
            return new SvgScoreDrawer(null, 1, 1, targetWidth, targetHeight, state);
        }
        SvgScoreDrawer drawer = new SvgScoreDrawer(paths.get(selected), widths.get(selected), heights.get(selected),
                targetWidth, targetHeight, state);
        if (pages.get(selected) >= 0) {
            nextRow = selected + 1;
        }
        return drawer;
    }
}
