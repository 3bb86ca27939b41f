/*
 * Draws practice overlays for one score system around an SVG score: an optional tint, full-width
 * fills, range fills between paired marks, icon bitmaps and vertical marker lines. Marks arrive
 * through setPracticeMark and setPracticeAll, which sort them into lists by type. onDraw reads
 * those lists on every pass and layers them around svgScoreDrawer.draw, so fills sit under the
 * score and icons and lines sit above it. setSvgScoreDrawer must be called before the other
 * drawer-backed methods. getExtraSpacing both grows backgroundHeight and resizes the indicator
 * view to match the drawer's frames.
 */
package com.zennolia.xsrmservice.practice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.drawing.FrameBuffer;
import com.zennolia.xsrmservice.model.ScoringConfig;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.model.PracticeMark;

import java.util.ArrayList;
import java.util.List;

public class PracticeMarkView extends ScoreBaseView {

    /**
     * Static, so it is shared by every instance; TempoPracticeView sets it to 1.0 when it builds
     * its board, which makes getNoteHeadOffset return 0 and the indicator exactly one note head
     * wide.
     */
    public static double indicatorWidthRatio = 0.60;

    /**
     * Type 1 marks: each starts a range at its left edge, and the range may be closed by the type
     * 2 mark in noteMarksAlt that has the same pairId.
     */
    protected List<PracticeMark> noteMarks;
    /**
     * Type 2 marks: a range ends at the mark's right edge, and one with no type 1 partner in
     * noteMarks is filled from the frame's left edge.
     */
    protected List<PracticeMark> noteMarksAlt;

    protected List<PracticeMark> practiceAllMarks = null;
    /**
     * Loaded by the first constructed view and shared by all later ones; both names point at the
     * same bitmap, so type 4 and type 5 marks look identical.
     */
    protected static Bitmap markBitmap, altMarkBitmap;
    protected static Rect bitmapSrcRect;

    /**
     * Only type 4 and 5 marks are added here, by setPracticeMark.
     */
    protected List<PracticeMark> bitmapMarks;

    /**
     * Reused for every icon in onDraw instead of allocating a rectangle per mark.
     */
    protected RectF bitmapRect = new RectF(0, 0, 0, 0);

    protected com.zennolia.xsrmservice.drawing.SvgScoreDrawer svgScoreDrawer;

    /**
     * The note heads of this row (PracticeBoard.addNoteElements fills it); every drawer the row is
     * given paints them by their marks.
     */
    protected List<com.zennolia.xsrmservice.model.Element> noteElements = new ArrayList<com.zennolia.xsrmservice.model.Element>();

    protected int markColor = Color.rgb(221, 165, 0);

    /**
     * Every call to getExtraSpacing adds to this, so it holds the last value set plus all extra
     * spacing added since.
     */
    protected int backgroundHeight;

    protected boolean lastView;

    /**
     * Must be set whenever lastView is true, because onDraw posts to it without a null check in
     * perform modes 1 and 2.
     */
    protected Handler drawingHandler;

