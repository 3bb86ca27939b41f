/*
 * Shows a paged score as a vertical stack of per-system row views inside a scroll view, loads its
 * data in two downloads, and moves a playback cursor across the rows. loadScoreJson starts the
 * JSON download, and nothing that reads score works before it completes. onSuccess parses the JSON
 * into the Aligner held in score and requests the page images; when they arrive, loadPages crops
 * one image per system, builds the rows, gathers intervals through collectIntervalsWithMap and
 * applyRangeFilter, and has buildNoteRanges turn the selected intervals into timed NoteLayout
 * entries. advanceTo, selectNoteAt and seekToNote then walk those entries through the shared
 * noteIndex and call highlightRow, which keeps currentIndex, currentRow and the scroll position in
 * step. Progress, tempo and failures reach the caller through the ScoreListener held in listener.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.AppConfig;
import com.zennolia.xsrmservice.PieceConfig;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.util.PathUtils;
import com.zennolia.xsrmservice.doodle.DoodleLayout;
import com.zennolia.xsrmservice.doodle.DoodleSession;
import com.zennolia.xsrmservice.doodle.Viewport;
import com.zennolia.xsrmservice.drawing.FrameBuffer;
import com.zennolia.xsrmservice.json.SPG;
import com.zennolia.xsrmservice.json.SystemPageMapJson;
import com.zennolia.xsrmservice.raster.RasterData;
import com.zennolia.xsrmservice.pitch2.CodeTable;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.BeatSpan;
import com.zennolia.xsrmservice.score.Defaults;
import com.zennolia.xsrmservice.score.FileSuffixes;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.NoteLayout;
import com.zennolia.xsrmservice.score.PageMetrics;
import com.zennolia.xsrmservice.score.SelectionFilter;
import com.zennolia.xsrmservice.view.XSScrollView;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Serves as the download listener for its own tasks and as the scroll listener for its own scroll
 * view, so loading and row visibility are both driven by callbacks into this one object.
 */
public class BaseBoard extends View implements DownloadTask.DownloadListener, XSScrollView.OnScrollChangedListener {

    public static final int NONE = 0;

    static {
        Color.rgb(249, 241, 230);
    }

    /**
     * When true, getNoteRanges returns alternateRanges and getPieceValidTime returns
     * alternateValidTime, so cursor stepping, tap selection and progress fractions all follow the
     * alternate list instead of defaultNoteRanges.
     */
    protected boolean useAlternateRanges;
    private List<NoteLayout> alternateRanges;
    /**
     * Reset to 0 on every setAlternateRanges call and set to the caller's end time only when the
     * alternate list is enabled and non-empty; while it stays 0 in alternate mode,
     * hasPlayableRanges reports false.
     */
    private double alternateValidTime;
    protected double alternateStart;
    protected double alternateEnd;

    /**
     * The row listener returns touchPassthrough || touchEnabled, so a row consumes its touch
     * events unless both flags are false.
     */
    protected boolean touchEnabled = true;
    protected boolean touchPassthrough = false;

    /**
     * Held weakly so the board does not keep the activity alive; createViews and loadPages stop
     * early once the reference has been cleared.
     */
    WeakReference<Activity> activityRef;

    // UI
    RelativeLayout container;
    /**
     * Content scrolls vertically in this view, and its scroll callbacks come back to
     * onScrollChanged, which moves the shared viewport and toggles which rows are shown.
     */
    public XSScrollView scrollView;
    /**
     * Vertical stack holding the optional header image followed by one RelativeLayout per system
     * row, in system order.
     */
    LinearLayout contentLayout;
    DoodleLayout doodleLayout;

    public ScoreListener listener;

    // 乐谱 渲染
    protected double currentTempo;
    /**
     * Score tempo captured in loadPages; notifyTempo compares against it to report whether the
     * current tempo differs, and resetPosition returns currentTempo to it.
     */
    protected double baseTempo;
    Aligner score;
    ImageView headerImage;
    /**
     * Rows from leftWindow - 1 before to rightWindow + 1 after the row at the scroll top are
     * shown. With the defaults and that row at index 5, rows 4 through 10 are shown and the rest
     * are hidden.
     */
    int leftWindow = 2;
    int rightWindow = 4;
    /**
     * The index in this list equals the system index, which NoteLayout.startIndex and
     * Interval.startIndex use to pick the row to highlight or to register notes on.
     */
    List<ScoreBaseView> rows = new ArrayList<>();
    /**
     * One entry per cropped system, filled only while loadPages crops page images and the score
     * has its own pageOffsets; a positive entry becomes that row's scroll top offset.
     */
    List<Float> pageOffsets;

    // 选中的/展示的/平滑滚动的
    List<Interval> intervals;
    /**
     * This is the same list object as intervals when the score has no custom ranges; otherwise
     * applyRangeFilter refills it with the filtered entries. buildNoteRanges,
     * getMakeupMeasureBeats and getWeakBeats all read this list.
     */
    List<Interval> selectedIntervals;
    /**
     * Top y of each row inside contentLayout, counted after the header image height; the scroll
     * target formulas and rowIndexForY use these values.
     */
    int[] rowOffsets;
    /**
     * Row last scrolled to; scrollToRow skips repeat requests for this row unless forced.
     */
    int currentRow = 0;
    /**
     * Scaled by the anchor row's image y scale and subtracted from any scroll target larger than
     * it, so the target row stops a little below the top edge.
     */
    int scrollMargin = 10;

    // 光标
    List<NoteLayout> defaultNoteRanges = new ArrayList<>();
    /**
     * Position in getNoteRanges() of the note the cursor expects next. advanceTo moves it forward,
     * selectNoteAt and seekToNote jump it, and resetPosition and highlightFirstNote set it to 0.
     */
    int noteIndex;
    /**
     * Bit flags read by advanceTo: bit 1 steps the cursor to each note's left edge as the note
     * starts, and bit 2 slides it through the note by time. applyRangeFilter tests for exactly 1,
     * and in that case keeps intervals with any data rather than only those with ids.
     */
    int indicatorStyle;
    int indicatorColorResId;
    /**
     * A value of 1 makes every scroll anchor on the row before the target and takes the margin
     * from the score config in updateScoreSize; a value of 2 sets a fixed margin of 50.
     */
    int orientation;
    /**
     * When set, buildNoteRanges takes each interval's tempo from its side profile scale before
     * filling any gaps.
     */
    boolean nonUniformTempo;
    /**
     * Weight between the target row's top (0) and the anchor row's top (1) in every scroll target;
     * onSuccess sets it from the score config, clamped to at most 1.
     */
    double scrollEase = 1;
    boolean needsLabel = true;

    // 音符序号 -> 在 intervals 中的位置
    Map<Long, Integer> idIndex;

    /**
     * End time of the last NoteLayout built by buildNoteRanges, in score seconds; buildRawEvent
     * divides it by the tempo ratio to get the playing length.
     */
    double totalDuration;
    /**
     * Score times are divided by this factor before they are compared with playback time.
     * setTempoShown sets it to the shown tempo over the score tempo, so with a factor of 2 a note
     * at 4 s in the score is reached at 2 s of playback.
     */
    float tempoFactor = 1;
    // 是否正在请求数据
    boolean requesting;

    protected boolean openStarAnimator = false;
    // 所属练习界面, 以及是否正在播放
    public PracticeView owner;
    /**
     * Reported back by onDrawStage and set only through setPlaying.
     */
    protected boolean playing;

    /**
     * Raw screen coordinates of the last ACTION_DOWN on a row, compared on ACTION_UP to tell a tap
     * from a scroll.
     */
    float touchDownX, touchDownY;

    /**
     * currentIndex is the row whose indicator is visible, or -1 when none is; clearRowHighlight
     * and highlightRow keep it that way.
     */
    int scoreIndex, pageNumber, currentIndex = -1;

    /**
     * A single mutable viewport object shared with the doodle layer; onScrollChanged and relayout
     * change its fields in place rather than replacing it.
     */
    public static class ViewportHolder {
        public Viewport viewport;
    }

    /**
     * onAdvance has an empty default, so a listener only has to implement the other callbacks.
     */
    public interface ScoreListener {

        default void onAdvance(double currentTempo, boolean changed) {
        }

        void onFinished();

        void onProgress(int position);

        void onScoreLoaded(Aligner score);

        void onRangesReady(List<BeatSpan> segments, List<Interval> intervals);

        /**
         * 光标到达音符位置
         *
         * @param value 音符起始时间占全曲时长的比例
         */
        boolean onNoteReached(double value);

        /**
         * 光标到达逻辑音符位置
         *
         * @param startTime 逻辑音符的起始时间
         * @param endTime   逻辑音符的结束时间
         */
        boolean onNotePosition(double startTime, double endTime);

        /**
         * 获取数据失败回调
         *
         * @param name   出错的文件或提示
         * @param type   "json" 或者 "png"
         * @param detail 附加信息
         */
        void onLoadFailed(String name, String type, String detail);
    }

    DoodleSession doodleSession;
    ViewportHolder viewportHolder;
    CodeTable codeTable;
    int boardWidth;
    int boardHeight;

    /**
     * The running download. onSuccess replaces the JSON task with the image task, and the field is
     * cleared when the images arrive or on any error.
     */
    ResourceDownloadTask dl;
    /**
     * Both colors share one green and differ only in alpha: 153 and 51 out of 255.
     */
    protected int markColor = Color.argb(153, 71, 215, 119);
    protected int rangeColor = Color.argb(51, 71, 215, 119);
    /**
     * Turns a short press on a row into a note selection, comparing raw screen coordinates so that
     * dragging the scroll view is not taken as a tap.
     */
    protected View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownX = ev.getRawX();
                touchDownY = ev.getRawY();
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                float ux = ev.getRawX();
                float uy = ev.getRawY();

