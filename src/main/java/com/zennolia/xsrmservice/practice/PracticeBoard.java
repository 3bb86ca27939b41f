/*
 * Shows a score page as practice rows and lets the user mark a practice range on them. onSuccess
 * first loads the page JSON into an Aligner and starts the SVG download; the "svg" callback then
 * runs loadPages. loadPages builds code tables and one PracticeMarkView per pageMaps entry, plus
 * an optional header row, each inside its own RelativeLayout, and records their pixel offsets in
 * rowOffsets. Note taps go through applyNote, which places start and end marks according to
 * selectRangeMode and spreads marks across the rows between them. relayout rebuilds the drawers
 * for a new width, onDrawStage grows rows and releases score data after scoring, and exportImages
 * renders the rows into page bitmaps saved as PNG files.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.holy.hview.StarViewControl;
import com.zennolia.xsrmservice.json.SystemPageMapJson;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.Context2;
import com.zennolia.xsrmservice.score.FileSuffixes;
import com.zennolia.xsrmservice.score.Fragment;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.ItemMetrics;
import com.zennolia.xsrmservice.score.NoteLayout;
import com.zennolia.xsrmservice.model.PracticeMark;
import com.zennolia.xsrmservice.common.PracticeState;
import com.zennolia.xsrmservice.drawing.Code;
import com.zennolia.xsrmservice.drawing.DrawState;
import com.zennolia.xsrmservice.drawing.FrameBuffer;
import com.zennolia.xsrmservice.drawing.GuzhengCode;
import com.zennolia.xsrmservice.drawing.GuzhengTables;
import com.zennolia.xsrmservice.drawing.KeyTable;
import com.zennolia.xsrmservice.drawing.ScoreLayout;
import com.zennolia.xsrmservice.drawing.ScoreLoader;
import com.zennolia.xsrmservice.drawing.SvgScoreDrawer;
import com.zennolia.xsrmservice.model.CodeTables;
import com.zennolia.xsrmservice.model.Element;
import com.zennolia.xsrmservice.model.ElementList;
import com.zennolia.xsrmservice.model.ScoringConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 可练习的乐谱画板。
 *
 * 支持用户在可练习音符上选择起止音设定练习区间，并在各行显示练习标记（PracticeMark）。
 */
public class PracticeBoard extends BaseBoard {
    /**
     * Passed only to the last row in loadPages, so it must be set through setDrawingHandler before
     * loading to reach that row.
     */
    protected Handler drawingHandler;
    /**
     * 1 means the next tap picks the start note and 2 means it picks the end note. 3 makes
     * isTimeInRange test the range times, and 0 lets every time pass. isTimeInRange rejects every
     * time in any other mode.
     */
    private int selectRangeMode = 0;
    /**
     * Set from the SVG load result; relayout returns without doing anything while it is false.
     */
    protected boolean svgLoaded;
    /**
     * Read only while loadPages builds rows, so changing it later does not add or remove touch
     * listeners on rows that already exist.
     */
    protected boolean boardClickable = true;
    /**
     * Created in the constructor with the guzheng flag off; loadPages reads the shared CodeTables
     * entries from the assets through it.
     */
    protected ScoreLoader scoreLoader;
    protected ScoreLoader guzhengScoreLoader;

    // 起始/末尾拍
    PracticeMark startMark;
    /**
     * Stays null until a valid end note is picked. hasEndMark and getRangeHandMode depend on that,
     * and after a pick the two marks are swapped when needed so that startMark is the earlier one.
     */
    PracticeMark endMark;

    /**
     * Parses the page SVG. Its paths, sizes and offsets are reused by relayout, and its note path
     * lists are used by addNoteElements.
     */
    protected ScoreLoader svgLoader = new ScoreLoader();
    /**
     * Every drawer created from a ScoreLayout gets this same object, so changing mode here changes
     * how all rows draw on the next redraw.
     */
    protected DrawState drawState = new DrawState();

    // 独立于行列表的首部视图
    protected PracticeMarkView headerRow;

    /**
     * Returned by onDrawStage. releaseScore only resets the score and redraws while it is true,
     * and relayout sets it to false.
     */
    boolean ready = true;

    // 标记样式, 练习区间列表, 乐谱的默认/当前缩放
    protected int markStyle;
    protected List<Context2> pieces;
    /**
     * defaultScale and currentScale both start from score.scale when a page is loaded.
     */
    protected double defaultScale;
    protected double currentScale;

    // 选取区间
    private double rangeStart;
    private double rangeEnd;
    /**
     * End time stored by setRangeStart. updateRangeStart adopts it only when a new start earlier
     * than rangeStart arrives.
     */
    private double pendingRangeEnd;