    public PracticeMarkView(Context context, int viewWidth, int viewHeight, Aligner aligner) {
        super(context, viewWidth, viewHeight, aligner);
        // Decoding happens only while the static field is still null, not once per view;
        // bitmapSrcRect covers the whole image, so drawBitmap scales all of it into bitmapRect.
        if (markBitmap == null) {
            markBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.sdk_icon_kadun);
            bitmapSrcRect = new Rect(0, 0, markBitmap.getWidth(), markBitmap.getHeight());
            altMarkBitmap = markBitmap;

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a drawer is set, because every frame below comes from it.
        if (svgScoreDrawer == null)
            return;

        if (currentSystem) {
            // setColor also resets the alpha from markColor, so setAlpha must come after it to get
            // the 0x1e translucency.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(markColor);
            paint.setAlpha(0x1e);
            canvas.drawRect(0, 0, this.getWidth() + 10, this.getHeight() + 4, paint);
        }
        com.zennolia.xsrmservice.drawing.FrameBuffer scoreFrame = new FrameBuffer();
        com.zennolia.xsrmservice.drawing.FrameBuffer imageFrame = new FrameBuffer();
        scoreFrame.reset();
        imageFrame.reset();

        // The first frame's height serves as staff spacing. Every fill and line below extends half
        // of it past the score frame's top and bottom; for example, top 100, bottom 180 and height
        // 20 give a band from 90 to 190.
        svgScoreDrawer.computeFrames(imageFrame, scoreFrame);
        double staffSpacing = imageFrame.height();

        //practice all
        if (practiceAllMarks != null && practiceAllMarks.size() > 0) {
            // Each whole-part mark covers the full frame width in its own color. All of them use
            // the same rectangle, so when there are several, the last one is drawn on top.
            int size = practiceAllMarks.size();
            for (int i = 0; i < size; i++) {
                PracticeMark pm = practiceAllMarks.get(i);
                int color = pm.color;
                double sx = scoreFrame.left;
                double sy = scoreFrame.top - staffSpacing / 2;
                double ex = scoreFrame.right;
                double ey = scoreFrame.bottom + staffSpacing / 2;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                canvas.drawRect((float) sx, (float) sy, (float) ex, (float) ey, paint);
            }
        }

        //draw practice range

        if (noteMarks != null) {
            int size = noteMarks.size();
            for (int i = 0; i < size; i++) {
                PracticeMark noteMark = noteMarks.get(i);
                if (!noteMark.showRange)
                    continue;

                // Pairs this range start with its end mark by pairId; if several end marks share
                // the id, the last one in the list wins.
                long bits = noteMark.pairId;
                PracticeMark altMarkSelected = null;
                if (noteMarksAlt != null) {
                    int altMarkSize = noteMarksAlt.size();
                    for (int j = 0; j < altMarkSize; j++) {
                        PracticeMark altMark = noteMarksAlt.get(j);
                        if (altMark.pairId == bits)
                            altMarkSelected = altMark;
                    }
                }
                // Without a partner, the range runs from the note's left edge to the frame's right
                // edge; with one, it stops at the partner's right edge. For example, x 200 and
                // width 10 with a partner at x 400 and width 10 give 195 to 405.
                double sx = noteMark.x - (noteMark.width / 2.0);
                double sy = scoreFrame.top - staffSpacing / 2;
                double ex = scoreFrame.right;
                double ey = scoreFrame.bottom + staffSpacing / 2;
                if (altMarkSelected != null)
                    ex = altMarkSelected.x + altMarkSelected.width / 2.0;

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(noteMark.color);
                canvas.drawRect((float) sx, (float) sy, (float) ex, (float) ey, paint);
            }
        }

        if (noteMarksAlt != null) {
            int size = noteMarksAlt.size();
            for (int i = 0; i < size; i++) {
                PracticeMark noteMark = noteMarksAlt.get(i);
                if (!noteMark.showRange)
                    continue;
                long bits = noteMark.pairId;
                PracticeMark noteMarkSelected = null;
                if (noteMarks != null) {
                    int noteMarkSize = noteMarks.size();
                    for (int j = 0; j < noteMarkSize; j++) {
                        PracticeMark narkNote = noteMarks.get(j);
                        if (narkNote.pairId == bits)
                            noteMarkSelected = narkNote;
                    }
                }

                // End marks whose start is in noteMarks were already drawn by the loop above; only
                // unpaired ones are filled here, starting from the frame's left edge.
                if (noteMarkSelected == null) {
                    double sx = scoreFrame.left;
                    double sy = scoreFrame.top - staffSpacing / 2;
                    double ex = noteMark.x + noteMark.width / 2.0;
                    double ey = scoreFrame.bottom + staffSpacing / 2;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(noteMark.color);
                    canvas.drawRect((float) sx, (float) sy, (float) ex, (float) ey, paint);
                }
            }
        }

        // The score is drawn after the fills so notes stay visible over them, and before icons and
        // lines so those stay on top.
        svgScoreDrawer.draw(canvas, paint);

        // On every draw of the last view in perform mode 1 or 2, message 18 goes to the drawing
        // handler with the mode as arg1.
        if (lastView) {
            int playMode = svgScoreDrawer.getPerformMode();
            if (playMode == 1 || playMode == 2) {

                drawingHandler.sendMessage(drawingHandler.obtainMessage(18, playMode, 0));
            }
        }

        if (bitmapMarks != null) {
            // draw bitmap
            double sx, sy, ex, ey;
            double width, height;
            double scale = svgScoreDrawer.getScale();
            int size = bitmapMarks.size();
            int type;
            for (int i = 0; i < size; i++) {
                Bitmap bitmap;
                PracticeMark pm = bitmapMarks.get(i);
                // Icons are square, two scale units wide, centred on the mark's x and lifted above
                // the smaller y of the mark and the frame top. With scale 10, an icon is 20 by 20
                // and its bottom edge sits 10 above that point.
                width = scale * 2;
                height = scale * 2;
                sx = pm.x - width / 2;
                sy = pm.y < scoreFrame.top ? pm.y : scoreFrame.top;
                sy = sy - height - width / 2;

                ex = sx + width;
                ey = sy + height;

                bitmapRect.set((float) sx, (float) sy, (float) ex, (float) ey);
                type = pm.type;
                // Only types 4 and 5 have an image; any other type is skipped.
                if (type == 4)
                    bitmap = markBitmap;
                else if (type == 5)
                    bitmap = altMarkBitmap;
                else
                    continue;

                canvas.drawBitmap(bitmap, bitmapSrcRect, bitmapRect, paint);
            }
        }

        if (noteMarks != null) {
            int size = noteMarks.size();
            for (int i = 0; i < size; i++) {
                PracticeMark pnm = noteMarks.get(i);
                if (!pnm.showLine) {
                    continue;
                }
                // Vertical marker at the mark's x, spanning the same band as the fills; the stroke
                // width is the mark's width, and BUTT caps keep the stroke from running past the
                // band ends.
                double sx = pnm.x;
                double sy = scoreFrame.top - staffSpacing / 2;
                double ex = sx;
                double ey = scoreFrame.bottom + staffSpacing / 2;

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth((float) pnm.width);
                paint.setColor(pnm.lineColor);
                paint.setStrokeCap(Paint.Cap.BUTT);

                canvas.drawLine((float) sx, (float) sy, (float) ex, (float) ey, paint);
            }
        }

        if (noteMarksAlt != null) {
            int size = noteMarksAlt.size();
            for (int i = 0; i < size; i++) {
                PracticeMark pnm = noteMarksAlt.get(i);
                if (!pnm.showLine) {
                    continue;
                }
                // The same marker drawing for end marks, using their own showLine flag and
                // lineColor.
                double sx = pnm.x;
                double sy = scoreFrame.top - staffSpacing / 2;
                double ex = sx;
                double ey = scoreFrame.bottom + staffSpacing / 2;

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth((float) pnm.width);
                paint.setColor(pnm.lineColor);
                paint.setStrokeCap(Paint.Cap.BUTT);

                canvas.drawLine((float) sx, (float) sy, (float) ex, (float) ey, paint);
            }
        }
    }