                float dx = ux - touchDownX;
                float dy = uy - touchDownY;
                // Absolute values of the movement; both must stay under 5 pixels for the press to
                // count as a tap.
                dx = dx < 0 ? -dx : dx;
                dy = dy < 0 ? -dy : dy;
                // 抬起时点与按下时点始终在一定范围内, 才执行选择, 防止乐谱滚动时触发点击判断
                if (dx < 5 && dy < 5 && !XSRMService.isLooping()) {
                    ScoreBaseView row = (ScoreBaseView) v;
                    // The tap x is converted into the row's score coordinates because NoteLayout
                    // bounds are kept in that space.
                    double x = row.screenToScoreX(ev.getX());
                    selectNoteAt(row.getSystem(), x);
                }
            }
            // Returning true consumes the event at the row, so the row's own onTouchEvent runs
            // only when both flags are false.
            return touchPassthrough || touchEnabled;
        }
    };

    /**
     * The board size comes from the pane's layout params rather than a measured size, so it holds
     * whatever width and height were set there; the viewport, the doodle layer and the header
     * scaling all use it.
     */
    public BaseBoard(Activity ctxt,
                     RelativeLayout pane,
                     int currentScoreIndex,
                     int currentPageNumber,
                     int orientation) {
        super(ctxt);

        ViewGroup.LayoutParams rp = pane.getLayoutParams();
        boardWidth = rp.width;
        boardHeight = rp.height;

        doodleSession = new DoodleSession();
        viewportHolder = new ViewportHolder();
        viewportHolder.viewport = new Viewport(0, 0, boardWidth, boardHeight);

        codeTable = new CodeTable();
        // The code table is initialized once here and passed to every Defaults.collectIntervals
        // call.
        codeTable.init();

        activityRef = new WeakReference<>(ctxt);
        scoreIndex = currentScoreIndex;
        pageNumber = currentPageNumber;
        currentIndex = -1;
        this.orientation = orientation;

        // Runs last because it needs the activity reference, the board size and the viewport set
        // above.
        createViews(pane);
    }

    /**
     * Guesses a pickup only for scores of at least 16 measures whose pickupBeats is still unset
     * (-1). It converts the missing beats from getMakeupMeasureBeats into time: 1 beat in 4/4 at
     * tempo 120 gives 1 * 60 / 120 / 1 = 0.5. Any remaining -1 becomes 0, so pickupBeats is never
     * -1 afterwards. The method reads selectedIntervals, so it must run after that list is filled.
     */
    protected void adjustPickup() {
        if (score.measureCount >= 16
                && score.pickupBeats == -1) {
            double beats = getMakeupMeasureBeats();
            if (beats > 0) {
                score.hasPickup = true;
                double unit = score.beatDenominator / 4.0;
                score.pickupBeats = beats * 60 / score.tempo / unit;
            }
        }
        if (score.pickupBeats == -1) {
            score.pickupBeats = 0;
        }
    }

    /**
     * Moves the cursor to a playback time: currentTime is compared with each note time divided by
     * tempoFactor. Both bits of indicatorStyle may be set, and each part runs only while noteIndex
     * is still inside the list.
     */
    public void advanceTo(double currentTime, long dt) {
        List<NoteLayout> noteRange = getNoteRanges();
        // 起始点逻辑
        if ((indicatorStyle & 1) != 0 && noteIndex < noteRange.size()) {
            // Start mode scans forward while notes have already started, steps back to the last
            // started note, and puts the cursor at its left edge. With notes at 0, 1 and 2 s,
            // noteIndex 0 and a time of 1.5, the scan stops at index 2, steps back to 1,
            // highlights note 1, and leaves noteIndex at 2 so the same note is not highlighted
            // again.
            NoteLayout n1 = noteRange.get(noteIndex);
            boolean found = false;
            while (currentTime >= n1.timeStart / tempoFactor) {
                if (++noteIndex >= noteRange.size()) {
                    found = true;
                    break;
                }
                n1 = noteRange.get(noteIndex);
                found = true;
            }
            if (found) {
                // Undoes the last increment so that noteIndex points at the latest started note;
                // when the scan ran off the end, this lands on the final note.
                if (--noteIndex < 0) noteIndex = 0;
            }
            n1 = noteRange.get(noteIndex);
            if (currentTime >= n1.timeStart / tempoFactor) {
                double pos = n1.leftX;
                highlightRow(n1.startIndex, pos, true);
                noteIndex += 1;
            }
        }
        // 结束点逻辑
        if ((indicatorStyle & 2) != 0 && noteIndex < noteRange.size()) {
            // Continuous mode: once the current note has started, it skips every note that has
            // already ended, reports a tempo change if the note carries a new tempo, and places
            // the cursor inside the note by time.
            NoteLayout n = noteRange.get(noteIndex);
            if (currentTime >= n.timeStart / tempoFactor) {
                while (currentTime > n.timeEnd / tempoFactor) {
                    if (++noteIndex >= noteRange.size()) {
                        n = null;
                        break;
                    }
                    n = noteRange.get(noteIndex);
                }
                if (n != null) {
                    if (n.tempo != currentTempo) {
                        notifyTempo(n.tempo);
                        currentTempo = n.tempo;
                    }
                    // Playback time is multiplied back by tempoFactor because positionAt works in
                    // score time; with a factor of 2, a playback time of 1.5 becomes 3.0.
                    double px = currentTime;
                    px *= tempoFactor;
                    double pos = n.positionAt(px);
                    highlightRow(n.startIndex, pos, true);
                }
            }
        }
    }

    /**
     * Narrows source to the practice selection and rebuilds selectedIntervals from it.
     * practiceCodes and adjustCodes are flat lists of kind/value pairs. The first practice pair of
     * kind 1 or 4 sets a single focus target, and kind 2 or 3 sets a focus with pair mode; both
     * lists must be present for either to apply.
     */
    private void applyRangeFilter(List<Interval> source) {
        // With no custom ranges and neither code list present, selectedIntervals is left
        // untouched.
        if (!score.hasCustomRanges && score.practiceCodes == null && score.adjustCodes == null) return;

        SelectionFilter spec = new SelectionFilter();
        if (score.practiceCodes != null && score.adjustCodes != null) {
            for (int i = 0, lim = score.practiceCodes.size() / 2; i < lim; i++) {
                int k = score.practiceCodes.get(2 * i);
                if (k == 1 || k == 4) {
                    spec.enabled = true;
                    spec.focusId = score.practiceCodes.get(2 * i + 1);
                    break;
                } else if (k == 2 || k == 3) {
                    spec.enabled = true;
                    spec.focusId = score.practiceCodes.get(2 * i + 1);
                    spec.pairMode = true;
                    break;
                }
            }
        }

        // The first pass runs with the filter's initial phase and appends its results to filtered.
        List<Interval> filtered = new ArrayList<>();
        collectSelected(source, filtered, spec);

        // Adjust pairs take effect only once a focus was found: kind 5 sets the end target, 6 the
        // jump target, 2 the hit index the walk resumes at after a jump, and 0 the anchor that the
        // second pass starts from.
        if (spec.enabled) {
            for (int i = 0, lim = score.adjustCodes.size() / 2; i < lim; i++) {
                int k = score.adjustCodes.get(2 * i);
                if (k == 5) {
                    spec.endTarget = score.adjustCodes.get(2 * i + 1);
                } else if (k == 6) {
                    spec.jumpId = score.adjustCodes.get(2 * i + 1);
                } else if (k == 2) {
                    spec.secondaryId = score.adjustCodes.get(2 * i + 1);
                } else if (k == 0) {
                    spec.anchorId = score.adjustCodes.get(2 * i + 1);
                }
            }

            // A second pass in phase 2 runs when there is an end target or pair mode, and appends
            // after the first pass's results in the same list.
            if (spec.endTarget != -1 || spec.pairMode) {
                spec.phase = 2;
                collectSelected(source, filtered, spec);
            }
        }

        // 计算时值比例
        Interval lastI = filtered.get(0);
        // Ratios are renumbered along the filtered order starting from 0. The list needs at least
        // one entry, since its first element is read unconditionally. Without a tempo map, each
        // entry is one step after the one before: 0, 1, 2, and so on.
        lastI.ratio = 0;
        int size = filtered.size();
        if (!score.hasTempoMap()) { // measure
            for (int i = 1; i < size; i++) {
                Interval I = filtered.get(i);
                I.ratio = lastI.ratio + 1;
                lastI = I;
            }
        } else {
            for (int i = 1; i < size; i++) {
                Interval I = filtered.get(i);
                I.ratio = lastI.ratio + I.span;
                // A break in source order is bridged with the span of the interval that followed
                // the previous entry in source. For example, a previous entry with rightBound 3 at
                // ratio 5, followed by an entry with rightBound 7, gives ratio 5 plus
                // source[4].span instead of 5 plus the entry's own span. If the previous entry was
                // the last one in source, 1 is added instead.
                if (I.rightBound != lastI.rightBound + 1) { // 不连接
                    if (lastI.rightBound + 1 < source.size()) {
                        Interval right = source.get(lastI.rightBound + 1);
                        I.ratio = lastI.ratio + right.span;
                    } else if (lastI.rightBound + 1 == source.size()) { // 末尾到结束
                        I.ratio = lastI.ratio + 1;
                    }
                }
                lastI = I;
            }
        }

        selectedIntervals.clear();
        // With indicatorStyle exactly 1, any interval with data is kept; every other style keeps
        // only intervals with ids.
        if (indicatorStyle == 1) {
            for (int i = 0; i < size; i++) {
                Interval I = filtered.get(i);
                if (I.hasAnyData()) {
                    selectedIntervals.add(I);
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                Interval I = filtered.get(i);
                if (I.hasIds()) {
                    selectedIntervals.add(I);
                }
            }
        }
    }

    /**
     * Builds the interval list in timeline order from both hands and their tails, applies the
     * range filter, and then publishes every interval with ids into output, into its row's
     * noteImages and into idIndex. It returns false when fragment collection fails, or when a note
     * names a row that does not exist; in the second case output keeps the notes added before it.
     */
    protected boolean collectRanges(int voiceType, List<Interval> output) {
        SparseArray<Interval> timeline = new SparseArray<Interval>();
        boolean realTrack = usesOrderedSelection();

        // Bit 2 of voiceType selects the left hand and bit 1 the right, so 3 collects both.
        boolean wantLeft = (voiceType & 2) != 0, wantRight = (voiceType & 1) != 0;

        // The right hand goes first only when both hands are wanted, both have fragments, and the
        // right hand's first fragment starts at a smaller offset.
        boolean leftFirst = !(wantRight && wantLeft
                && score.rightFragments.size() > 0
                && score.leftFragments.size() > 0
                && score.rightFragments.get(0).offset < score.leftFragments.get(0).offset);
        if (leftFirst) {
            if (wantLeft && !Defaults.collectIntervals(score,
                    score.leftFragments, timeline, true, codeTable, -1, realTrack))
                return false;
            if (wantRight && !Defaults.collectIntervals(score,
                    score.rightFragments, timeline, false, codeTable, -1, realTrack))
                return false;
        } else {
            if (wantRight && !Defaults.collectIntervals(score,
                    score.rightFragments, timeline, false, codeTable, -1, realTrack))
                return false;
            if (wantLeft && !Defaults.collectIntervals(score,
                    score.leftFragments, timeline, true, codeTable, -1, realTrack))
                return false;
        }
        // Tails are collected after fragments, and their results are not checked.
        if (wantLeft)
            Defaults.collectIntervals(score, score.leftTails, timeline, true, codeTable);
        if (wantRight)
            Defaults.collectIntervals(score, score.rightTails, timeline, false, codeTable);

        // SparseArray returns values in ascending key order, so merged follows the timeline keys
        // whatever order the hands were collected in.
        List<Interval> merged = new ArrayList<Interval>();
        // previous starts as the first entry, so that entry's span is 0 and every later span is
        // the ratio gap to the entry before it. rightBound records each entry's position in
        // merged, which applyRangeFilter uses to detect gaps.
        Interval previous = timeline.valueAt(0);
        for (int i = 0, sz = timeline.size(); i < sz; i++) {
            Interval e = timeline.valueAt(i);
            e.span = e.ratio - previous.ratio;
            merged.add(e);
            e.rightBound = i;
            previous = e;
        }
        applyRangeFilter(merged);

        int size = merged.size();
        // idIndex is rebuilt from scratch on each collection and maps a note's serial to its
        // position in output.
        if (idIndex == null) {
            idIndex = new HashMap<>();
        } else {
            idIndex.clear();
        }
        for (int i = 0; i < size; i++) {
            Interval note = merged.get(i);
            if (note.hasIds()) {
                int k = note.startIndex; // 系统id
                if (k >= this.rows.size()) {
                    return false;
                }
                ScoreBaseView row = this.rows.get(k);
                // Ids are dense positions in output, counting up from 0 in list order, and the
                // same id is written to the row, to idIndex and to leftBound.
                int id = output.size(); // 片段id
                row.noteImages.append(id, note);
                this.idIndex.put(note.serial, id);
                note.leftBound = id;
                output.add(note);
            }
        }
        adjustPickup();
        return true;
    }

    /**
     * Publishes notes the same way as collectRanges, but collects into one flat list in a fixed
     * order: left fragments, right fragments, left tails, right tails. Any failing call, tails
     * included, returns false before the filter runs.
     */
    protected boolean collectIntervalsWithMap(int voiceType, List<Interval> output) {
        // The same map goes to all four collectIntervals calls, so whatever it records carries
        // over from one hand or tail set to the next.
        HashMap<String, Integer> duplicate = new HashMap<>();

        ArrayList<Interval> raw = new ArrayList<>();

        boolean realTrack = usesOrderedSelection();

        boolean wantLeft = (voiceType & 2) != 0;
        if (wantLeft) {
            if (!Defaults.collectIntervals(score, score.leftFragments, raw, true, codeTable, -1, realTrack, duplicate))
                return false;
        }
        boolean wantRight = (voiceType & 1) != 0;
        if (wantRight) {
            if (!Defaults.collectIntervals(score, score.rightFragments, raw, false, codeTable, -1, realTrack, duplicate))
                return false;
        }
        if (wantLeft) {
            if (!Defaults.collectIntervals(score, score.leftTails, raw, true, codeTable, duplicate))
                return false;
        }
        if (wantRight) {
            if (!Defaults.collectIntervals(score, score.rightTails, raw, false, codeTable, duplicate))
                return false;
        }

        // Without a tempo map, kind is set from the list position: with beatScale 1, the fourth
        // entry gets 480 * 1 * 3 = 1440.
        if (!score.hasTempoMap()) {
            double v = score.beatScale;
            for (int i = 0, sz = raw.size(); i < sz; i++) {
                Interval e = raw.get(i);
                e.kind = (int) (480.0 * v * i); // 小节数
            }
        }
        applyRangeFilter(raw);

        int size = raw.size();
        if (idIndex == null) {
            idIndex = new HashMap<>();
        } else {
            idIndex.clear();
        }
        for (int i = 0; i < size; i++) {
            Interval note = raw.get(i);
            if (note.hasIds()) {
                int k = note.startIndex; // 系统id
                if (k >= this.rows.size()) {
                    return false;
                }
                ScoreBaseView row = this.rows.get(k);
                int id = output.size(); // 片段id
                row.noteImages.append(id, note);
                this.idIndex.put(note.serial, id);
                note.leftBound = id;
                output.add(note);
            }
        }
        adjustPickup();
        return true;
    }

    /**
     * Builds the visible score from the loaded Aligner. It crops each system out of the page
     * images, stacks the optional header and one row view per system into contentLayout, then
     * collects intervals, builds note ranges, reports to the listener and puts the cursor on the
     * first note. intervals, rows and pageOffsets are replaced with new lists first, so each call
     * starts from empty lists.
     */
    protected void loadPages() {
        intervals = new ArrayList<Interval>();
        rows = new ArrayList<ScoreBaseView>();

        pageOffsets = new ArrayList<Float>();
        // Both tempos start at the score tempo; currentTempo then follows the notes as the cursor
        // moves.
        currentTempo = baseTempo = score.tempo;
        List<RasterData> masks = new ArrayList<RasterData>();
        boolean needsHeader = true;
        // In debug mode each system is kept as an alpha mask taken from a fresh crop; otherwise
        // the cropped bitmaps are cached on the score and reused on later loads.
        if (AppConfig.debugMode) {
            Aligner file = score;
            String folder = getBookFolder();
            List<Float> offsets = pageOffsets;

            SparseArray<List<FrameBuffer>> groups
                    = new SparseArray<List<FrameBuffer>>();
            List<FrameBuffer> list = new ArrayList<FrameBuffer>();
            int last = -1;
            // One rectangle is made per page map entry, grouped by page number. A new group starts
            // whenever p changes, so entries must arrive ordered by page; a page that reappears
            // later replaces its earlier group in the SparseArray.
            for (int i = 0; i < file.pageMaps.size(); i++) {
                SystemPageMapJson row = (SystemPageMapJson) file.pageMaps.valueAt(i);
                if (row.p != last) {
                    list = new ArrayList<FrameBuffer>();
                    groups.put(row.p, list);
                    last = row.p;
                }
                // Without explicit top and bottom values, the band is centered on row.y: with h
                // 100 and y 500, the band is 308.4 tall and runs from 345.8 to 654.2. Non-zero t
                // and b give the band exactly, inclusive of both ends, and a non-zero fixedWidth
                // replaces the height.
                double h = row.h + 208.39999999999998;
                double f = PageMetrics.DEFAULT.startX;
                double centerTop = row.y - h / 2;
                double y0;

                if (row.t != 0 && row.b != 0) {
                    y0 = row.t;
                    h = row.b + 1.0 - row.t;
                } else if (file.fixedWidth != 0) {
                    h = file.fixedWidth;
                    y0 = row.y - h / 2;
                } else {
                    y0 = centerTop;
                }
                FrameBuffer fbRect = new FrameBuffer();
                fbRect.left = f;
                fbRect.top = y0;
                fbRect.right = (f + 1500);
                fbRect.bottom = (y0 + h);
                list.add(fbRect);
            }

            // The first band on each page gets a fixed top, 225 on the first page and 152 on the
            // others, and neighbouring bands meet halfway. For example, a bottom of 654.2 and a
            // next top of 600 become a bottom of 627 and a next top of 628, so the bands tile with
            // no gap and no overlap.
            int pageCount = groups.size();
            for (int j = 0; j < pageCount; j++) {
                list = groups.valueAt(j);
                FrameBuffer r = list.get(0);
                if (j == 0) {
                    r.top = 225;
                } else {
                    r.top = 152;
                }

                last = list.size() - 1;
                for (int i = 0; i < last; i++) {
                    FrameBuffer curr = list.get(i);
                    FrameBuffer next = list.get(i + 1);

                    curr.bottom = (int) (((curr.bottom) + (next.top)) / 2);
                    next.top = ((curr.bottom) + 1);
                }
            }
            int[] alpha = null;
            boolean valid = true;
            for (int k = 0; k < pageCount; k++) {
                int pageId = groups.keyAt(k);
                // Page ids are 0-based, while the file names count from 1.
                String fname = file.scoreId + "-" + (pageId + 1);
                try {
                    Bitmap pageBitmap = null;
                    if (folder != null) {
                        String file2 = folder + "/" + fname + "."
                                + FileSuffixes.suffixOf("");
                        pageBitmap = BitmapFactory.decodeStream(new FileInputStream(file2));
                    }

                    if (pageBitmap == null) {
                        FileSuffixes.suffixOf("");
                        valid = false;
                        break;
                    }
                    list = groups.valueAt(k);
                    int sz2 = list.size();
                    for (int j = 0; j < sz2; j++) {
                        FrameBuffer rect = list.get(j);
                        // Left and right crop edges are truncated after adding 0.2, and both width
                        // and height count both end pixels: a band from 345.8 to 627 starts at row
                        // 345 and is 283 pixels tall.
                        int x0 = (int) (rect.left + 0.2);
                        int y0 = (int) (rect.top);
                        int x1 = (int) (rect.right + 0.2);
                        int y1 = (int) (rect.bottom);
                        int w = x1 - x0 + 1;
                        int h = y1 - y0 + 1;
                        Bitmap bm = Bitmap.createBitmap(pageBitmap, x0, y0,
                                w, h);

                        // The offset is matched by crop count across all pages, so
                        // score.pageOffsets must hold one entry per system in crop order.
                        if (offsets != null && file.pageOffsets != null) {
                            int nh = masks.size();
                            float off0 = file.pageOffsets.get(nh);
                            offsets.add((float) (rect.top - off0));
                        }

                        // 取像素的 alpha 通道作为遮罩
                        if (alpha == null) {
                            // The pixel buffer is reused across crops and reallocated only when
                            // the crop size changes.
                            alpha = new int[w * h];
                        } else if (alpha.length != w * h) {
                            alpha = new int[w * h];
                        }
                        bm.getPixels(alpha, 0, w, 0, 0, w, h);
                        RasterData mask = new RasterData(w, h);

                        // Only the top byte of each ARGB pixel is kept, so the mask stores alpha
                        // alone.
                        for (int p = 0, stride = alpha.length; p < stride; p++) {
                            int c = alpha[p];
                            mask.alpha[p] = (byte) (c >> 24);
                        }
                        masks.add(mask);

                        // Both the crop and the page bitmap are recycled here because only the
                        // mask is kept.
                        bm.recycle();
                    }
                    pageBitmap.recycle();
                } catch (Exception e) {
                    FileSuffixes.suffixOf("");
                    e.printStackTrace();
                    valid = false;
                    break;
                }
            }

            // On failure the listener is told and loading stops; without a listener, the method
            // carries on to the layout steps.
            if (!valid) {
                if (listener != null) {
                    listener.onLoadFailed("无法读取图片", "png", "");
                    return;
                }
            }
        } else {
            Aligner file = score;
            String folder = getBookFolder();
            List<Float> offsets = pageOffsets;
            boolean valid = true;
            // Cropping runs only when the score has no cached crops. When the cache is already
            // filled, pageOffsets is not refilled, so the rows get no scroll top offset on that
            // load.
            if (file.noteBitmaps == null) {
                file.noteBitmaps = new ArrayList<Bitmap>();

                SparseArray<List<FrameBuffer>> groups
                        = new SparseArray<List<FrameBuffer>>();
                List<FrameBuffer> list = new ArrayList<FrameBuffer>();
                int last = -1;
                for (int i = 0; i < file.pageMaps.size(); i++) {
                    SystemPageMapJson row = (SystemPageMapJson) file.pageMaps.valueAt(i);
                    if (row.p != last) {
                        list = new ArrayList<FrameBuffer>();
                        groups.put(row.p, list);
                        last = row.p;
                    }
                    double h = row.h + 208.39999999999998;
                    double f = PageMetrics.DEFAULT.startX;
                    double centerTop = row.y - h / 2;
                    double y0;

                    if (row.t != 0 && row.b != 0) {
                        y0 = row.t;
                        h = row.b + 1.0 - row.t;
                    } else if (file.fixedWidth != 0) {
                        h = file.fixedWidth;
                        y0 = row.y - h / 2;
                    } else {
                        y0 = centerTop;
                    }
                    FrameBuffer fbRect = new FrameBuffer();
                    fbRect.left = f;
                    fbRect.top = y0;
                    fbRect.right = (f + 1500);
                    fbRect.bottom = (y0 + h);
                    list.add(fbRect);
                }

                int pageCount = groups.size();
                for (int j = 0; j < pageCount; j++) {
                    list = groups.valueAt(j);
                    FrameBuffer r = list.get(0);
                    if (j == 0) {
                        r.top = 225;
                    } else {
                        r.top = 152;
                    }

                    last = list.size() - 1;
                    for (int i = 0; i < last; i++) {
                        FrameBuffer curr = list.get(i);
                        FrameBuffer next = list.get(i + 1);

                        curr.bottom = (int) (((curr.bottom) + (next.top)) / 2);
                        next.top = ((curr.bottom) + 1);
                    }
                }
                // Uses the same band, crop and offset rules as the debug branch, but keeps the
                // cropped bitmaps themselves in file.noteBitmaps in system order and recycles only
                // the page bitmap.
                for (int k = 0; k < pageCount; k++) {
                    int pageId = groups.keyAt(k);
                    String fname = file.scoreId + "-" + (pageId + 1);
                    try {
                        Bitmap pageBitmap = null;
                        if (folder != null) {
                            String file2 = folder + "/" + fname + "."
                                    + FileSuffixes.suffixOf("");
                            pageBitmap = BitmapFactory.decodeStream(new FileInputStream(file2));
                        }

                        if (pageBitmap == null) {
                            FileSuffixes.suffixOf("");
                            valid = false;
                            break;
                        }
                        list = groups.valueAt(k);
                        int sz2 = list.size();
                        for (int j = 0; j < sz2; j++) {
                            FrameBuffer rect = list.get(j);
                            int x0 = (int) (rect.left + 0.2);
                            int y0 = (int) (rect.top);
                            Bitmap bm = Bitmap.createBitmap(pageBitmap, x0, y0,
                                    (int) (rect.right + 0.2) - x0 + 1, (int) rect.bottom - y0 + 1);

                            if (offsets != null && file.pageOffsets != null) {
                                int nh = file.noteBitmaps.size();
                                float off0 = file.pageOffsets.get(nh);
                                offsets.add((float) (rect.top - off0));
                            }
                            file.noteBitmaps.add(bm);
                        }
                        pageBitmap.recycle();
                    } catch (Exception e) {
                        FileSuffixes.suffixOf("");
                        e.printStackTrace();
                        valid = false;
                        break;
                    }
                }
            }

            if (!valid) {
                if (listener != null) {
                    listener.onLoadFailed("无法读取图片", "png", "");
                    return;
                }
            }
        }

        // 截取第一页顶部作为头图
        {
            Aligner file = score;
            String folder = getBookFolder();
            // The header is taken once per score from the top of the first page image and cached
            // in headerBitmaps; releaseBitmaps clears it.
            if (file.headerBitmaps == null) {
                file.headerBitmaps = new ArrayList<Bitmap>();
                String fname = file.scoreId + "-1";
                Bitmap bitmap = null;
                if (folder != null) {
                    try {
                        String file2 = folder + "/" + fname + "."
                                + FileSuffixes.suffixOf("");
                        bitmap = BitmapFactory.decodeStream(new FileInputStream(file2));
                    } catch (Exception e) {
                        FileSuffixes.suffixOf("");
                        e.printStackTrace();
                        needsHeader = false;
                    }
                }
                // needsHeader turns false only when reading the file throws. The crop covers 1500
                // by 145 pixels, starting 80 pixels in from the left and 80 from the top.
                if (needsHeader) {
                    int x0 = (int) (80 + 0.2);
                    Bitmap bm0 = Bitmap.createBitmap(bitmap, x0, x0, (int) (1500 + 0.2), (int) (145 + 0.2));
                    file.headerBitmaps.add(bm0);
                }
            }
        }
        // Without custom ranges, selectedIntervals is the same list object as intervals, so
        // filling intervals below fills it too.
        if (!score.hasCustomRanges) {
            this.selectedIntervals = intervals;
        } else {
            this.selectedIntervals = new ArrayList<Interval>();
        }

        Activity ctxt = activityRef.get();
        if (ctxt == null) {
            return;
        }

        // Runs before the header is sized because it sets scoreMarginX, which the header width
        // check uses.
        updateScoreSize();

        int yPos = 0;
        if (needsHeader
                && score.headerBitmaps != null
                && score.headerBitmaps.size() > 0) {
            Bitmap header = score.headerBitmaps.get(0);
            // 图片的高度
            int headerHeight = header.getHeight();
            // The header is shrunk only when it is wider than the board minus both margins,
            // keeping its aspect ratio: a 1500 by 145 header on a 1080-wide board with margin 50
            // gets 980 * 145 / 1500 = 94 pixels.
            int headerWidth = header.getWidth();
            int sep = boardWidth - ScoreBaseView.scoreMarginX * 2;
            if (sep < headerWidth) {
                headerHeight = (int) (sep * ((double) header.getHeight())
                        / headerWidth);
            }
            headerImage = new ImageView(ctxt);
            headerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            headerImage.setImageBitmap(header);
            contentLayout.addView(headerImage, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
            yPos += headerHeight;
        }
        // Each system gets a row view whose height comes from its background image. The heights
        // accumulate in yPos, which gives each row its viewport origin and its entry in
        // rowOffsets.
        this.rowOffsets = new int[score.systemCount];
        for (int i = 0; i < score.systemCount; i++) {
            ScoreBaseView rowView;
            if (AppConfig.debugMode) {
                rowView = new ScoreSpriteView(ctxt, boardWidth,
                        i, masks.get(i));
            } else {
                rowView = new ScoreSpriteView(ctxt, boardWidth,
                        i, score);
            }
            rowView.setFillBackground(false);
            rowView.setDoodleDrawingControl(doodleSession);
            this.rows.add(rowView);

            int h = rowView.getBackgroundHeight();
            rowView.setViewport(yPos);

            // 配置到layout中
            RelativeLayout layout = new RelativeLayout(ctxt);
            layout.addView(rowView, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            contentLayout.addView(layout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, h));
            rowView.setParentLayout(layout);

            rowView.attachIndicator(layout, indicatorColorResId);

            this.rowOffsets[i] = yPos;
            // pageOffsets is indexed by system, so when it is filled it needs one entry per
            // system.
            if (pageOffsets.size() > 0) {
                float sub = pageOffsets.get(i);
                if (sub > 0) {
                    rowView.setScrollTopOffset(sub);
                }
            }
            yPos += h;

            rowView.setOnTouchListener(this.rowTouchListener);
        }
        // Applies the initial row visibility for scroll position 0 before any scroll event
        // arrives.
        onScrollChanged(scrollView, 0, 0, 0, 0);

        // Collection must follow row creation because each published note is appended to its row's
        // noteImages.
        if (!collectIntervalsWithMap(score.selectionMode, intervals)) {
            if (listener != null) {
                listener.onLoadFailed("" + scoreIndex + "-" + pageNumber,
                        "json", "");
                return;
            }
        }
        buildNoteRanges(); // 构造光标到达的逻辑
        // onRangesReady comes before onFinished, and the first note is highlighted after both.
        if (listener != null) {
            listener.onRangesReady(buildSegments(), intervals);
            listener.onFinished();
        }
        highlightFirstNote();
    }

    /**
     * 乐谱的乐句: 每句取 intervals 中从 start 到 end 的片段, 超出范围的乐句略去
     */
    protected List<BeatSpan> buildSegments() {
        // Each phrase is the score's own BeatSpan object, and its intervals list is replaced on
        // every call. A phrase with start 2 and end 5 gets intervals 2 through 5 when intervals
        // has at least 6 entries.
        List<BeatSpan> segments = new ArrayList<BeatSpan>();
        for (BeatSpan span : score.phrases) {
            if (span.start >= 0 && span.start <= span.end && span.end < intervals.size()) {
                span.intervals = new ArrayList<Interval>(intervals.subList(span.start, span.end + 1));
                segments.add(span);
            }
        }
        return segments;
    }

    public void redrawRows() {
        int i;
        for (i = 0; i < rows.size(); i++) {
            rows.get(i).invalidate();
        }
    }

    /**
     * The JSON path in onSuccess, the page and header images in loadPages, and the doodle page in
     * createViews all start from this folder.
     */
    protected String getBookFolder() {
        return PathUtils.getRootDir()
                + "/"
                + String.format("", Integer.valueOf(scoreIndex));
    }

    /**
     * Counts how many beats the first measure lacks. The ratio span from the first selected
     * interval to the first interval with hitIndex 1 is converted into beats, and the shortfall
     * against beatNumerator is returned, or 0 if there is none. In 4/4 with beatScale 1, a span of
     * 3 gives 3 beats and a result of 1.
     */
    protected double getMakeupMeasureBeats() {
        double startTime = selectedIntervals.get(0).ratio;
        // If no interval has hitIndex 1, endTime stays -1, the span is negative, and the result
        // exceeds beatNumerator.
        double endTime = -1;
        int i;
        int sz = selectedIntervals.size();
        for (i = 0; i < sz; i++) {
            if (selectedIntervals.get(i).hitIndex == 1) {
                endTime = selectedIntervals.get(i).ratio;
                break;
            }
        }
        // Dividing by 1 / beatDenominator / 0.25 multiplies by beatDenominator / 4: in 6/8 the
        // divisor is 0.5, so a span of 3 gives 6 eighth-note beats.
        double x = (endTime - startTime)
                * score.beatScale / (1.0 / score.beatDenominator / 0.25);
        double num = score.beatNumerator;
        if (x < num) // 不足的逻辑小节
            return num - x;
        else {
            return 0;
        }
    }

    public int getScoreScrollY() {
        return this.scrollView.getScrollY();
    }

    /**
     * Only one request runs at a time; requesting stays set until the image stage finishes or a
     * failure clears it.
     */
    public void loadScoreJson() {
        if (requesting) {
            return;
        }
        requesting = true;
        // The JSON stage requests a single page; onSuccess starts the image stage once this task
        // reports back.
        dl = new ResourceDownloadTask();
        dl.index = scoreIndex;
        dl.pageNumber = pageNumber;
        dl.extension = "json";
        dl.pageCount = 1;
        dl.silent = true;
        dl.setListener(this);
        dl.execute();
    }

    /**
     * An integer version of getMakeupMeasureBeats, used for lead beats. start is the ratio of the
     * first interval with data that comes before any interval with a positive hitIndex, and end is
     * the ratio of the first interval with hitIndex 1; both are truncated.
     */
    protected double getWeakBeats() {
        int i;
        int start = -1;
        int end = -1;
        int sz = selectedIntervals.size();

        for (i = 0; i < sz; i++) {
            Interval e = selectedIntervals.get(i);
            if (e.hitIndex > 0) {
                break;
            }
            if (e.hasAnyData()) {
                start = (int) e.ratio;
                break;
            }
        }
        for (i = 0; i < sz; i++) {
            if (selectedIntervals.get(i).hitIndex == 1) { // 第2个小节
                end = (int) selectedIntervals.get(i).ratio;
                break;
            }
        }

        double d = end - start;
        // The added 0.001 keeps a product like 2.9999 from truncating to 2. In 4/4 with beatScale
        // 1, start 0 and end 3 give 3 beats and a result of 1.0; in 6/8 the same span gives 6
        // beats and a result of 0.
        int x = (int) ((d * score.beatScale + 0.001) / (1.0 / score.beatDenominator / 0.25));
        int num = score.beatNumerator;

        if (x < num)
            return num - x;
        else {
            return 0.0;
        }
    }

    public boolean isDownloading() {
        DownloadTask task = dl;
        return task != null && task.loading;
    }

    // 释放乐谱图片
    public void releaseBitmaps() {
        // Recycles every cached crop and header bitmap and drops both lists, so the next loadPages
        // crops afresh. Views still showing these bitmaps must not draw them again, since Android
        // throws when a recycled bitmap is drawn.
        if (score == null) {
            return;
        }

        if (score.noteBitmaps != null) {
            for (int i = 0; i < score.noteBitmaps.size(); i++) {
                Bitmap bm = score.noteBitmaps.get(i);
                bm.recycle();
            }
            score.noteBitmaps.clear();
        }
        score.noteBitmaps = null;

        if (score.headerBitmaps != null) {
            for (int k = 0; k < score.headerBitmaps.size(); k++) {
                score.headerBitmaps.get(k).recycle();
            }
            score.headerBitmaps.clear();
        }
        score.headerBitmaps = null;
    }

    public void touchRows() {
        for (ScoreBaseView row : rows) {
        }
    }

    /**
     * 取消加载
     *
     * @param ignoreCallbacks 是否忽略回调
     */
    public void cancelLoading(boolean ignoreCallbacks) {
        // Detaching the listener first keeps onSuccess and onError from running for this task.
        // requesting is left as it is here, so after a cancel that ignores callbacks,
        // loadScoreJson returns at once while the flag is still set.
        DownloadTask task = dl;
        if (task != null && task.loading) {
            if (ignoreCallbacks) {
                task.setListener(null);
            }
            dl.cancel(true);
        }
    }

    /**
     * Walks source from a start index and appends the visited intervals to dest. A closed end in
     * stage 1 sends the walk back to the last complete interval for a second pass in stage 2. A
     * pending jump restarts the walk from the top. Phase-specific targets stop the walk or
     * redirect it.
     */
    private void collectSelected(List<Interval> source, List<Interval> dest, SelectionFilter ctx) {
        int start;
        // Phase 2 starts at the first interval after index 0 whose hitIndex is the anchor;
        // otherwise, or when no such interval exists, the walk starts at 0.
        if (ctx.phase != 2 || ctx.anchorId == -1 || (start = indexOfInterval(0, source, ctx.anchorId)) == -1) {
            start = 0;
        }
        // restart is the index the walk returns to after a closed end. It starts at the nearest
        // complete interval at or before start, or at -1, which makes the walk resume at index 0
        // after the loop increment.
        int restart = -1;
        if (start > 0) {
            for (int i = start; i >= 0; i--) {
                if (source.get(i).hasComplete()) {
                    restart = i;
                    break;
                }
            }
        }
        int size = source.size();
        int stage = 1;
        for (int i = start; i < size; i++) {
            Interval cur = source.get(i);
            Interval next = null;
            // Phase 1 skips intervals listed in skipIds, and stops after adding a focus match
            // unless that match has a closed end while the walk is still in stage 1.
            if (ctx.phase == 1) {
                if (score.filterEnabled && score.skipIds.contains(cur.hitIndex)) {
                    continue;
                }
                if (i + 1 < size) {
                    next = source.get(i + 1);
                }
                if (matchesTarget(cur, next, ctx.focusId)) {
                    boolean closed = cur.hasClosedEnd();
                    // Reads as "not closed, or in stage 2".
                    if (!closed || closed && stage == 2) {
                        dest.add(cur.copy());
                        return;
                    }
                }
            } else {
                // Any other phase skips intervals in markIds and stops after the end target. After
                // a jump target it continues at the next interval carrying secondaryId, or stops
                // when there is none.
                if (score.filterEnabled && score.markIds.contains(cur.hitIndex)) {
                    continue;
                }
                if (i + 1 < size) {
                    next = source.get(i + 1);
                }

                if (matchesTarget(cur, next, ctx.endTarget)) {
                    dest.add(cur.copy());
                    return;
                }

                if (matchesTarget(cur, next, ctx.jumpId)) {
                    dest.add(cur.copy());
                    i = indexOfInterval(i, source, ctx.secondaryId);
                    if (i == -1) return;
                    // The decrement cancels the loop increment, so the walk resumes exactly at the
                    // found index.
                    i--;
                    continue;
                }
            }

            // Worked trace with no filters, for indices 0 to 3 where 0 is complete and 2 has a
            // closed end: the walk adds 0, 1 and 2 in stage 1, jumps back to 1 in stage 2, adds 1
            // and 2, returns to stage 1 and adds 3. dest ends up holding 0, 1, 2, 1, 2, 3.
            boolean closed = cur.hasClosedEnd();
            if (closed && stage == 1) {
                dest.add(cur.copy());
                stage = 2;
                // After the loop increment, the walk resumes one past restart.
                i = restart;
            } else {
                // A pending jump fires on the last interval of the matching hit index, that is,
                // when the next interval has a different hitIndex. Its entry is removed from
                // score.pendingJumps, so the list is consumed across calls and each entry fires
                // once; the walk then restarts from index 0 in stage 1.
                LinkedList<Integer> jumps = score.pendingJumps;
                if (jumps != null && jumps.size() > 0) {
                    int first = score.pendingJumps.getFirst();
                    if (!(next != null && cur.hitIndex == next.hitIndex) && cur.hitIndex == first) {
                        score.pendingJumps.removeFirst();
                        dest.add(cur.copy());
                        i = -1;
                        restart = -1;
                        stage = 1;
                        continue;
                    }
                }
                // Each complete interval passed moves the return point forward.
                if (cur.hasComplete()) {
                    restart = i;
                }
                // In stage 2, intervals listed in markIds are dropped, so the second pass leaves
                // out what the mark list names.
                if (stage == 1
                        || score.markIds == null
                        || stage == 2
                        && !score.markIds.contains(cur.hitIndex)) {
                    dest.add(cur.copy());
                }
                // Reaching the closed end on the second pass ends stage 2, so the walk then
                // continues past it.
                if (closed && stage == 2) {
                    stage = 1;
                }
            }
        }
    }

    /**
     * Matches by identity or by serial and returns the first hit, or -1 when there is none.
     */
    public int indexOf(Interval target) {
        int i, sz = intervals.size();
        for (i = 0; i < sz; i++) {
            Interval e = intervals.get(i);
            if (e == target || e.serial == target.serial) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 点击乐谱时选择音符
     *
     * @param systemId 系统ID
     * @param xpos     x的真实位置
     */
    protected void selectNoteAt(int systemId, double xpos) {
        // Picks a search direction from the note at noteIndex, clamped into the list. An earlier
        // system, or an x left of that note's bounds, searches backward from there; a later
        // system, or an x to the right, searches forward. An x inside its bounds, or an empty
        // list, falls back to a scan from the start. Only a note on the tapped system whose bounds
        // contain x matches.
        List<NoteLayout> noteRange = this.getNoteRanges();
        int sz = noteRange.size();
        int px = noteIndex;
        px = px < sz ? (px) : (sz - 1);
        px = px < 0 ? 0 : px;
        int scan = -1;

        int adv = 0; // 向后查找 1, 向前查找 -1, 从头查找 0

        if (px >= 0 && px < sz) {
            NoteLayout a = noteRange.get(px);

            if (systemId < a.startIndex) {
                adv = -1;
            } else if (systemId > a.startIndex) {
                adv = 1;
            } else {
                if (xpos < a.leftBound) {
                    adv = -1;
                } else if (xpos > a.rightBound) {
                    adv = 1;
                }
            }
        }

        NoteLayout cur = null;
        if (adv == 0) {
            for (int i = 0; i < sz; i++) {
                NoteLayout e = noteRange.get(i);
                if (e.startIndex == systemId && xpos >= e.leftBound
                        && xpos <= e.rightBound) {
                    cur = e;
                    scan = i;
                    break;
                }
            }
        } else if (adv == 1) {
            for (int i = px; i < sz; i++) {
                NoteLayout e = noteRange.get(i);
                if (e.startIndex == systemId && xpos >= e.leftBound
                        && xpos <= e.rightBound) {
                    cur = e;
                    scan = i;
                    break;
                }
            }
        } else if (adv == -1) {
            for (int i = px; i >= 0; i--) {
                NoteLayout e = noteRange.get(i);
                if (e.startIndex == systemId && xpos >= e.leftBound
                        && xpos <= e.rightBound) {
                    cur = e;
                    scan = i;
                    break;
                }
            }
        }

        if (cur != null) {
            // The listener can veto the selection through onNoteReached, which receives the note
            // start as a fraction of the piece time: a note at 30 s in a 120 s piece gives 0.25.
            // Without a listener the tap is always accepted.
            boolean accepted = listener == null || listener.onNoteReached(cur.timeStart / getPieceValidTime());
            if (accepted) {
                noteIndex = scan;
                // A false result from applyNote skips the tempo and position callbacks.
                // onNotePosition receives playback times, which are the score times divided by
                // tempoFactor.
                if (applyNote(cur, systemId) && listener != null) {
                    if (cur.tempo != currentTempo) {
                        notifyTempo(cur.tempo);
                        currentTempo = cur.tempo;
                    }
                    listener.onNotePosition(cur.timeStart / tempoFactor, cur.timeEnd / tempoFactor);
                }
            }
        }
    }

    /**
     * Puts the cursor at the note's start position on the tapped system, scrolling if the row
     * changes, and always returns true.
     */
    protected boolean applyNote(NoteLayout note, int systemId) {
        double x = note.positionAt(note.timeStart);
        highlightRow(systemId, x, true);
        return true;
    }

    /**
     * A tempo of 0 means the score tempo. Lengths scale by the inverse of the tempo ratio: a score
     * at tempo 60 played at 90 gives a ratio of 1.5, so a 120 s piece lasts 80 s, and the pickup
     * delay shrinks the same way.
     */
    public PieceConfig buildRawEvent(String wavFile, boolean plainNotes, double tempo) {
        if (tempo == 0) {
            tempo = score.tempo;
        }
        PieceConfig sdk = new PieceConfig();
        sdk.format[0] = score.beatNumerator;
        sdk.format[1] = score.beatDenominator;
        sdk.path = wavFile;
        sdk.isAsset = plainNotes;
        sdk.startFrame = 0;
        sdk.endFrame = 72000;
        sdk.bpm = tempo;
        float tempoRatio = (float) (tempo / score.tempo);
        sdk.tempoRatio = tempoRatio;

        sdk.maxSeconds = totalDuration / tempoRatio;
        sdk.delaySeconds = score.pickupBeats / tempoRatio;
        sdk.bufferSize = 4096;
        // Lead beats come from getWeakBeats and therefore from selectedIntervals, which must
        // already be built.
        sdk.leadBeats = getWeakBeats();
        sdk.hasDelay = score.hasPickup;
        sdk.pickupBeats = score.pickupBeats;
        sdk.realtime = false;
        return sdk;
    }

    /**
     * Needs both a non-empty note list and a positive piece time, so an enabled but empty
     * alternate list reports false.
     */
    public boolean hasPlayableRanges() {
        return getNoteRanges().size() > 0 && getPieceValidTime() > 0;
    }

    public void invalidateRow(int row) {
        if (row >= 0 && row < rows.size()) {
            rows.get(row).invalidate();
        }
    }

    /**
     * Returns only the cursor index, the scroll position and the tempo to the start; currentIndex
     * and the visible indicator stay as they are.
     */
    public void resetPosition() {
        noteIndex = 0;

        // 调整滚动位置到 0
        scrollView.smoothScrollTo(0, 0);
        currentRow = 0;

        notifyTempo(baseTempo);
        currentTempo = baseTempo;
    }

    /**
     * Scrolls so that the row is in view. It needs rows and rowOffsets from loadPages and ignores
     * rows outside rowOffsets.
     */
    public void scrollToRow(int row, boolean force) {
        if (rows.size() == 0) {
            return;
        }
        if (!force) {
            if (row == currentRow)
                return;
        }

        if (row < 0 || row >= rowOffsets.length) return;

        int cur = row;
        // With orientation 1, the anchor is the row before the target, so the target appears with
        // one row above it. When the anchor is row 0, that is for rows 0 and 1, the view scrolls
        // to the top.
        if (orientation == 1) {
            cur = row - 1;
            if (cur < 0) {
                cur = 0;
            }
        }

        if (orientation == 1 && cur == 0) {
            scrollView.smoothScrollTo(0, 0);
        } else {
            ScoreBaseView prev = rows.get(cur);
            int top = (int) (rowOffsets[cur] - prev.getScrollTopOffset());

            ScoreBaseView target = rows.get(row);
            int y1 = (int) (rowOffsets[row] - target.getScrollTopOffset());
            // The target is a weighted blend of the target row's top y1 and the anchor row's top,
            // using scrollEase: an anchor at 400, a target at 700 and an ease of 0.5 give 550.
            // When the anchor is the row itself, the two tops match and the ease has no effect.
            int tgt = (int) (y1 - (y1 - top) * scrollEase);

            float yScale = prev.getImageYScale();
            // The margin is subtracted only from targets larger than it: a margin of 10 at a y
            // scale of 1.5 turns 550 into 535, while a target of 12 stays 12.
            int scrollTo = (int) (this.scrollMargin * yScale);
            if (tgt > scrollTo)
                tgt = tgt - scrollTo;
            scrollView.smoothScrollTo(0, tgt);
        }

        currentRow = row;
    }

    public void clearRowHighlight() {
        if (currentIndex >= 0) {
            rows.get(currentIndex).setIndicatorVisible(false);
            currentIndex = -1;
        }
    }

    /**
     * Moves the cursor to x on the given row. row must be a valid index, since rows.get is called
     * without a bounds check. The indicator swap and the scroll happen only when the row changes;
     * the beat position is set on every call.
     */
    protected void highlightRow(int row, double x, boolean scroll) {
        if (rows.size() == 0) {
            return;
        }
        ScoreBaseView target = rows.get(row);
        int cur = row;
        if (orientation == 1) {
            cur = row - 1;
            if (cur < 0) {
                cur = 0;
            }
        }

        if (currentIndex != row) {
            clearRowHighlight();

            target.setIndicatorVisible(true);
            if (scroll) {
                if (orientation == 1 && cur == 0) {
                    scrollView.smoothScrollTo(0, 0);
                } else {
                    // 滑向目标位置=预期目标位置-(预期目标位置-当前位置)*缓慢因数
                    ScoreBaseView prev = rows.get(cur);
                    // Same anchor, blend and margin rules as scrollToRow.
                    int top = (int) (rowOffsets[cur] - prev.getScrollTopOffset());
                    int y1 = (int) (rowOffsets[row] - target.getScrollTopOffset());
                    int tgt = (int) (y1 - (y1 - top) * scrollEase);

                    float yScale = prev.getImageYScale();
                    int scrollTo = (int) (this.scrollMargin * yScale);
                    if (tgt > scrollTo)
                        tgt = tgt - scrollTo;
                    scrollView.smoothScrollTo(0, tgt);
                }
                currentRow = currentIndex;
            }

            currentIndex = row;
        }
        target.setBeatPosition(x);
    }

    /**
     * Finds a note by id in the active list, makes it the next note, and puts the cursor at its
     * start on the row given by systemId rather than on the note's own row. Returns the note's
     * start in score time, or -1 when the id is not found.
     */
    public double seekToNote(long randomCode, int systemId, boolean scroll) {
        List<NoteLayout> noteRange = this.getNoteRanges();
        int size = noteRange.size();
        NoteLayout target = null;
        for (int i = 0; i < size; i++) {
            NoteLayout range = noteRange.get(i);
            if (range.id == randomCode) {
                target = range;
                noteIndex = i;
                break;
            }
        }

        if (target != null) {
            double pos = target.positionAt(target.timeStart);
            highlightRow(systemId, pos, scroll);
            return target.timeStart;
        } else {
            return -1;
        }
    }

    /**
     * Always searches defaultNoteRanges, even when the alternate list is active, and returns 0
     * when the id is absent, which cannot be told apart from a note at time 0.
     */
    protected double timeOfNote(long randomCode) {
        for (int i = 0, lim = defaultNoteRanges.size(); i < lim; i++) {
            NoteLayout e = defaultNoteRanges.get(i);
            if (e.id == randomCode) {
                return e.timeStart;
            }
        }

        return 0;
    }

    /**
     * Scrolls with the current row as the target, using the same anchor, blend and margin rules as
     * scrollToRow, without touching the indicator or noteIndex. Nothing happens before a row has
     * been highlighted.
     */
    public void selectPrevRow() {
        if (rows.size() == 0) {
            return;
        }
        if (currentIndex < 0 || currentIndex >= rowOffsets.length) {
            return;
        }

        int cur = currentIndex;
        if (orientation == 1) {
            cur--;
            if (cur < 0) {
                cur = 0;
            }
        }

        if (orientation == 1 && cur == 0) {
            scrollView.smoothScrollTo(0, 0);
        } else {
            // 样本向上位移
            ScoreBaseView prev = rows.get(cur);
            int top = (int) (rowOffsets[cur] - prev.getScrollTopOffset());
            ScoreBaseView current = rows.get(currentIndex);
            int y1 = (int) (rowOffsets[currentIndex] - current.getScrollTopOffset());

            int tgt = (int) (y1 - (y1 - top) * scrollEase);

            float yScale = prev.getImageYScale();
            int scrollTo = (int) (this.scrollMargin * yScale);
            if (tgt > scrollTo)
                tgt = tgt - scrollTo;

            scrollView.smoothScrollTo(0, tgt);
        }

        currentRow = currentIndex;
    }

    /**
     * Puts the cursor on the first note without scrolling, and sets noteIndex, currentIndex and
     * currentRow as if playback were at its start; loadPages calls it as its last step.
     */
    public void highlightFirstNote() {
        if (rows.size() == 0) {
            return;
        }
        List<NoteLayout> noteRange = this.getNoteRanges();
        if (noteRange.size() == 0) {
            return;
        }
        NoteLayout first = noteRange.get(0);

        // 光标到第一个音符
        int row = first.startIndex;
        ScoreBaseView rowView = rows.get(row);
        rowView.setBeatPosition(first.positionAt(first.timeStart));
        rowView.setIndicatorVisible(true);

        this.noteIndex = 0;
        this.currentIndex = row; // 高亮当前系统
        this.currentRow = row;
    }

    public boolean isRowEnabled(int rowIndex) {
        return true;
    }

    /**
     * The search starts one past from, so from itself is never tested; passing 0 skips index 0.
     */
    private int indexOfInterval(int from, List<Interval> list, int hitIdx) {
        for (int i = from + 1, lim = list.size(); i < lim; i++) {
            if (list.get(i).hitIndex == hitIdx) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tests whether cur is the last interval before hit index targetIdx + 1 begins. When there is
     * a next interval, only next's hitIndex is compared, so a target of 4 matches whenever next
     * has hitIndex 5, whatever cur holds. The last interval matches when its own hitIndex equals
     * the target. A target of -1 disables the check.
     */
    private boolean matchesTarget(Interval cur, Interval next, int targetIdx) {
        if (targetIdx == -1) {
            return false;
        }
        if (next != null) {
            if (next.hitIndex == (targetIdx + 1)) {
                return true;
            }
        } else if (cur.hitIndex == targetIdx) {
            return true;
        }
        return false;
    }

    /**
     * Applies a new pane size. It first updates the board size, the margins, the viewport and the
     * doodle layer, then the header height and each row's width, height, offset and scroll top
     * offset, in the same way loadPages laid them out. Before loadPages has built rows, only the
     * first part has an effect.
     */
    public void relayout(RelativeLayout pane, BoardMetrics pageSlot) {
        ViewGroup.LayoutParams lp = pane.getLayoutParams();
        boardWidth = lp.width;
        boardHeight = lp.height;

        updateScoreSize();

        Viewport viewport = viewportHolder.viewport;
        viewport.left = 0;
        viewport.top = 0;
        viewport.right = boardWidth + 0.0F;
        viewport.bottom = boardHeight + 0.0F;

        if (doodleSession != null) {
            doodleLayout.setViewSize(boardWidth, boardHeight);
            doodleLayout.setViewport(viewportHolder.viewport);
        }

        int yPos = 0;
        if (headerImage != null) {
            Bitmap header = score.headerBitmaps.get(0);
            // 图片的高度
            int headerHeight = header.getHeight();
            int headerWidth = header.getWidth();
            int sep = boardWidth - ScoreBaseView.scoreMarginX * 2;
            if (sep < headerWidth) {
                headerHeight = (int) (sep * ((double) header.getHeight())
                        / headerWidth);
            }
            headerImage.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
            yPos += headerHeight;
        }
        int n = rows.size();
        for (int i = 0; i < n; i++) {
            ScoreBaseView rowView = rows.get(i);
            rowView.updateScoreWidth(boardWidth);

            int h = rowView.getBackgroundHeight();
            rowView.setViewport(yPos);

            RelativeLayout layout = rowView.getParentLayout();
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, h));

            this.rowOffsets[i] = yPos;
            if (pageOffsets.size() > 0) {
                float sub = pageOffsets.get(i);
                if (sub > 0) {
                    rowView.setScrollTopOffset(sub);
                }
            }
            yPos += h;
            rowView.invalidate();
        }
    }

    /**
     * Handles both download stages, told apart by type. After the JSON stage, the score is parsed,
     * its config may set scrollEase, the listener receives the score, and the image download
     * starts with the score's page count. After the image stage, the request flag clears and
     * loadPages builds the board.
     */
    @Override
    public void onSuccess(String type, String name, String detail) {
        if (type.equals("json")) {
            String path = getBookFolder() + "/" + String.format("%d.json", Integer.valueOf(pageNumber));
            score = new Aligner();
            // A parse failure ends the request and reports it under the score index and page
            // number joined by a dash, with the download's type and detail.
            if (!score.load(path)) {
                requesting = false;
                if (listener != null) {
                    listener.onLoadFailed("" + scoreIndex + "-" + pageNumber, type, detail);
                }
                return;
            }

            SPG config = score.spgConfig;
            if (config != null) {
                double scale = config.tm;
                // Negative values leave scrollEase unchanged and values above 1 are clamped: 1.7
                // becomes 1, while 0.4 stays 0.4.
                if (scale >= 0) {
                    scrollEase = scale;
                    if (scale > 1)
                        scrollEase = 1;
                }
            }

            if (listener != null) {
                listener.onScoreLoaded(score);
            }

            dl = new ResourceDownloadTask();
            dl.index = scoreIndex;
            dl.pageNumber = pageNumber;
            dl.extension = "png";
            dl.pageCount = score.pageCount;
            dl.setListener(this);

            dl.execute();
        } else if (type.equals("png")) {
            // requesting is cleared before loadPages runs, so a load failure reported from there
            // still lets loadScoreJson run again.
            dl = null;
            requesting = false;
            loadPages();
        }
    }

    public void setOrientation(int ori) {
        this.orientation = ori;
    }

    /**
     * Builds the view tree inside pane: a background container holding the scroll view and its
     * vertical content stack, with the doodle layer added afterwards so that it draws on top. The
     * doodle layer starts hidden, receives one page path, and shares the holder's viewport.
     */
    private void createViews(RelativeLayout pane) {
        Activity ctxt = this.activityRef.get();
        if (ctxt == null) {
            return;
        }

        container = new RelativeLayout(ctxt);
        container.setBackgroundResource(R.color.sdk_score_bg);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        pane.addView(container, params);

        scrollView = new XSScrollView(ctxt);
        scrollView.setXSOnScrollChangedListener(this);

        params = new RelativeLayout.LayoutParams(-1, -1);
        container.addView(scrollView, params);

        contentLayout = new LinearLayout(ctxt);
        FrameLayout.LayoutParams lllp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        scrollView.addView(contentLayout, lllp);

        doodleLayout = new DoodleLayout(ctxt);
        container.addView(doodleLayout, params);
        doodleLayout.setViewSize(boardWidth, boardHeight);
        doodleLayout.setVisibility(View.GONE);
        List<String> files = new ArrayList<String>();
        {
            String file = getBookFolder()
                    + "/"
                    + String.format("", Integer.valueOf(pageNumber));
            files.add(file);
        }
        doodleLayout.syncPages(files);
        doodleLayout.setViewport(viewportHolder.viewport);
    }

    /**
     * Returns the systems of the first and last rows touching the visible band, or an empty list
     * when the scroll top lies below the last row's top. With row tops at 0, 300, 600 and 900 and
     * a band from 350 to 1000, row 2 is found first, row 1 is taken as the first visible row, the
     * scan advances past row 3 because its top of 900 lies within the band, and the systems of
     * rows 1 and 3 are returned.
     */
    public List<Integer> getVisibleSystems() {
        List<Integer> systems = new ArrayList<>();
        int top = scrollView.getScrollY();
        int bottom = top + scrollView.getHeight();
        int index = rowIndexForY(top);
        if (index != -1) {
            systems.add(rows.get(index - 1 < 0 ? 0 : index - 1).system);
            while (++index < rowOffsets.length && rowOffsets[index] <= bottom) ;
            systems.add(rows.get(index - 1).system);
        }
        return systems;
    }

    /**
     * Returns the first row whose top is at or below y, or -1 when y lies past the last row's top.
     */
    private int rowIndexForY(int y) {
        for (int i = 0; i < rowOffsets.length; i++) {
            if (y <= rowOffsets[i]) {
                return i;
            }
        }
        return -1;
    }

    private List<NoteLayout> getNoteRanges() {
        return useAlternateRanges ? alternateRanges : defaultNoteRanges;
    }

    /**
     * Switches the cursor to a caller-supplied list of notes. alternateStart and alternateEnd take
     * the first note's start and the last note's end, and endTime becomes the piece time used for
     * fractions and by hasPlayableRanges.
     */
    public void setAlternateRanges(boolean enable, List<NoteLayout> ranges, double endTime) {
        this.useAlternateRanges = enable;
        this.alternateRanges = ranges;
        alternateValidTime = 0;
        if (enable && ranges != null && ranges.size() > 0) {
            this.alternateStart = ranges.get(0).timeStart;
            this.alternateEnd = ranges.get(ranges.size() - 1).timeEnd;
            alternateValidTime = endTime;
        }
    }

    protected double getPieceValidTime() {
        if (useAlternateRanges) {
            return alternateValidTime;
        }
        return totalDuration;
    }

    /**
     * Turns selectedIntervals into the cursor's NoteLayout list, with times in score seconds. It
     * settles a tempo for every interval, lays out one note per interval whose side profile is
     * ready (the first interval always gets one), links each note's right edge and end time to the
     * next note, and times the last note from its tail threshold. It needs at least one selected
     * interval and ends by setting totalDuration.
     */
    protected void buildNoteRanges() {
        int sz = selectedIntervals.size();

        for (int i = 0; i < sz; i++) {
            Interval e = selectedIntervals.get(i);
            // With non-uniform tempo, each interval takes its tempo from a side profile's scale,
            // and the right side wins when both are present.
            if (nonUniformTempo) {
                if (e.leftSide != null && e.leftSide.profile != null) {
                    e.offset = (e.leftSide.profile.scale);
                }
                if (e.rightSide != null && e.rightSide.profile != null) {
                    e.offset = (e.rightSide.profile.scale);
                }
            }
        }
        // The first interval falls back to the score tempo, and each later zero inherits the
        // previous interval's value, so from here on every entry carries the tempo in force in
        // offset.
        if (sz > 0) {
            Interval first = selectedIntervals.get(0);
            if (first.offset == 0) {
                first.offset = score.tempo;
            }
        }

        Interval last = null;
        for (int i = 0; i < sz; i++) {
            Interval e = selectedIntervals.get(i);
            if (e.offset == 0) {
                if (last != null) { // 沿用上个小节的速度值
                    e.offset = last.offset;
                }
            }

            last = e;
        }

        // This local intervals is the selected list, not the field of the same name.
        List<Interval> intervals = selectedIntervals;
        if (defaultNoteRanges == null) {
            defaultNoteRanges = new ArrayList<NoteLayout>();
        } else {
            defaultNoteRanges.clear();
        }
        NoteLayout left = null;
        Interval L = null;
        double timeStart = 0;
        // Time starts after the pickup, so the first note begins at pickupBeats.
        timeStart += (score.pickupBeats);

        // 符头宽度
        double notecenter = getNoteHeadWidth();

        // dur is the number of seconds per ratio unit: tempo 120 with beatScale 1 gives 0.5 s, so
        // a note two units after the previous one starts 1 s later.
        double tempo = score.tempo;

        // 1拍需要的时间
        double dur = 60.0 / tempo * score.beatScale;

        // measlen is the measure length in quarter beats: 3/4 and 6/8 both give 3.0. Intervals
        // that match it are placed from their mid index and length rather than centered on the
        // note head.
        double d = 4.0 / score.beatDenominator;

        double measlen = d * score.beatNumerator;

        int count = intervals.size();
        if (count > 0) {
            Interval e = intervals.get(0);
            double v = e.offset;
            if (v != 0 && v != tempo) {
                dur = 60.0 / v * score.beatScale;
                tempo = v;
            }
            left = new NoteLayout();
            left.id = e.serial;
            left.index = 0;
            left.startIndex = e.startIndex;
            left.hitIndex = e.hitIndex;

            left.tempo = v;

            if (e.matchesLevel(measlen)) {
                left.leftX = e.getMidIndex() - (e.getLength() - e.getMidIndex() - (notecenter) * 2);
            } else {
                left.leftX = e.getMidIndex() - (notecenter / 2);
            }
            // The first note's hit area reaches half a head width to the left of its x; later
            // notes reach one third of a head width.
            left.leftBound = (left.leftX - (0.5 * notecenter));

            left.timeStart = (timeStart);
            defaultNoteRanges.add(left);
            L = e;
        }

        // Notes whose side profiles are not ready get no entry, and their ratio gap is folded into
        // the next entry's time, because times are measured from the last added interval L.
        for (int i = 1; i < count; i++) {
            Interval e = intervals.get(i);

            if ((e.leftSide != null && e.leftSide.profile != null && e.leftSide.profile.ready
                    || e.rightSide != null && e.rightSide.profile != null && e.rightSide.profile.ready)) {

                double prevStart = left.timeStart;
                double v = tempo;
                // The gap is timed at the previous tempo, and dur changes only after this note is
                // placed, so a new tempo takes effect from this note onward.
                timeStart = prevStart + (e.ratio - L.ratio) * dur;

                left = new NoteLayout();
                left.id = e.serial;
                left.index = i;
                left.startIndex = e.startIndex;
                left.hitIndex = e.hitIndex;

                left.tempo = e.offset;
                if (e.matchesLevel(measlen)) {
                    // A measure-level interval that directly follows the previous one on the same
                    // system starts one head width past the previous interval's length.
                    if (e.startIndex == L.startIndex
                            && (e.hitIndex - L.hitIndex == 1)) {
                        left.leftX = L.getLength() + ((notecenter));
                    } else {
                        left.leftX = e.getMidIndex() - (e.getLength() - e.getMidIndex() - (notecenter) * 2);
                    }
                } else {
                    left.leftX = e.getMidIndex() - (notecenter / 2);
                }

                left.leftBound = (left.leftX - ((notecenter) * (1.0 / 3)));

                left.timeStart = (timeStart);
                defaultNoteRanges.add(left);
                tempo = e.offset;
                if (tempo != 0 && tempo != v) { // 变速
                    dur = 60.0 / tempo * score.beatScale;
                } else {
                    tempo = v;
                }
                L = e;
            }
        }

        // Pairs each note with the next one. When the next note is on the same system, further
        // right, and less than 2 hit indices ahead, its x and bound close this note; otherwise the
        // interval length closes it, or two head widths when the length is -1. The end time is
        // always the next note's start.
        int i = 0;
        int lastIndex = defaultNoteRanges.size() - 1;
        while (i < lastIndex) {
            NoteLayout e0 = this.defaultNoteRanges.get(i);
            NoteLayout e1 = this.defaultNoteRanges.get(i + 1);

            double rheadwidth;

            if (e1.startIndex == e0.startIndex
                    && (e1.hitIndex - e0.hitIndex < 2) && e1.leftX < e0.leftX) {
                int curId = e1.startIndex;
                int nextId = e1.hitIndex;
            }

            if (e1.startIndex == e0.startIndex && e1.leftX > e0.leftX
                    && (e1.hitIndex - e0.hitIndex < 2)) {
                e0.rightX = e1.leftX;
                rheadwidth = e1.leftBound;
            } else {
                Interval e = intervals.get(e0.index);
                int pageWidth = e.getLength();
                if (pageWidth == -1) {
                    e0.rightX = (e0.leftX + (notecenter) * 2);
                    rheadwidth = (e0.leftBound + ((notecenter) * 2));
                } else {
                    rheadwidth = (pageWidth - notecenter / 2);
                    e0.rightX = rheadwidth;
                }
            }
            e0.rightBound = rheadwidth;

            if (e0.rightX < e0.leftX) {
                int curId = e0.startIndex;
                int nextId = e0.hitIndex;
            }
            e0.timeEnd = e1.timeStart;

            e0.computeBounds();
            i++;
        }

        Interval tail = intervals.get(intervals.size() - 1);

        double v = L.offset;
        if (v != 0 && v != tempo) { // 变速
            dur = 60.0 / v * score.beatScale;
        }

        NoteLayout p = defaultNoteRanges.get(defaultNoteRanges.size() - 1);
        boolean hasR = tail.rightSide != null && tail.rightSide.profile != null && tail.rightSide.profile.tags != null;
        boolean hasL = tail.leftSide != null && tail.leftSide.profile != null && tail.leftSide.profile.tags != null;

        double endValue = 0;
        // The last note lasts for the larger tail threshold of the two sides, the only threshold
        // present, or 0: a threshold of 2 with beatScale 1 at 0.5 s per unit adds 1 s.
        if (hasR && hasL) {
            endValue = tail.rightSide.profile.threshold;

            endValue = tail.leftSide.profile.threshold > endValue ? tail.leftSide.profile.threshold
                    : endValue;
        } else if (hasR && !hasL) {
            endValue = tail.rightSide.profile.threshold;
        } else if (!hasR && hasL) {
            endValue = tail.leftSide.profile.threshold;
        }

        double endTime = p.timeStart + (endValue / score.beatScale) * dur;
        p.timeEnd = endTime;

        int lastBound = tail.getLength();
        if (lastBound == -1) {
            double notewidth = notecenter;
            p.rightX = (p.leftX + (notewidth) * 2);
            p.rightBound = (p.leftBound + ((notewidth) * 2));
        } else {
            double rightX = lastBound;
            p.rightX = rightX;
            p.rightBound = rightX;
        }
        p.computeBounds();

        // totalDuration counts from 0, so it includes the pickup time.
        totalDuration = p.timeEnd - 0;
    }

    public void setDelegate(ScoreListener mDelegate) {
        if (mDelegate != null) {
            new WeakReference<ScoreListener>(mDelegate);
        }
    }

    public void setTempoFactor(float factor) {
        this.tempoFactor = factor;
    }

    /**
     * The factor is the shown tempo over the score tempo: 100 shown on a score at 80 gives 1.25,
     * and the listener then receives currentTempo times 1.25.
     */
    public void setTempoShown(float tempo) {
        setTempoFactor((float) (tempo / score.tempo));
        notifyTempo(currentTempo);
    }

    /**
     * The listener receives the tempo scaled to playback, while changed compares the unscaled
     * tempo with baseTempo.
     */
    protected void notifyTempo(double tempo) {
        if (listener != null) {
            listener.onAdvance((tempo * tempoFactor), tempo != baseTempo);
        }
    }

    public Aligner getSoloPiece() {
        return this.score;
    }

    public void setOpenStarAnimator(boolean openStarAnimator) {
        this.openStarAnimator = openStarAnimator;
    }

    public DoodleLayout getDoodleLayout() {
        return doodleLayout;
    }

    public void setIndicatorSytle(int style) {
        indicatorStyle = style;
    }

    public void setMarkColor(int markColor) {
        this.markColor = markColor;
    }

    public void setRangeColor(int rangeColor) {
        this.rangeColor = rangeColor;
    }

    public void setIsSelectRange(boolean isSelectRange) {
    }

    public void showMessage(String message) {
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * 所属练习界面的状态变化(绘制阶段): 正在播放的画板接手(返回 true, 界面重新开始播放)。
     */
    public boolean onDrawStage(int state) {
        return playing;
    }

    /**
     * 刷新各行(invalidate 时重绘)。
     */
    public void refreshRows(boolean invalidate) {
        if (invalidate) {
            redrawRows();
        }
    }

    /**
     * Exports the score as images; PracticeBoard, the board every screen draws on, overrides it.
     */
    public void exportImages(String fileName) {
    }

    /**
     * 选中一行(报告中练习范围内的行): 该行作为当前系统显示。
     */
    public void selectRow(int row) {
        if (row >= 0 && row < rows.size()) {
            rows.get(row).setIsCurrentSystem(true);
        }
    }

    /**
     * 光标是否只走乐谱的一段(另设的音符范围)。
     */
    public boolean isSubsection() {
        return useAlternateRanges;
    }

    public void onNoteProgress(int rowIndex, double timePosition, boolean isInPage) {
    }

    public void onRowProgress(int rowIndex, double rowProgress, boolean isInPage) {
    }

    public void onRowChanged(int rowIndex, boolean inPage) {
    }

    public void onPageChanged(int rowIndex, boolean inPage) {
    }

    public void setShowingReport(boolean showingReport) {
    }

    public void setNeedsCreateLabel(boolean needsLabel) {
        this.needsLabel = needsLabel;
    }

    public void setIndicatorColorResId(int indicatorColorResId) {
        this.indicatorColorResId = indicatorColorResId;
    }

    public void setUseNonUniformTempo(boolean nonUniformTempo) {
        this.nonUniformTempo = nonUniformTempo;
    }

    @Override
    public void setDescription(String description) {
    }

    @Override
    public void setProgress(int percent) {
        if (listener != null) {
            listener.onProgress(percent);
        }
    }

    @Override
    public void onError(String name, String type, String detail) {
        this.dl = null;
        requesting = false;
        if (listener != null) {
            listener.onLoadFailed(name, type, detail);
        }
    }

    /**
     * Moves the shared viewport to the new scroll top while keeping its height. It then shows only
     * a window of rows around the first row starting at or below that top, and hides all the
     * others.
     */
    @Override
    public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
        if (v == this.scrollView) {
            Viewport viewport = viewportHolder.viewport;
            float top = viewport.top;
            // dy is measured from the viewport's own top rather than from oldt, so the viewport
            // lands on t whatever oldt holds.
            float dy = t - top;
            viewport.top = top + dy;
            viewport.bottom += dy;
            if (doodleLayout.getVisibility() == View.VISIBLE) {
                doodleLayout.selectPage(0);
            }

            int index = rowIndexForY(t);
            if (index != -1) {
                int from = index - leftWindow + 1;
                int to = index + rightWindow + 1;

                from = from < 0 ? 0 : from;
                int n = rows.size();
                // The upper end is clamped to the last row: with 8 rows and an index of 5, the
                // window covers rows 4 to 7.
                to = to < n ? to : n - 1;

                for (int i = 0; i < n; i++) {
                    ScoreBaseView sprite = rows.get(i);
                    if (i >= from && i <= to) {
                        sprite.setShown(true);
                    } else {
                        sprite.setShown(false);
                    }
                }
            }
        }
    }

    /**
     * Passed as realTrack to every fragment collection; it returns true here.
     */
    protected boolean usesOrderedSelection() {
        return true;
    }

    /**
     * Sets the static row margin shared by every board according to orientation. Orientation 1
     * sets 25 and then the score config's sm when that is a non-negative number, which requires
     * score to be loaded; orientation 2 sets 50; any other value leaves the margin unchanged.
     */
    protected void updateScoreSize() {
        int padding;
        if (orientation == 1) {
            ScoreBaseView.scoreMarginX = 25;
            SPG config = score.spgConfig;
            if (config == null) {
                return;
            }
            double sm = config.sm;
            if (!(sm >= 0)) {
                return;
            }
            padding = (int) sm;
        } else {
            if (orientation != 2) {
                return;
            }
            padding = 50;
        }
        ScoreBaseView.scoreMarginX = padding;
    }

    /**
     * Head width in score units, from which buildNoteRanges derives hit bounds and default note
     * widths.
     */
    protected double getNoteHeadWidth() {
        return 25.0;
    }

    public int getDoodleColor() {
        return doodleLayout.getDoodleColor();
    }

    public int getDoodlePen() {
        return doodleLayout.getDoodlePen();
    }
}
