/*
 * Draws one score row (or the header) from its SVG path data, scaled from score units to the
 * row's size in pixels. The path data understands M, L, H, V, C, Q and Z (absolute and relative).
 * computeFrames gives the box the drawing covers (score frame) and one staff space (image frame:
 * a five-line staff has four spaces); applyExtraSpacing centres the drawing in the extra height it
 * is given; notes hidden by
 * setNoteInvisible (in path order) and a suspended drawer are not drawn. A note head element
 * (setElements: its id the path index) that is marked is painted in its mark's colour, the rest
 * in black. Its perform mode is the board's drawing stage.
 */
package com.zennolia.xsrmservice.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.zennolia.xsrmservice.model.Element;
import com.zennolia.xsrmservice.practice.ScorePracticeView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SvgScoreDrawer {
    private static final java.util.regex.Pattern TOKEN = java.util.regex.Pattern
            .compile("[MmLlHhVvCcQqZz]|-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
    protected final List<Path> paths = new ArrayList<Path>();
    protected final DrawState state;
    protected double scaleX;
    protected double scaleY;
    protected double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    protected double extraSpacing;
    protected double beatPosition;
    protected boolean suspended;
    /** Row drawn, and the played part of it (0-1) as the mark view last set it. */
    protected int system;
    protected double timeline;
    protected Set<Integer> hidden = new HashSet<Integer>();
    protected List<Element> elements = new ArrayList<Element>();

    public SvgScoreDrawer(List<String> data, double sourceWidth, double sourceHeight, int width, int height,
            DrawState state) {
        this.state = state;
        this.scaleX = sourceWidth > 0 ? width / sourceWidth : 1;
        this.scaleY = sourceHeight > 0 ? height / sourceHeight : 1;
        if (data != null) {
            for (String d : data) {
                paths.add(parse(d));
            }
        }
        if (minX > maxX) {
            minX = maxX = minY = maxY = 0;
        }
    }

    private void point(Path path, char op, double x, double y, double[] pt) {
        float px = (float) (x * scaleX);
        float py = (float) (y * scaleY);
        if (op == 'M') path.moveTo(px, py);
        else path.lineTo(px, py);
        track(px, py);
        pt[0] = x;
        pt[1] = y;
    }

    protected Path parse(String d) {
        Path path = new Path();
        List<String> tokens = new ArrayList<String>();
        java.util.regex.Matcher m = TOKEN.matcher(d);
        while (m.find()) {
            tokens.add(m.group());
        }
        double[] cur = new double[2];
        double[] start = new double[2];
        char cmd = 'M';
        int i = 0;
        while (i < tokens.size()) {
            String t = tokens.get(i);
            if (Character.isLetter(t.charAt(0))) {
                cmd = t.charAt(0);
                i++;
                if (cmd == 'Z' || cmd == 'z') {
                    path.close();
                    cur[0] = start[0];
                    cur[1] = start[1];
                    continue;
                }
            }
            boolean rel = Character.isLowerCase(cmd);
            double ox = rel ? cur[0] : 0, oy = rel ? cur[1] : 0;
            switch (Character.toUpperCase(cmd)) {
                case 'M':
                    point(path, 'M', ox + num(tokens, i), oy + num(tokens, i + 1), cur);
                    start[0] = cur[0];
                    start[1] = cur[1];
                    i += 2;
                    cmd = rel ? 'l' : 'L';
                    break;
                case 'L':
                    point(path, 'L', ox + num(tokens, i), oy + num(tokens, i + 1), cur);
                    i += 2;
                    break;
                case 'H':
                    point(path, 'L', ox + num(tokens, i), cur[1], cur);
                    i += 1;
                    break;
                case 'V':
                    point(path, 'L', cur[0], oy + num(tokens, i), cur);
                    i += 1;
                    break;
                case 'C': {
                    double x1 = ox + num(tokens, i), y1 = oy + num(tokens, i + 1);
                    double x2 = ox + num(tokens, i + 2), y2 = oy + num(tokens, i + 3);
                    double x = ox + num(tokens, i + 4), y = oy + num(tokens, i + 5);
                    path.cubicTo((float) (x1 * scaleX), (float) (y1 * scaleY), (float) (x2 * scaleX),
                            (float) (y2 * scaleY), (float) (x * scaleX), (float) (y * scaleY));
                    track(x * scaleX, y * scaleY);
                    cur[0] = x;
                    cur[1] = y;
                    i += 6;
                    break;
                }
                case 'Q': {
                    double x1 = ox + num(tokens, i), y1 = oy + num(tokens, i + 1);
                    double x = ox + num(tokens, i + 2), y = oy + num(tokens, i + 3);
                    path.quadTo((float) (x1 * scaleX), (float) (y1 * scaleY), (float) (x * scaleX), (float) (y * scaleY));
                    track(x * scaleX, y * scaleY);
                    cur[0] = x;
                    cur[1] = y;
                    i += 4;
                    break;
                }
                default:
                    i++;
            }
        }
        return path;
    }

    /** Grows the drawn box by a point in pixels. */
    private void track(double px, double py) {
        minX = Math.min(minX, px);
        maxX = Math.max(maxX, px);
        minY = Math.min(minY, py);
        maxY = Math.max(maxY, py);
    }

    private static double num(List<String> tokens, int i) {
        return i < tokens.size() ? Double.parseDouble(tokens.get(i)) : 0;
    }

    public void draw(Canvas canvas, Paint paint) {
        if (suspended) {
            return;
        }
        Paint.Style style = paint.getStyle();
        int color = paint.getColor();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) Math.max(1.0, scaleY));
        canvas.save();
        canvas.translate(0, (float) extraSpacing);
        for (int i = 0; i < paths.size(); i++) {
            if (!hidden.contains(i)) {
                paint.setColor(colorOf(i));
                canvas.drawPath(paths.get(i), paint);
            }
        }
        canvas.restore();
        paint.setStyle(style);
        paint.setColor(color);
    }

    /** Error marks red, range marks green (ScorePracticeView's colours), unmarked paths black. */
    private int colorOf(int path) {
        for (Element e : elements) {
            if (e.id == path && e.isActive()) {
                return e.state == ScorePracticeView.STYLE_MARKED ? ScorePracticeView.RED_COLOR : ScorePracticeView.GREEN_COLOR;
            }
        }
        return 0xff000000;
    }

    public void computeFrames(FrameBuffer image, FrameBuffer score) {
        double top = minY + extraSpacing;
        double bottom = maxY + extraSpacing;
        score.include(minX, top, maxX, bottom);
        image.include(minX, top, maxX, top + (bottom - top) / 4);
    }

    public int getPerformMode() {
        return state != null ? state.mode : 0;
    }

    /**
     * Half a staff space (the image frame of computeFrames): PracticeMarkView draws its icons two
     * scales wide, about a note head.
     */
    public double getScale() {
        return (maxY - minY) / 8;
    }

    /** Row pixels per score unit across: the score's x positions times this are x on the row. */
    public double getScaleX() {
        return scaleX;
    }

    public void applyExtraSpacing(double spacing) {
        this.extraSpacing = spacing / 2;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void setBeatPosition(double position) {
        this.beatPosition = position;
    }

    public void setSystem(int system) {
        this.system = system;
    }

    public void setTimeline(double timeline) {
        this.timeline = timeline;
    }

    public void setNoteInvisible(int index) {
        hidden.add(index);
    }

    public void setElements(List<Element> elements) {
        this.elements = elements;
    }
}