    /**
     * Handles a tap on a note, where action is the tapped row's index. Returns false when a pick
     * is rejected or when a tap near the start mark cancels the end pick. Returns true after a
     * start pick, an end pick or a progress move.
     */
    @Override
    protected boolean applyNote(NoteLayout note, int action) {
        if (selectRangeMode == 1) {
            // The note position is turned into a row x through toTime. Marks are centred half a
            // note width to the right of that x.
            double beat = note.toTime(note.position);
            int render = idIndex.get(note.id);
            Interval interval = intervals.get(render);
            // A range may only start on an interval with a PRACTICABLE side. Otherwise a toast is
            // shown and any earlier start mark is left as it was.
            if (!interval.hasSide(PracticeState.PRACTICABLE)) {
                Toast.makeText(getContext(), "请在可练习音符上选择开始音", Toast.LENGTH_SHORT).show();
                return false;
            }
            // The cast holds because createRow builds every row as a PracticeMarkView.
            PracticeMarkView row = (PracticeMarkView) rows.get(action);
            // Role 1 and spanning false mean setPracticeRange will not fill the rows in between
            // until the end note is chosen.
            startMark = new PracticeMark(1);
            // Every start and end mark built by this class carries this same tag value.
            startMark.tag = 43981L;
            startMark.kind = 2;
            startMark.x = beat+ScoringConfig.noteWidth/2;
            startMark.width = ScoringConfig.noteWidth*1.5;
            startMark.row = action;
            startMark.visible = true;
            startMark.color = markColor;
            startMark.spanning = false;
            startMark.style = markStyle;
            // The interval index is what getStartBeatIndex and getRangeHandMode read back.
            startMark.index = render;

            row.setPracticeMark(startMark);
            row.invalidate();
        } else if (selectRangeMode == 2) {
            boolean updated = false;
            double beat = note.toTime(note.position);
            // Checks for a tap on the start note itself. With noteWidth 20, startMark.x equals its
            // beat plus 10, so a tap on the same row passes when its beat is within 40 of the
            // start beat.
            if (startMark.row==note.row && Math.abs(startMark.x-ScoringConfig.noteWidth/2-beat)<2*ScoringConfig.noteWidth) {
                // Only the end is cleared, so the start mark stays on its row and the next tap is
                // again treated as an end pick.
                endMark = null;
                return updated;
            }
            int render = idIndex.get(note.id);
            Interval interval = intervals.get(render);
            if (!interval.hasSide(PracticeState.PRACTICABLE)) {
                Toast.makeText(getContext(), "请在可练习音符上选择结束音", Toast.LENGTH_SHORT).show();
                return false;
            }
            PracticeMarkView row = (PracticeMarkView) rows.get(action);

            endMark = new PracticeMark(2);
            endMark.tag = 43981L;
            endMark.kind = 2;
            endMark.x = beat+ScoringConfig.noteWidth/2;
            endMark.width = ScoringConfig.noteWidth*1.5;
            endMark.row = action;
            endMark.visible = true;
            endMark.color = markColor;
            // The end mark is spanning from the start, because a complete range may cover several
            // rows.
            endMark.spanning = true;
            endMark.style = markStyle;
            endMark.index = render;

            // Now that the range is complete, marking the start as spanning makes setPracticeRange
            // give whole-row marks to the rows in between.
            startMark.spanning = true;

            Context2 context = new Context2();
            // Swaps the marks when the end lies earlier. For example, a start on row 3 and an end
            // tapped on row 1 gives exchange true, so the row 1 mark becomes the start.
            boolean exchange = action < startMark.row || (action == startMark.row && endMark.x < startMark.x);
            ((PracticeMarkView) rows.get(startMark.row)).removePracticeMark(startMark);
            if (exchange) {
                PracticeMark temp = startMark;
                startMark = endMark;
                endMark = temp;
                // After the swap, roles are reassigned so that role 1 always belongs to the
                // earlier mark.
                startMark.role = 1;
                endMark.role = 2;
            }
            context.start = startMark;
            context.end = endMark;
            setPracticeRange(context);
            // Invalidates every row from the start row to the end row so that the new marks and
            // fills are drawn.
            refreshMarkedRows();
        } else if (isPracticeEnabled()) {
            double beat = note.toTime(note.position);
            // When no range is being picked, a tap moves the row's beat position and redraws that
            // row and all rows after it.
            onRowProgress(action, beat, true);
        }
        return true;
    }

    /**
     * All row casts in this class rely on this factory returning PracticeMarkView.
     */
    protected ScoreBaseView createRow(Context context, int action) {
        return new PracticeMarkView(context, boardWidth, action, score);
    }


    /**
     * 设置绘制阶段(DrawState.mode, 2 为练习)并重绘各行。
     */
    public void setDisplayMode(int mode) {
        drawState.mode = mode;
        redrawRows();
    }

    /**
     * mess 1 switches drawing to mode 2. mess 2 switches to mode 3, grows rows by their extra
     * spacing and releases score data. Other values change nothing.
     */
    @Override
    public boolean onDrawStage(int mess) {
        if (mess == 1)
        {
            drawState.mode = 2;
            redrawRows();
        }
        else if (mess == 2) {
            drawState.mode = 3;

            // 检查是否有可计算评分的区间
            boolean hasScorable = false;
            int intervalsNum = selectedIntervals.size();
            for (int i = 0; i < intervalsNum; i++) {
                Interval interval = selectedIntervals.get(i);
                if ((interval.leftSide != null && interval.leftSide.profile != null && interval.leftSide.profile.computeScore()) ||
                        (interval.rightSide != null && interval.rightSide.profile != null && interval.rightSide.profile.computeScore())) {
                    hasScorable = true;
                    break;
                }
            }

            // Each row's container grows by its extra spacing, and every row's offset moves down
            // by the total growth of the rows above it. With spacings 0, 30 and 20, the offsets
            // shift by 0, 0 and 30.
            int rowsNum = rows.size();
            int offset = 0;
            for (int i = 0; i < rowsNum; i++) {
                ScoreBaseView row = rows.get(i);
                int expandValue = row.getExtraSpacing();
                if (expandValue > 0) {
                    RelativeLayout relativeLayout = row.getParentLayout();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
                    int newHeight = layoutParams.height + expandValue;
                    layoutParams.height = newHeight;
                    relativeLayout.setLayoutParams(layoutParams);
                    row.invalidate();
                }

                // Here rowOffsets is indexed by list position, while loadPages fills it by
                // pageMaps key.
                rowOffsets[i] += offset;
                offset += expandValue;
            }
            // Levels are recomputed and score data is released only after the rows have their
            // final heights.
            releaseScore();
        }

        return ready;
    }

    /**
     * 按参数清理各行的练习标记列表，列表清空后置为 null。
     */
    public void pruneMarkLists(int action) {
        // All four mark lists are pruned by type the same way, and a list that ends up empty is
        // set to null. Code that reads these lists must therefore check for null.
        int rowsNum = rows.size();
        for (int i = 0; i < rowsNum; i++) {
            PracticeMarkView row = (PracticeMarkView) rows.get(i);
            if (row.noteMarks != null) {
                row.removeMarksOfType(row.noteMarks, action);
                if (row.noteMarks.size() == 0) {
                    row.noteMarks = null;
                }
            }
            if (row.noteMarksAlt != null) {
                row.removeMarksOfType(row.noteMarksAlt, action);
                if (row.noteMarksAlt.size() == 0) {
                    row.noteMarksAlt = null;
                }
            }
            if (row.practiceAllMarks != null) {
                row.removeMarksOfType(row.practiceAllMarks, action);
                if (row.practiceAllMarks.size() == 0) {
                    row.practiceAllMarks = null;
                }
            }
            if (row.bitmapMarks != null) {
                row.removeMarksOfType(row.bitmapMarks, action);
                if (row.bitmapMarks.size() == 0) {
                    row.bitmapMarks = null;
                }
            }
        }
    }

