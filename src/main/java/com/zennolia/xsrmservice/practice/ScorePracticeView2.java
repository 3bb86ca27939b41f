/*
 * The score-playing practice screen (TempoPracticeView's base; NoteLearningRangeScreen extends it
 * too). initMetrics lays out the toolbar (back, start/pause, reset, metronome, tempo, play count,
 * progress) and the score board, then checks the lesson's files; once the board has loaded the
 * score and the lesson's sound is present, start plays the sound through XSRMService while the
 * board's indicator follows the player's position (onSync). Each play to the end counts one play
 * (n/m in the count text); after the last one a dialog offers to play again or to leave.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.AppConfig;
import com.zennolia.xsrmservice.BatchResult;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.PieceConfig;
import com.zennolia.xsrmservice.PracticeListener;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.AudioFrame;
import com.zennolia.xsrmservice.score.BeatSpan;
import com.zennolia.xsrmservice.score.FileSuffixes;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.view.RoundCornerImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Implements four callback interfaces at once, so events from the download task, the practice
 * flow, XSRMService and the score board all arrive here and act on the same fields declared below.
 */
public class ScorePracticeView2 extends PracticeView implements DownloadTask.DownloadListener, PracticeCallback, PracticeListener, BaseBoard.ScoreListener {

    public static final int defaultIndex;

    static {
        // Set once in the static initializer, so defaultIndex is always 0.
        defaultIndex = 0;
        new SimpleDateFormat("", Locale.US);
    }

    ImageView backButton;
    ImageView startButton;
    ImageView againButton;
    ImageView extraButton;

    /**
     * Styling spec for the metronome button: when it is non-null, the button gets its images from
     * bindButtonSpec and is laid out spec.scale times the button height wide.
     */
    protected Settings playSpec;
    /**
     * The bpm of the sound as first built by loadSoloPiece; minTempo and maxTempo are derived from
     * it, and rebuilding the sound at a new tempo does not change it.
     */
    float baseTempo;
    RelativeLayout scoreContainer;
    protected BaseBoard scoreView;

    /**
     * True from the first start of a practice until resetPlayback or a play error clears it;
     * onBackgroundClick reads it to choose between starting, resuming and pausing.
     */
    boolean practiceStarted;
    /**
     * Playback starts only once both soundLoaded and backgroundLoaded are true, and either
     * callback may arrive first. The fields are volatile so a write made on one thread is seen on
     * another.
     */
    volatile boolean soundLoaded;
    volatile boolean backgroundLoaded;
    /**
     * Set by onRecordEnd and cleared by onRecordStart and resetPlayback; when it is set, pausing
     * restarts the practice instead of only resetting the service state.
     */
    boolean recordStopped;

    /**
     * The sound configuration last handed to XSRMService; onBackgroundClick compares its bpm and
     * path with the current settings to find out whether a restart is needed.
     */
    PieceConfig currentSound;

    /**
     * Buffered share of the background audio, from 0 to 1 (onTimeUpdate divides a percentage by
     * 100, and onBackgroundLoaded sets 1.0). onNoteReached compares incoming volumes against it.
     */
    protected double bufferedRatio;
    /**
     * Download progress of the score and of the audio in percent; updateProgressBar blends the two
     * into one value.
     */
    int scoreProgress;
    int audioProgress;
    protected List<BZ> backgroundItems;
    /**
     * Width in pixels last given to the progress cover; both layouts apply it again so a relayout
     * keeps the progress that was shown.
     */
    int scoreWidth;
    /**
     * Time of the first sideways orientation reading; 0 means none is pending, and the listener
     * turns it back to 0 when a reading falls outside the sideways bands.
     */
    long lastOrientationTime;
    OrientationEventListener orientationListener;
    /**
     * Timing samples for the buffering estimate in onTimeUpdate: start time and buffered ratio of
     * the first sample, then those of the latest one. All four are zeroed whenever a new sound is
     * built, so the estimate starts over.
     */
    double startTime;
    double startVolume;
    double endTime;
    double lastVolume;

    /**
     * The buffering hint dialog; it is null while no hint is up, and showDialog creates it the
     * first time it is called.
     */
    AlertDialog hintDialog;

    /**
     * Plays finished and plays wanted, shown as playedCount/totalPlayCount; onPlayError compares
     * them to decide between an automatic restart and the finish dialog.
     */
    int totalPlayCount = 1;
    int playedCount = 0;
    protected int tempoIndex = 0;
    /**
     * Latest score position in seconds, from onSync or onNotePosition; checkVersion moves the
     * board back to it after a relayout.
     */
    double currentPosition = 0.0;
    /**
     * State of the buffering hint: whether the enough-data state has been handled, when the dialog
     * opened in milliseconds, and the first remaining time seen (-1 until one is recorded), which
     * is the baseline for the progress bar.
     */
    boolean hintShown = false;
    long hintStartTime = 0L;
    double hintProgress = -1.0;

    protected boolean hasSoundFile = true;
    /**
     * Gates the toasts shown when a tempo or sound change forces the practice to restart.
     */
    protected boolean showTempoHint = true;

    protected Settings backSpec;
    protected Settings resetSpec;
    /**
     * Progress styling: first is the track background, second the foreground image and third the
     * count text colour; the defaults are used when it is null.
     */
    protected IntTriple progressStyle;
    /**
     * Feature switches read by the layouts: variantEnabled shows the play-count button and text,
     * extraEnabled adds the extra button, shareEnabled the share button (landscape only) and
     * bothEnabled the hand-mode button and its popup.
     */
    protected boolean variantEnabled;
    protected boolean extraEnabled;
    protected boolean shareEnabled;
    protected boolean bothEnabled;
    ImageView shareButton;
    TextView countText;
    TextView hintText;
    ImageView progressBar;
    String hintMessage;
    /**
     * Cleared in onDestroy; finishPlayback checks it so that no result is submitted after the view
     * has been destroyed.
     */
    ScorePracticeView2 instance = this;
    protected Handler drawingHandler = new Handler(android.os.Looper.getMainLooper());
    protected List<Integer> modeList;

    /**
     * Builds the first sound configuration from the lesson path and hands it to XSRMService. It
     * also derives the tempo range: bpm 80 gives minTempo 60 (0.75 × 80) and maxTempo 160 capped
     * to 120, while bpm 150 gives minTempo 112 and maxTempo 150.
     */
    public void loadSoloPiece() {
        // Without playable ranges nothing is built and currentSound stays null, which makes
        // onBackgroundClick skip its change detection.
        if (scoreView.hasPlayableRanges()) {
            String nameAppend = getSoundFileNameAppend();
            // The path is the lesson folder, the piece id, an optional "_" plus the name append,
            // then the suffix; with pieceId 12 and an empty append it becomes folder/12.<ext>.
            String path = getLessonFolder() + "/" + pieceId + (!nameAppend.isEmpty() ? "_" + nameAppend : "") + "." + FileSuffixes.get(getSoundFileSuffix());
            if (!hasSoundFile) {
                path = "@empty";
            }
            // Built with a tempo of 0.0, whereas onBackgroundClick rebuilds the sound with the
            // current tempo; bpm and tempoRatio are then read from the returned config.
            PieceConfig sound = scoreView.buildRawEvent(path, false, 0.0);
            currentSound = sound;
            // Every sound built here and in onBackgroundClick has looping off and starts from the
            // beginning.
            sound.loop = false;
            sound.fromStart = true;

            baseTempo = (float) sound.bpm;
            minTempo = (int) (baseTempo * getMinTempoFactor());
            // At 120 bpm or more the maximum is the base tempo itself; below that it is twice the
            // base, but never more than 120.
            if (baseTempo >= 120)
                maxTempo = (int) baseTempo;
            else {
                maxTempo = (int) (baseTempo * 2);
                if (maxTempo > 120) maxTempo = 120;
            }
            // Any tempo chosen earlier is replaced by the sound's own bpm, and the compact tempo
            // label is updated as well when syncTempoText is set.
            tempo = (int) currentSound.bpm;
            tvTempoValue.setText(String.valueOf(tempo));
            if (syncTempoText) tvTempo.setText(tvTempoValue.getText());
            // Zeroing the timing samples makes onTimeUpdate take a new baseline for the new sound.
            lastVolume = startVolume = endTime = startTime = 0;
            XSRMService.setSkipMode(false);
            // The processEvent hook (empty here) runs before the service receives the event, so a
            // subclass sees the configuration first.
            processEvent(currentSound);
            XSRMService.processEvent(currentSound);
        }
    }

    @Override
    public void onScoreLoaded(Aligner player) {
        // A score that needs a newer service version only triggers a warning; the sound download
        // below still starts.
        if (player.minVersion > XSRMService.getVersionNumber()) {
            showVersionWarning();
        }
        // The sound download runs after the score has loaded; its completion comes back through
        // onSuccess with the sound suffix, which sets soundLoaded.
        ResourceDownloadTask soundTask = new ResourceDownloadTask();
        // Kept in downloadTask so that cancelDownload can detach its listener and cancel it.
        downloadTask = soundTask;
        soundTask.pageNumber = bookId;
        soundTask.index = pieceId;
        soundTask.suffix = getSoundFileNameAppend();
        soundTask.extension = getSoundFileSuffix();
        soundTask.pageCount = phraseCount;
        soundTask.setListener(this);
        soundTask.execute();
    }