    @Override
    protected void addOverlay() {
        // Keeps the indicator above its sibling views when the overlay is added.
        indicatorView.bringToFront();
    }

    @Override
    public int getBackgroundHeight() {
        return backgroundHeight;
    }

    @Override
    public int getExtraSpacing() {
        // Computes how much taller the background must be to fit the measure plus one spacing
        // above and below, adds it to backgroundHeight, places the indicator and passes the amount
        // to the drawer. Example: spacing 10, measure 20 to 60 and backgroundHeight 50 give
        // measureHeight 60, so 10 extra. sy is then 60 + 5 + 10 = 75 against ey 60, which adds 15
        // more, so 25 is returned and backgroundHeight becomes 75.
        FrameBuffer measureFrame = new com.zennolia.xsrmservice.drawing.FrameBuffer();
        FrameBuffer staffFrame = new com.zennolia.xsrmservice.drawing.FrameBuffer();
        measureFrame.reset();
        staffFrame.reset();
        svgScoreDrawer.computeFrames(staffFrame, measureFrame);
        double spacing = staffFrame.height();
        double measureHeight = spacing * 2 + measureFrame.height();

        double svgHeight1 = backgroundHeight;
        double svgHeight2 = 0;
        if (measureHeight > svgHeight1)
            svgHeight2 += measureHeight - svgHeight1;

        // Measure positions are shifted down by half the extra height; this second check keeps one
        // spacing below the shifted measure bottom.
        double sy = measureFrame.bottom + svgHeight2 / 2 + spacing;
        double ey = svgHeight1 + svgHeight2;
        if (sy > ey)
            svgHeight2 += sy - ey;

        int result = (int) svgHeight2;
        backgroundHeight += result;
        if (indicatorView != null) {
            double top = measureFrame.top + svgHeight2 / 2;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
            // The indicator spans the measure plus half a spacing above and below, shifted by the
            // base view's label offset.
            layoutParams.topMargin = (int) (top + ScoreBaseView.labelTopOffset - spacing / 2);
            layoutParams.height = (int) (measureFrame.height() + spacing);
            double hmin = ScoringConfig.noteHeadWidth;
            int hmin1 = (int) (hmin * getIndicatorWidthRatio());
            // The width never drops below 3; for example, noteHeadWidth 12 at ratio 0.6 gives 7.
            if (hmin1 < 3)
                hmin1 = 3;
            layoutParams.width = hmin1;
            indicatorView.setLayoutParams(layoutParams);
        }

        svgScoreDrawer.applyExtraSpacing(svgHeight2);
        return result;
    }