    /**
     * Must run after onSuccess has loaded the score JSON. It fills the shared code tables, loads
     * the SVG, builds the header and rows with their offsets, collects intervals, and then reports
     * the ranges and completion to the listener.
     */
    @Override
    protected void loadPages()
    {
        // The interval, row and piece lists are replaced on every load.
        intervals = new ArrayList<>();
        rows = new ArrayList<>();
        pieces = new ArrayList<>();
        defaultScale = currentScale = score.scale;
        Activity context;

        // Returns with nothing built when the activity is no longer available.
        context = activityRef.get();
        if (context == null)
            return;

        updateScoreSize();

        String baseFolder;
        baseFolder = "";

        scoreLoader.load(context.getAssets(), baseFolder);

        // The entries built here are read through CodeTables below and by other code.
        CodeTables.entries = scoreLoader.build();

        // Averages the interval lengths of the first eight entries (indices 0 to 7), so the loader
        // must build at least eight entries.
        double average = 0.0f;
        for (int i = 0; i <= 7; i++) {
            average += CodeTables.entries.get(i).profile.interval.length();
        }
        CodeTables.average = average / 8.0f;

        // Entries shorter than the average get the ratio average/length, and the others get 1.0.
        // With an average of 10, a length of 5 gives 2.0 and a length of 12 gives 1.0.
        for (int i = 0; i <= 7; i++) {
            double length = CodeTables.entries.get(i).profile.interval.length();
            if (length < CodeTables.average)
                CodeTables.ratios.add(CodeTables.average / length);
            else
                CodeTables.ratios.add(1.0);
        }

        int pitch;
        String keySignature = score.keySignature;
        String modeName = score.modeName;
        // An unknown key signature falls back to 39, minor adds 3, and 39 is then subtracted. So
        // an unknown major key gives offset 0 and an unknown minor key gives offset 3.
        pitch = XSRMService.getCodeValue(keySignature);
        if (pitch == -1)
            pitch = 39;
        if (modeName.equals("minor"))
            pitch += 3;//小调
        pitch -= 39;
        CodeTables.keyOffset = pitch;

        String signature = score.keySignature;
        modeName = score.modeName;
        // The lookup key drops the last character of the signature and appends "|" and the mode,
        // so "AB" in "major" looks up "A|major". A missing entry falls back to
        // KeyTable.defaultChords.
        String key = signature.substring(0,signature.length()-1) + "|" + modeName;
        String[] code = KeyTable.chordMap.get(key);
        if (code == null)
            code = KeyTable.defaultChords;
        CodeTables.defaultCodes = code;

        PracticeState.difficulty = score.difficulty;

        // Guzheng scores get a second loader with the guzheng flag on. Its codes are indexed by
        // key into position, and codeMap is seeded with a single GuzhengCode under key 0.
        if (score.instrument.equals("guzheng"))
        {
            guzhengScoreLoader = new ScoreLoader();
            guzhengScoreLoader.setGuzheng(true);
            guzhengScoreLoader.load(context.getAssets(), baseFolder);
            GuzhengTables.codes = guzhengScoreLoader.build();
            if (GuzhengTables.codes != null) {
                GuzhengTables.indexMap = new HashMap<>();
                int codesNum = GuzhengTables.codes.size();
                for (int i = 0; i < codesNum; i++) {
                    Code code0 = GuzhengTables.codes.get(i);
                    GuzhengTables.indexMap.put(code0.key, i);
                }

                GuzhengTables.codeMap = new HashMap<>();
                GuzhengCode code0 = new GuzhengCode();
                GuzhengTables.codeMap.put(0, code0);
            }
        }

        // Each page has its own SVG file, named by page number, in the book folder.
        String svgFileName = getBookFolder() +"/" + String.format("%d.svg", pageNumber);

        // The score's element lists are emptied before the SVG load, which receives the score
        // through setAligner.
        score.noteList.clear();
        score.barList.clear();
        score.tieList.clear();
        score.slurList.clear();
        score.dynamicList.clear();
        score.markList.clear();

        svgLoader.setAligner(score);
        svgLoader.setCompact(false);

        svgLoaded = svgLoader.load(svgFileName);
        // Without the SVG, no rows are built. The failure is reported with kind "svg", and
        // everything after this point is skipped.
        if (!svgLoaded) {
            if (listener != null) {
                listener.onLoadFailed("无法读取相关资源", "svg", "");
            }
            return;
        }

        // Segmented scores start with an empty selection. Otherwise selectedIntervals is the same
        // list object as intervals, so later additions to intervals also show through
        // selectedIntervals.
        if (score.segmented)
            selectedIntervals = new ArrayList<>();
        else
            selectedIntervals = intervals;

        currentScale = score.scale;
        ScoringConfig.minValue = 0.0f;
        ScoringConfig.maxValue = 0.0f;

        ScoreLayout layout = new ScoreLayout();
        layout.setSource(svgLoader.getSvgPaths(), svgLoader.getWidths(),
                svgLoader.getHeights(), svgLoader.getOffsets());

        // The width available to the score is the board width minus the side margin on both sides.
        double w = boardWidth - ScoreBaseView.defaultScoreWidth *2;
        // A positive scale means a header row is built. Otherwise headerRow stays null and
        // redrawRows and exportImages skip it.
        double scale = layout.computeScale((Set) null);
        int boardHeight = 0;

        SvgScoreDrawer drawer;
        if (scale > 0)
        {
            // The header width is rounded, and its height adds the label offset above and below.
            // For example, w = 900 and scale = 0.2 give w1 = 180 and h = 180 + 2 × labelTopOffset.
            int w1 = (int)(0.5f + w * scale);
            int h = w1 + ScoreBaseView.labelTopOffset *2;

            layout.layoutRows((int) w, w1, 0, 0, true);

            // createDrawer is called right after layoutRows, and the same pattern is used for each
            // row below.
            drawer = layout.createDrawer(drawState);

            // 独立于行列表的首部视图
            headerRow = (PracticeMarkView)createRow(context, 0);
            headerRow.setSvgScoreDrawer(drawer);
            headerRow.setFillBackground(false);

            RelativeLayout relativeLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = params.rightMargin = ScoreBaseView.defaultScoreWidth;
            params.topMargin = params.bottomMargin = ScoreBaseView.labelTopOffset;
            headerRow.setBackgroundHeight(h-ScoreBaseView.labelTopOffset*2);
            relativeLayout.addView(headerRow, params);
            contentLayout.addView(relativeLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));

            // The container is recorded so that relayout and exportImages can resize or measure it
            // later.
            headerRow.setParentLayout(relativeLayout);

            boardHeight += h;
        }
        else
        {
            headerRow = null;
        }

        // One row is built per pageMaps entry. rowOffsets has one slot per entry and is indexed by
        // each entry's key, so the keys must lie between 0 and size − 1.
        int size = score.pageMaps.size();
        rowOffsets = new int[size];
        double heights = 0.0f;

