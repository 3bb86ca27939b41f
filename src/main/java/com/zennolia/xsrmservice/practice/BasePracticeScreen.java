/*
 * Middle layer of the practice screens (PracticeScreen, PracticeScreen2, ScoreViewer): a
 * PracticeView that owns a score board. The XSRMService factories build a screen, give it the
 * lesson ids (setLessonIds) and attach it to the activity's layout with initMetrics, which here
 * also sets the service modes, builds the screen's layout through the createContainer hook and
 * starts startTask, whose default loads the lesson's score into the board. The board reports
 * back through BaseBoard.ScoreListener; once its rows are built the screen copies the board's
 * intervals, shows the board and moves to state 2 (onStateChanged). Hooks that a screen does not
 * override do nothing or allow the action.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.PracticeListener;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.PieceConfig;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.BeatSpan;
import com.zennolia.xsrmservice.score.Interval;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

public class BasePracticeScreen extends PracticeView implements BaseBoard.ScoreListener, PracticeListener {

    /** 乐谱画板 */
    protected BaseBoard board;
    protected RelativeLayout boardContainer;
    protected View borderView;
    protected ImageView backButton;
    protected ImageView toggleButton;
    /** Images of the play toggle: normal, pressed and disabled. */
    protected Settings settings = new Settings();
    protected PieceConfig rawEvent;
    protected Handler drawingHandler = new Handler(Looper.getMainLooper());

    /** The board's intervals once its score is built, and the ones a screen selects from them. */
    protected List<Interval> intervals = new ArrayList<Interval>();
    protected List<Interval> selectedNotes = new ArrayList<Interval>();

    protected double offsetX;
    protected double offsetY;
    protected double zoomX;
    protected double zoomY;
    protected int scrollPosition;

    protected boolean suspended;
    protected boolean autoHide;
    /** Set when the board has built its rows from the score. */
    protected boolean resourceReady;
    protected boolean playing;

    /** Voice prompt ids by name (PracticeView.loadSound keeps their lengths). */
    protected Map<String, Integer> soundIds = new LinkedHashMap<String, Integer>();
    /** Set once START has been reported, so that leaving the practice reports END. */
    protected boolean practiceStarted;
    protected boolean metronomeOn;

    public BasePracticeScreen(Activity activity) {
        super(activity);
    }

    /**
     * Measures the parent, sets the service modes and builds the layout, then starts the task.
     */
    @Override
    public void initMetrics(RelativeLayout parent) {
        super.initMetrics(parent);
        XSRMService.setModes(getPlayMode().ordinal(), getRecogMode().ordinal());
        createContainer(parent);
        startTask();
    }

    /**
     * Adds the toolbar sizes to PracticeView's metrics, in the same 1334 x 750 design units:
     * a 64-unit button, one and a half buttons per step, side margins from PracticeView, and two
     * buttons' width kept free on the right.
     */
    @Override
    protected void computeLayoutMetrics() {
        super.computeLayoutMetrics();
        metrics.buttonSize = 64.0 * metrics.scale;
        metrics.buttonStep = metrics.buttonSize * 1.5;
        metrics.topMargin = 12.0 * metrics.scaleY;
        metrics.bottomMargin = 6.0 * metrics.scaleY;
        metrics.leftMargin = metrics.sideMargin;
        metrics.rightMargin = metrics.sideMargin;
        metrics.mainPadding = 16.0 * metrics.scaleX;
        metrics.buttonLeft = metrics.sideMargin;
        metrics.cursorX = metrics.buttonLeft;
        metrics.restMargin = metrics.buttonSize * 2;
    }

    /**
     * Default layout: the screen's root, full size, in the given layout. Screens override this to
     * place their controls and board.
     */
    protected void createContainer(RelativeLayout boardLayout) {
        if (layoutRoot != null && layoutRoot.getParent() == null && boardLayout != null) {
            layoutRoot.setPadding(0, 0, 0, 0);
            boardLayout.addView(layoutRoot, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    protected void layoutLandscape(boolean vBorderOnly) {
    }

    /**
     * Recomputes the metrics from the stored width and height and lays the screen out again.
     */
    protected void relayoutAll() {
        computeLayoutMetrics();
        if (board != null && boardContainer != null) {
            board.relayout(boardContainer, metrics);
        }
    }

    public void swapBoardSize() {
        double width = metrics.width;
        metrics.width = metrics.height;
        metrics.height = width;
        relayoutAll();
    }

    /**
     * The screen's root takes the score background colour.
     */
    @Override
    protected int getBackgroundColorResId() {
        return R.color.sdk_score_bg;
    }

    protected boolean getBuildBasicOnly() {
        return true;
    }

    protected int getIndicatorColorResId() {
        return 0;
    }

    protected String getSoundFileNameAppend() {
        return "";
    }

    protected String getSoundFileSuffix() {
        return "";
    }

    /**
     * The score board of this screen, for the lesson's book and piece: a PracticeBoard that draws
     * through this screen's drawing handler.
     */
    protected BaseBoard createScoreBoard(Activity activity, RelativeLayout layout, int bookId, int pieceId,
            int orientation) {
        PracticeBoard practiceBoard = new PracticeBoard(activity, layout, bookId, pieceId, orientation);
        practiceBoard.setDrawingHandler(drawingHandler);
        return practiceBoard;
    }

    @Override
    protected BaseBoard getScoreView() {
        return board;
    }

    /**
     * Loads the lesson's score into the board, which reports to this screen.
     */
    protected void startTask() {
        if (board == null) {
            return;
        }
        resourceReady = false;
        board.listener = this;
        board.loadScoreJson();
    }

    /**
     * Shows the border and the board once the score is built.
     */
    protected void refreshBoard() {
        int visibility = resourceReady ? View.VISIBLE : View.GONE;
        if (borderView != null) {
            borderView.setVisibility(resourceReady ? View.VISIBLE : View.INVISIBLE);
        }
        if (boardContainer != null) {
            boardContainer.setVisibility(visibility);
        }
    }

    /**
     * Places the download hint and its progress bar in the middle of the score area: as wide as
     * the area less the reserved and side paddings, with a bar of barHeight.
     */
    protected void layoutSegments(double reserved, double barHeight, double padding, double rightMargin) {
        double width = (metrics.width - reserved - padding * 2 - rightMargin) / 1.5;
        if (width <= 0) {
            width = metrics.width / 3;
        }
        layoutDownloadHint(width, barHeight / 2, metrics.labelTextSize, metrics.labelHeight);
        if (layoutDownload != null) {
            layoutDownload.setVisibility(resourceReady ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The play toggle can be used only once the score is built.
     */
    protected void refreshControls() {
        if (toggleButton == null) {
            return;
        }
        if (resourceReady) {
            setViewOff(toggleButton);
        } else {
            setViewDisabled(toggleButton);
        }
    }

    protected void togglePlay(View v) {
        showPressedEffect(v);
    }

    protected void startPlayback() {
    }

    protected void onStateChanged(int state) {
    }

    protected void hideToggle() {
    }

    protected void closeBoard() {
    }

    protected boolean allowsSeek() {
        return true;
    }

    protected boolean allowsPause() {
        return true;
    }

    protected boolean allowsRestart() {
        return true;
    }

    protected boolean shouldShowEditMode() {
        return true;
    }

    /**
     * Brings the row where a selected range starts into view.
     */
    protected void markRangeStart(int row) {
        if (board != null) {
            board.scrollToRow(row, true);
        }
    }

    /**
     * Makes the intervals from first to last (by position in all) the active ones and every other
     * interval inactive.
     */
    protected void applySelection(Interval first, Interval last, List<Interval> all) {
        int from = all.indexOf(first);
        int to = all.indexOf(last);
        for (int i = 0, n = all.size(); i < n; i++) {
            all.get(i).setActive(i >= from && i <= to);
        }
    }

    /**
     * Selects on the board every row that holds an active selected note.
     */
    protected void refreshMarkedRows() {
        if (board == null) {
            return;
        }
        for (int i = 0, n = selectedNotes.size(); i < n; i++) {
            Interval note = selectedNotes.get(i);
            if (note.isActive()) {
                board.selectRow(note.startIndex);
            }
        }
    }

    /**
     * Shows a one-button error dialog; confirming it leaves the practice.
     */
    protected void showErrorDialog(String title, String message) {
        Activity activity = getParentRef();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitPractice();
            }
        });
        builder.create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (board != null) {
            board.cancelLoading(true);
            board.listener = null;
        }
    }


    /**
     * Reports the first start of a practice (action 0, XS_ACT_START) to the delegate.
     */
    protected void notifyStart() {
        if (!practiceStarted) {
            practiceStarted = true;
            if (resultDelegate != null) {
                resultDelegate.onPracticeAction(0, getPlayMode().ordinal());
            }
        }
    }

    /**
     * Leaves the practice; once START was reported the delegate gets action 7 (XS_ACT_END).
     */
    @Override
    public void exitPractice() {
        super.exitPractice();
        if (soundPool != null) {
            soundPool.release();
        }
        if (practiceStarted && resultDelegate != null) {
            resultDelegate.onPracticeAction(7, getPlayMode().ordinal());
        }
    }

    /** The title bar's back: refused with a toast while the screen is busy, else the exit confirmation. */
    protected void onBackClicked(View v) {
        if (isBusy()) {
            showToast("请先结束弹奏");
            return;
        }
        confirmExitPractice();
    }

    /** Whether a take is being recognised or the reference plays; screens that have those say so. */
    protected boolean isBusy() {
        return false;
    }

    protected void onExitClicked(View v) {
        exitPractice();
    }

    /** Switches the metronome; refreshMetronome hands the new state to the service. */
    protected void onMetronomeClicked() {
        metronomeOn = !metronomeOn;
        refreshMetronome();
    }

    protected void refreshMetronome() {
    }

    /** Plays the current phrase again from its start. */
    protected void replayPhrase(View v) {
        selectPhrase(phraseIndex);
    }

    protected void selectPhrase(int phraseIndex) {
    }

    /** A test case is played against the piece on the board. */
    protected Aligner loadCaseScore(String name, boolean plain) {
        return board.getSoloPiece();
    }

    protected void onModeChanged(int subMode) {
    }

    protected void refresh() {
    }

    protected void hideTipGif() {
    }

    protected void onReady() {
    }

    // ---------------- BaseBoard.ScoreListener ----------------

    @Override
    public void onScoreLoaded(Aligner score) {
    }

    /**
     * The board has built its rows: the screen takes its intervals and reaches state 2.
     */
    @Override
    public void onFinished() {
        intervals = board.intervals;
        resourceReady = true;
        refreshBoard();
        if (layoutDownload != null) {
            layoutDownload.setVisibility(View.GONE);
        }
        refreshControls();
        onStateChanged(2);
    }

    @Override
    public void onProgress(int position) {
        if (downloadProgress != null) {
            downloadProgress.setProgress(position);
        }
    }

    @Override
    public void onRangesReady(List<BeatSpan> segments, List<Interval> intervals) {
    }

    @Override
    public boolean onNoteReached(double value) {
        return true;
    }

    @Override
    public boolean onNotePosition(double startTime, double endTime) {
        return true;
    }

    @Override
    public void onLoadFailed(String name, String type, String detail) {
        showDownloadFailed("资源下载失败", "无法读取乐谱资源");
    }
}