    @Override
    protected void onBackgroundClick(View view) {
        // Ignored, with a toast, until the results are cleared and both the sound and the
        // background have loaded.
        if (!isReady()) {
            showToast("\u6b63\u5728\u52a0\u8f7d\u8d44\u6e90\u9700\u8010\u5fc3\u7b49\u5f85");
            return;
        }
        super.onBackgroundClick(view);
        if (player.isPlaying()) {
            playLessonAudio();
        }
        // bit 1: tempo changed, bit 2: background sound file changed
        int changes;
        // With no sound built there is nothing to compare, so no change is reported.
        if (currentSound == null) {
            changes = 0;
        } else {
            String nameAppend = getSoundFileNameAppend();
            String appendPart = !nameAppend.isEmpty() ? "_" + nameAppend : "";
            String path = getLessonFolder() + "/" + pieceId + appendPart + "." + FileSuffixes.get(getSoundFileSuffix());
            if (!hasSoundFile) {
                path = "@empty";
            }
            PieceConfig sound = currentSound;
            // Tempo mismatch sets bit 1 and path mismatch adds 2: a change from 80 to 90 bpm on
            // the same file gives 1, a different file at the same tempo gives 2, and both give 3.
            changes = sound.bpm != tempo ? 1 : 0;
            if (!sound.path.equals(path)) {
                changes += 2;
            }
            if (changes != 0) {
                // The sound is rebuilt at the current tempo, and the board gets the new tempoRatio
                // so its indicator moves at the matching speed.
                PieceConfig newSound = scoreView.buildRawEvent(path, false, tempo);
                currentSound = newSound;
                newSound.loop = false;
                newSound.fromStart = true;
                scoreView.setTempoFactor(newSound.tempoRatio);
                lastVolume = startVolume = endTime = startTime = 0;
                processEvent(currentSound);
                XSRMService.processEvent(currentSound);
            }
        }
        // A sound change (2 or 3) takes precedence over the tempo-only message; both are shown
        // only when showTempoHint is set.
        if (changes == 2 || changes == 3) {
            if (showTempoHint) {
                showToast("\u68c0\u6d4b\u5230\u80cc\u666f\u97f3\u4e50\u4e0e\u6682\u505c\u524d\u4e0d\u540c\uff0c\n\u5373\u5c06\u91cd\u65b0\u5f00\u59cb\u7ec3\u4e60");
            }
        } else if (changes == 1 && showTempoHint) {
            showToast("\u68c0\u6d4b\u5230\u7ec3\u4e60\u901f\u5ea6\u4e0e\u6682\u505c\u524d\u4e0d\u540c\uff0c\n\u5373\u5c06\u91cd\u65b0\u5f00\u59cb\u7ec3\u4e60");
        }
        // restartPractice goes through resetPlayback, which clears practiceStarted, so any change
        // leads into the start branch below and the practice begins again from the top.
        if (changes != 0) {
            restartPractice(null);
            onPracticeReset();
        }
        // The three branches: not started means start from the top, started while the service is
        // validating means resume, and otherwise pause and submit the partial result.
        if (!practiceStarted) {
            createPracticeResult();
            practiceStarted = true;
            setViewOn(startButton);
            Aligner soloPiece = scoreView.getSoloPiece();
            double startOffset = soloPiece != null ? soloPiece.startOffset : 0.0;
            // Seeks only when the sound does not start from the beginning; the offset is divided
            // by tempoRatio, so an offset of 4.0 at ratio 0.5 seeks to 8.0.
            if (!currentSound.fromStart && startOffset > 0.0) {
                XSRMService.advanceTo(startOffset / currentSound.tempoRatio);
            }
            practiceStarted = true;
            setViewOn(startButton);
            scoreView.clearRowHighlight();
            scoreView.highlightFirstNote();
            XSRMService.isPaused();
            // Orientation 1 scrolls to the top. Otherwise the view scrolls to the first row minus
            // a scaled margin: a row offset of 300 with a scroll top offset of 20 gives 280, and a
            // margin of 40 brings it to 240; if the margin is not smaller, scrollY itself is used.
            if (scoreView.orientation == 1) {
                scoreView.scrollView.smoothScrollTo(0, 0);
            } else {
                ScoreBaseView firstPage = scoreView.rows.get(0);
                int scrollY = (int) (scoreView.rowOffsets[0] - firstPage.getScrollTopOffset());
                int margin = (int) (scoreView.scrollMargin * firstPage.getImageYScale());
                scoreView.scrollView.smoothScrollTo(0, scrollY > margin ? scrollY - margin : scrollY);
            }
        } else if (XSRMService.isValidating()) {
            // Resume: the rows are redrawn and a new practice result is created before the start
            // button is lit again.
            scoreView.redrawRows();
            createPracticeResult();
            XSRMService.isPaused();
            setViewOn(startButton);
        } else {
            // Pause: once recording has ended the practice restarts, otherwise only the service
            // state is reset; the partial result is stamped with its end time and submitted.
            if (recordStopped) restartPractice(null);
            else XSRMService.resetState();
            setViewOff(startButton);
            practiceResult.end_time = System.currentTimeMillis();
            submitResult();
            showScoreText(0, false);
        }
    }

    /**
     * Shown when the last wanted play has finished. "Try again" restarts the practice, and "exit"
     * leaves the practice screen.
     */
    protected void showFinishDialog() {
        Activity context = getParentRef();
        if (context == null) return;
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        // Tapping outside closes the dialog only in debug mode, so normally one of the two buttons
        // must be chosen.
        dialog.setCanceledOnTouchOutside(AppConfig.debugMode);
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_finish_play);