        for (int i = 0; i < size; i++) {
            int action = score.pageMaps.keyAt(i);
            SystemPageMapJson pageMapJson = score.pageMaps.valueAt(i);
            int rowNum = score.rowCount(pageMapJson.s, pageMapJson.p);
            double k = layout.computeRowScale(pageMapJson.p, rowNum, null);
            // A row's width is w scaled by its row scale and rounded, and its height adds the
            // label offset above and below.
            int actWidth = (int) (k * w + 0.5);
            int actHeight = (int) (actWidth) + ScoreBaseView.labelTopOffset*2;//当前行的高度
            // The layout heights are summed here and used below to compute the average per row.
            heights += layout.layoutRows((int) w, (int) actWidth, 0, 0, true);
            drawer = layout.createDrawer(drawState);

            PracticeMarkView row = (PracticeMarkView) createRow(context, action);
            row.setSvgScoreDrawer(drawer);
            row.setFillBackground(false);
            rows.add(row);
            RelativeLayout relativeLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = params.rightMargin = ScoreBaseView.defaultScoreWidth;
            params.topMargin = params.bottomMargin = ScoreBaseView.labelTopOffset;
            row.setBackgroundHeight(actHeight-ScoreBaseView.labelTopOffset*2);
            relativeLayout.addView(row, params);
            if (openStarAnimator) {
                StarViewControl starViewControl = new StarViewControl(relativeLayout);
                row.setStarViewControl(starViewControl);
            }
            contentLayout.addView(relativeLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actHeight));

            row.setParentLayout(relativeLayout);
            row.attachIndicator(relativeLayout, indicatorColorResId);

            // A row's offset is the total height of the header and all earlier rows.
            rowOffsets[action] = boardHeight;
            boardHeight += actHeight;

