/*
 * Draws DoodleAction strokes onto a Canvas. drawAll walks an action list and, when given a
 * viewport, skips actions whose bounds miss it. drawStroke rebuilds each action as a smoothed
 * Path, passing page coordinates and the stored width fraction through the CoordinateMapper to get
 * view pixels. A stroke too short to form a visible path is drawn as a single point instead. New
 * Paint and Path objects are created for every action, so no drawing state carries from one action
 * to the next.
 */
package com.zennolia.xsrmservice.doodle;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.zennolia.xsrmservice.score.FileSuffixes;

import java.util.ArrayList;
import java.util.List;

public class DoodleRenderer {

    /**
     * Working state of one stroke while it is drawn: both paint kinds, the path being built, and
     * the first and previous points used for smoothing and for the dot test.
     */
    private static final class StrokeState{
        private boolean isHighlight;
        private Paint penPaint;
        private Paint highlightPaint;
        private Path path;
        private float startX, startY;
        private float lastX, lastY;
        private List<StrokePoint> points;

        @Override
        public String toString(){
            List<StrokePoint> pts = points;
            int size = pts == null ? 0 : pts.size();
            String str = super.toString();
            int idx = str.lastIndexOf("@");
            return "Stroke" + str.substring(idx) + "|" + size;
        }

        private StrokeState() {
            this.penPaint = FileSuffixes.createPaint(0);
            this.highlightPaint = FileSuffixes.createPaint(1);
            this.path = new Path();
            this.points = new ArrayList<>();
        }
    }

    /**
     * One point in view coordinates; bit 0b01 of flags marks the first point and bit 0b10 the
     * last. The timestamp argument is not kept.
     */
    private final class StrokePoint {
        int flags;
        float x, y;

        StrokePoint(int timestamp, float x, float y, int flags) {
            this.x = x;
            this.y = y;
            this.flags = flags;
        }
    }

    private void drawStroke(CoordinateMapper mapper, Canvas canvas, DoodleAction action, Matrix matrix) {
        StrokeState stroke = new StrokeState();
        // Highlight actions use the paint from createPaint(1) and all others the paint from
        // createPaint(0); both branches set the same color.
        stroke.isHighlight = (action.getType() == DoodleAction.DRAW_HIGHLIGHT);

        // The stored width is a fraction of the view width, and scale() multiplies it back to
        // pixels.
        float strokeWidth = mapper.scale(action.getWidth());
        Paint paint = stroke.isHighlight ? stroke.highlightPaint : stroke.penPaint;
        if (stroke.isHighlight) {
            paint.setColor(action.getColor());

        } else {
            paint.setColor(action.getColor());
        }

        paint.setStrokeWidth(strokeWidth);

        List<List<Float>> points = action.getPoints();
        int n = (points != null) ? points.size() : 0;
        List<StrokePoint> list = new ArrayList<>();
        if (n > 0) {
            for (int j = 0; j < n; j++) {
                List<Float> temp2 = points.get(j);
                // Each point is [time, x, y] in page coordinates, and the mapper shifts x and y
                // into view coordinates.
                int timestamp = (int) ((float) temp2.get(0));
                float x = temp2.get(1);
                float y = temp2.get(2);
                x = mapper.mapX(x);
                y = mapper.mapY(y);
                int flags = 0;
                // A one-point action gets both the start and the end bit, so it can be drawn as a
                // dot. With two or more points the last one carries the end bit.
                if (j == 0) {
                    flags |= 0b1;
                }
                if (j == n - 1) {
                    flags |= 0b10;
                }
                list.add(new StrokePoint(timestamp, x, y, flags));
            }
        }
        stroke.points.addAll(list);
        final int count = stroke.points.size();

        for (int i = 0; i < count; i++) {
            StrokePoint point = stroke.points.get(i);

            boolean isStart = (point.flags & 0b01) != 0;
            if (isStart) {
                stroke.path.moveTo(point.x, point.y);
                stroke.startX = point.x;
                stroke.startY = point.y;
            } else {
                // The previous point is the control point and the curve ends at the midpoint, e.g.
                // previous (0,0) and current (10,4) add a curve to (5,2), so the path stops half a
                // segment short of the last point.
                stroke.path.quadTo(stroke.lastX, stroke.lastY, (stroke.lastX + point.x) / 2f, (stroke.lastY + point.y) / 2f);
            }
            stroke.lastX = point.x;
            stroke.lastY = point.y;
        }

        // Drawing happens only when the last point carries the end bit.
        if (count > 0) {
            StrokePoint point = stroke.points.get(count - 1);
            boolean isEnd = (point.flags & 0b10) != 0;
            if (isEnd) {
                // The loop has already set lastX and lastY to this point, so the second test
                // always passes and only the distance to the start decides: with fewer than three
                // points and the last within 4 px of the start on both axes, e.g. (10,10) then
                // (12,11), a dot is drawn at (12,11).
                if (count < 3 && !TouchGestureHandler.isFarEnough(point.x, point.y, stroke.startX, stroke.startY)
                        && !TouchGestureHandler.isFarEnough(point.x, point.y, stroke.lastX, stroke.lastY)) {
                    float x = point.x;
                    float y = point.y;
                    paint = stroke.isHighlight ? stroke.highlightPaint : stroke.penPaint;
                    // Dots at negative view coordinates are not drawn.
                    if (paint != null && x >= 0 && y >= 0) {
                        if (matrix != null) {
                            canvas.save();
                            canvas.setMatrix(matrix);
                            canvas.drawPoint(x, y, paint);
                            canvas.restore();
                        } else {
                            canvas.drawPoint(x, y, paint);
                        }
                    }
                } else {
                    Path path = stroke.path;
                    paint = stroke.isHighlight ? stroke.highlightPaint : stroke.penPaint;
                    if (path != null && paint != null) {
                        if (matrix != null) {
                            canvas.save();
                            canvas.setMatrix(matrix);
                            canvas.drawPath(path, paint);
                            canvas.restore();
                        } else {
                            canvas.drawPath(path, paint);
                        }
                    }
                }

                stroke.path.reset();
                stroke.startX = stroke.startY = stroke.lastX = stroke.lastY = -1;
            }
        }

    }

    /**
     * The matrix m is not passed on, because every stroke here is drawn with a null matrix.
     */
    public void drawAll(CoordinateMapper mapper, Canvas canvas, List<DoodleAction> actions, Viewport clipBounds, Matrix m) {
        // Without a viewport every action is drawn; with one, only actions whose bounds overlap it
        // are drawn.
        if (clipBounds == null) {
            for (int i = 0; i < actions.size(); i++) {
                DoodleAction action = actions.get(i);
                this.drawStroke(mapper, canvas, action, null);
            }
        } else {
            for (int i = 0; i < actions.size(); i++) {
                DoodleAction action = actions.get(i);
                // Strict overlap on both axes: viewport left 0 and right 100 against bounds from
                // 100 to 150 fails, because 100 > 100 is false, so a stroke that only touches an
                // edge is skipped.
                boolean cb = clipBounds.left < action.bounds.right && clipBounds.right > action.bounds.left && clipBounds.top < action.bounds.bottom && clipBounds.bottom > action.bounds.top;

                if (cb) {
                    this.drawStroke(mapper, canvas, action, null);
                }
            }
        }
    }

    /**
     * Converts stored page values into view pixels: mapX and mapY shift positions, and scale turns
     * a width fraction into pixels.
     */
    public interface CoordinateMapper {
        float mapX(float x);

        float mapY(float y);

        float scale(float rate);
    }
}