        ((TextView) window.findViewById(R.id.xs_tvMessage)).setText("" + playedCount + "");
        Button btnOk = window.findViewById(R.id.xs_btnTryAgain);
        Button btnCancel = window.findViewById(R.id.xs_btnExit);
        scaleDialogButtons(window, new Button[]{btnOk, btnCancel});
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The count starts over only once all plays are done, so the next round counts
                // from 0 up to totalPlayCount again.
                if (playedCount >= totalPlayCount) {
                    playedCount = 0;
                    updateCountText();
                }
                restartPractice(null);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                exitPractice();
            }
        });
    }

    @Override
    public void onLoadFailed(String message, String fileName, String fileData) {
        // Resets downloading so that isDownloading reports false once the failure message is
        // shown.
        showDownloadFailed("\u8d44\u6e90\u4e0b\u8f7d\u5931\u8d25", message);
        downloading = false;
    }

    /**
     * Landscape layout: one toolbar row built from left to right, with leftSpace advanced after
     * each button, the progress track and count text pinned to the right edge, and the score board
     * filling the space below. Views are created on the first call and only get new layout params
     * on later calls.
     */
    protected void layoutHorizontal(boolean hidden) {
        Activity context = getParentRef();
        if (context == null) return;
        int width = (int) metrics.width;
        int height = (int) metrics.height;
        double scale = metrics.scaleX;
        double noteScale = (metrics.scaleY + scale) / 2.0;
        double baseItemHeight = metrics.buttonSize * 0.8;
        double top = metrics.topMargin;
        double gap = metrics.leftMargin;
        double progressHeightSpacing = metrics.rightMargin;
        double spacing = metrics.bottomMargin;
        double progressTextHeight = metrics.mainPadding;
        double leftSpace = metrics.buttonLeft;
        double itemSpacing = metrics.buttonStep;
        double rightSpace = metrics.restMargin;
        // The row has to hold this many button steps (7.5) in the width left over after the gaps
        // and the progress track.
        double minWidthFactor = getMaxHeightFactor();
        metrics.buttonScale = 1.0;
        double availableWidth = width - gap * 2.0 - rightSpace;
        double itemHeight;
        double topShift;
        // shrink the toolbar buttons when they do not fit into the available width
        if (availableWidth / itemSpacing < minWidthFactor) {
            double delta = availableWidth / minWidthFactor / itemSpacing;
            itemHeight = baseItemHeight * delta;
            metrics.buttonScale = delta;
            // topShift moves the smaller buttons down by half of the height they lost, keeping
            // them centred in the toolbar.
            topShift = (baseItemHeight - itemHeight) / 2.0;
            top += topShift;
            itemSpacing *= delta;
        } else {
            topShift = 0.0;
            itemHeight = baseItemHeight;
        }
        // A fixed layout uses the top margin as both the left inset and the gap.
        if (isFixedLayout()) {
            leftSpace = top;
            gap = leftSpace;
        }
        double itemBottom = top + itemHeight;
        // Toolbar height: the bottom of the buttons plus topShift again, so the shrunk row stays
        // centred, plus two spacings.
        double backHeight = itemBottom + topShift + spacing + spacing;
        // toolbar
        View toolbar = new View(context);
        toolbar.setBackgroundResource(R.color.sdk_toolbar_bg);
        int toolbarHeight = (int) backHeight;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) metrics.width, toolbarHeight);
        layoutRoot.addView(toolbar, layoutParams);

        // back
        double backWidth = backSpec != null ? backSpec.scale * itemHeight : itemHeight;
        int buttonSize = (int) itemHeight;
        layoutParams = new RelativeLayout.LayoutParams((int) backWidth, buttonSize);
        layoutParams.leftMargin = (int) leftSpace;
        int buttonTop = (int) top;
        layoutParams.topMargin = buttonTop;
        if (backButton == null) {
            backButton = new ImageView(context);
            if (backSpec != null) bindButtonSpec(backButton, backSpec);
            else {
                registerButtonImages(backButton, R.mipmap.lianxi_btn_back_nor, R.mipmap.lianxi_btn_back_sel, 0);
            }
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flashButton(v);
                }
            });
            layoutRoot.addView(backButton, layoutParams);
        } else {
            backButton.setLayoutParams(layoutParams);
        }
        // With a spec the next button starts after this button's own width plus the gap of one
        // step (itemSpacing minus itemHeight): a 64 px button with a 96 px step and scale 1.5 is
        // 96 px wide and moves leftSpace by 128. Without a spec it moves by one step.
        leftSpace = leftSpace + (backSpec != null ? backWidth + (itemSpacing - itemHeight) : itemSpacing);

        // start
        double startWidth = tempoSpec != null ? tempoSpec.scale * itemHeight : itemHeight;
        layoutParams = new RelativeLayout.LayoutParams((int) startWidth, buttonSize);
        layoutParams.leftMargin = (int) leftSpace;
        layoutParams.topMargin = buttonTop;
        if (startButton == null) {
            startButton = new ImageView(context);
            if (tempoSpec != null) bindButtonSpec(startButton, tempoSpec);
            else {
                registerButtonImages(startButton, R.mipmap.lianxi_btn_start_sel, R.mipmap.lianxi_btn_zanting_sel, 0);
            }
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The start button drives the whole start/resume/pause cycle through
                    // onBackgroundClick.
                    onBackgroundClick(v);
                }
            });
            layoutRoot.addView(startButton, layoutParams);
            primaryViews.add(startButton);
        } else {
            startButton.setLayoutParams(layoutParams);
        }
        leftSpace = leftSpace + (tempoSpec != null ? startWidth + (itemSpacing - itemHeight) : itemSpacing);

        // again
        double againWidth = resetSpec != null ? resetSpec.scale * itemHeight : itemHeight;
        layoutParams = new RelativeLayout.LayoutParams((int) againWidth, buttonSize);
        layoutParams.leftMargin = (int) leftSpace;
        layoutParams.topMargin = buttonTop;
        if (againButton == null) {
            againButton = new ImageView(context);
            if (resetSpec != null) bindButtonSpec(againButton, resetSpec);
            else {
                registerButtonImages(againButton, R.mipmap.lianxi_btn_again_nor, R.mipmap.lianxi_btn_again_sel, 0);
            }
            againButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartPractice(v);
                }
            });
            layoutRoot.addView(againButton, layoutParams);
            primaryViews.add(againButton);
        } else {
            againButton.setLayoutParams(layoutParams);
        }
        leftSpace = leftSpace + (resetSpec != null ? againWidth + (itemSpacing - itemHeight) : itemSpacing);

        // share
        if (shareEnabled) {
            layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            layoutParams.leftMargin = (int) leftSpace;
            layoutParams.topMargin = buttonTop;
            if (shareButton == null) {
                shareButton = new ImageView(context);
                registerButtonImages(shareButton, R.mipmap.sdk_icon_fx_nor, R.mipmap.sdk_icon_fx_sel, 0);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onShare();
                    }
                });
                layoutRoot.addView(shareButton, layoutParams);
                if (hidden) shareButton.setVisibility(View.INVISIBLE);
                else primaryViews.add(shareButton);
            } else {
                shareButton.setLayoutParams(layoutParams);
            }
            leftSpace = leftSpace + itemSpacing;
        }

        // metronome
        double metronomeWidth = playSpec != null ? playSpec.scale * itemHeight : itemHeight;
        layoutParams = new RelativeLayout.LayoutParams((int) metronomeWidth, buttonSize);
        layoutParams.leftMargin = (int) leftSpace;
        layoutParams.topMargin = buttonTop;
        if (ivToggle == null) {
            ivToggle = new ImageView(context);
            if (playSpec != null) bindButtonSpec(ivToggle, playSpec);
            else {
                registerButtonImages(ivToggle, R.mipmap.lianxi_btn_metronome_nor, R.mipmap.lianxi_btn_metronome_sel, 0);
            }
            ivToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The metronome cannot be turned on while the piece changes tempo;
                    // isTempoChanging returns false here, so the toggle is always allowed in this
                    // class.
                    if (isTempoChanging()) {
                        showToast("\u66f2\u76ee\u5b58\u5728\u901f\u5ea6\u53d8\u5316\uff0c\u65e0\u6cd5\u5f00\u542f\u5300\u901f\u8282\u62cd\u5668");
                    } else {
                        toggleSubtitle();
                    }
                }
            });
            layoutRoot.addView(ivToggle, layoutParams);
            updateToggleUi();
            if (hidden) ivToggle.setVisibility(View.INVISIBLE);
            else primaryViews.add(ivToggle);
        } else {
            ivToggle.setLayoutParams(layoutParams);
        }
        leftSpace = leftSpace + (playSpec != null ? metronomeWidth + (itemSpacing - itemHeight) : itemSpacing);

        // play count
        if (variantEnabled) {
            layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            layoutParams.leftMargin = (int) leftSpace;
            layoutParams.topMargin = buttonTop;
            if (ivRepeat == null) {
                ivRepeat = new ImageView(context);
                registerButtonImages(ivRepeat, R.mipmap.lianxi_btn_bianshu_nor, R.mipmap.lianxi_btn_bianshu_sel, 0);
                ivRepeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPlayCountDialog(v);
                    }
                });
                layoutRoot.addView(ivRepeat, layoutParams);
                if (hidden) ivRepeat.setVisibility(View.INVISIBLE);
                primaryViews.add(ivRepeat);
            } else {
                ivRepeat.setLayoutParams(layoutParams);
            }
            leftSpace = leftSpace + itemSpacing;
        }

        // both
        if (bothEnabled) {
            layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            layoutParams.leftMargin = (int) leftSpace;
            layoutParams.topMargin = buttonTop;
            boolean added;
            if (ivHandMode == null) {
                ivHandMode = new ImageView(context);
                ivHandMode.setImageResource(R.mipmap.lianxi_btn_both_sel);
                ivHandMode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setBothHandMode();
                    }
                });
                layoutRoot.addView(ivHandMode, layoutParams);
                if (hidden) ivHandMode.setVisibility(View.INVISIBLE);
                else primaryViews.add(ivHandMode);
                added = true;
            } else {
                ivHandMode.setLayoutParams(layoutParams);
                added = false;
            }
            if (added) {
                // The popup is centred under the button, one spacing below the bottom of the row.
                createHandPopup(context, leftSpace + itemHeight / 2.0, itemBottom + spacing, itemHeight, true);
            } else {
                layoutHandPopup(leftSpace + itemHeight / 2.0, itemBottom + spacing, itemHeight, true);
            }
            leftSpace = leftSpace + itemSpacing;
        }

        // tempo
        if (syncTempoText) {
            double tempoWidth = itemHeight * 1.6666666666666667;
            int tempoWidthPx = (int) tempoWidth;
            layoutParams = new RelativeLayout.LayoutParams(tempoWidthPx, buttonSize);
            int tempoLeft = (int) leftSpace;
            layoutParams.leftMargin = tempoLeft;
            layoutParams.topMargin = buttonTop;
            boolean tempoAdded;
            if (layoutBase == null) {
                layoutBase = new RelativeLayout(context);
                layoutBase.setBackgroundResource(popupTheme != null ? popupTheme.backgroundRes : R.drawable.xs_change_tempo_newbg);
                layoutBase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleTempoPopup();
                    }
                });
                layoutRoot.addView(layoutBase, layoutParams);
                if (hidden) layoutBase.setVisibility(View.INVISIBLE);
                else primaryViews.add(layoutBase);
                tempoAdded = true;
            } else {
                layoutBase.setLayoutParams(layoutParams);
                tempoAdded = false;
            }
            layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            layoutParams.leftMargin = (int) (5.0 * itemHeight / 30.0);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (tvTempoValue == null) {
                tvTempoValue = new TextView(context);
                // The initial text is a placeholder; loadSoloPiece replaces it with the sound's
                // bpm.
                tvTempoValue.setText("56");
                tvTempoValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (itemHeight * 0.4666666666666667));
                if (popupTheme != null) tvTempoValue.setTextColor(popupTheme.themeColor);
                else tvTempoValue.setTextColor(Color.WHITE);
                tvTempoValue.setGravity(Gravity.CENTER);
                layoutBase.addView(tvTempoValue, layoutParams);
            } else {
                tvTempoValue.setLayoutParams(layoutParams);
            }
            // image
            int iconSize = (int) (10.0 * itemHeight / 30.0);
            layoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
            layoutParams.leftMargin = (int) (1.1333333333333333 * itemHeight);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (ivRotateArrow == null) {
                ivRotateArrow = new ImageView(context);
                ivRotateArrow.setImageResource(R.mipmap.lianxi_btn_down);
                ivRotateArrow.setScaleType(ImageView.ScaleType.FIT_XY);
                layoutBase.addView(ivRotateArrow, layoutParams);
            } else {
                // Any running arrow animation is cleared before the arrow is moved, so it is
                // redrawn at rest in its new place.
                ivRotateArrow.clearAnimation();
                ivRotateArrow.setLayoutParams(layoutParams);
                ivRotateArrow.invalidate();
            }

            // The tempo popup is anchored at the centre of the box, one spacing under the row.
            double dx = leftSpace + tempoWidth / 2.0;
            double dy = itemBottom + spacing;
            if (tempoAdded) {
                createTempoPopup(context, dx, dy, itemHeight, true);
            } else {
                relayoutTempoPopup(dx, dy, itemHeight, true);
            }
            // hint
            RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(tempoWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
            hintParams.leftMargin = tempoLeft;
            hintParams.topMargin = (int) (itemBottom + spacing / 3.0);
            if (hintText == null) {
                hintText = new TextView(context);
                hintText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                layoutRoot.addView(hintText);
            }
            hintText.setLayoutParams(hintParams);
            hintText.setTextColor(Color.argb(255, 158, 154, 148));
            hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) progressTextHeight * 2 / 3);
            hintText.setText("");
            hintText.setVisibility(View.INVISIBLE);
            leftSpace = leftSpace + tempoWidth + (itemSpacing - itemHeight);
        } else {
            double tempoWidth = 2.125 * itemHeight;
            layoutParams = new RelativeLayout.LayoutParams((int) (tempoWidth + itemHeight), buttonSize);
            int tempoLeft = (int) leftSpace;
            layoutParams.leftMargin = tempoLeft;
            layoutParams.topMargin = buttonTop;
            if (tvTempoValue == null) {
                tvTempoValue = new TextView(context);
                tvTempoValue.setTextColor(Color.WHITE);
                tvTempoValue.setGravity(Gravity.CENTER);
                tvTempoValue.setBackgroundResource(R.drawable.xs_change_tempo_background);
                layoutRoot.addView(tvTempoValue, layoutParams);
                if (hidden) tvTempoValue.setVisibility(View.INVISIBLE);
                else primaryViews.add(tvTempoValue);
            } else {
                tvTempoValue.setLayoutParams(layoutParams);
            }
            tvTempoValue.setText(String.valueOf(tempo));
            tvTempoValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (1.5 * progressTextHeight));

            layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            layoutParams.leftMargin = tempoLeft;
            layoutParams.topMargin = buttonTop;
            if (ivSubtract == null) {
                ivSubtract = new ImageView(context);
                registerButtonImages(ivSubtract, R.mipmap.tmpo_btn_subtract_nor, R.mipmap.tmpo_btn_subtract_sel, 0);
                ivSubtract.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDecreaseClick(v);
                    }
                });
                ivSubtract.setLongClickable(true);
                ivSubtract.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press starts one repeating decrease; longPressing stops a second
                        // press from starting another, and ACTION_UP ends it. The touch listener
                        // returns false, so clicks and long clicks still reach their listeners.
                        if (!isTempoChangeAllowed()) {
                            return false;
                        }
                        if (!longPressing) {
                            longPressing = true;
                            setViewOn(v);
                            decreaseTempoRepeatedly();
                        }
                        return true;
                    }
                });
                ivSubtract.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (!isTempoChangeAllowed()) {
                            return false;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            longPressing = false;
                            setViewOff(v);
                        }
                        return false;
                    }
                });
                layoutRoot.addView(ivSubtract, layoutParams);
                if (hidden) ivSubtract.setVisibility(View.INVISIBLE);
                else primaryViews.add(ivSubtract);
            } else {
                ivSubtract.setLayoutParams(layoutParams);
            }
            double plusLeft = tempoWidth + leftSpace;

            layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            layoutParams.leftMargin = (int) plusLeft;
            layoutParams.topMargin = buttonTop;
            if (ivPlus == null) {
                ivPlus = new ImageView(context);
                registerButtonImages(ivPlus, R.mipmap.tmpo_btn_plus_nor, R.mipmap.tmpo_btn_plus_sel, 0);
                ivPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onIncreaseClick(v);
                    }
                });
                ivPlus.setLongClickable(true);
                ivPlus.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!isTempoChangeAllowed()) {
                            return false;
                        }
                        if (!longPressing) {
                            longPressing = true;
                            setViewOn(v);
                            increaseTempoRepeatedly();
                        }
                        return true;
                    }
                });
                ivPlus.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (!isTempoChangeAllowed()) {
                            return false;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            longPressing = false;
                            setViewOff(v);
                        }
                        return false;
                    }
                });
                layoutRoot.addView(ivPlus, layoutParams);
                if (hidden) ivPlus.setVisibility(View.INVISIBLE);
                else primaryViews.add(ivPlus);
            } else {
                ivPlus.setLayoutParams(layoutParams);
            }
            leftSpace = plusLeft + itemSpacing;
        }

        // The extra button is the last one in the row, so leftSpace is not advanced after it.
        if (extraEnabled) {
            layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            layoutParams.leftMargin = (int) leftSpace;
            layoutParams.topMargin = buttonTop;
            if (extraButton == null) {
                extraButton = new ImageView(context);
                registerButtonImages(extraButton, R.mipmap.sdk_icon_xsyd_nor, R.mipmap.sdk_icon_xsyd_sel, 0);
                extraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPracticeButton(v);
                    }
                });
                layoutRoot.addView(extraButton, layoutParams);
            } else {
                extraButton.setLayoutParams(layoutParams);
            }
        }

        // progress
        double progressHeight = itemHeight / getProgressHeightFactor() * noteScale;
        double progressLeft = width - gap - rightSpace;
        double progressTop = top - topShift;
        int progressWidthPx = (int) rightSpace;
        layoutParams = new RelativeLayout.LayoutParams(progressWidthPx, (int) progressHeight);
        int progressLeftPx = (int) progressLeft;
        layoutParams.leftMargin = progressLeftPx;
        layoutParams.topMargin = (int) progressTop;
        if (progressBar == null) {
            progressBar = new ImageView(context);
            progressBar.setBackgroundResource(progressStyle != null ? progressStyle.first : R.drawable.xs_progress_background);
            layoutRoot.addView(progressBar, layoutParams);
            primaryViews.add(progressBar);
        } else {
            progressBar.setLayoutParams(layoutParams);
        }

        // The cover is inset by 4% of the button height on each side and starts zero wide;
        // coverSize is its full inner width, which setTotalPlayCount hands to the service.
        double marginX = getProgressMarginFactor() * itemHeight * noteScale;
        double marginY = getProgressMarginFactor() * itemHeight * noteScale;
        layoutParams = new RelativeLayout.LayoutParams(0, (int) (progressHeight - marginY * 2.0));
        layoutParams.leftMargin = (int) (progressLeft + marginX);
        layoutParams.topMargin = (int) (progressTop + marginY);
        coverSize = (int) (rightSpace - marginX * 2.0);
        if (ivCover == null) {
            ivCover = new RoundCornerImageView(context);
            ivCover.setRadiusDp(20.0F);
            ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (progressStyle != null) ivCover.setImageResource(progressStyle.second);
            else ivCover.setImageResource(R.drawable.xs_progress_foreground);
            layoutRoot.addView(ivCover, layoutParams);
            primaryViews.add(ivCover);
        } else {
            ivCover.setLayoutParams(layoutParams);
        }
        // The cover now exists, so the stored width can be applied again after a relayout.
        setScoreWidth(scoreWidth, 0L);

        // count text
        layoutParams = new RelativeLayout.LayoutParams(progressWidthPx, (int) progressHeightSpacing);
        layoutParams.leftMargin = progressLeftPx;
        layoutParams.topMargin = (int) (progressTop + progressHeight + spacing);
        if (countText == null) {
            countText = new TextView(context);
            countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) progressTextHeight);
            if (progressStyle != null) countText.setTextColor(progressStyle.third);
            else countText.setTextColor(Color.WHITE);
            countText.setGravity(Gravity.CENTER);
            layoutRoot.addView(countText, layoutParams);
            if (hidden) countText.setVisibility(View.INVISIBLE);
            else primaryViews.add(countText);
        } else {
            countText.setLayoutParams(layoutParams);
        }
        // Without variantEnabled the count text is hidden, but it is still updated so its text
        // stays current.
        if (!variantEnabled) countText.setVisibility(View.INVISIBLE);
        updateCountText();

        // The board area lies under the toolbar, across the width minus the gaps; anchorView draws
        // its border and stays invisible until playback starts.
        double boardWidth = width - gap * 2.0;
        double boardHeight = height - backHeight;
        layoutParams = new RelativeLayout.LayoutParams((int) boardWidth, (int) boardHeight);
        layoutParams.leftMargin = (int) gap;
        layoutParams.topMargin = toolbarHeight;
        if (anchorView == null) {
            anchorView = new View(context);
            Drawable drawable = ContextCompat.getDrawable(context, getScoreBoarderColorResId());
            if (drawable != null) anchorView.setBackground(drawable);
            layoutRoot.addView(anchorView, layoutParams);
            anchorView.setVisibility(View.INVISIBLE);
        } else {
            anchorView.setLayoutParams(layoutParams);
        }

        // The container is inset by a border of itemHeight / 15: with itemHeight 60 and noteScale
        // 1 that is 4 px, giving width boardWidth − 8 and height boardHeight − 4, placed 4 px
        // right and 4 px down.
        double border = itemHeight / 15.0;
        double scaledBorder = border * noteScale;
        layoutParams = new RelativeLayout.LayoutParams((int) (boardWidth - 2.0 * border * noteScale), (int) (boardHeight - scaledBorder));
        layoutParams.leftMargin = (int) (gap + scaledBorder);
        layoutParams.topMargin = (int) (backHeight + scaledBorder);
        // The container stays GONE until startPlayback shows it.
        if (scoreContainer == null) {
            scoreContainer = new RelativeLayout(context);
            layoutRoot.addView(scoreContainer, layoutParams);
            scoreContainer.setVisibility(View.GONE);
        } else {
            scoreContainer.setLayoutParams(layoutParams);
        }
        // The static scale is set before the board is created or relaid out, so the board reads
        // the current value.
        ScoreBaseView.noteScale = scale;
        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        // On the first layout the board is created and registered for score callbacks; later
        // layouts only pass it the new container and metrics.
        if (scoreView == null) {
            scoreView = createScoreView(context, scoreContainer, bookId, pieceId, orientation);
            scoreView.setOrientation(orientation);
            scoreView.setIndicatorColorResId(getIndicatorColorResId());
            scoreContainer.addView(scoreView, layoutParams);
            scoreView.listener = this;
            scoreView.setIndicatorSytle(2);
        } else {
            scoreView.setLayoutParams(layoutParams);
            scoreView.setOrientation(orientation);
            scoreView.relayout(scoreContainer, metrics);
        }
        // onLayoutReady runs after the board exists; setTotalPlayCount follows because it needs
        // coverSize from above, and checkVersion comes last.
        onLayoutReady();
        setTotalPlayCount(totalPlayCount);
        layoutDownloadHint(rightSpace, progressHeight, progressTextHeight, progressHeightSpacing);
        checkVersion();
    }

    /**
     * Portrait layout: a top row with back on the left and, growing leftwards from the right edge,
     * progress, extra, play count and tempo; the score board in the middle; and a bottom row of
     * start, again, metronome, tempo and hand mode from the left.
     */
    protected void layoutVertical(boolean hidden) {
        Activity context = getParentRef();
        if (context == null) return;
        int width = (int) metrics.width;
        int pageHeight = (int) metrics.height;
        double scaleX = metrics.scaleX;
        double scaleY = metrics.scaleY;
        double noteScale = (scaleX + scaleY) / 2.0;
        double baseItemHeight = metrics.buttonSize;
        double top = metrics.topMargin;
        double gap = metrics.leftMargin;
        double progressHeightSpacing = metrics.rightMargin;
        double spacing = metrics.bottomMargin;
        double progressTextHeight = metrics.mainPadding;
        double leftSpacing = metrics.buttonLeft;
        double itemSpacing = metrics.buttonStep;
        double minHeightFactor = getMinHeightFactor();
        metrics.buttonScale = 1.0;
        double innerWidth = width - gap * 2.0;
        // Room for n buttons is (n − 1) steps plus one button, so adding one gap to the width
        // counts whole steps. With an inner width of 1020, a button of 64 and a step of 96 that is
        // 1052 / 96 ≈ 11 steps, more than the 5 required, so nothing shrinks.
        double availableWidth = innerWidth + itemSpacing - baseItemHeight;
        double itemHeight;
        // shrink the toolbar buttons when they do not fit into the available width
        if (availableWidth / itemSpacing < minHeightFactor) {
            double deltaScale = availableWidth / minHeightFactor / itemSpacing;
            itemHeight = baseItemHeight * deltaScale;
            itemSpacing *= deltaScale;
            metrics.buttonScale = deltaScale;
            top += (baseItemHeight - itemHeight) / 2.0;
        } else {
            itemHeight = baseItemHeight;
        }

        // back
        double backWidth = backSpec != null ? backSpec.scale * itemHeight : itemHeight;
        int buttonSize = (int) itemHeight;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) backWidth, buttonSize);
        layoutParams.leftMargin = (int) leftSpacing;
        int buttonTop = (int) top;
        layoutParams.topMargin = buttonTop;
        if (backButton == null) {
            backButton = new ImageView(context);
            if (backSpec != null) bindButtonSpec(backButton, backSpec);
            else {
                registerButtonImages(backButton, R.mipmap.lianxi_btn_back_nor, R.mipmap.lianxi_btn_back_sel, 0);
            }
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flashButton(v);
                }
            });
            layoutRoot.addView(backButton, layoutParams);
        } else {
            backButton.setLayoutParams(layoutParams);
        }

        // progress
        double progressWidth = itemHeight * 3.0;
        double progressHeight = itemHeight / getProgressHeightFactor() * noteScale;
        double leftSpace = width - gap - progressWidth;
        int progressWidthPx = (int) progressWidth;
        layoutParams = new RelativeLayout.LayoutParams(progressWidthPx, (int) progressHeight);
        int progressLeftPx = (int) leftSpace;
        layoutParams.leftMargin = progressLeftPx;
        layoutParams.topMargin = buttonTop;
        if (progressBar == null) {
            progressBar = new ImageView(context);
            progressBar.setBackgroundResource(progressStyle != null ? progressStyle.first : R.drawable.xs_progress_background);
            layoutRoot.addView(progressBar, layoutParams);
            primaryViews.add(progressBar);
        } else {
            progressBar.setLayoutParams(layoutParams);
        }

        // Here the cover inset is 4 px scaled per axis, not the margin factor used in landscape.
        double progressMargin = scaleX * 4.0;
        double lineMargin = 4.0 * scaleY;
        layoutParams = new RelativeLayout.LayoutParams(0, (int) (progressHeight - lineMargin * 2.0));
        layoutParams.leftMargin = (int) (leftSpace + progressMargin);
        layoutParams.topMargin = (int) (top + lineMargin);
        coverSize = (int) (progressWidth - progressMargin * 2.0);
        if (ivCover == null) {
            ivCover = new RoundCornerImageView(context);
            ivCover.setRadiusDp(20.0F);
            ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (progressStyle != null) ivCover.setImageResource(progressStyle.second);
            else ivCover.setImageResource(R.drawable.xs_progress_foreground);
            layoutRoot.addView(ivCover, layoutParams);
            primaryViews.add(ivCover);
        } else {
            ivCover.setLayoutParams(layoutParams);
        }

        setScoreWidth(scoreWidth, 0L);
        layoutParams = new RelativeLayout.LayoutParams(progressWidthPx, (int) progressHeightSpacing);
        layoutParams.leftMargin = progressLeftPx;
        layoutParams.topMargin = (int) (top + progressHeight + spacing);
        if (countText == null) {
            countText = new TextView(context);
            countText.setText("");
            countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) progressTextHeight);
            countText.setTextColor(Color.WHITE);
            countText.setGravity(Gravity.CENTER);
            layoutRoot.addView(countText, layoutParams);
            if (hidden) countText.setVisibility(View.INVISIBLE);
            else primaryViews.add(countText);
        } else {
            countText.setLayoutParams(layoutParams);
        }
        if (!variantEnabled) {
            countText.setVisibility(View.INVISIBLE);
        }
        updateCountText();

        // The extra button takes the step to the left of the progress track, and leftSpace follows
        // it.
        if (extraEnabled) {
            leftSpace -= itemSpacing;
            layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            layoutParams.leftMargin = (int) leftSpace;
            layoutParams.topMargin = buttonTop;
            if (extraButton == null) {
                extraButton = new ImageView(context);
                registerButtonImages(extraButton, R.mipmap.sdk_icon_bz_nor, R.mipmap.sdk_icon_bz_sel, 0);
                extraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPracticeButton(v);
                    }
                });
                layoutRoot.addView(extraButton, layoutParams);
            } else {
                extraButton.setLayoutParams(layoutParams);
            }
        }

        // play count
        double variantLeft = leftSpace - itemSpacing;
        layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.leftMargin = (int) variantLeft;
        layoutParams.topMargin = buttonTop;
        if (ivRepeat == null) {
            ivRepeat = new ImageView(context);
            registerButtonImages(ivRepeat, R.mipmap.lianxi_btn_bianshu_nor, R.mipmap.lianxi_btn_bianshu_sel, 0);
            ivRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPlayCountDialog(v);
                }
            });
            layoutRoot.addView(ivRepeat, layoutParams);
            if (hidden) ivRepeat.setVisibility(View.INVISIBLE);
            primaryViews.add(ivRepeat);
        } else {
            ivRepeat.setLayoutParams(layoutParams);
        }

        // tempo
        if (syncTempoText) {
            double tempoWidth = 1.6666666666666667 * itemHeight;
            // The tempo box ends one step gap before the play-count button: with itemHeight 60 and
            // step 90 it is 100 px wide and starts 130 px left of variantLeft.
            double tempoLeft = variantLeft - (tempoWidth + (itemSpacing - itemHeight));
            layoutParams = new RelativeLayout.LayoutParams((int) tempoWidth, buttonSize);
            layoutParams.leftMargin = (int) tempoLeft;
            layoutParams.topMargin = buttonTop;
            boolean tempoAdded;
            if (layoutBase == null) {
                layoutBase = new RelativeLayout(context);
                layoutBase.setBackgroundResource(popupTheme != null ? popupTheme.backgroundRes : R.drawable.xs_change_tempo_newbg);
                layoutBase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleTempoPopup();
                    }
                });
                layoutRoot.addView(layoutBase, layoutParams);
                if (hidden) layoutBase.setVisibility(View.INVISIBLE);
                else primaryViews.add(layoutBase);
                tempoAdded = true;
            } else {
                layoutBase.setLayoutParams(layoutParams);
                tempoAdded = false;
            }
            layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            layoutParams.leftMargin = (int) (5.0 * itemHeight / 30.0);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (tvTempoValue == null) {
                tvTempoValue = new TextView(context);
                tvTempoValue.setText("56");
                tvTempoValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (itemHeight * 0.4666666666666667));
                if (popupTheme != null) tvTempoValue.setTextColor(popupTheme.themeColor);
                else tvTempoValue.setTextColor(Color.WHITE);
                tvTempoValue.setGravity(Gravity.CENTER);
                layoutBase.addView(tvTempoValue, layoutParams);
            } else {
                tvTempoValue.setLayoutParams(layoutParams);
            }
            // image
            int iconSize = (int) (10.0 * itemHeight / 30.0);
            layoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
            layoutParams.leftMargin = (int) (1.1333333333333333 * itemHeight);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (ivRotateArrow == null) {
                ivRotateArrow = new ImageView(context);
                ivRotateArrow.setImageResource(R.mipmap.lianxi_btn_down);
                ivRotateArrow.setScaleType(ImageView.ScaleType.FIT_XY);
                layoutBase.addView(ivRotateArrow, layoutParams);
            } else {
                ivRotateArrow.clearAnimation();
                ivRotateArrow.setLayoutParams(layoutParams);
                ivRotateArrow.invalidate();
            }
            if (tempoAdded) {
                createTempoPopup(context, tempoLeft + tempoWidth / 2.0, top + itemHeight + spacing, itemHeight, true);
            } else {
                relayoutTempoPopup(tempoLeft + tempoWidth / 2.0, top + itemHeight + spacing, itemHeight, true);
            }
        }

        // score board
        double boardTop = top + itemHeight + spacing + spacing;
        double heightD = pageHeight;
        double boardHeight = heightD - boardTop * 2.0;
        layoutParams = new RelativeLayout.LayoutParams((int) innerWidth, (int) boardHeight);
        layoutParams.leftMargin = (int) gap;
        layoutParams.topMargin = (int) boardTop;
        if (anchorView == null) {
            anchorView = new View(context);
            Drawable drawable = ContextCompat.getDrawable(context, getScoreBoarderColorResId());
            if (drawable != null) anchorView.setBackground(drawable);
            layoutRoot.addView(anchorView, layoutParams);
            anchorView.setVisibility(View.INVISIBLE);
        } else {
            anchorView.setLayoutParams(layoutParams);
        }
        // Unlike landscape, the inset is applied on both sides and scaled separately per axis.
        double border = itemHeight / 15.0;
        double doubleBorder = border * 2.0;
        layoutParams = new RelativeLayout.LayoutParams((int) (innerWidth - doubleBorder * scaleX), (int) (boardHeight - doubleBorder * scaleY));
        layoutParams.leftMargin = (int) (gap + border * scaleX);
        layoutParams.topMargin = (int) (boardTop + border * scaleY);
        if (scoreContainer == null) {
            scoreContainer = new RelativeLayout(context);
            layoutRoot.addView(scoreContainer, layoutParams);
            scoreContainer.setVisibility(View.GONE);
        } else {
            scoreContainer.setLayoutParams(layoutParams);
        }
        ScoreBaseView.noteScale = scaleX;
        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        if (scoreView == null) {
            scoreView = createScoreView(context, scoreContainer, bookId, pieceId, orientation);
            scoreView.setOrientation(orientation);
            scoreView.setIndicatorColorResId(getIndicatorColorResId());
            scoreContainer.addView(scoreView, layoutParams);
            scoreView.listener = this;
            scoreView.setIndicatorSytle(2);
        } else {
            scoreView.setLayoutParams(layoutParams);
            scoreView.setOrientation(orientation);
            scoreView.relayout(scoreContainer, metrics);
        }
        onLayoutReady();

        // bottom toolbar
        double bottomTop = heightD - top - itemHeight;
        double leftX = metrics.buttonLeft;
        int bottomTopPx = (int) bottomTop;

        // start
        double startWidth = tempoSpec != null ? tempoSpec.scale * itemHeight : itemHeight;
        layoutParams = new RelativeLayout.LayoutParams((int) startWidth, buttonSize);
        layoutParams.leftMargin = (int) leftX;
        layoutParams.topMargin = bottomTopPx;
        if (startButton == null) {
            startButton = new ImageView(context);
            if (tempoSpec != null) bindButtonSpec(startButton, tempoSpec);
            else {
                registerButtonImages(startButton, R.mipmap.lianxi_btn_start_sel, R.mipmap.lianxi_btn_zanting_sel, 0);
            }
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackgroundClick(v);
                }
            });
            layoutRoot.addView(startButton, layoutParams);
            primaryViews.add(startButton);
        } else {
            startButton.setLayoutParams(layoutParams);
        }
        leftX = leftX + (tempoSpec != null ? startWidth + (itemSpacing - itemHeight) : itemSpacing);

        // again
        double againWidth = resetSpec != null ? resetSpec.scale * itemHeight : itemHeight;
        layoutParams = new RelativeLayout.LayoutParams((int) againWidth, buttonSize);
        layoutParams.leftMargin = (int) leftX;
        layoutParams.topMargin = bottomTopPx;
        if (againButton == null) {
            againButton = new ImageView(context);
            if (resetSpec != null) bindButtonSpec(againButton, resetSpec);
            else {
                registerButtonImages(againButton, R.mipmap.lianxi_btn_again_nor, R.mipmap.lianxi_btn_again_sel, 0);
            }
            againButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartPractice(v);
                }
            });
            layoutRoot.addView(againButton, layoutParams);
            primaryViews.add(againButton);
        } else {
            againButton.setLayoutParams(layoutParams);
        }
        leftX = leftX + (resetSpec != null ? againWidth + (itemSpacing - itemHeight) : itemSpacing);

        // metronome
        double metronomeWidth = playSpec != null ? playSpec.scale * itemHeight : itemHeight;
        layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.leftMargin = (int) leftX;
        layoutParams.topMargin = bottomTopPx;
        if (ivToggle == null) {
            ivToggle = new ImageView(context);
            if (playSpec != null) bindButtonSpec(ivToggle, playSpec);
            else {
                registerButtonImages(ivToggle, R.mipmap.lianxi_btn_metronome_nor, R.mipmap.lianxi_btn_metronome_sel, 0);
            }
            ivToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isTempoChanging()) {
                        showToast("\u66f2\u76ee\u5b58\u5728\u901f\u5ea6\u53d8\u5316\uff0c\u65e0\u6cd5\u5f00\u542f\u5300\u901f\u8282\u62cd\u5668");
                    } else {
                        toggleSubtitle();
                    }
                }
            });
            layoutRoot.addView(ivToggle, layoutParams);
            updateToggleUi();
            if (hidden) ivToggle.setVisibility(View.INVISIBLE);
            else primaryViews.add(ivToggle);
        } else {
            ivToggle.setLayoutParams(layoutParams);
        }
        leftX = leftX + (playSpec != null ? metronomeWidth + (itemSpacing - itemHeight) : itemSpacing);

        // tempo
        boolean bothAdded;
        if (!syncTempoText) {
            double tempoWidth = 2.125 * itemHeight;
            layoutParams = new RelativeLayout.LayoutParams((int) (tempoWidth + itemHeight), buttonSize);
            int tempoLeft = (int) leftX;
            layoutParams.leftMargin = tempoLeft;
            layoutParams.topMargin = bottomTopPx;
            if (tvTempoValue == null) {
                tvTempoValue = new TextView(context);
                tvTempoValue.setText(String.valueOf(tempo));
                tvTempoValue.setTextColor(Color.WHITE);
                tvTempoValue.setGravity(Gravity.CENTER);
                tvTempoValue.setBackgroundResource(R.drawable.xs_change_tempo_background);
                layoutRoot.addView(tvTempoValue, layoutParams);
                if (hidden) tvTempoValue.setVisibility(View.INVISIBLE);
                else primaryViews.add(tvTempoValue);
            } else {
                tvTempoValue.setLayoutParams(layoutParams);
            }
            tvTempoValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (1.5 * progressTextHeight));

            layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            layoutParams.leftMargin = tempoLeft;
            layoutParams.topMargin = bottomTopPx;
            if (ivSubtract == null) {
                ivSubtract = new ImageView(context);
                registerButtonImages(ivSubtract, R.mipmap.tmpo_btn_subtract_nor, R.mipmap.tmpo_btn_subtract_sel, 0);
                ivSubtract.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDecreaseClick(v);
                    }
                });
                ivSubtract.setLongClickable(true);
                ivSubtract.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Portrait press handlers test isRecordLocked directly, which in this
                        // class is the inverse of isTempoChangeAllowed used by the landscape
                        // handlers.
                        if (isRecordLocked()) {
                            return false;
                        }
                        if (!longPressing) {
                            longPressing = true;
                            setViewOn(v);
                            decreaseTempoRepeatedly();
                        }
                        return true;
                    }
                });
                ivSubtract.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (isRecordLocked()) {
                            return false;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            longPressing = false;
                            setViewOff(v);
                        }
                        return false;
                    }
                });
                layoutRoot.addView(ivSubtract, layoutParams);
                if (hidden) ivSubtract.setVisibility(View.INVISIBLE);
                else primaryViews.add(ivSubtract);
            } else {
                ivSubtract.setLayoutParams(layoutParams);
            }
            double plusLeft = leftX + tempoWidth;

            layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            layoutParams.leftMargin = (int) plusLeft;
            layoutParams.topMargin = bottomTopPx;
            if (ivPlus == null) {
                ivPlus = new ImageView(context);
                registerButtonImages(ivPlus, R.mipmap.tmpo_btn_plus_nor, R.mipmap.tmpo_btn_plus_sel, 0);
                ivPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onIncreaseClick(v);
                    }
                });
                bothAdded = true;
                ivPlus.setLongClickable(true);
                ivPlus.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (isRecordLocked()) {
                            return false;
                        }
                        if (!longPressing) {
                            longPressing = true;
                            setViewOn(v);
                            increaseTempoRepeatedly();
                        }
                        return true;
                    }
                });
                ivPlus.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (isRecordLocked()) {
                            return false;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            longPressing = false;
                            setViewOff(v);
                        }
                        return false;
                    }
                });
                layoutRoot.addView(ivPlus, layoutParams);
                if (hidden) ivPlus.setVisibility(View.INVISIBLE);
                else primaryViews.add(ivPlus);
            } else {
                bothAdded = true;
                ivPlus.setLayoutParams(layoutParams);
            }
            leftX = plusLeft + itemSpacing;
        } else {
            bothAdded = true;
        }

        // both
        if (bothEnabled) {
            layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            layoutParams.leftMargin = (int) leftX;
            layoutParams.topMargin = bottomTopPx;
            if (ivHandMode == null) {
                ivHandMode = new ImageView(context);
                ivHandMode.setImageResource(R.mipmap.lianxi_btn_both_sel);
                ivHandMode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setBothHandMode();
                    }
                });
                layoutRoot.addView(ivHandMode, layoutParams);
                if (hidden) ivHandMode.setVisibility(View.INVISIBLE);
                else primaryViews.add(ivHandMode);
            } else {
                ivHandMode.setLayoutParams(layoutParams);
                bothAdded = false;
            }
            double halfItem = itemHeight / 2.0;
            if (bothAdded) {
                // In portrait the hand popup is anchored one spacing above the bottom row, and its
                // last argument is false where landscape passes true.
                createHandPopup(context, leftX + halfItem, bottomTop - spacing, itemHeight, false);
            } else {
                layoutHandPopup(leftX + halfItem, bottomTop - spacing, itemHeight, false);
            }
        }
        setTotalPlayCount(totalPlayCount);
        layoutDownloadHint(progressWidth, progressHeight, progressTextHeight, progressHeightSpacing);
        checkVersion();
    }

    /**
     * Lets the user pick how many plays make a round, from 1 to 100, through a stepper dialog. It
     * is refused while the practice is locked, and the new value is applied only on OK.
     */
    protected void showPlayCountDialog(View sender) {
        if (isRecordLocked()) {
            showToast("\u505c\u6b62\u64ad\u653e\u540e\u65b9\u53ef\u8c03\u6574\u904d\u6570");
            return;
        }
        Activity context = getParentRef();
        if (context == null) return;
        showPressedEffect(sender);
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.xs_dialog_set_play_count);

        final ImageView btnReduce = window.findViewById(R.id.btnReduce);
        if (popupTheme != null && popupTheme.subtractSettings != null) bindButtonSpec(btnReduce, popupTheme.subtractSettings);
        else registerButtonImages(btnReduce, R.mipmap.moshi_btn_subtract_nor, R.mipmap.moshi_btn_subtract_sel, 0);
        final ImageView btnPlus = window.findViewById(R.id.btnPlus);
        if (popupTheme != null && popupTheme.addSettings != null) bindButtonSpec(btnPlus, popupTheme.addSettings);
        else registerButtonImages(btnPlus, R.mipmap.moshi_btn_plus_nor, R.mipmap.moshi_btn_plus_sel, 0);
        final Button btnCancel = window.findViewById(R.id.xs_btnCancel);
        Button btnOk = window.findViewById(R.id.xs_btnOk);
        btnOk.setBackground(context.getDrawable(notifyBgRes));
        final TextView countText = window.findViewById(R.id.xs_tvCount);
        if (popupTheme != null) countText.setBackgroundResource(popupTheme.tempoBgRes);
        countText.setText(String.valueOf(totalPlayCount));

        TextView versionText = window.findViewById(R.id.xs_tvSDKVer);
        versionText.setText(XSRMService.getVersion());

        btnReduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPressedEffect(v);
                // The stepper keeps its value only in the text view, reading it back on each tap:
                // at 1 minus leaves 1, and at 100 plus leaves 100.
                int saveKey = Integer.valueOf(countText.getText().toString());
                int key = saveKey > 1 ? saveKey - 1 : saveKey;
                countText.setText(String.valueOf(key));
            }
        });

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPressedEffect(v);
                int saveKey = Integer.valueOf(countText.getText().toString());
                int key = saveKey < 100 ? saveKey + 1 : saveKey;
                countText.setText(String.valueOf(key));
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                viewStates.remove(btnReduce);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                viewStates.remove(btnPlus);
                // setTotalPlayCount also refreshes the count text, so the new total shows at once.
                int newValue = Integer.valueOf(countText.getText().toString());
                setTotalPlayCount(newValue);
            }
        });
    }

    @Override
    public void onDestroy() {
        XSRMService.removeListener(this);
        if (orientationListener != null) orientationListener.disable();
        if (scoreView != null) scoreView.releaseBitmaps();
        instance = null;
    }

    @Override
    public void onPause() {
        // Does nothing before startPlayback has set resultsCleared; after that it pauses like the
        // pause branch of onBackgroundClick, without submitting a result.
        if (resultsCleared) {
            if (player.isPlaying()) {
                playLessonAudio();
            }
            if (recordStopped) restartPractice(null);
            else XSRMService.resetState();
            setViewOff(startButton);
        }
    }

    @Override
    public void pausePractice() {
        onPause();
        double temp = metrics.width;
        metrics.width = metrics.height;
        metrics.height = temp;
        computeLayoutMetrics();
        setupLayout((RelativeLayout) null);
    }

    protected void setupLayout(RelativeLayout parent) {
        Activity context = getParentRef();
        if (context == null) return;
        if (layoutRoot == null && parent == null) return;
        // When the root is new or detached it is given zero padding and the background, then added
        // to parent, which therefore must be non-null in that case.
        if (layoutRoot == null || layoutRoot.getParent() == null) {
            // PracticeView.computeLayoutMetrics may have built the root already, with padding
            if (layoutRoot == null) layoutRoot = new RelativeLayout(context);
            layoutRoot.setPadding(0, 0, 0, 0);
            Drawable drawable = ContextCompat.getDrawable(context, getBackgroundColorResId());
            if (drawable != null) layoutRoot.setBackground(drawable);
            RelativeLayout.LayoutParams scoreLayout = new RelativeLayout.LayoutParams(-1, -1);
            parent.addView(layoutRoot, scoreLayout);
        }
        String message;
        // Orientation 2 takes the horizontal layout and anything else the vertical one; if the
        // mode does not support it, a message is shown through showDownloadFailed.
        if (orientation == 2) {
            if (supportsLandscape()) {
                layoutHorizontal(isPracticeLocked());
                return;
            }
            message = "\u5f53\u524d\u6a21\u5f0f\u4e0d\u652f\u6301\u6a2a\u5c4f";
        } else {
            if (supportsLandscape()) {
                layoutVertical(isPracticeLocked());
                return;
            }
            message = "\u5f53\u524d\u6a21\u5f0f\u4e0d\u652f\u6301\u7ad6\u5c4f";
        }
        showDownloadFailed("", message);
    }

    /**
     * Estimates whether the background audio will be buffered before playback reaches its end.
     * Example: 0.20 buffered at 100 s and 0.40 at 104 s is 0.05 per second, so the remaining 0.60
     * needs 12 s; with 60 s of audio and 90% played only 6 s are left, a 6 s shortfall that shows
     * the hint with 6.
     */
    @Override
    public void onTimeUpdate(int curTime, long duration) {
        bufferedRatio = curTime / 100.0;
        // Only estimated while the service is looping; buffering is still recorded in
        // bufferedRatio in any case.
        if (!XSRMService.isLooping()) {
            return;
        }
        // The first sample is only the baseline for the rate, so no estimate is made on it.
        if (startTime == 0.0) {
            startTime = System.currentTimeMillis() / 1000.0;
            startVolume = bufferedRatio;
            return;
        }

        // estimate whether the background audio finishes loading before playback reaches its end
        double position = XSRMService.getProgressRatio();
        // The elapsed position is clamped to the total length, so ratio never goes above 1.
        double totalTime = (double) XSRMService.getLastPosition() / XSRMService.getTempoValue();
        double ratio = (position > totalTime ? totalTime : position) / totalTime;
        double curTimeStamp = System.currentTimeMillis() / 1000.0;
        endTime = curTimeStamp;
        lastVolume = bufferedRatio;
        double volumeDiff = bufferedRatio - startVolume;
        // A change in buffering this small would make the rate divide by almost zero, so the
        // estimate waits for more data.
        if (volumeDiff < 0.0001) {
            return;
        }
        double needTime = (curTimeStamp - startTime) / volumeDiff * (1.0 - bufferedRatio);
        double leftTime = totalTime * (1.0 - ratio);
        if (leftTime < needTime) {
            double leftRatio = needTime - leftTime;
            // Shortfalls of 60 s or more are passed as -1 instead of the number of seconds.
            if (leftRatio < 60.0) {
                showDialog(hintMessage, leftRatio);
            } else {
                showDialog(hintMessage, -1.0);
            }
        } else {
            // Enough is buffered: the bar is filled, and a hint shown less than 3 s ago stays up
            // for the rest of that time through DismissPopupTask (shown 1200 ms ago means it
            // closes after 1800 ms more); otherwise it closes now.
            if (hintDialog != null && !hintShown) {
                setLeftTimeProgress(1.0);
                long currentTime = System.currentTimeMillis();
                long delay = 3000;
                Activity context;
                if (currentTime - hintStartTime <= delay && (context = getParentRef()) != null) {
                    long dismissDelayTime = delay - (currentTime - hintStartTime);
                    new Timer().schedule(new DismissPopupTask(this, context), dismissDelayTime);
                } else {
                    hintDialog.dismiss();
                    hintDialog = null;
                    onScoreEmpty();
                }
            }
            // Set even when no dialog is up, so the enough-data branch handles a dialog only once
            // until showDialog creates a new one.
            hintShown = true;
        }
    }

    @Override
    public void onFinished() {
        XSRMService.setScoreSource(scoreView.getSoloPiece());
        backgroundLoaded = true;
        if (soundLoaded && backgroundLoaded) {
            startPlayback();
        }
    }

    /**
     * Selects the lesson; ready is true only when both ids are positive.
     */
    public void setSoundFile(int bookId, int pieceId) {
        this.bookId = bookId;
        this.pieceId = pieceId;
        phraseCount = 1;
        ready = bookId > 0 && pieceId > 0;
    }

    /**
     * Turns on the play-count feature and fills fileSuffixes, which onSuccess passes to
     * deleteOldLessonFiles when the lesson files are out of date.
     */
    public ScorePracticeView2(Activity activity) {
        super(activity);
        variantEnabled = true;
        fileSuffixes.add("json");
        fileSuffixes.add(FileSuffixes.get(""));
        fileSuffixes.add(FileSuffixes.get(""));
        fileSuffixes.add(FileSuffixes.get(""));
        // A one-shot orientation unlock: a sideways reading (75–105 or 255–285 degrees) records
        // the time, and another sideways reading more than 200 ms later lets the activity follow
        // the full sensor and disables the listener. Any reading outside those bands resets the
        // timer.
        if (supportsOrientation())
            (orientationListener = new OrientationEventListener(activity) {
                @Override
                public void onOrientationChanged(int rotation) {
                    if (((rotation >= 255) && (rotation <= 285)) ||
                            ((rotation >= 75) && (rotation <= 105))) {
                        if (lastOrientationTime != 0) {
                            if (System.currentTimeMillis() - lastOrientationTime > 200) {
                                if (supportsLandscape()) {
                                    Activity context = getParentRef();
                                    if (context != null) context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                }
                                disable();
                            }
                        } else {
                            lastOrientationTime = System.currentTimeMillis();
                        }
                    } else {
                        lastOrientationTime = 0;
                    }
                }
            }).enable();
    }

    final void onScoreEmpty() {
    }

    /**
     * The first call builds and sizes the dialog; each later call updates its bar. The first
     * remaining time seen is the baseline, so 10 s followed by 4 s fills (10 − 4) / 10 = 60% of
     * the bar.
     */
    private void showDialog(String msg, double timeLeft) {
        Activity context = getParentRef();
        if (context == null) return;
        if (hintDialog == null) {
            cancelToast();
            hintProgress = -1;
            hintShown = false;
            hintStartTime = System.currentTimeMillis();
            hintDialog = new AlertDialog.Builder(context).create();
            hintDialog.setCanceledOnTouchOutside(true);
            hintDialog.show();
            Window window = hintDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setContentView(R.layout.xs_dialog_light_hint);
            // Measuring with unspecified specs gives the content's natural size, which then
            // becomes the window size.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            TextView txtMessage = window.findViewById(R.id.tvMessageDetails);
            txtMessage.setText(msg);
            RoundCornerImageView pbTimeLeft = window.findViewById(R.id.pbTimeLeft);
            TextView tvStatus = window.findViewById(R.id.tvStatus);
            pbTimeLeft.setRadiusDp(6);
            pbTimeLeft.setScaleType(ImageView.ScaleType.CENTER_CROP);
            pbTimeLeft.setImageResource(R.drawable.xs_progress_foreground);
            LinearLayout topLayout = window.findViewById(R.id.layoutTop);
            topLayout.measure(widthSpec, heightSpec);
            int dialogWidth = topLayout.getMeasuredWidth();
            int dialogHeight = topLayout.getMeasuredHeight();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = dialogWidth;
            attributes.height = dialogHeight;
            window.setAttributes(attributes);
        } else {
            if (hintProgress == -1) {
                hintProgress = timeLeft;
            }
            setLeftTimeProgress((hintProgress - timeLeft) / hintProgress);
        }
    }

    /**
     * Stops the service and returns the board and the controls to a not-started state, with the
     * indicator back at the first note and the progress cover at zero width.
     */
    private void resetPlayback() {
        XSRMService.stopAndFlush(false);
        practiceStarted = false;
        recordStopped = false;
        setViewOff(startButton);
        scoreView.clearRowHighlight();
        scoreView.highlightFirstNote();
        scoreView.redrawRows();
        scoreView.resetPosition();
        setScoreWidth(0, 0L);
    }

    private void updateProgressBar() {
        // Score progress weighs 70% and audio 30%: score 100 and audio 50 give 85.
        int progressValue = (int) (scoreProgress * 0.7 + audioProgress * 0.3);
        downloadProgress.setProgress(progressValue);
    }

    /**
     * Sets the bar inside the hint dialog to a share of its container's layout width, so 0.6 of
     * 300 px gives 180 px; hintDialog must exist.
     */
    private void setLeftTimeProgress(double progress) {
        Window window = hintDialog.getWindow();
        RelativeLayout layoutTimeLeft = window.findViewById(R.id.layoutTimeLeft);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutTimeLeft.getLayoutParams();
        double progressWidth = progress * layoutParams.width;
        RoundCornerImageView pbTimeLeft = window.findViewById(R.id.pbTimeLeft);
        RelativeLayout.LayoutParams circleParams = (RelativeLayout.LayoutParams) pbTimeLeft.getLayoutParams();
        circleParams.width = (int) progressWidth;
        pbTimeLeft.setLayoutParams(circleParams);
    }

    @Override
    protected void onDownloadReady() {
        if (!backgroundLoaded)
            scoreView.loadScoreJson();
    }

    @Override
    protected boolean isTempoChangeAllowed() {
        return !isRecordLocked();
    }

    protected boolean isReady() {
        return resultsCleared && soundLoaded && backgroundLoaded;
    }

    protected void onShare() {
    }

    protected double getMaxHeightFactor() {
        return 7.5;
    }

    protected double getMinHeightFactor() {
        return 5.0;
    }

    /**
     * Locked while a practice has started and the service is not validating; tempo and play-count
     * changes are refused in that state.
     */
    protected boolean isRecordLocked() {
        return practiceStarted && !XSRMService.isValidating();
    }

    protected boolean isFixedLayout() {
        return false;
    }

    /**
     * Runs once both the sound and the background have loaded: it reveals the board, registers for
     * service events, creates a result, builds and sends the sound, and sets resultsCleared, which
     * isReady and onPause require.
     */
    public void startPlayback() {
        cancelToast();
        layoutDownload.setVisibility(View.GONE);
        anchorView.setVisibility(View.VISIBLE);
        scoreContainer.setVisibility(View.VISIBLE);
        downloading = false;
        refreshPlayButton();
        XSRMService.setListener(this);
        createPracticeResult();
        loadSoloPiece();
        resultsCleared = true;
        if (bothEnabled) refreshHandMode();
    }

    /**
     * Each play to the end is submitted with full marks and marked as finished.
     */
    protected void finishPlayback() {
        if (instance != null) {
            practiceResult.end_time = System.currentTimeMillis();
            practiceResult.completeness = 100;
            practiceResult.pitch_accuracy = 100;
            practiceResult.total_score = 100.0;
            practiceResult.all_finished = true;
            submitResult();
        }
    }

    protected void onLayoutReady() {
    }

    // hooks TempoPracticeView overrides
    protected void resetPractice() {
        // By default a reset is a full restart; subclasses can replace it.
        restartPractice(null);
    }

    protected void onPracticeReset() {
    }

    protected void showScoreText(int score, boolean shown) {
    }

    protected void refreshPlayButton() {
    }

    protected void scaleTrack() {
    }

    protected void showModeSelector() {
    }

    protected void onModeChanged() {
    }

    protected void setPlayingState(boolean playing) {
        setPlaybackActive(playing);
    }

    protected void setPlaybackActive(boolean active) {
        if (active) setViewOn(startButton);
        else setViewOff(startButton);
    }

    protected void applySoloPiece(Aligner piece) {
        XSRMService.setScoreSource(piece);
    }

    @Override
    public void onProgress(int position) {
        setProgress(position);
    }

    /**
     * Sets the static defaults for the score width and the indicator width before the board is
     * built; subclasses can return another board.
     */
    protected BaseBoard createScoreView(Activity context, RelativeLayout parentView, int bookId, int pieceId, int orientation) {
        ScoreBaseView.defaultScoreWidth = 200;
        PracticeMarkView.indicatorWidthRatio = 0.6;
        return new BaseBoard(context, parentView, bookId, pieceId, orientation);
    }

    @Override
    public void onAdvance(double value, boolean shown) {
        // hintText exists only in the landscape compact tempo layout, so the call has no effect in
        // other layouts.
        if (hintText != null) {
            if (shown) hintText.setVisibility(View.VISIBLE);
            else hintText.setVisibility(View.INVISIBLE);
            String valueText = String.format("", String.format("", Double.valueOf(value)).replace(".0", ""));
            hintText.setText(valueText);
        }
    }

    @Override
    public void onAudioProgress(int progress) {
        // Audio download progress, combined with the score progress in updateProgressBar.
        audioProgress = progress;
        updateProgressBar();
    }

    @Override
    public void onMeasureChanged(int index, int count) {
    }

    @Override
    public void setScoreWidth(int value, long duration) {
        ViewGroup.LayoutParams progressWidthLayout = ivCover.getLayoutParams();
        progressWidthLayout.width = value;
        ivCover.setLayoutParams(progressWidthLayout);
        scoreWidth = value;
    }

    @Override
    public void onPlayTime(long time) {
    }

    @Override
    public void initMetrics(RelativeLayout parent) {
        super.initMetrics(parent);
        XSRMService.setModes(getPlayMode().ordinal(), getRecogMode().ordinal());
        XSRMService.setTrackingEnabled(false);
        XSRMService.setActive(false);
        XSRMService.setLogFlags(false, false, false);
        XSRMService.setAutoScroll(false);
        XSRMService.processEvent((PieceConfig) null);
        XSRMService.setAutoScroll(false);
        XSRMService.startScoreTrack(true);
        XSRMService.setLocked(true);
        XSRMService.setCountIn(false, 0.0);
        setupLayout(parent);
    }

    @Override
    protected void onPopupShown(AnimatedPopup popup) {
        // The board gets the current tempo to display whenever a popup opens.
        scoreView.setTempoShown(tempo);
    }

    protected void processEvent(PieceConfig event) {
    }

    @Override
    public void onBatchResult(BatchResult result) {
    }

    @Override
    public void onNoteEvent(Page note, boolean modified) {
    }

    @Override
    public void onPitchEvent(AudioFrame info, double time) {
    }

    @Override
    public void onPlayError(String message) {
        if (message != null) {
            showDownloadFailed("", "背景音乐播放过程中出现错误，请退出后重试");
            return;
        }
        practiceStarted = false;
        setViewOff(startButton);
        XSRMService.stopAndFlush(false);

        playedCount++;
        updateCountText();
        // The counts are copied before finishPlayback and showScoreText, which subclasses may
        // override, so the choice below uses the values from this play.
        int playedTimes = playedCount, totalTimes = totalPlayCount;
        finishPlayback();
        showScoreText(0, false);
        if (playedTimes >= totalTimes) {
            showFinishDialog();
        } else {
            restartPractice(null);
            // restartPractice has cleared practiceStarted, so this call takes the start branch and
            // the next play begins without a tap.
            onBackgroundClick(null);
        }
    }

    @Override
    public void onSuccess(String fileType, String fileName, String fileData) {
        if (fileType.equals("")) {
            if (!fileContains(String.format("", fileName.trim()), 3)) {
                deleteOldLessonFiles(fileSuffixes);
                startResourceDownload();
            } else {
                onDownloadReady();
            }
        } else if (fileType.equals(getSoundFileSuffix())) {
            soundLoaded = true;
            if (soundLoaded && backgroundLoaded) {
                startPlayback();
            }
        }
    }

    @Override
    public void onRangesReady(List<BeatSpan> spans, List<Interval> noteElements) {
    }

    @Override
    public void onBackgroundLoaded(boolean success) {
        // A failed background load resets the playback and shows a message; a successful one
        // counts the audio as fully buffered.
        if (!success) {
            resetPlayback();
            showDownloadFailed("", "\u80cc\u666f\u97f3\u4e50\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u9000\u51fa\u540e\u91cd\u8bd5");
            return;
        }
        bufferedRatio = 1.0;
    }

    @Override
    public void onSync(boolean synced, double time, long timestamp) {
        if (synced && XSRMService.isLooping()) {
            double position = currentPosition = time + (System.currentTimeMillis() - timestamp) / 1000.0;
            scoreView.advanceTo(position, 0L);
            onPositionSynced();
        }
    }

    @Override
    public void onAudioData(short[] data, double arg1) {
    }

    @Override
    public boolean onNoteReached(double volume) {
        boolean valueTooLow = volume < bufferedRatio;
        if (!valueTooLow) showToast("");
        return valueTooLow;
    }

    @Override
    public boolean onNotePosition(double newPosition, double totalLength) {
        currentPosition = newPosition;
        if (newPosition >= 0 && XSRMService.advanceTo(newPosition, false)) {
            practiceStarted = true;
            if (newPosition == 0) restartPractice(null);
            return true;
        } else {
            return false;
        }
    }

    protected void onPositionSynced() {
    }

    @Override
    public void onIndexChanged(int pos) {
    }

    @Override
    public void onDuration(long arg0) {
    }

    @Override
    public void onDetailResult(XSRMPracticeResult result, List<BeatEvent> noteResults, List<Page> pages) {
    }

    @Override
    public void onTextEvent(String text) {
    }

    @Override
    public void onAudioChunk(short[] buffer, double time) {
    }

    @Override
    public void onFrame(long arg0) {
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onPosition(long pos) {
    }

    @Override
    protected void cancelDownload(boolean cancel) {
        if (super.isDownloading()) {
            if (cancel) downloadTask.setListener(null);
            downloadTask.cancel(true);
        }
        if (scoreView != null && scoreView.isDownloading())
            scoreView.cancelLoading(cancel);
    }

    protected boolean isTempoChanging() {
        return false;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onTempoChanging(int value) {
    }

    @Override
    public void onRecordStart(long l) {
        recordStopped = false;
    }

    protected boolean supportsLandscape() {
        return true;
    }

    protected void onPlaybackStart() {
        XSRMService.isPaused();
    }

    @Override
    public void onRecordEnd(long stop) {
        recordStopped = true;
    }

    protected void onPracticeButton(View v) {
    }

    protected boolean supportsOrientation() {
        return true;
    }

    protected void restartPractice(View unused) {
        // Submits the running result if the service is looping, starts a new result and returns
        // the position, the progress width and the controls to the start; it is refused until
        // everything has loaded.
        if (!isReady()) {
            showToast("\u6b63\u5728\u52a0\u8f7d\u8d44\u6e90\u9700\u8010\u5fc3\u7b49\u5f85");
            return;
        }
        showPressedEffect(unused);
        if (XSRMService.isLooping()) {
            practiceResult.end_time = System.currentTimeMillis();
            submitResult();
        }
        createPracticeResult();
        scoreWidth = 0;
        currentPosition = 0;
        updateCountText();
        resetPlayback();
    }

    protected void updateCountText() {
        // Shows playedCount/totalPlayCount, for example 2/3; countText must already have been
        // created by a layout.
        countText.setText("" + playedCount + "/" + totalPlayCount);
    }

    protected boolean isPracticeLocked() {
        return true;
    }

    @Override
    protected String getCheckVerionSuffix() {
        return "json";
    }

    /**
     * Index of the first background item that passes the test, or 0 when none does; getSingBgIndex
     * is the same search but returns -1 when nothing matches. backgroundItems must be set.
     */
    protected int getDefaultBgIndex() {
        int count = backgroundItems.size();
        int bgIndex = 0;
        for (int i = 0; i < count; i++) {
            BZ item = backgroundItems.get(i);
            if (item.a.equals("") && item.s.equals("")) {
                bgIndex = i;
                break;
            }
        }
        return bgIndex;
    }

    /**
     * Adds the toolbar's button size and step that the layouts read, in BasePracticeScreen's design
     * units (a 64-unit button, one and a half per step), so the buttons get a size and a place each.
     */
    @Override
    protected void computeLayoutMetrics() {
        super.computeLayoutMetrics();
        // A scale of 1.5 gives a 96 px button and a 144 px step.
        metrics.buttonSize = 64.0 * metrics.scale;
        metrics.buttonStep = metrics.buttonSize * 1.5;
    }

    @Override
    protected double getDpiScale() {
        // Density over 480, capped at 1: density 320 gives 0.667 and density 640 gives 1.0.
        double dpiScale = metrics.density / 480.0;
        return dpiScale > 1.0 ? 1.0 : dpiScale;
    }

    protected int getIndicatorColorResId() {
        return 0;
    }

    /**
     * The lowest tempo is 75% of the sound's bpm, as loadSoloPiece computes it.
     */
    protected double getMinTempoFactor() {
        return 0.75;
    }

    @Override
    protected String getPlayModeName() {
        return "ScorePlayUnknown";
    }

    /**
     * The progress track is the button height divided by 2.5, before noteScale is applied.
     */
    protected double getProgressHeightFactor() {
        return 2.5;
    }

    @Override
    protected double getProgressMarginFactor() {
        return 0.04;
    }

    @Override
    public XSServiceEnums.PerformMode getRecogMode() {
        return XSServiceEnums.PerformMode.SCORE_PLAY;
    }

    @Override
    protected BaseBoard getScoreView() {
        return scoreView;
    }

    protected int getSingBgIndex() {
        int count = backgroundItems.size();
        int bgIndex = -1;
        for (int i = 0; i < count; i++) {
            BZ item = backgroundItems.get(i);
            if (item.a.equals("") && item.s.equals("")) {
                bgIndex = i;
                break;
            }
        }
        return bgIndex;
    }

    protected String getSoundFileNameAppend() {
        return "";
    }

    protected String getSoundFileSuffix() {
        return "";
    }

    @Override
    protected String getTempoChangeHint() {
        return "\u505c\u6b62\u64ad\u653e\u540e\u624d\u80fd\u6539\u53d8\u901f\u5ea6";
    }

    @Override
    protected void onPlaybackPrepared() {
        // Any playback left over is stopped and flushed when playback is prepared.
        XSRMService.stopAndFlush(false);
    }

    @Override
    public void onPracticeResult(XSRMPracticeResult result) {
    }

    @Override
    protected void createPracticeResult() {
        super.createPracticeResult();
        practiceResult.play_mode = getPlayMode().ordinal();
    }

    @Override
    protected void onMirrorChanged() {
        if (scoreView != null)
            scoreView.redrawRows();
    }

    @Override
    public void setDescription(String name) {
        // The score container is hidden whenever the description is set, and only startPlayback
        // shows it again.
        super.setDescription(name);
        scoreContainer.setVisibility(View.GONE);
    }

    @Override
    public void setProgress(int progress) {
        scoreProgress = progress;
        updateProgressBar();
    }

    /**
     * Hands the service the cover's full width and the repeat setting before storing the count, so
     * it must run after a layout has computed coverSize; both layouts and the play-count dialog
     * call it.
     */
    protected void setTotalPlayCount(int count) {
        XSRMService.setProgressWidth(true, coverSize);
        XSRMService.setRepeatMode(true, 100);
        totalPlayCount = count;
        updateCountText();
    }

    @Override
    protected boolean isDownloading() {
        return super.isDownloading() || scoreView.isDownloading();
    }

    @Override
    protected void checkVersion() {
        if (!soundLoaded) {
            super.checkVersion();
        } else if (backgroundLoaded) {
            scoreView.post(new Runnable() {
                @Override
                public void run() {
                    scoreView.advanceTo(currentPosition, 0L);
                    if (currentPosition == 0.0) {
                        scoreView.resetPosition();
                    }
                    scoreView.redrawRows();
                    anchorView.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