            if (boardClickable) {
                row.setOnTouchListener(rowTouchListener);
            }
        }

        // An empty pageMaps leaves rows empty, and this get(−1) would then throw.
        ScoreBaseView last = rows.get(rows.size() - 1);
        //最后一行
        PracticeMarkView lastView = (PracticeMarkView) last;
        lastView.setDrawingHandler(drawingHandler);
        lastView.setLastView(true);

        // The average layout height per row, scaled by 1 + maxValue × scaleFactor. Heights summing
        // to 3000 over 3 rows with maxValue 0 give 1000.
        ScoringConfig.totalLength = (heights/size*(1.0f+ScoringConfig.maxValue*ScoringConfig.scaleFactor));

        //预置完后进行布局
        onScrollChanged(scrollView, 0,0,0,0);

        // Two-handed scores collect ranges and other scores collect intervals through a map. A
        // failure is reported with kind "json" and stops the load only when a listener is set.
        if (score.isTwoHanded()) {
            if (!collectRanges(score.selectionMode, intervals)) {
                if (listener != null) {
                    listener.onLoadFailed(""+scoreIndex+"-"+pageNumber, "json", "");
                    return;
                }
            }
        }
        else {
            if (!collectIntervalsWithMap(score.selectionMode, intervals))
            {
                if (listener != null) {
                    listener.onLoadFailed(""+scoreIndex+"-"+pageNumber, "json", "");
                    return;
                }
            }
        }

        // Note elements need the rows' drawers and the collected intervals, so this comes before
        // buildNoteRanges and the listener callbacks.
        addNoteElements();
        buildNoteRanges(); // 构造光标到达的逻辑 (as BaseBoard.loadPages)
        if (listener != null) {
            listener.onRangesReady(buildSegments(), intervals);
            listener.onFinished();
        }
    }

    /**
     * 为每个音符声部的 profile 加入元素: 每个键一个 ElementList, 以键的音名为 key
     * (XSRMService.getCodeValue 读回键号), 其元素即该键在所在行上的符头: 行内 note 路径依次
     * 对应行内各音符, 先第一声部 (右手) 后第二声部, 各声部键由低到高。行的绘制器按元素的标记着色。
     */
    protected void addNoteElements() {
        List<List<Integer>> notePaths = svgLoader.getNotePaths();
        for (int r = 0; r < rows.size(); r++) {
            PracticeMarkView row = (PracticeMarkView) rows.get(r);
            // Note positions are converted to this row's pixels before any elements are attached.
            placeNotes(row, row.svgScoreDrawer.getScaleX());
            // Rows with no note path list get an empty list, so all their elements end up with id
            // −1.
            List<Integer> paths = r < notePaths.size() ? notePaths.get(r) : new ArrayList<Integer>();
            for (int i = 0; i < row.noteImages.size(); i++) {
                Interval note = row.noteImages.valueAt(i);
                // leftSide is visited before rightSide.
                for (Fragment side : new Fragment[] {note.leftSide, note.rightSide}) {
                    if (side == null) continue;
                    // The TreeSet sorts the ids and drops duplicates, so a key that appears twice
                    // in a side gets one element.
                    for (int key : new TreeSet<Integer>(side.ids)) {
                        Element head = new Element();
                        int n = row.noteElements.size();
                        // n counts the elements already on the row, so path indices advance across
                        // notes and across both sides. For example, leftSide ids {5, 3} then
                        // rightSide {7}, starting from n = 0, give key 3 path 0, key 5 path 1 and
                        // key 7 path 2.
                        head.id = n < paths.size() ? paths.get(n) : -1;
                        head.setActive(false);
                        ElementList list = new ElementList();
                        list.add(head);
                        // Entries are keyed by the key's name. A second key with the same name in
                        // the same side replaces the earlier list.
                        side.profile.entries.put(codeTable.getName(key), list);
                        row.noteElements.add(head);
                    }
                }
            }
        }
    }

    /**
     * 清除全部练习标记。
     */
    public void clearAllMarks() {
        // Empties and nulls every mark list on every row, whatever the mark type, but does not
        // invalidate. setSelectRangeMode refreshes the rows afterwards.
        int rowsNum = rows.size();
        for (int i = 0; i < rowsNum; i++) {
            PracticeMarkView row = (PracticeMarkView) rows.get(i);
            if (row.noteMarks != null) {
                row.noteMarks.clear();
                row.noteMarks = null;
            }

            if (row.noteMarksAlt != null) {
                row.noteMarksAlt.clear();
                row.noteMarksAlt = null;
            }
            if (row.practiceAllMarks != null) {
                row.practiceAllMarks.clear();
                row.practiceAllMarks = null;
            }
            if (row.bitmapMarks != null) {
                row.bitmapMarks.clear();
                row.bitmapMarks = null;
            }
        }
    }

    /**
     * 行上各音符声部的 x (level, rank) 乘以 factor: 由乐谱单位 (或上次排版的像素) 换成行绘制器画出的
     * 像素, 行视图、光标与点击都按行内像素读它; 声部的 top 取该行画出的顶线。
     */
    protected void placeNotes(PracticeMarkView row, double factor) {
        FrameBuffer staff = new FrameBuffer(), frame = new FrameBuffer();
        // Both buffers are filled, but only frame.top is used below.
        row.svgScoreDrawer.computeFrames(staff, frame);
        for (int i = 0; i < row.noteImages.size(); i++) {
            Interval note = row.noteImages.valueAt(i);
            for (Fragment side : new Fragment[] {note.leftSide, note.rightSide}) {
                if (side == null || side.profile == null) continue;
                // Positions are rounded after scaling. A level of 120 with factor 1.5 becomes 180,
                // and a later relayout from scale 1.5 to 2.0 passes factor 1.333, which turns 180
                // into 240.
                side.profile.level = (int) Math.round(side.profile.level * factor);
                // A negative rank is left unscaled, because only ranks of 0 or more are
                // multiplied.
                if (side.profile.rank >= 0) side.profile.rank = (int) Math.round(side.profile.rank * factor);
                side.top = frame.top;
            }
        }
    }

    /**
     * Recomputes and refreshes the levels on both sides of every selected interval, then releases
     * the score, which is reset while ready is true. Bitmaps are released last, and the rows are
     * redrawn when ready and shouldReloadScore allow it.
     */
    protected void releaseScore() {
        int intervalsNum = selectedIntervals.size();
        for (int i = 0; i < intervalsNum; i++) {
            Interval interval = selectedIntervals.get(i);
            if (interval.leftSide!=null && interval.leftSide.profile!=null) {
                interval.leftSide.profile.computeLevel();
                interval.leftSide.profile.refreshLevel();
            }
            if (interval.rightSide!=null && interval.rightSide.profile!=null) {
                interval.rightSide.profile.computeLevel();
                interval.rightSide.profile.refreshLevel();
            }
        }
        if (score != null) {
            score.release();
        }
        if (ready) {
            score.reset();
        }

        releaseBitmaps();

        if (ready && shouldReloadScore()) {
            redrawRows();
        }
    }

    /**
     * 起点更早时更新起点并采用待定终点，否则只更新终点。
     * @param start 起点时长
     * @param end 终点时长
     */
    public void updateRangeStart(double start, double end) {
        // After setRangeStart(10, 20), updateRangeStart(8, 30) gives start 8 and end 20, while
        // updateRangeStart(12, 30) keeps start 10 and sets end 30.
        if (start < rangeStart) {
            rangeStart = start;
            rangeEnd = pendingRangeEnd;
        }
        else {
            rangeEnd = end;
        }
    }

    /**
     * 设置区间起点时长与待定终点时长。
     * @param start 起点时长
     * @param pendingEnd 待定终点时长
     */
    public void setRangeStart(double start, double pendingEnd) {
        rangeStart = start;
        pendingRangeEnd = pendingEnd;
    }

    /**
     * 设置指定行的进度。
     * @param row 目标行索引
     * @param progress 进度
     * @param refresh 是否刷新该行及其后各行
     */
    @Override
    public void onRowProgress(int row, double progress, boolean refresh) {
        // Only the target row's beat changes. With refresh set, that row and every later row are
        // invalidated.
        rows.get(row).setBeatPosition(progress);
        if (refresh) {
            int rowsNum = rows.size();
            for (int i = row; i < rowsNum; i++) {
                rows.get(i).invalidate();
            }
        }
    }

    public PracticeBoard(Activity activity, RelativeLayout relativeLayout, int boardWidth, int trackHeight, int scaleBits) {
        super(activity, relativeLayout, boardWidth, trackHeight, scaleBits);

        // Only the code table loader is set up here. The guzheng loader is created in loadPages
        // when the instrument needs it.
        scoreLoader = new ScoreLoader();
        scoreLoader.setGuzheng(false);
    }
    /**
     * 在行上显示一个练习标记(报告中的高亮): 位置与宽度取自 metrics, 级别 1-3 决定样式。
     */
    public void showPracticeMark(ItemMetrics metrics) {
        // A row index outside the row list is ignored silently. Only the target row is
        // invalidated.
        if (metrics.startIndex < 0 || metrics.startIndex >= rows.size()) {
            return;
        }
        PracticeMark mark = new PracticeMark(metrics.type);
        mark.x = metrics.x;
        mark.y = metrics.y;
        mark.width = metrics.width;
        mark.row = metrics.startIndex;
        // system repeats the row index, and style repeats the level, so a level of 1 to 3 chooses
        // the drawing style.
        mark.system = metrics.startIndex;
        mark.index = metrics.index;
        mark.level = metrics.level;
        mark.style = metrics.level;
        mark.kind = metrics.mode;
        mark.color = markColor;
        mark.visible = true;
        setPracticeMarkOf(mark);
        rows.get(metrics.startIndex).invalidate();
    }

    /**
     * There is no bounds check here, so mark.row must be a valid row index.
     */
    public void setPracticeMarkOf(PracticeMark mark) {
        int num = mark.row;
        PracticeMarkView row = (PracticeMarkView)rows.get(num);
        row.setPracticeMark(mark);
    }
    /**
     * 按音符区间索引设置练习区间。
     * @param startIndex 起点区间索引
     * @param endIndex 终点区间索引
     */
    public void setPracticeRangeByIndex(int startIndex,int endIndex) {
        // start
        Interval interval1 = intervals.get(startIndex);
        // The row comes from the interval's startIndex, and x is the integer middle from
        // getMidIndex, with no half-width offset as in applyNote.
        int num1 = interval1.startIndex;
        int position1 = interval1.getMidIndex();
        PracticeMarkView row1 = (PracticeMarkView)rows.get(num1);

        PracticeMark mark = new PracticeMark(1);
        startMark = mark;
        startMark.tag = 43981L;
        startMark.kind = 2;
        startMark.x = position1;
        startMark.width = ScoringConfig.noteWidth*1.5;
        startMark.row = num1;
        startMark.visible = true;
        startMark.color = markColor;
        startMark.spanning = false;
        startMark.style = markStyle;
        startMark.index = startIndex;
        row1.setPracticeMark(mark);
        // Unlike applyNote, this path also sets the range times from timeOfNote.
        rangeStart = timeOfNote(interval1.serial);

        // end
        Interval interval2 = intervals.get(endIndex);
        int num2 = interval2.startIndex;
        int position2 = interval2.getMidIndex();

        PracticeMark mark1 = new PracticeMark(2);
        endMark = mark1;
        endMark.tag = 43981L;
        endMark.kind = 2;
        endMark.x = position2;
        endMark.width = ScoringConfig.noteWidth*1.5;
        endMark.row = num2;
        endMark.visible = true;
        endMark.color = markColor;
        endMark.spanning = true;
        endMark.style = markStyle;
        endMark.index = endIndex;

        startMark.spanning = true;
        rangeEnd = timeOfNote(interval2.serial);

        // 终点在起点之前时交换起止
        Context2 context = new Context2();
        // Same ordering rule as in applyNote. Here a swap also exchanges rangeStart and rangeEnd
        // so that the times follow the marks.
        boolean exchange = endMark.row < startMark.row
                            || (endMark.row == startMark.row && endMark.x < startMark.x);
        ((PracticeMarkView) rows.get(startMark.row)).removePracticeMark(startMark);
        if (exchange) {
            PracticeMark temp = startMark;
            startMark = endMark;
            endMark = temp;
            startMark.role = 1;
            endMark.role = 2;
            double startTime = rangeStart;
            rangeStart = rangeEnd;
            rangeEnd = startTime;
        }
        context.start = startMark;
        context.end = endMark;
        setPracticeRange(context);
    }

    /**
     * 绘制按行切割好的位图，绘制后回收。
     * @param canvas 画布
     * @param paint 画笔
     * @param images 待绘制的行位图
     * @param y 起始行索引
     * @param scale 缩放系数
     */
    protected void drawRowBitmaps(Canvas canvas, android.graphics.Paint paint, java.util.List<Bitmap> images,
                                  int y, double scale)
    {
        // y is the index of the page's first row. Each bitmap is placed at its row offset minus
        // that first row's offset, plus the label offset and 350 × scale. With offsets 400 and 600
        // for the rows from y, the bitmaps land at 0 and 200 plus that margin.
        int offsetY = rowOffsets[y];
        for (int i = 0; i < images.size(); i++) {
            Bitmap bitmap0 = images.get(i);
            int offsetY0 = rowOffsets[y+i];
            offsetY0-= offsetY;
            canvas.drawBitmap(bitmap0, ScoreBaseView.defaultScoreWidth, (int)(offsetY0+ScoreBaseView.labelTopOffset+350.0*scale), paint);
        }

        // Bitmaps are recycled and the list is cleared, so exportImages can reuse the same list
        // for the next page.
        int size = images.size();
        for (int i = 0; i < size; i++) {
            Bitmap bitmap0 = images.get(i);
            bitmap0.recycle();
        }
        images.clear();
    }

    @Override
    public void onScrollChanged(View view, int left, int top, int right, int bottom) {
        super.onScrollChanged(view, left,top,right,bottom);
    }

    /**
     * 根据新的布局规格重新排版。
     * @param subViews 容器布局
     * @param layout 新布局规格
     */
    @Override
    public void relayout(RelativeLayout subViews, BoardMetrics layout) {
        // relayout does nothing before the SVG is loaded, because it reuses the SVG loader's paths
        // and the existing row views.
        if (!svgLoaded)
            return;
        super.relayout(subViews, layout);

        ready = false;
        ScoringConfig.minValue = 0.0f;
        ScoringConfig.maxValue = 0.0f;

        // The side margin is a tenth of the layout width, capped at 50 when orientation is 1. A
        // width of 800 gives 80, which becomes 50 in that orientation.
        ScoreBaseView.defaultScoreWidth = (int) (layout.width / 10.0);
        if (orientation==1 && ScoreBaseView.defaultScoreWidth>50) {
            ScoreBaseView.defaultScoreWidth = 50;
        }

        ScoreLayout drawerLayout = new ScoreLayout();
        drawerLayout.setSource(svgLoader.getSvgPaths(), svgLoader.getWidths(),
                svgLoader.getHeights(), svgLoader.getOffsets());

        double w = boardWidth - ScoreBaseView.defaultScoreWidth *2;
        double scale = drawerLayout.computeScale((Set) null);
        int boardHeight = 0;

        SvgScoreDrawer drawer;
        if (scale > 0.0f)
        {
            // This path truncates widths where loadPages rounds them, so sizes can differ by one
            // pixel between the two.
            int w1 = (int)(w * scale);
            int h = w1 + ScoreBaseView.labelTopOffset *2;
            drawerLayout.layoutRows((int) w, (int) w1, 0, 0, true);

            drawer = drawerLayout.createDrawer(drawState);

            // 独立于行列表的首部视图
            headerRow.setSvgScoreDrawer(drawer);
            // The existing header and row views keep their LayoutParams objects, which are changed
            // in place. Their containers get fresh LinearLayout params with the new heights.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerRow.getLayoutParams();
            params.leftMargin = params.rightMargin = ScoreBaseView.defaultScoreWidth;
            params.topMargin = params.bottomMargin = ScoreBaseView.labelTopOffset;
            headerRow.setBackgroundHeight(h-ScoreBaseView.labelTopOffset*2);
            RelativeLayout relativeLayout = headerRow.getParentLayout();
            relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));

            boardHeight += h;
        }
        else
        {
            headerRow = null;
        }

        int size = score.pageMaps.size();
        double heights = 0.0f;

        for (int i = 0; i < size; i++) {
            int action = score.pageMaps.keyAt(i);
            SystemPageMapJson pageMapJson = score.pageMaps.valueAt(i);
            int rowNum = score.rowCount(pageMapJson.s, pageMapJson.p);
            double k = drawerLayout.computeRowScale(pageMapJson.p, rowNum, null);
            int actWidth = (int) (k * w);
            int actHeight = (int) (actWidth) + ScoreBaseView.labelTopOffset*2;//当前行的高度
            heights += drawerLayout.layoutRows((int) w, (int) actWidth, 0, 0, true);
            drawer = drawerLayout.createDrawer(drawState);

            // Rows are taken by list position, while their offsets are written by pageMaps key, as
            // in loadPages.
            PracticeMarkView row = (PracticeMarkView)rows.get(i);
            double oldScale = row.svgScoreDrawer.getScaleX();
            row.setSvgScoreDrawer(drawer);
            // The ratio of the new and old drawer scales turns pixel positions from the previous
            // layout into pixels for the new one.
            placeNotes(row, drawer.getScaleX() / oldScale);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) row.getLayoutParams();
            params.leftMargin = params.rightMargin = ScoreBaseView.defaultScoreWidth;
            params.topMargin = params.bottomMargin = ScoreBaseView.labelTopOffset;
            row.setBackgroundHeight(actHeight-ScoreBaseView.labelTopOffset*2);
            RelativeLayout relativeLayout = row.getParentLayout();
            relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actHeight));

            rowOffsets[action] = boardHeight;
            boardHeight += actHeight;
        }

        ScoringConfig.totalLength = (heights/size*(1.0f+ScoringConfig.maxValue*ScoringConfig.scaleFactor));

        // Note ranges are rebuilt from the rescaled positions, and then all rows are redrawn in
        // mode 1.
        buildNoteRanges();
        drawState.mode = 1;
        redrawRows();
    }

    /**
     * 导出整谱图片，每页一张。
     * @param fileName 文件基础名
     */
    @Override
    public void exportImages(String fileName) {
        // Each page is a white bitmap of boardWidth × h0. Every row is drawn into its own bitmap,
        // sized to its container height minus the vertical margins, and buffered. When a row's
        // page number p changes, the buffered rows are drawn and the page is saved as p + 1.
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        double scale = boardWidth / 2057.0;
        int h0 = (int) (boardWidth * 1.4135429262394197);
        Bitmap page = Bitmap.createBitmap(boardWidth, h0, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setDrawFilter(pfd);
        canvas.setBitmap(page);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0.0f, 0.0f, boardWidth, h0, paint);

        java.util.List<Bitmap> images = new java.util.ArrayList<>();
        int w0 = boardWidth-ScoreBaseView.defaultScoreWidth*2;
        int page0, i0;
        i0 = 0;

        // 独立于行列表的首部视图
        if (headerRow != null) {
            RelativeLayout relativeLayout1 = headerRow.getParentLayout();
            android.view.ViewGroup.LayoutParams params1 = relativeLayout1.getLayoutParams();
            android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) headerRow.getLayoutParams();
            Bitmap image = Bitmap.createBitmap(w0, params1.height - params.topMargin - params.bottomMargin, Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas();
            canvas1.setDrawFilter(pfd);
            canvas1.setBitmap(image);
            headerRow.draw(canvas1);
            canvas.drawBitmap(image, params.leftMargin, (int) (params.topMargin+190*scale), paint);
            image.recycle();
        }

        int size = score.pageMaps.size();
        // Reads entry 0, so at least one pageMaps entry is needed. With p values 0, 0, 1, rows 0
        // and 1 are saved as page 1, and row 2 is saved as page 2.
        SystemPageMapJson pageMapJson = score.pageMaps.valueAt(0);
        page0 = pageMapJson.p;
        for (int i = 0; i < size; i++) {
            pageMapJson = score.pageMaps.valueAt(i);
            if (pageMapJson.p != page0) {
                drawRowBitmaps(canvas, paint, images, i0, scale);
                saveBitmap(fileName, page, page0+1);
                page.recycle();
                page0 = pageMapJson.p;
                page = Bitmap.createBitmap(boardWidth, h0, Bitmap.Config.ARGB_8888);
                canvas = new Canvas();
                canvas.setDrawFilter(pfd);
                canvas.setBitmap(page);
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0.0f, 0.0f, boardWidth, h0, paint);

                // i0 records the first row of the new page, so drawRowBitmaps measures offsets
                // from that row.
                i0 = i;
            }

            ScoreBaseView row = (ScoreBaseView) rows.get(i);
            RelativeLayout relativeLayout2 = row.getParentLayout();
            android.view.ViewGroup.LayoutParams layoutParams2 = relativeLayout2.getLayoutParams();
            android.widget.RelativeLayout.LayoutParams params2 = (android.widget.RelativeLayout.LayoutParams) row.getLayoutParams();

            Bitmap image = Bitmap.createBitmap(w0, layoutParams2.height - params2.topMargin - params2.bottomMargin, Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas();
            canvas1.setDrawFilter(pfd);
            canvas1.setBitmap(image);
            row.draw(canvas1);
            images.add(image);
        }

        // The rows of the last page are drawn and saved here, after the loop ends.
        drawRowBitmaps(canvas, paint, images, i0, scale);

        saveBitmap(fileName, page, pageMapJson.p+1);
        page.recycle();
    }

    protected boolean saveBitmap(String imagePath, Bitmap bitmap, int pageNumber) {
        // The file name is the base name, a dash, the page number and the suffix from
        // FileSuffixes.
        imagePath = imagePath + "-" + pageNumber + "." + FileSuffixes.suffixOf("");

        File file = new File(imagePath);
        try {
            FileOutputStream stream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 资源加载完成后的回调：json 完成后加载 svg，svg 完成后开始画板的加载流程。
     * @param kind 资源类型
     * @param extra 附加信息
     * @param result 结果信息
     */
    @Override
    public void onSuccess(String kind, String extra, String result)
    {
        // The two resource kinds arrive in order. The "json" branch loads the score and starts the
        // SVG download with this board as listener, and that download calls back with "svg", which
        // runs loadPages.
        if (kind.equals("json")) {
            String jsonFileName = getBookFolder() + "/" + String.format("%d.json", pageNumber);
            score = new Aligner();
            if (!score.load(jsonFileName)) {
                if (listener != null) {
                    listener.onLoadFailed(""+scoreIndex+"-"+pageNumber, kind, result);
                }
                return;
            }

            // scrollEase takes tm only when it is 0 or more, capped at 1. So tm 1.7 gives 1.0, and
            // a negative tm leaves the previous value.
            if (score.spgConfig!=null && score.spgConfig.tm>=0.0f) {
                scrollEase = score.spgConfig.tm;
                if (scrollEase > 1.0f) {
                    scrollEase = 1.0f;
                }
            }

            ScoringConfig.drawMode = 0;
            // Draw mode 3 needs both bit 2 of flags and playMode 1. Flags 6 with playMode 1
            // qualifies, but flags 4 does not.
            if ((score.flags & 2)!=0 && score.playMode==1) {
                ScoringConfig.drawMode = 3;
            }

            ScoringConfig.source = score.instrument;

            if (listener != null) {
                listener.onScoreLoaded(score);
            }

            ResourceDownloadTask downloadTask = new ResourceDownloadTask();
            dl = downloadTask;
            downloadTask.index = scoreIndex;
            downloadTask.pageNumber = pageNumber;
            downloadTask.extension = "svg";
            downloadTask.pageCount = 1;
            downloadTask.setListener(this);
            downloadTask.execute();
        }
        else if (kind.equals("svg")) {
            // Clearing the download reference and the requesting flag before loadPages marks the
            // request as finished.
            dl = null;
            requesting = false;
            loadPages();
        }
    }

    @Override
    public void refreshRows(boolean invalidate) {
        // onAttach runs for every row, and invalidation runs only when asked.
        int size = rows.size();
        for (int i = 0; i < size; i++) {
            ScoreBaseView row = rows.get(i);
            row.onAttach();
            if (invalidate) {
                row.invalidate();
            }
        }
    }

    /**
     * 触发整谱重绘。
     */
    @Override
    public void redrawRows() {
        // The header is not in rows, so the base redraw would miss it and it is invalidated here.
        if (headerRow != null) {
            headerRow.invalidate();
        }

        super.redrawRows();
    }

    /**
     * 从指定行开始对各行执行 onDetach。
     * @param action 起始行索引
     * @param invalidate 是否触发重绘
     */
    @Override
    public void onPageChanged(int action, boolean invalidate) {
        // Covers rows from action to the end. onRowChanged covers the rows before action, so the
        // two never touch the same row for the same index.
        int size = rows.size();
        for (int i = action; i < size; i++) {
            ScoreBaseView row = rows.get(i);
            row.onDetach();
            if (invalidate) {
                row.invalidate();
            }
        }
    }

    /**
     * 设置选区模式，为 0 时清除全部选区标记。
     * @param mode 选取模式
     */
    public void setSelectRangeMode(int mode) {
        selectRangeMode = mode;
        // Marks are cleared and rows refreshed before startMark and endMark are nulled, because
        // refreshMarkedRows reads them to choose which rows to invalidate.
        if (mode == 0) {
            clearAllMarks();
            refreshMarkedRows();
            rangeStart = 0;
            rangeEnd = 0;
            startMark = null;
            endMark = null;
        }
    }

    public void setDrawingHandler(Handler handler) {
        drawingHandler = handler;
    }

    @Override
    public void onNoteProgress(int position, double progress, boolean isBack) {
        // Only the given row's timeline changes. When going back, rows 0 through position are
        // invalidated.
        rows.get(position).setTimeline(progress);
        if (isBack) {
            int size = position;
            for (int i = 0; i <= size; i++) {
                rows.get(i).invalidate();
            }
        }
    }

    /**
     * 判断给定时刻是否落在练习区间内。
     * @param beat 目标节拍位置
     */
    public boolean isTimeInRange(double beat) {
        // Mode 0 accepts every time, and mode 3 compares against the range. Any other mode, such
        // as 1 or 2 while a range is being picked, rejects every time.
        boolean pass = true;//是否通过验证
        if (selectRangeMode == 0) {
            return pass;
        }
        else if (selectRangeMode == 3) {
            double start = getRangeStartTime();
            double end = getRangeEndTime();

            // beat is scaled by the piece's valid time, and a tolerance of 0.001 is allowed at
            // both ends. With beat 0.5 and a valid time of 20, time is 10, which passes a start of
            // 10.0005.
            double time = beat*getPieceValidTime();

            pass = time+0.001 >= start && time-0.001<=end;
            return pass;
        }
        else {
            pass = false;
            return pass;
        }
    }

    /**
     * 对指定行之前的各行执行 onDetach。
     * @param action 结束边界（不含）
     * @param invalidate 是否触发重绘
     */
    @Override
    public void onRowChanged(int action, boolean invalidate) {
        for (int i = 0; i < action; i++) {
            ScoreBaseView row = rows.get(i);
            row.onDetach();
            if (invalidate) {
                row.invalidate();
            }
        }
    }

    /**
     * Returns the interval index stored on the mark, or −1 when no start mark exists.
     */
    public int getStartBeatIndex() {
        if (startMark != null) {
            return startMark.index;
        }
        return -1;
    }
    public int getEndBeatIndex() {
        if (endMark != null) {
            return endMark.index;
        }
        return -1;
    }

    public double getRangeStartTime() {
        // When alternate ranges are in use, their times take priority over the picked range, and
        // the same holds for the end time.
        if (useAlternateRanges) {
            return alternateStart;
        }
        return rangeStart;
    }
    public double getRangeEndTime() {
        if (useAlternateRanges) {
            return alternateEnd;
        }
        return rangeEnd;
    }

    public boolean hasEndMark() {
        return endMark != null;
    }

    /**
     * 根据区间标记计算应包含的声部掩码（左右手或双手）。
     */
    public int getRangeHandMode() {
        // Bit 1 is set when a range interval has side 1, and bit 2 when one has side 2. The scan
        // stops once both are set. For example, intervals 4 to 6 with only side 2 give 2.
        int start = -1;
        int end = -1;
        int mode = 0;

        if (hasEndMark()) {
            start = getStartBeatIndex();
            end = getEndBeatIndex();
        }
        // The scan needs both marks and end strictly greater than start. Otherwise the score's
        // selection mode is used, or 3 when there is no score.
        if (start != -1 && end != -1 && end > start && intervals != null) {
            for (int i = start; i <= end; i++) {
                Interval interval = intervals.get(i);

                if (interval.hasSide(1)) {
                    mode = mode | 1;
                }
                if (interval.hasSide(2)) {
                    mode = mode | 2;
                }

                if (mode == 3) {
                    break;
                }
            }
        }
        else {
            if (score != null) {
                mode = score.selectionMode;
            }
            else {
                mode = 3;
            }
        }

        return mode;
    }

    /**
     * 在起止行设置练习标记，区间跨行时为中间各行设置整行标记。
     * @param context 范围容器
     */
    protected void setPracticeRange(Context2 context) {
        // Puts each mark on its own row. When the start is spanning, every row strictly between
        // gets a whole-row mark that uses the start mark. Start row 2 and end row 5 fill rows 3
        // and 4, and a range on one row fills none.
        PracticeMarkView row;
        int startRow;
        int endRow;

        startRow = context.start.row;
        row = (PracticeMarkView) rows.get(startRow);
        row.setPracticeMark(context.start);

        endRow = context.end.row;
        row = (PracticeMarkView) rows.get(endRow);
        row.setPracticeMark(context.end);

        if (context.start.spanning) {
            for (int i = startRow + 1; i < endRow; i++) {
                row = (PracticeMarkView) rows.get(i);
                row.setPracticeAll(context.start);
            }
        }
    }

    /**
     * 批量设置练习区间标记。
     * @param pieces 范围列表
     */
    public void setPracticeRanges(List<Context2> pieces) {
        // Ranges are applied in list order through setPracticeRange.
        int size = pieces.size();
        for (int i = 0; i < size; i++) {
            Context2 beats = pieces.get(i);
            setPracticeRange(beats);
        }
    }

    @Override
    protected double getNoteHeadWidth() {
        return ScoringConfig.noteWidth;
    }

    /**
     * 刷新练习区间起止标记所在的行范围。
     */
    protected void refreshMarkedRows() {
        // A start mark alone refreshes its own row, and both marks refresh from the start row
        // through the end row inclusive, so start 2 and end 4 refresh rows 2, 3 and 4. With
        // neither mark, nothing is refreshed.
        int start = 0, end = 0;

        if (startMark != null) {
            start = startMark.row;
            end = start + 1;
        }
        if (endMark != null) {
            end = endMark.row + 1;
        }
        for (int i = start; i < end; i++) {
            rows.get(i).invalidate();
        }
    }

    /**
     * Only affects rows built by a later loadPages, since the touch listener is attached only
     * there.
     */
    protected void setBoardClickable(boolean clickable) {
        boardClickable = clickable;
    }

    /**
     * This version always allows practice taps, and it is protected so a subclass can override it.
     */
    protected boolean isPracticeEnabled() {
        return true;
    }

    /**
     * Always true here, so releaseScore redraws whenever ready is set.
     */
    protected boolean shouldReloadScore() {
        return true;
    }
}