    protected double getIndicatorWidthRatio() {
        return indicatorWidthRatio;
    }

    @Override
    protected double getNoteHeadOffset() {
        // Half of the note head width not covered by the indicator: width 12 and ratio 0.6 give
        // 2.4, and ratio 1.0 gives 0.
        return 1.0 * ScoringConfig.noteHeadWidth * (1.0 - getIndicatorWidthRatio()) / 2.0;
    }

    @Override
    public float getImageYScale() {
        return 1.0F;
    }

    @Override
    public void onAttach() {
        // The drawer runs while the view is attached; onDetach suspends it again.
        svgScoreDrawer.setSuspended(false);
    }

    @Override
    public void onDetach() {
        svgScoreDrawer.setSuspended(true);
    }

    public void removePracticeMark(PracticeMark note) {
        // Mirrors setPracticeMark's routing by type; List.remove drops only the first element
        // equal to the mark, and other types are ignored.
        if (note.type == 1) {
            if(noteMarks != null)
                noteMarks.remove(note);
        }
        if (note.type == 2 ){
            if(noteMarksAlt != null)
                noteMarksAlt.remove(note);
        }
        if (note.type == 4
                || note.type == 5) {
            if(bitmapMarks != null)
                bitmapMarks.remove(note);
        }
    }

    // Keeps only the marks whose part index equals the given one.
    protected void removeMarksOfType(List list, int type) {
        // Filters in place through a copy, so callers holding the same list see the result; the
        // parameter named type is compared with partIndex.
        List tmpList = new ArrayList(list);
        list.clear();
        int size = tmpList.size();
        for (int i = 0; i < size; i++) {
            PracticeMark note = (PracticeMark) tmpList.get(i);
            if (note.partIndex == type)
                list.add(note);
        }
    }


    @Override
    public double screenToScoreX(double screenX) {
        return screenX;
    }

    @Override
    public double scoreToScreenX(double scoreX) {
        // Shifts right by the shared defaultScoreWidth, which TempoPracticeView sets to a fortieth
        // of its metrics width.
        return scoreX + ScoreBaseView.defaultScoreWidth;
    }

    public void setBackgroundHeight(int bgHeight) {
        backgroundHeight = bgHeight;
    }

    @Override
    public void setBeatPosition(double beatPosition) {
        svgScoreDrawer.setBeatPosition(beatPosition);
    }

    public void setDrawingHandler(Handler handler) {
        drawingHandler = handler;
    }

    public void setLastView(boolean lastView) {
        this.lastView = lastView;
    }

    @Override
    public void setNoteInvisible(int index) {
        svgScoreDrawer.setNoteInvisible(index);
    }

    public void setPracticeAll(PracticeMark practiceAll) {
        if (practiceAllMarks == null)
            practiceAllMarks = new ArrayList<PracticeMark>();

        // Appends a new type 3 mark holding only the part index, the color and this view's current
        // system, so repeated calls add marks rather than replace them.
        PracticeMark pm = new PracticeMark(3);
        pm.partIndex = practiceAll.partIndex;
        pm.color = practiceAll.color;
        pm.system = system;

        practiceAllMarks.add(pm);
    }

    public void setPracticeMark(PracticeMark pm) {
        // Lists are created on first use, and types other than 1, 2, 4 and 5 are not stored.
        if (pm.type == 1) {
            if(noteMarks==null)
                noteMarks = new ArrayList<PracticeMark>();
            noteMarks.add((PracticeMark) pm);

        }if (pm.type == 2) {
            if(noteMarksAlt==null)
                noteMarksAlt = new ArrayList<PracticeMark>();
            noteMarksAlt.add((PracticeMark) pm);
        }



        if (pm.type == 4
                || pm.type == 5) {

            if(bitmapMarks == null)
                bitmapMarks = new ArrayList<PracticeMark>();
            bitmapMarks.add(pm);
        }
    }


    public void setSvgScoreDrawer(com.zennolia.xsrmservice.drawing.SvgScoreDrawer drawer) {
        // The drawer receives whatever system holds at this moment; this method does not pass on
        // later changes to system.
        svgScoreDrawer = drawer;
        drawer.setSystem(system);
        drawer.setElements(noteElements);
    }

    @Override
    public void setTimeline(double timeline) {
        svgScoreDrawer.setTimeline(timeline);
    }
}
