/*
 * An older score practice screen with phrases, hand modes and recording that no factory creates;
 * other screens use its static note mark styles (STYLE_NORMAL, STYLE_MARKED, windowSize).
 */
package com.zennolia.xsrmservice.practice;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.AppConfig;
import com.zennolia.xsrmservice.BatchResult;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.PieceConfig;
import com.zennolia.xsrmservice.PracticeListener;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.anim.view.SlideAnimator;
import com.zennolia.xsrmservice.drawing.FrameBuffer;
import com.zennolia.xsrmservice.common.PracticeState;
import com.zennolia.xsrmservice.holy.guide.GuideBuilder;
import com.zennolia.xsrmservice.holy.guide.GuideOverlay;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.ChangeHandModePopup;
import com.zennolia.xsrmservice.holy.popupdialog.Helppopup;
import com.zennolia.xsrmservice.holy.popupdialog.NodeExplanationPopup;
import com.zennolia.xsrmservice.json.BZ;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.AudioFrame;
import com.zennolia.xsrmservice.score.BeatSpan;
import com.zennolia.xsrmservice.score.FileSuffixes;
import com.zennolia.xsrmservice.score.HandOption;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.LayoutUtil;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.view.RoundCornerImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

/**
 * Practice view that plays a lesson's score and follows the performance through the recognition service.
 */
public class ScorePracticeView extends PracticeView implements DownloadTask.DownloadListener, PracticeCallback, PracticeListener, BaseBoard.ScoreListener, ChangeHandModePopup.ModeCallback {
    // 音符标记样式 (Interval.findIndexInRange 等): 普通 = 范围 (绿), 标记 = 错误 (红); windowSize 为音符学习中已弹音符的样式
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_MARKED = 1;
    /**
     * Being static and not final, this value is shared by every instance and by any class that
     * reads it, so a change made from one screen is seen by all others.
     */
    public static int windowSize = STYLE_NORMAL;
    /**
     * Blank finals like these two must be assigned exactly once, which the static initializer
     * below does, with the RGB triples 34,177,76 and 237,28,36.
     */
    public static final int GREEN_COLOR;
    public static final int RED_COLOR;
    /**
     * Read and flipped by toggleToolBar to decide whether the next call collapses or restores the
     * toolbar.
     */
    boolean toolBarShown = true;
    /**
     * Checked by buildBody, showPhrase and onRangesReady: it controls whether the phrase selector
     * is built, whether its label is updated, and whether the phrase list popup is created.
     */
    protected boolean phraseMode = true;
    /**
     * Checked on every buildBody call, unlike the toolbar flags below, because the record button
     * is laid out outside the block that runs only while toolBarLayout is still null.
     */
    protected boolean recordEnabled = true;
    /**
     * The flags from here to helpEnabled are read inside the toolBarLayout == null block of
     * buildBody, so only their values at the first build decide which toolbar buttons exist.
     */
    protected boolean fdEnabled = false;
    protected boolean tzEnabled = false;
    protected boolean stEnabled = false;
    /**
     * The keep and open icons need this flag and AppConfig.debugMode together, and showKeepButtons
     * applies the same pair of checks so it only touches icons that were created.
     */
    protected boolean keepEnabled = false;
    protected boolean debugTextEnabled = false;
    protected boolean czEnabled = true;
    protected boolean explainEnabled = false;
    protected boolean fxEnabled = false;
    /**
     * Set by onRangesReady: false when usesPhraseMode returns false, true once the phrase path
     * runs.
     */
    protected boolean practiceReady = false;
    /**
     * When false, buildStatusView hides the status text and anchors the hand GIF to the bottom of
     * its layout instead of above the text.
     */
    protected boolean statusVisible = true;
    protected boolean standardEnabled = false;
    protected boolean helpEnabled = false;
    /**
     * Message handed to showWaitDialog when setScoreWidth predicts that the buffered audio will
     * run out before the download finishes.
     */
    String waitMessage;
    int playCount = 1;
    /**
     * When set, addBackButton scales the back button width by its scale and binds its images
     * instead of using the default back icons.
     */
    protected Settings backSpec;
    protected String lessonSuffix = "";
    int defaultLevel = 1;
    protected int selectedPhrase = 0;
    /**
     * State of the wait dialog: dialogDismissed stops repeated dismissals, dialogStartTime is when
     * the dialog appeared, and dialogTotalTime stays at -1.0 until the first progress update
     * records the initial wait.
     */
    boolean dialogDismissed = false;
    long dialogStartTime = 0L;
    double dialogTotalTime = -1.0;
    /**
     * Phrases the selector can show; showPhrase indexes into this list and returns early when it
     * is empty.
     */
    protected List<HandOption> phrases = new ArrayList<>();
    Map<String, List<HandOption>> phraseGroups = new LinkedHashMap<>();
    protected BaseBoard scoreView;
    /**
     * Practice starts only when both this flag and vocalLoaded are true. Each callback that sets
     * one of them checks the other, so whichever arrives second calls startPractice. Being
     * volatile, a write made on one thread is visible to a read on another.
     */
    volatile boolean backgroundLoaded;
    volatile boolean vocalLoaded;
    protected int recordBackground;
    /**
     * The chained assignment also sets recordBackground, so both fields start with the same
     * drawable; resetRecordButton restores the button from recordBackground, not from this
     * default.
     */
    protected int defaultRecordBackground = recordBackground = R.drawable.sdk_button_color_90;
    /**
     * Selects the branch taken in onNoteReached: 1 and 2 always accept, 3 also requires the time
     * to lie in the board's range, and any other value checks only the progress.
     */
    protected int countMode = 0;
    /**
     * Filled by onPitchEvent with frames that carry samples; onReplayClick clears it before a
     * phrase is replayed.
     */
    protected List<AudioFrame> recordedFrames = new ArrayList<>();
    protected LinkedHashMap<String, Integer> soundIds = new LinkedHashMap<>();
    protected LinkedHashMap<String, Integer> soundKeys = new LinkedHashMap<>();
    /**
     * Pixel gaps: buttonMargin follows each right toolbar button, and labelTopMargin separates
     * each button label from its icon.
     */
    protected int buttonMargin = 40;
    protected int labelTopMargin = 15;
    /**
     * The instance initializer of the anonymous subclass sets the two image resources;
     * addExplainButton binds this spec to the explain icon.
     */
    protected Settings defaultSettings = new Settings() {
        {
            startIndex = R.mipmap.sdk_icon_yfsy_nor;
            endIndex = R.mipmap.sdk_icon_yfsy_sel;
        }
    };
    /**
     * Optional image specs for the st, tz and standard buttons; when one is null, its add method
     * falls back to fixed mipmap images.
     */
    protected Settings stSettings;
    protected Settings tzSettings;
    protected Settings standardSettings;
    /**
     * Resources for the phrase selector: its background, the icon at its left, and the arrow after
     * its label.
     */
    protected int phraseBackground = R.drawable.xs_change_phrase_bg;
    protected int phraseIcon = R.mipmap.lx_icon_qhyj;
    protected int phraseArrowIcon = R.mipmap.lx_icon_down_d;
    /**
     * Starts at 3, so a first setDifficulty(3) returns early and keeps the look that
     * buildStatusView gave the status views.
     */
    protected int handLevel = 3;

    protected RelativeLayout toolBarLayout;
    protected RelativeLayout bottomLayout;
    protected ImageView openIcon;
    protected ImageView keepIcon;
    protected ImageView editIcon;
    protected Button recordButton;
    ImageView backButton;
    ImageView extraIcon;
    protected GuideOverlay guide;
    /**
     * Computed by buildBody while it lays out the phrase selector; onRangesReady uses them to
     * center the phrase popup under the selector and place its top at the toolbar's bottom edge.
     */
    double phraseCenterX;
    double toolbarBottom;
    ImageView bzIcon;
    protected ImageView czIcon, explainIcon, fxIcon, stIcon, ssIcon, fdIcon, tzIcon, standardIcon;
    protected TextView stLabel, tzLabel, standardLabel;
    protected LinearLayout rightButtonsLayout, bzLayout, explainLayout, fxLayout, stLayout, ssLayout, fdLayout, czLayout,
            tzLayout, standardLayout;
    protected RelativeLayout tempoLayout;
    RelativeLayout scoreContainer;
    RelativeLayout phraseSelector;
    ImageView phraseArrow;
    TextView phraseLabel;
    protected AnimatedPopup tipPopup;
    /**
     * setScoreWidth shows an open-ended wait dialog whenever the download ratio is below this
     * value; at its default of 0 that branch is never taken.
     */
    protected double minProgress;
    PieceConfig rawEvent;
    /**
     * Holds the start of every span that does not continue directly from the one before it;
     * rebuilt by onRangesReady each time ranges arrive.
     */
    Set<Integer> phraseBreaks = new HashSet<>();
    List<BeatSpan> beatSpans;
    List<Interval> intervals;
    protected List<String> tipList = new ArrayList<>();
    protected RelativeLayout statusLayout;
    protected TextView statusText;
    protected GifImageView handGif;
    TextView debugText;
    View guideTarget;
    protected int handDisplay = 3;
    /**
     * The order matters: updateHandModeUi uses index 0 for display mode 1, index 1 for mode 2 and
     * index 2 for any other mode. The same array is passed to ChangeHandModePopup.
     */
    protected int[] handModeIcons = {R.mipmap.lx_icon_ys_sel_toolbar, R.mipmap.lx_icon_zs_sel_toolbar,
            R.mipmap.lx_icon_ss_sel_toolbar};

    /**
     * Passed unchanged to Helppopup when the help button is pressed.
     */
    protected int[] helpIcons = {R.mipmap.sdk_icon_bz_nor, R.mipmap.sdk_icon_xsyd_nor, R.mipmap.sdk_icon_yfsy_nor};

    /**
     * Cleared together with recordedFrames when a phrase is replayed.
     */
    List<String> pendingHints = new ArrayList<>();
    /**
     * Receives the choice made in Helppopup: the explanation item opens a centered
     * NodeExplanationPopup, the guide item runs showHandModeGuide, and the notation item does
     * nothing.
     */
    Helppopup.Callback helpCallback = new Helppopup.Callback() {
        @Override
        public void onExplanationSelected() {
            new NodeExplanationPopup(ScorePracticeView.this.getParentRef()).d(Gravity.CENTER).a(false).v();
        }

        @Override
        public void onNotationSelected() {}

        @Override
        public void onGuideSelected() {
            ScorePracticeView.this.showHandModeGuide();
        }
    };

    protected List<BZ> backgroundItems;
    TextView tempoCaption;
    /**
     * True only while the posted automatic selectPhrase(0) runs, so that showPhrase skips
     * scrolling to the phrase's first row during that call.
     */
    protected boolean selectingPhrase;
    protected List<XSPracticeTask> tasks;
    /**
     * Set once by notifyPracticeStarted. exitPractice reports action 7 to the delegate only when
     * this flag is set.
     */
    protected boolean practiceStarted;
    /** Set once the recognition service has accepted a start position. */
    boolean recognitionStarted;

    /**
     * Written as a 0 to 1 ratio by setScoreWidth, set to 1.0 when the background loads and reset
     * to 0 when lesson audio is loaded; onNoteReached compares note times against it.
     */
    protected double currentProgress;
    float baseTempo;
    /**
     * The two inputs of updateProgress: firstProgress comes from setProgress and onProgress,
     * secondProgress from onAudioProgress.
     */
    int firstProgress;
    int secondProgress;
    /**
     * Used by setScoreWidth for its time estimate: the start pair is the clock time in seconds and
     * the progress at the first sample, and the last pair is the latest sample. loadLessonAudio
     * zeroes all four.
     */
    double etaStartTime;
    double etaStartProgress;
    double etaLastTime;
    double etaLastProgress;
    AlertDialog waitDialog;

    static {
        new SimpleDateFormat("", Locale.US);
        // Computed once when the class loads and shared by every instance.
        GREEN_COLOR = Color.rgb(34, 177, 76);
        RED_COLOR = Color.rgb(237, 28, 36);
    }

    public ScorePracticeView(Activity context) {
        super(context);
        // Collects the file suffixes that onSuccess passes to deleteOldLessonFiles when the local
        // lesson files must be replaced; the list already exists in the superclass before this
        // constructor body runs.
        fileSuffixes.add("json");
        fileSuffixes.add(FileSuffixes.get(""));
        fileSuffixes.add(FileSuffixes.get(""));
        fileSuffixes.add(FileSuffixes.get(""));
    }

    @Override
    public void onSync(boolean active, double rawProgress, long frameMs) {
        // Sync is ignored while inactive or while the service is not looping, so the board cursor
        // moves only during looping playback.
        if (!active || !XSRMService.isLooping()) {
            return;
        }
        // Extrapolates from the moment the frame was stamped: rawProgress 12.0 with frameMs
        // stamped 250 ms ago gives 12.0 + 0.25 = 12.25. A frameMs of zero or less adds nothing.
        double currentTime = rawProgress + (frameMs > 0L ? (System.currentTimeMillis() - frameMs) / 1000.0 : 0.0);
        scoreView.advanceTo(currentTime, 0L);
    }

    @Override
    public void onPlayError(String err) {
        // A non-null error shows the failure dialog and returns before any state is reset; only a
        // null error clears the recognition flag, the tz display and the service state.
        if (err != null) {
            showDownloadFailed("", "背景音乐播放过程中出现错误，请退出后重试");
            return;
        }
        recognitionStarted = false;
        resetDisplay();
        XSRMService.resetState();
    }

    @Override
    public void onSuccess(String path, String tag, String label) {
        // The first branch decides whether the lesson files must be fetched again: if fileContains
        // reports false for the formatted tag, old files with the suffixes in fileSuffixes are
        // deleted and a new download starts; otherwise onDownloadReady goes on to load the score.
        if (path.equals("")) {
            if (!fileContains(String.format("", tag.trim()), 3)) {
                deleteOldLessonFiles(fileSuffixes);
                startResourceDownload();
            } else {
                onDownloadReady();
            }
        } else if (path.equals(getSoundFileSuffix())) {
            backgroundLoaded = true;
            if (backgroundLoaded && vocalLoaded) {
                startPractice();
            }
        }
    }

    @Override
    public void onLoadFailed(String message, String tag, String label) {
        showDownloadFailed("资源下载失败", message);
        // Clearing the flag lets the superclass isDownloading report false once a download has
        // failed.
        downloading = false;
    }

    @Override
    protected void cancelDownload(boolean erase) {
        if (super.isDownloading()) {
            // With erase, the task's listener is removed before cancelling, so the task has no
            // listener left to report to; without it, the listener stays attached while the task
            // is cancelled.
            if (erase) {
                downloadTask.setListener(null);
            }
            downloadTask.cancel(true);
        }
        BaseBoard board = scoreView;
        // The board keeps its own loading state, so it is cancelled separately and only when it
        // reports that it is downloading.
        if (board != null && board.isDownloading()) {
            scoreView.cancelLoading(erase);
        }
    }

    protected void resetDisplay() {
        // Only the label is null-checked; tzIcon and tzLabel exist only when the tz button was
        // built, so with tzEnabled false the icon passed here is null.
        setViewOff(tzIcon);
        TextView label = tzLabel;
        if (label != null) {
            label.setText("");
        }
    }

    /**
     * Called from initMetrics. The root layout is created and attached to descriptionLayout only
     * on the first call; later calls keep the root and only run buildBody again. onBeforeLayout
     * runs first so subclasses can adjust fields before anything is measured.
     */
    protected void buildLayout(RelativeLayout descriptionLayout) {
        Activity userContext = getParentRef();
        if (userContext == null) {
            return;
        }
        onBeforeLayout();
        if (layoutRoot == null) {
            layoutRoot = new RelativeLayout(userContext);
            Drawable background = ContextCompat.getDrawable(userContext, getBackgroundColorResId());
            if (background != null) {
                layoutRoot.setBackground(background);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            descriptionLayout.addView(layoutRoot, params);
        }
        buildBody(getBuildBasicOnly());
    }

    /**
     * Passed to buildBody as buildBasicOnly; the body shown does not read that argument.
     */
    protected boolean getBuildBasicOnly() {
        return true;
    }

    /**
     * Builds or re-lays out the toolbar, the score area, the record button and the status views
     * from the sizes in metrics. Toolbar views are created only while toolBarLayout is null; the
     * score area and record button are created once and given new layout params on later builds.
     */
    protected void buildBody(boolean buildBasicOnly) {
        Activity userContext = getParentRef();
        if (userContext == null) {
            return;
        }
        BoardMetrics metrics = this.metrics;
        int rootWidth = (int) metrics.width;
        int rootHeight = (int) metrics.height;
        double scaleX = metrics.scaleX;
        double scaleY = metrics.scaleY;
        double averageScale = (scaleX + scaleY) / 2.0;
        double iconBase = metrics.iconSize;
        double contentInsetY = metrics.topMargin;
        double sideMargin = metrics.sideMargin;
        double hintTextSize = metrics.hintTextSize / 1.2;
        double verticalPadding = metrics.verticalPadding;
        double labelSize = metrics.labelTextSize / 1.2;
        // The cursor restarts at startX on every build; the back, edit, keep and open icons each
        // advance it from left to right.
        metrics.cursorX = metrics.startX;
        double buttonSpacing = metrics.buttonSpacing;
        double rightReserve = metrics.rightReserve;
        // Static, so every score view created after this call shares the new staff height.
        ScoreBaseView.staffHeight = iconBase;
        // Reset to 1 here, so a build after a width change does not keep an earlier shrink factor.
        metrics.compression = 1.0;
        // contentWidth leaves sideMargin on both sides; toolbarContentWidth also keeps
        // rightReserve free for the right-hand buttons.
        double contentWidth = rootWidth - sideMargin * 2.0;
        double toolbarContentWidth = contentWidth - rightReserve;
        double extraInset;
        double iconSize;
        // Shrink the toolbar when fewer than 7.5 buttons fit into the available width
        if (toolbarContentWidth / buttonSpacing < 7.5) {
            // Example: 600 px of toolbar width and 100 px spacing fit only 6 buttons, so the ratio
            // is 600 / 7.5 / 100 = 0.8. An icon base of 60 becomes 48, spacing becomes 80, and the
            // 12 px lost is split into a 6 px extra inset added to the top inset to keep the icons
            // vertically centered.
            double adjustedRatio = toolbarContentWidth / 7.5 / buttonSpacing;
            iconSize = iconBase * adjustedRatio;
            metrics.compression = adjustedRatio;
            extraInset = (iconBase - iconSize) / 2.0;
            buttonSpacing *= adjustedRatio;
            contentInsetY += extraInset;
        } else {
            extraInset = 0.0;
            iconSize = iconBase;
        }
        // Right-hand button icons are drawn at 1/1.2 of the toolbar icon size, and the edit icon
        // uses 1/1.1 of the button spacing as its step.
        double buttonIconSize = iconSize / 1.2;
        double editSpacing = buttonSpacing / 1.1;
        // Both lists are cleared on every build and refilled by the buttons added below.
        primaryViews.clear();
        secondaryViews.clear();
        if (toolBarLayout == null) {
            // Top inset, icon, extra inset and padding twice. With insets 20 and 6, icon 48 and
            // padding 10 the toolbar is 20 + 48 + 6 + 10 + 10 = 94 px high.
            int toolbarHeight = (int) (contentInsetY + iconSize + extraInset + verticalPadding + verticalPadding);
            toolBarLayout = new RelativeLayout(userContext);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, toolbarHeight);
            toolBarLayout.setBackgroundResource(R.color.sdk_toolbar_bg);
            toolBarLayout.setId(R.id.h_toolBarView);
            // The back button goes first and advances the cursor, so the edit icon that follows
            // starts after it.
            addBackButton(toolBarLayout, iconSize, buttonSpacing);
            layoutRoot.addView(toolBarLayout, layoutParams);
            // The edit icon exists only when completed is set, and its click goes to
            // PlayCountClickListener.
            if (completed) {
                RelativeLayout.LayoutParams trainingParams = new RelativeLayout.LayoutParams((int) buttonIconSize,
                        (int) buttonIconSize);
                trainingParams.leftMargin = (int) this.metrics.cursorX;
                trainingParams.addRule(RelativeLayout.CENTER_VERTICAL);
                if (editIcon == null) {
                    editIcon = new ImageView(toolBarLayout.getContext());
                    registerButtonImages(editIcon, R.mipmap.lianxi_btn_bianshu_nor, R.mipmap.lianxi_btn_bianshu_sel, 0);
                    editIcon.setOnClickListener(new PlayCountClickListener(this));
                    toolBarLayout.addView(editIcon, trainingParams);
                } else {
                    editIcon.setLayoutParams(trainingParams);
                }
                this.metrics.cursorX += editSpacing;
            }
            if (keepEnabled && AppConfig.debugMode) {
                // Both debug icons are 1.5 icons wide and sit just below the toolbar, because
                // their top margin is the toolbar height; the open icon is offset one button
                // spacing to the right.
                int keepWidth = (int) (1.5 * iconSize);
                int keepHeight = (int) iconSize;
                RelativeLayout.LayoutParams keepLayoutParams = new RelativeLayout.LayoutParams(keepWidth, keepHeight);
                keepLayoutParams.leftMargin = (int) sideMargin;
                keepLayoutParams.topMargin = toolbarHeight;
                if (keepIcon == null) {
                    keepIcon = new ImageView(userContext);
                    registerButtonImages(keepIcon, R.mipmap.jiangjie_btn_keep_nor, R.mipmap.jiangjie_btn_keep_sel, 0);
                    keepIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onKeepClick(v);
                        }
                    });
                    layoutRoot.addView(keepIcon, keepLayoutParams);
                } else {
                    keepIcon.setLayoutParams(keepLayoutParams);
                }
                this.metrics.cursorX += buttonSpacing;
                RelativeLayout.LayoutParams openLayoutParams = new RelativeLayout.LayoutParams(keepWidth, keepHeight);
                openLayoutParams.leftMargin = (int) (sideMargin + buttonSpacing);
                openLayoutParams.topMargin = toolbarHeight;
                if (openIcon == null) {
                    openIcon = new ImageView(userContext);
                    registerButtonImages(openIcon, R.mipmap.jiangjie_btn_open_nor, R.mipmap.jiangjie_btn_open_sel, 0);
                    openIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onHintClick(v);
                        }
                    });
                    layoutRoot.addView(openIcon, openLayoutParams);
                } else {
                    openIcon.setLayoutParams(openLayoutParams);
                }
                this.metrics.cursorX += buttonSpacing;
                // Only the open icon joins primaryViews; the keep icon does not.
                primaryViews.add(openIcon);
            }
            RelativeLayout toolBar = toolBarLayout;
            int cursorX = (int) this.metrics.cursorX;
            int iconHeight = (int) iconSize;
            int insetY = (int) contentInsetY;
            int padding = (int) verticalPadding;
            // The selector holds, from left to right, a left background, the phrase icon, a 2 px
            // divider, the phrase label and the arrow. The RIGHT_OF rules need the ids set on the
            // icon, the divider and the label.
            if (phraseMode) {
                double selectorWidth = getPhraseSelectorWidth();
                double iconHeightD = iconHeight;
                // Width factor times icon height gives the selector width in pixels, used only to
                // find its center: height 48 and factor 5 give 240 px, so with the cursor at 100
                // the center is 100 + 120 = 220.
                double selectorPixelWidth = selectorWidth * iconHeightD;
                double startX = cursorX;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, iconHeight);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                if (phraseSelector == null) {
                    phraseSelector = new RelativeLayout(toolBar.getContext());
                    phraseSelector.setBackgroundResource(phraseBackground);
                    phraseSelector.setLayoutParams(params);
                    // Clicks on the selector go to ExitConfirmClickListener.
                    phraseSelector.setOnClickListener(new ExitConfirmClickListener(this));
                    toolBar.addView(phraseSelector);
                } else {
                    phraseSelector.setLayoutParams(params);
                }
                // The marker is two thirds of the icon height and starts 20 px plus a tenth of the
                // height from the left. For height 48 that is a 32 px marker at a 24 px margin,
                // and the left background behind it is 24 + 20 + 32 = 76 px wide.
                int markerSize = (int) (iconHeightD / 3.0 * 2.0);
                RelativeLayout.LayoutParams markerParams = new RelativeLayout.LayoutParams(markerSize, markerSize);
                markerParams.leftMargin = (int) (20 + iconHeightD / 10.0);
                markerParams.addRule(RelativeLayout.CENTER_VERTICAL);

                RelativeLayout.LayoutParams leftBgParams = new RelativeLayout.LayoutParams(
                        markerParams.leftMargin + 20 + markerSize, iconHeight);

                RelativeLayout leftBg = new RelativeLayout(toolBar.getContext());
                leftBg.setBackgroundResource(R.drawable.xs_change_phrase_left_bg);
                phraseSelector.addView(leftBg, leftBgParams);

                ImageView phrase = new ImageView(phraseSelector.getContext());
                phrase.setId(R.id.img_v_s);
                phrase.setImageResource(phraseIcon);
                phraseSelector.addView(phrase, markerParams);

                RelativeLayout.LayoutParams markerVParams = new RelativeLayout.LayoutParams(2,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                markerVParams.leftMargin = 20;
                markerVParams.addRule(RelativeLayout.RIGHT_OF, phrase.getId());
                ImageView phrase2 = new ImageView(phraseSelector.getContext());
                phrase2.setId(R.id.img_h_s);
                phrase2.setBackgroundColor(getResources().getColor(R.color.sdk_theme_main_color, null));
                phraseSelector.addView(phrase2, markerVParams);

                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, iconHeight);
                params1.leftMargin = 20;
                params1.addRule(RelativeLayout.RIGHT_OF, phrase2.getId());
                if (phraseLabel == null) {
                    phraseLabel = new TextView(phraseSelector.getContext());
                    phraseLabel.setId(R.id.id_m_labelPhrase);
                    phraseSelector.addView(phraseLabel, params1);
                } else {
                    phraseLabel.setLayoutParams(params1);
                }
                phraseLabel.setText("");
                // Size unit 0 is TypedValue.COMPLEX_UNIT_PX, so the label is 14/30 of the icon
                // height in pixels: 22 px for a 48 px icon.
                phraseLabel.setTextSize(0, (int) (0.4666666666666667 * iconHeightD));
                phraseLabel.setTextColor(Color.parseColor(""));
                phraseLabel.setGravity(Gravity.CENTER);

                // The arrow is a third of the icon height, 16 px for a 48 px icon, and FIT_XY
                // stretches the image to that square.
                int arrowSize = (int) (iconHeightD * 10.0 / 30.0);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(arrowSize, arrowSize);
                params2.leftMargin = 20;
                params2.rightMargin = 30;
                params2.addRule(RelativeLayout.CENTER_VERTICAL);
                params2.addRule(RelativeLayout.RIGHT_OF, phraseLabel.getId());
                if (phraseArrow == null) {
                    ImageView phraseArrow1 = phraseArrow = new ImageView(toolBar.getContext());
                    phraseSelector.addView(phraseArrow1, params2);
                } else {
                    phraseArrow.setLayoutParams(params2);
                }
                phraseArrow.setImageResource(phraseArrowIcon);
                phraseArrow.setScaleType(ImageView.ScaleType.FIT_XY);
                // Saved for onRangesReady, which places the phrase popup centered on this x and
                // with its top at this toolbar bottom.
                phraseCenterX = startX + selectorPixelWidth / 2.0;
                toolbarBottom = insetY + iconHeight + padding;
            }
            // Buttons are appended in the order cz, ss, tz, fd, standard, st, fx, explain, bz; the
            // tempo layout is inserted at index 0, so it ends up leftmost in the row.
            RelativeLayout.LayoutParams rightButtonsParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, toolbarHeight);
            rightButtonsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightButtonsParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rightButtonsLayout = new LinearLayout(toolBarLayout.getContext());
            rightButtonsLayout.setId(R.id.ll_h_right_btns);
            rightButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            toolBarLayout.addView(rightButtonsLayout, rightButtonsParams);
            double rightIconSize = buttonIconSize;
            if (czEnabled) {
                LinearLayout rightButtons = rightButtonsLayout;
                LinearLayout.LayoutParams czLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Both the end margin and the right margin are set, so the gap is the same
                // whichever of the two the layout direction uses.
                czLayoutParams.setMarginEnd(buttonMargin);
                czLayoutParams.rightMargin = buttonMargin;
                czLayoutParams.gravity = Gravity.CENTER_VERTICAL;

                if (czLayout == null) {
                    czLayout = new LinearLayout(rightButtons.getContext());
                    czLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams czIconParams = new LinearLayout.LayoutParams((int) rightIconSize,
                            (int) rightIconSize);
                    czIconParams.gravity = Gravity.CENTER_HORIZONTAL;

                    czIcon = new ImageView(czLayout.getContext());
                    czLayout.addView(czIcon, czIconParams);
                    registerButtonImages(czIcon, R.mipmap.sdk_icon_cz_nor, R.mipmap.sdk_icon_cz_sel, 0);

                    TextView czLabel = new TextView(czLayout.getContext());
                    LinearLayout.LayoutParams czLabelParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    czLabelParams.gravity = Gravity.CENTER_HORIZONTAL;
                    czLabelParams.setMargins(0, labelTopMargin, 0, 0);
                    czLabel.setText("");
                    czLabel.setTextColor(Color.parseColor(""));
                    czLabel.setTextSize(0, (int) labelSize);

                    czLayout.addView(czLabel, czLabelParams);
                    // Clicks on the whole cz layout, icon and label alike, go to
                    // PhraseClickListener.
                    czLayout.setOnClickListener(new PhraseClickListener(this));

                    rightButtons.addView(czLayout, czLayoutParams);
                } else {
                    czLayout.setLayoutParams(czLayoutParams);
                }
                primaryViews.add(czLayout);
            }

            // The hand mode button; its label is kept in tvHandMode, which updateHandModeUi
            // rewrites, and its clicks go to ResetClickListener.
            if (useDefaultHand) {
                LinearLayout rightButtons = rightButtonsLayout;
                LinearLayout.LayoutParams ssLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ssLayoutParams.setMarginEnd(buttonMargin);
                ssLayoutParams.rightMargin = buttonMargin;
                ssLayoutParams.gravity = Gravity.CENTER_VERTICAL;

                if (ssLayout == null) {
                    ssLayout = new LinearLayout(rightButtons.getContext());
                    ssLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams ssIconParams = new LinearLayout.LayoutParams((int) rightIconSize,
                            (int) rightIconSize);
                    ssIconParams.gravity = Gravity.CENTER_HORIZONTAL;

                    ssIcon = new ImageView(ssLayout.getContext());
                    ssLayout.addView(ssIcon, ssIconParams);
                    registerButtonImages(ssIcon, R.mipmap.lx_icon_ss_sel, R.mipmap.lx_icon_ss_sel, 0);

                    tvHandMode = new TextView(ssLayout.getContext());
                    LinearLayout.LayoutParams ssLabelParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ssLabelParams.gravity = Gravity.CENTER_HORIZONTAL;
                    ssLabelParams.setMargins(0, labelTopMargin, 0, 0);
                    tvHandMode.setText("");
                    tvHandMode.setTextColor(Color.parseColor(""));
                    tvHandMode.setTextSize(0, (int) labelSize);
                    ssLayout.addView(tvHandMode, ssLabelParams);
                    ssLayout.setOnClickListener(new ResetClickListener(this));

                    rightButtons.addView(ssLayout, ssLayoutParams);
                } else {
                    ssLayout.setLayoutParams(ssLayoutParams);
                }
                primaryViews.add(ssLayout);
            }

            // tzEnabled builds the tz button through addSt2Button; stEnabled further down builds
            // the separate st button.
            if (tzEnabled) {
                addSt2Button(rightButtonsLayout, rightIconSize, labelSize);
            }
            if (fdEnabled) {
                addFdButton(rightButtonsLayout, rightIconSize, labelSize);
            }
            if (standardEnabled) {
                addStandardButton(rightButtonsLayout, rightIconSize, labelSize);
            }
            if (stEnabled) {
                // The st, fx and explain buttons are created hidden with GONE, so they take no
                // space in the row until made visible.
                addStButton(rightButtonsLayout, rightIconSize, labelSize);
                stLayout.setVisibility(View.GONE);
            }
            if (fxEnabled) {
                addFxButton(rightButtonsLayout, rightIconSize, labelSize);
                fxLayout.setVisibility(View.GONE);
            }
            if (explainEnabled) {
                addExplainButton(rightButtonsLayout, rightIconSize, labelSize);
                explainLayout.setVisibility(View.GONE);
            }
            if (helpEnabled) {
                addBzButton(rightButtonsLayout, rightIconSize, labelSize);
            }
            if (syncTempoText) {
                addTempoLayout(userContext, rightIconSize, labelSize, rightButtonsLayout);
            }
            // addView converts the RelativeLayout params that addTempoLayout passes into
            // LinearLayout params, because the LinearLayout does not accept the other type; that
            // conversion is what lets this cast succeed.
            if (syncTempoText) {
                LinearLayout.LayoutParams tempoParams = (LinearLayout.LayoutParams) tempoLayout.getLayoutParams();
                tempoParams.setMargins(0, 0, buttonMargin, 0);
            }
            if (syncTempoText) {
                // Limits the caption under the tempo control to the width of one right-hand icon.
                LayoutUtil.fitWidth(tempoCaption, (int) rightIconSize);
            }

            // Creates the hand mode popup, which showHandModeGuide later needs. The guide target
            // stays null when the hand mode button was not built.
            prepareLayout();
            guideTarget = ssLayout;
        }

        // Same formula as the toolbar height inside the block above, recomputed because that value
        // is local to the block and this part runs on every build.
        double toolbarHeight = contentInsetY + iconSize + extraInset + verticalPadding + verticalPadding;
        // The score window takes the full content width and whatever height the toolbar leaves
        // below it.
        double windowHeight = rootHeight - toolbarHeight;
        double windowWidth = contentWidth;

        RelativeLayout.LayoutParams windowRatioParams = new RelativeLayout.LayoutParams((int) windowWidth,
                (int) windowHeight);
        windowRatioParams.leftMargin = (int) sideMargin;
        windowRatioParams.topMargin = (int) toolbarHeight;
        // The anchor carries the score border drawable and stays invisible until startPractice or
        // checkVersion shows it.
        if (anchorView == null) {
            anchorView = new View(userContext);
            Drawable btDrawable = ContextCompat.getDrawable(userContext, getScoreBoarderColorResId());
            if (btDrawable != null) {
                anchorView.setBackground(btDrawable);
            }
            layoutRoot.addView(anchorView, windowRatioParams);
            anchorView.setVisibility(View.INVISIBLE);
        } else {
            anchorView.setLayoutParams(windowRatioParams);
        }
        // For a 48 px icon and an average scale of 1.0, the border is 3.2 px, so the container
        // starts 3 px in from the left and the top and is 6.4 px narrower; only 3.2 px comes off
        // its height, so no inset is left at the bottom.
        double borderWidth = iconSize / 15.0;
        double inset = borderWidth * averageScale;
        RelativeLayout.LayoutParams childLayoutParams = new RelativeLayout.LayoutParams(
                (int) (windowWidth - 2.0 * borderWidth * averageScale), (int) (windowHeight - inset));
        childLayoutParams.leftMargin = (int) (sideMargin + inset);
        childLayoutParams.topMargin = (int) (toolbarHeight + inset);
        if (scoreContainer == null) {
            scoreContainer = new RelativeLayout(userContext);
            layoutRoot.addView(scoreContainer, childLayoutParams);
            // Kept hidden until startPractice makes it visible; setDescription hides it again.
            scoreContainer.setVisibility(View.GONE);
            scoreContainer.setBackgroundResource(R.color.sdk_score_bg);
        } else {
            scoreContainer.setLayoutParams(childLayoutParams);
        }
        // Static, so the note scale is shared by every score view.
        ScoreBaseView.noteScale = scaleX;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The board comes from createScoreView only once and reports back to this view through its
        // listener field; later builds only give it new layout params and relayout it for the new
        // metrics.
        if (scoreView == null) {
            scoreView = createScoreView(userContext, scoreContainer, bookId, pieceId, orientation);
            scoreView.setOpenStarAnimator(false);
            scoreView.setOrientation(orientation);
            scoreView.setIndicatorColorResId(getIndicatorColorResId());
            scoreContainer.addView(scoreView, params);
            scoreView.listener = this;
            scoreView.setIndicatorSytle(1);
        } else {
            scoreView.setLayoutParams(params);
            scoreView.setOrientation(orientation);
            scoreView.relayout(scoreContainer, this.metrics);
        }

        RelativeLayout layoutRoot2 = this.layoutRoot;
        int buttonHeight = (int) iconSize;
        if (recordEnabled) {
            // Text is 40% of the button height, and the padding scales with the text size against
            // a base of 51. For a 48 px button the text is 19 px, the scale is 19 / 51 = 0.37, so
            // the left and right padding are 26 px and the top and bottom padding 0.
            int iconTextSize = buttonHeight * 4 / 10;
            RelativeLayout.LayoutParams recordBtnParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
            recordBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            recordBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (recordButton == null) {
                recordButton = new Button(layoutRoot2.getContext());
                recordButton.setTextColor(Color.WHITE);
                recordButton.setTextSize(0, iconTextSize);
                recordButton.setText("");
                // The tag under recog_state_key starts at 0, and resetRecordButton sets it back to
                // 0.
                recordButton.setTag(R.id.recog_state_key, (Integer) 0);
                recordButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                recordButton.setTextColor(getResources().getColor(R.color.sdk_button_text_color, null));
                recordButton.setBackgroundResource(recordBackground);
                double paddingScale = iconTextSize / 51.0;
                int iPaddingLeft = (int) (paddingScale * 70.0);
                int iPaddingTop = (int) (paddingScale * 0.0);
                recordButton.setPadding(iPaddingLeft, iPaddingTop, iPaddingLeft, iPaddingTop);
                recordButton.setOnClickListener(new OwnerClickListener(this));
                layoutRoot2.addView(recordButton, recordBtnParams);
                // Lifts the record button 100 px above the bottom edge.
                LayoutUtil.setMargins(recordButton, 0, 0, 0, 100);
            } else {
                recordButton.setLayoutParams(recordBtnParams);
            }
        }
        // Subclass hooks: updateStatusIcon2 runs before the status view is built and applyMetrics
        // after the hints are laid out, with the final toolbar cursor.
        updateStatusIcon2();
        buildStatusView(buttonHeight);

        if (shouldShowProgressStep()) {
            onProgressStep(rootWidth, scaleY);
        }
        // The hint size passed here is the icon size divided by 2.5 and then scaled by the average
        // screen scale.
        layoutDownloadHint(rightReserve, iconSize / 2.5 * averageScale, labelSize, hintTextSize);

        BoardMetrics metrics1 = this.metrics;
        applyMetrics(metrics1, metrics1.cursorX);
        // The debug text sits just below the toolbar and starts invisible.
        if (debugTextEnabled) {
            debugText = new TextView(userContext);
            debugText.setText("");
            debugText.setTextColor(Color.parseColor(""));
            debugText.setTextSize(2, 13.0F);
            RelativeLayout.LayoutParams debugParams2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            debugParams2.addRule(RelativeLayout.BELOW, toolBarLayout.getId());
            debugParams2.setMargins(50, 10, 0, 0);
            layoutRoot.addView(debugText, debugParams2);
            debugText.setVisibility(View.INVISIBLE);
        }
        // Runs last, because checkVersion may post a redraw of the board and show the anchor, both
        // of which must exist by then.
        checkVersion();
    }

    protected void updateStatusIcon2() {
    }

    protected void applyMetrics(BoardMetrics metrics, double progress) {
    }

    /**
     * Creates the explain button on the first call and only updates its layout params after that.
     * The click listener is attached on the first call alone; a press flashes the icon and opens a
     * centered NodeExplanationPopup.
     */
    private View addExplainButton(LinearLayout rightButtonsLayout, double iconSize, double labelSize) {
        LinearLayout styleLayout0 = explainLayout;
        boolean firstInit = styleLayout0 == null;
        ImageView styleIcon = explainIcon;
        Settings settings = defaultSettings;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginEnd(buttonMargin);
        layoutParams.rightMargin = buttonMargin;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        if (firstInit) {
            styleLayout0 = new LinearLayout(rightButtonsLayout.getContext());
            styleLayout0.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams styleIconParams = new LinearLayout.LayoutParams((int) iconSize, (int) iconSize);
            styleIconParams.gravity = Gravity.CENTER_HORIZONTAL;

            styleIcon = new ImageView(styleLayout0.getContext());
            styleLayout0.addView(styleIcon, styleIconParams);
            bindButtonSpec(styleIcon, settings);

            TextView styleLabel = new TextView(styleLayout0.getContext());
            LinearLayout.LayoutParams styleLabelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            styleLabelParams.gravity = Gravity.CENTER_HORIZONTAL;
            styleLabelParams.setMargins(0, labelTopMargin, 0, 0);
            styleLabel.setText("");
            styleLabel.setTextColor(Color.parseColor(""));
            styleLabel.setTextSize(0, (int) labelSize);
            styleLayout0.addView(styleLabel, styleLabelParams);
            rightButtonsLayout.addView(styleLayout0, layoutParams);
        } else {
            styleLayout0.setLayoutParams(layoutParams);
        }
        explainLayout = styleLayout0;
        if (firstInit) {
            styleLayout0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flashButton(explainIcon);
                    new NodeExplanationPopup(getParentRef()).d(Gravity.CENTER).a(false).v();
                }
            });
        }
        explainIcon = styleIcon;
        return explainLayout;
    }

    /**
     * Same create-once, re-layout-later pattern as the other right-hand buttons, with the fx
     * images registered on first creation.
     */
    private View addFxButton(LinearLayout rightButtonsLayout, double iconSize, double labelSize) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginEnd(buttonMargin);
        layoutParams.rightMargin = buttonMargin;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout fxLayout0 = fxLayout;
        if (fxLayout0 == null) {
            fxLayout = new LinearLayout(rightButtonsLayout.getContext());
            fxLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams fxIconParams = new LinearLayout.LayoutParams((int) iconSize, (int) iconSize);
            fxIconParams.gravity = Gravity.CENTER_HORIZONTAL;

            fxIcon = new ImageView(fxLayout.getContext());
            fxLayout.addView(fxIcon, fxIconParams);
            registerButtonImages(fxIcon, R.mipmap.sdk_icon_fx_nor, R.mipmap.sdk_icon_fx_sel, 0);

            TextView fxLabel0 = new TextView(fxLayout.getContext());
            LinearLayout.LayoutParams fxLabelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fxLabelParams.gravity = Gravity.CENTER_HORIZONTAL;
            fxLabelParams.setMargins(0, labelTopMargin, 0, 0);
            fxLabel0.setText("");
            fxLabel0.setTextColor(Color.parseColor(""));
            fxLabel0.setTextSize(0, (int) labelSize);
            fxLayout.addView(fxLabel0, fxLabelParams);
            rightButtonsLayout.addView(fxLayout, layoutParams);
        } else {
            fxLayout0.setLayoutParams(layoutParams);
        }
        return fxLayout;
    }

    /**
     * Modes 1 to 3 also update the static PracticeState.handMode and refresh the hand mode
     * display; any other value is stored in handMode with no display refresh and no PracticeState
     * update.
     */
    public void setHandMode(int playMode) {
        if (handMode != playMode) {
            handMode = playMode;
        }
        switch (playMode) {
            case 1:
                handMode = 1;
                PracticeState.handMode = 1;
                refreshHandMode();
                break;
            case 2:
                handMode = 2;
                PracticeState.handMode = 2;
                refreshHandMode();
                break;
            case 3:
                handMode = 3;
                PracticeState.handMode = 3;
                refreshHandMode();
                break;
        }
    }

    protected void onProgressStep(int scale, double size) {
    }

    /**
     * Creates the status text and the hand GIF in the bottom right corner. Text size is 4/17 of
     * iconSize: a 48 px icon gives 11 px text and a 11 / 30 = 0.37 ratio, so the padding is 7 px
     * left and right and 3 px top and bottom. The GIF is a 120 px square, 2.5 times the icon size.
     */
    protected void buildStatusView(int iconSize) {
        statusLayout = new RelativeLayout(getParentRef());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        statusText = new TextView(getParentRef());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        double size = iconSize;
        int textSize = (int) (4.0 * size / 17.0);
        statusText.setBackgroundResource(R.drawable.sdk_main_color_r90);
        statusText.setText("");
        statusText.setId(R.id.h_txt_status);
        statusText.setTextSize(0, textSize);
        statusText.setTextColor(Color.parseColor(""));
        statusText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        statusLayout.addView(statusText, params);
        double ratio = textSize / 30.0;
        int paddingH = (int) (20.0 * ratio);
        int paddingV = (int) (ratio * 10.0);
        statusText.setPadding(paddingH, paddingV, paddingH, paddingV);
        LayoutUtil.setMargins(statusText, 0, 0, 0, 20);
        if (!statusVisible) {
            statusText.setVisibility(View.GONE);
        }
        int h = (int) (size * 2.5);
        double gifSize = h;
        LayoutUtil.prepareSize(gifSize, gifSize);
        handGif = new GifImageView(getParentRef());
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(h, h);
        handGif.setId(R.id.h_gif);
        // With the status text shown, the GIF sits above it; without it, the GIF moves to the
        // bottom and the layout's bottom margin drops from 20 to 0.
        if (statusVisible) {
            params1.addRule(RelativeLayout.ABOVE, statusText.getId());
        } else {
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        handGif.setImageResource(R.mipmap.xm_sdk3);
        statusLayout.addView(handGif, params1);

        layoutRoot.addView(statusLayout, layoutParams);

        if (statusVisible) {
            LayoutUtil.setMargins(statusLayout, 0, 0, 10, 20);
        } else {
            LayoutUtil.setMargins(statusLayout, 0, 0, 10, 0);
        }
    }

    protected void updateStatusIcon(int level) {
        // Level 1 pairs the xm_sdk1 GIF with the orange background, level 3 pairs xm_sdk3 with the
        // same orange, and level 2 uses xm_sdk3 with the main color; any other value changes
        // nothing.
        switch (level) {
            case 1:
                handGif.setImageResource(R.mipmap.xm_sdk1);
                statusText.setText("");
                statusText.setBackgroundResource(R.drawable.r_ff844d_r90_10);
                handLevel = 1;
                break;
            case 2:
                handGif.setImageResource(R.mipmap.xm_sdk3);
                statusText.setText("");
                statusText.setBackgroundResource(R.drawable.sdk_main_color_r90);
                handLevel = 2;
                break;
            case 3:
                handGif.setImageResource(R.mipmap.xm_sdk3);
                statusText.setText("");
                statusText.setBackgroundResource(R.drawable.r_ff844d_r90_10);
                handLevel = 3;
                break;
        }
    }

    /**
     * Builds the st button on first use; with no stSettings it falls back to three images, the
     * last of which is the disabled state.
     */
    private View addStButton(LinearLayout rightButtonsLayout, double iconSize, double labelSize) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginEnd(buttonMargin);
        layoutParams.rightMargin = buttonMargin;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout layout = stLayout;
        if (layout == null) {
            stLayout = new LinearLayout(rightButtonsLayout.getContext());
            stLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) iconSize, (int) iconSize);
            iconParams.gravity = Gravity.CENTER_HORIZONTAL;

            stIcon = new ImageView(stLayout.getContext());
            stLayout.addView(stIcon, iconParams);
            Settings settings = stSettings;
            if (settings != null) {
                bindButtonSpec(stIcon, settings);
            } else {
                registerButtonImages(stIcon, R.mipmap.sdk_icon_st, R.mipmap.sdk_icon_tz, R.mipmap.sdk_icon_st_dis);
            }

            stLabel = new TextView(stLayout.getContext());
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.gravity = Gravity.CENTER_HORIZONTAL;
            labelParams.setMargins(0, labelTopMargin, 0, 0);
            stLabel.setText("");
            stLabel.setTextColor(Color.parseColor(""));
            stLabel.setTextSize(0, (int) labelSize);
            stLayout.addView(stLabel, labelParams);
            rightButtonsLayout.addView(stLayout, layoutParams);
        } else {
            layout.setLayoutParams(layoutParams);
        }
        return stLayout;
    }

    /**
     * Builds the tz button. Only the icon takes clicks, which go to onTzClick; the fd, standard
     * and bz buttons put their click listeners on the whole layout instead.
     */
    private View addSt2Button(LinearLayout rightButtonsLayout, double iconSize, double labelSize) {
        LinearLayout tzLayout0 = tzLayout;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginEnd(buttonMargin);
        layoutParams.rightMargin = buttonMargin;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        if (tzLayout0 == null) {
            tzLayout = new LinearLayout(rightButtonsLayout.getContext());
            tzLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams tzIconParams1 = new LinearLayout.LayoutParams((int) iconSize, (int) iconSize);
            tzIconParams1.gravity = Gravity.CENTER_HORIZONTAL;

            tzIcon = new ImageView(tzLayout.getContext());
            tzLayout.addView(tzIcon, tzIconParams1);

            Settings settings = tzSettings;
            if (settings != null) {
                bindButtonSpec(tzIcon, settings);
            } else {
                registerButtonImages(tzIcon, R.mipmap.sdk_icon_st, R.mipmap.sdk_icon_tz, R.mipmap.sdk_icon_st_dis);
            }

            tzLabel = new TextView(tzLayout.getContext());
            LinearLayout.LayoutParams tzLabelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tzLabelParams.gravity = Gravity.CENTER_HORIZONTAL;
            tzLabelParams.setMargins(0, labelTopMargin, 0, 0);

            tzLabel.setText("");
            tzLabel.setTextColor(Color.parseColor(""));
            tzLabel.setTextSize(0, (int) labelSize);

            tzLayout.addView(tzLabel, tzLabelParams);

            tzIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTzClick(tzIcon);
                }
            });
            rightButtonsLayout.addView(tzLayout, layoutParams);
        } else {
            tzLayout0.setLayoutParams(layoutParams);
        }
        primaryViews.add(tzLayout);
        return tzLayout;
    }

    /**
     * Builds the fd button; clicks anywhere on its layout pass the icon to onFdClick.
     */
    private View addFdButton(LinearLayout rightButtonsLayout, double iconSize, double labelSize) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginEnd(buttonMargin);
        layoutParams.rightMargin = buttonMargin;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout fdLayout0 = fdLayout;
        if (fdLayout0 == null) {
            fdLayout = new LinearLayout(rightButtonsLayout.getContext());
            fdLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams fdIconParams = new LinearLayout.LayoutParams((int) iconSize, (int) iconSize);
            fdIconParams.gravity = Gravity.CENTER_HORIZONTAL;

            fdIcon = new ImageView(fdLayout.getContext());
            fdLayout.addView(fdIcon, fdIconParams);
            registerButtonImages(fdIcon, R.mipmap.sdk_icon_fd, R.mipmap.sdk_icon_fdab, 0);

            TextView fdLabel0 = new TextView(fdLayout.getContext());
            LinearLayout.LayoutParams fdLabelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fdLabelParams.gravity = Gravity.CENTER_HORIZONTAL;
            fdLabelParams.setMargins(0, labelTopMargin, 0, 0);

            fdLabel0.setText("");
            fdLabel0.setTextColor(Color.parseColor(""));
            fdLabel0.setTextSize(0, (int) labelSize);

            fdLayout.addView(fdLabel0, fdLabelParams);
            fdLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFdClick(fdIcon);
                }
            });

            rightButtonsLayout.addView(fdLayout, layoutParams);
        } else {
            fdLayout0.setLayoutParams(layoutParams);
        }
        primaryViews.add(fdLayout);
        return fdLayout;
    }

    /**
     * Builds the standard button; stays on standardSettings when given, otherwise uses the same
     * image for both states, and clicks go to onStandardClick.
     */
    private View addStandardButton(LinearLayout rightButtonsLayout, double iconSize, double labelSize) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginEnd(buttonMargin);
        layoutParams.rightMargin = buttonMargin;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout standardLayout0 = standardLayout;
        if (standardLayout0 == null) {
            standardLayout = new LinearLayout(rightButtonsLayout.getContext());
            standardLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams standardIconParams = new LinearLayout.LayoutParams((int) iconSize, (int) iconSize);
            standardIconParams.gravity = Gravity.CENTER_HORIZONTAL;

            standardIcon = new ImageView(standardLayout.getContext());
            standardLayout.addView(standardIcon, standardIconParams);
            Settings settings = standardSettings;
            if (settings != null) {
                bindButtonSpec(standardIcon, settings);
            } else {
                registerButtonImages(standardIcon, R.mipmap.lx_icon_biaozhun_sel,
                        R.mipmap.lx_icon_biaozhun_sel, 0);
            }

            standardLabel = new TextView(standardLayout.getContext());
            LinearLayout.LayoutParams standardLabelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            standardLabelParams.gravity = Gravity.CENTER_HORIZONTAL;
            standardLabelParams.setMargins(0, labelTopMargin, 0, 0);

            standardLabel.setText("");
            standardLabel.setTextColor(Color.parseColor(""));
            standardLabel.setTextSize(0, (int) labelSize);

            standardLayout.addView(standardLabel, standardLabelParams);
            standardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStandardClick();
                }
            });

            rightButtonsLayout.addView(standardLayout, layoutParams);
        } else {
            standardLayout0.setLayoutParams(layoutParams);
        }
        primaryViews.add(standardLayout);
        return standardLayout;
    }

    /**
     * Builds the bz button; clicks pass the icon to onHelpClick, which flashes it and opens
     * Helppopup.
     */
    protected View addBzButton(LinearLayout rightButtonsLayout, double iconSize, double labelSize) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginEnd(buttonMargin);
        layoutParams.rightMargin = buttonMargin;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout bzLayout0 = bzLayout;
        if (bzLayout0 == null) {
            bzLayout = new LinearLayout(rightButtonsLayout.getContext());
            bzLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams bzIconParams = new LinearLayout.LayoutParams((int) iconSize, (int) iconSize);
            bzIconParams.gravity = Gravity.CENTER_HORIZONTAL;

            bzIcon = new ImageView(bzLayout.getContext());
            bzLayout.addView(bzIcon, bzIconParams);
            registerButtonImages(bzIcon, R.mipmap.sdk_icon_bz_nor, R.mipmap.sdk_icon_bz_sel, 0);

            TextView bzLabel = new TextView(bzLayout.getContext());
            LinearLayout.LayoutParams bzLabelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bzLabelParams.gravity = Gravity.CENTER_HORIZONTAL;
            bzLabelParams.setMargins(0, labelTopMargin, 0, 0);
            bzLabel.setText("");
            bzLabel.setTextColor(Color.parseColor(""));
            bzLabel.setTextSize(0, (int) labelSize);
            bzLayout.addView(bzLabel, bzLabelParams);
            bzLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHelpClick(bzIcon);
                }
            });
            rightButtonsLayout.addView(bzLayout, layoutParams);
        } else {
            bzLayout0.setLayoutParams(layoutParams);
        }
        primaryViews.add(bzLayout);
        return bzLayout;
    }

    /**
     * Empty hooks for subclasses, wired to the standard, tz, fd and open buttons built above.
     */
    protected void onStandardClick() {
    }

    protected void onTzClick(View v) {
    }

    protected void onFdClick(View v) {
    }

    protected void onHintClick(View v) {
    }

    /**
     * Selector width in multiples of the icon height, used only to locate its center for the
     * phrase popup.
     */
    protected double getPhraseSelectorWidth() {
        return 5.0;
    }

    protected void showPhrase(int index) {
        List<HandOption> list = phrases;
        // A missing or empty list makes this a no-op; otherwise index must be a valid position,
        // since List.get throws IndexOutOfBoundsException for anything outside the list.
        if (list == null || list.size() == 0) {
            return;
        }
        HandOption phrase = phrases.get(index);
        if (phraseMode && phraseLabel != null) {
            phraseLabel.setText(phrase.title);
        }
        // The phrase's hand mode is applied without refreshing the hand mode UI; then scores are
        // cleared and a new practice result is created before the range is drawn.
        setCurrentMode(phrase.handMode);
        resetScores();
        createPracticeResult();
        int playFrom = 0;
        // A phrase with a span restricts the board to it: the start row is passed when it is above
        // 0, the row after the span end always is, and the span's first and last intervals become
        // the range. The span must have at least one interval.
        if (phrase.span != null) {
            playFrom = phrase.span.start;
            if (playFrom > 0) {
                scoreView.onRowChanged(playFrom, false);
            }
            int pos = phrase.span.end;
            scoreView.onPageChanged(pos + 1, false);
            BeatSpan span = phrase.span;
            Interval begin = span.intervals.get(0);
            List<Interval> rects = span.intervals;
            Interval end = rects.get(rects.size() - 1);
            selectRange(begin, end, span.intervals);
        }
        refreshScoreView();
        // The posted automatic selection in onRangesReady sets selectingPhrase, so only user
        // selections scroll to the phrase's first row.
        if (!selectingPhrase) {
            scoreView.scrollToRow(playFrom, true);
        }
    }

    @Override
    public void onResume() {
    }

    protected void selectRange(Interval begin, Interval end, List<Interval> rects) {
        // leftBound: the interval's index in the board's list; ratio: its onset in beats
        int firstIndex = rects.get(0).leftBound;
        // The row is passed only when the range begins after the first interval of the list. For
        // intervals with leftBound 0 to 9, a begin at 3 triggers it and a begin at 0 does not.
        int beginIndex = begin.leftBound;
        if (firstIndex < beginIndex) {
            scoreView.onRowChanged(beginIndex, false);
        }
        // The board's range is first set to the single point at the begin onset, then widened to
        // end at the onset of the end interval.
        double beginT = begin.ratio;
        ((PracticeBoard) scoreView).setRangeStart(beginT, beginT);
        double endT = end.ratio;
        ((PracticeBoard) scoreView).updateRangeStart(beginT, endT);
        // Mirrors the start check: only when the list goes past the end interval is the row after
        // it passed to the board.
        int lastIndex = rects.get(rects.size() - 1).leftBound;
        int endIndex = end.leftBound;
        if (lastIndex > endIndex) {
            scoreView.onPageChanged(endIndex + 1, false);
        }
    }

    @Override
    public void onIndexChanged(int index) {
    }

    @Override
    public void onBatchResult(BatchResult batch) {
    }

    @Override
    public void onScoreLoaded(Aligner config) {
        // A too-high minimum version only shows a warning; loading continues. The score's
        // selection mode is stored as lastHandMode before the sound download starts.
        if (config.minVersion > XSRMService.getVersionNumber()) {
            showVersionWarning();
        }
        lastHandMode = config.selectionMode;
        startScoreTask();
    }

    /**
     * Returns the first item whose a and s fields both pass the equality checks, or 0 when none
     * do; getSingBgIndex below runs the same search but returns -1 when nothing matches.
     */
    protected int getDefaultBgIndex() {
        int fitIndex = 0;
        int backgroundItemsLength = backgroundItems.size();
        for (int i = 0; i < backgroundItemsLength; i++) {
            BZ backgroundItem = backgroundItems.get(i);
            if (backgroundItem.a.equals("") && backgroundItem.s.equals("")) {
                fitIndex = i;
                break;
            }
        }

        return fitIndex;
    }

    protected int getSingBgIndex() {
        int fitIndex = -1;

        int backgroundItemsLength = backgroundItems.size();
        for (int i = 0; i < backgroundItemsLength; i++) {
            BZ backgroundItem = backgroundItems.get(i);
            if (backgroundItem.a.equals("") && backgroundItem.s.equals("")) {
                fitIndex = i;
                break;
            }
        }

        return fitIndex;
    }

    protected void startScoreTask() {
        // The task is stored in downloadTask so cancelDownload can stop it, and results come back
        // through onSuccess and onLoadFailed because this view is its listener. bookId goes in as
        // pageNumber and pieceId as index, with a page count of 1.
        ResourceDownloadTask task = new ResourceDownloadTask();
        downloadTask = task;
        task.pageNumber = bookId;
        task.index = pieceId;
        task.suffix = getSoundFileNameAppend();
        task.extension = getSoundFileSuffix();
        task.pageCount = 1;
        task.setListener(this);
        task.execute(new Void[0]);
    }

    /**
     * Together these name the lesson sound file: loadLessonAudio adds the name append after an
     * underscore when it is not empty, and maps the suffix through FileSuffixes.
     */
    protected String getSoundFileNameAppend() {
        return "";
    }

    protected String getSoundFileSuffix() {
        return "";
    }

    @Override
    public void onFinished() {
        // Hands the board's solo piece to the service before marking the vocal part loaded, so it
        // is set by the time startPractice runs.
        XSRMService.setScoreSource(scoreView.getSoloPiece());
        vocalLoaded = true;
        if (backgroundLoaded && vocalLoaded) {
            startPractice();
        }
    }

    @Override
    public void onBackgroundLoaded(boolean ready) {
        // A failed background load stops playback, returns the difficulty to 3, resets the
        // service, clears the board's playing state, row highlight and position, and then shows
        // the failure message.
        if (!ready) {
            XSRMService.setPlaying(false);
            setDifficulty(3);
            XSRMService.resetState();
            recognitionStarted = false;
            scoreView.setPlaying(false);
            scoreView.clearRowHighlight();
            scoreView.resetPosition();
            refreshLayout();
            showDownloadFailed("", "背景音乐加载失败，请退出后重试");
            return;
        }
        // A successful background load sets progress to 1.0.
        currentProgress = 1.0;
    }

    protected void setTotalPlayCount(int pagePlayCount) {

    }

    @Override
    protected boolean isDownloading() {
        // Relies on scoreView existing, which buildBody guarantees once the layout has been built.
        return super.isDownloading() || scoreView.isDownloading();
    }

    @Override
    protected void checkVersion() {
        // A service that is not ready fails at once. Without the background, the superclass check
        // runs; with both parts loaded, the board is redrawn and the anchor shown on the board's
        // message queue. With only the background loaded, nothing happens.
        if (!XSRMService.isReady()) {
            showDownloadFailed("", "识别模块启动失败");
            return;
        }
        if (!backgroundLoaded) {
            super.checkVersion();
        } else if (vocalLoaded) {
            scoreView.post(new Runnable() {
                @Override
                public void run() {
                    scoreView.redrawRows();
                    anchorView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Runs once both downloads are done. It hides the download progress, shows the score,
     * registers this view with the service, creates a fresh result and then loads the lesson
     * audio. resultsCleared is set afterwards, and the hand mode UI is updated only when the hand
     * mode button exists.
     */
    public void startPractice() {
        cancelToast();
        layoutDownload.setVisibility(View.GONE);
        anchorView.setVisibility(View.VISIBLE);
        scoreContainer.setVisibility(View.VISIBLE);
        downloading = false;
        dismissQueryDialog();
        XSRMService.setListener(this);
        createPracticeResult();
        loadLessonAudio();
        resultsCleared = true;
        if (useDefaultHand) {
            updateHandModeUi();
        }
    }

    protected void loadLessonAudio() {
        // Nothing is sent to the service unless the board reports playable ranges.
        if (scoreView.hasPlayableRanges()) {
            String nameAppend = getSoundFileNameAppend();
            // Builds folder/pieceId[_append].suffix: piece 12 with append a gives folder/12_a
            // followed by the mapped suffix, and an empty append drops the underscore as well.
            String path = getLessonFolder() + "/" + pieceId + (!nameAppend.isEmpty() ? "_" + nameAppend : "") + "."
                    + FileSuffixes.get(getSoundFileSuffix());
            PieceConfig event = scoreView.buildRawEvent(path, false, 0.0);
            rawEvent = event;
            event.autoPlay = false;
            event.loop = false;
            float tempo = (float) event.bpm;
            baseTempo = tempo;
            // The lower limit is 75% of the base tempo, truncated: 80 bpm gives 60 and 50 bpm
            // gives 37.
            minTempo = (int) (tempo * 0.75);
            // The upper tempo limit is twice the base tempo, capped at 120
            if (tempo >= 120.0F) {
                // A base of 120 or more becomes the upper limit itself, so 130 stays 130. Below
                // that, 80 doubles to 160 and is capped at 120, while 50 doubles to 100.
                maxTempo = (int) tempo;
            } else if ((maxTempo = (int) (tempo * 2.0F)) > 120) {
                maxTempo = 120;
            }
            updateTempo();
            // Zeroing the estimate fields makes the next setScoreWidth call record a fresh
            // starting point.
            etaLastProgress = 0.0;
            etaStartProgress = 0.0;
            etaLastTime = 0.0;
            etaStartTime = 0.0;
            // autoPlay and loop are cleared on the event before it reaches the service.
            XSRMService.processEvent(rawEvent);
            currentProgress = 0.0;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the service first, then releases the board's bitmaps when the board
        // exists, and drops the result delegate.
        XSRMService.removeListener(this);
        BaseBoard board = scoreView;
        if (board != null) {
            board.releaseBitmaps();
        }
        resultDelegate = null;
    }

    @Override
    protected String getTempoChangeHint() {
        return "停止播放后才能改变速度";
    }

    @Override
    public void exitPractice() {
        // After the superclass exit, the sound pool is released when present, and action 7 with
        // the play mode ordinal goes to the delegate only if practice had started.
        super.exitPractice();
        SoundPool pool = soundPool;
        if (pool != null) {
            pool.release();
        }
        if (practiceStarted) {
            XSRMPracticeResultDelegate delegate = this.resultDelegate;
            if (delegate != null) {
                delegate.onPracticeAction(7, getPlayMode().ordinal());
            }
        }
    }

    protected void resetScores() {
        // Depends on intervals from onRangesReady. Every interval is made inactive and unmarked
        // before the rows are refreshed.
        int len = intervals.size();
        for (int i = 0; i < len; i++) {
            Interval rect = intervals.get(i);
            rect.setActive(false);
            rect.marked = false;
        }
        scoreView.refreshRows(false);
    }

    @Override
    public void onPitchEvent(AudioFrame frame, double adjustedCurTime) {
        // Null frames and frames without samples are dropped, so recordedFrames holds only
        // audio-bearing frames.
        if (frame != null) {
            short[] samples = frame.samples;
            if (samples != null && samples.length > 0) {
                recordedFrames.add(frame);
            }
        }
    }

    @Override
    public void onAudioData(short[] pcm, double frameTime) {
    }

    protected void onHintDismissed() {
    }

    @Override
    protected String getPlayModeName() {
        return "ScorePracticeUnknown";
    }

    protected View addBackButton(RelativeLayout toolBarLayout1, double iconSize, double gap) {
        Settings settings = backSpec;
        double iconSize1;
        if (settings != null) {
            // With a spec, only the width scales; the height stays at iconSize.
            iconSize1 = settings.scale * iconSize;
        } else {
            iconSize1 = iconSize;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) iconSize1, (int) iconSize);
        params.leftMargin = (int) metrics.cursorX;
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        if (backButton == null) {
            backButton = new ImageView(toolBarLayout1.getContext());
            backButton.setId(R.id.img_back);
            Settings settings1 = backSpec;
            if (settings1 != null) {
                bindButtonSpec(backButton, settings1);
            } else {
                registerButtonImages(backButton, R.mipmap.lx_icon_back_nor, R.mipmap.lx_icon_back_sel, 0);
            }
            backButton.setOnClickListener(new ActionClickListener(this));
            toolBarLayout1.addView(backButton, params);
        } else {
            backButton.setLayoutParams(params);
        }
        if (backSpec != null) {
            // With a spec, the cursor moves past the wider button plus the usual gap beyond a
            // plain icon. Icon 48, gap 80 and scale 1.5 give a 72 px button and an advance of 72 +
            // 32 = 104.
            metrics.cursorX += iconSize1 + (gap - iconSize);
        } else {
            metrics.cursorX += gap;
        }
        return backButton;
    }

    protected void addTempoLayout(Activity context, double iconSize, double labelSize, LinearLayout rightButtonsLayout) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A new tempoLayout is made on each call, while layoutBase, the value text, the arrow and
        // the caption are made once and only re-laid out afterwards.
        tempoLayout = new RelativeLayout(context);

        int height = (int) iconSize;
        // The base is 5/3 of an icon wide. For a 30 px icon that is a 50 px base, with the value
        // text 5 px from its left and a 10 px arrow at 34 px.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                (int) (1.6666666666666667 * iconSize), height);
        if (layoutBase == null) {
            layoutBase = new RelativeLayout(context);
            layoutBase.setBackgroundResource(R.drawable.xs_change_tempo_newbg);
            layoutBase.setId(R.id.layoutTempo);
            layoutBase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleTempoPopup();
                }
            });
            tempoLayout.addView(layoutBase, params1);
        } else {
            layoutBase.setLayoutParams(params1);
        }

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(height, height);
        p.leftMargin = (int) (5.0 * iconSize / 30.0);
        p.addRule(RelativeLayout.CENTER_VERTICAL);

        if (tvTempoValue == null) {
            tvTempoValue = new TextView(context);
            tvTempoValue.setText("56");
            tvTempoValue.setTextSize(0, (int) (0.4666666666666667 * iconSize));
            tvTempoValue.setTextColor(Color.WHITE);
            tvTempoValue.setGravity(Gravity.CENTER);
            layoutBase.addView(tvTempoValue, p);
        } else {
            tvTempoValue.setLayoutParams(p);
        }

        int arrowSize = (int) (10.0 * iconSize / 30.0);
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(arrowSize, arrowSize);
        p2.leftMargin = (int) (iconSize * 1.1333333333333333);
        p2.addRule(RelativeLayout.CENTER_VERTICAL);
        if (ivRotateArrow == null) {
            ivRotateArrow = new ImageView(context);
            ivRotateArrow.setImageResource(R.mipmap.lianxi_btn_down);
            ivRotateArrow.setScaleType(ImageView.ScaleType.FIT_XY);
            layoutBase.addView(ivRotateArrow, p2);
        } else {
            // Clearing the animation puts the rotated arrow back to rest before it is re-laid out.
            ivRotateArrow.clearAnimation();
            ivRotateArrow.setLayoutParams(p2);
            ivRotateArrow.invalidate();
        }

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The caption is placed below the base, which is why the base is given the layoutTempo id.
        params2.addRule(RelativeLayout.BELOW, R.id.layoutTempo);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (tempoCaption == null) {
            tempoCaption = new TextView(context);
            tempoLayout.addView(tempoCaption, params2);
        } else {
            tempoCaption.setLayoutParams(params2);
        }
        tempoCaption.setText("");
        tempoCaption.setTextSize(0, (int) labelSize);
        tempoCaption.setTextColor(getResources().getColor(R.color.t_9e9a94, null));
        tempoCaption.setGravity(Gravity.CENTER_HORIZONTAL);
        // Index 0 puts the tempo control before every other right-hand button.
        rightButtonsLayout.addView(tempoLayout, 0, params);
        primaryViews.add(tempoLayout);
    }

    @Override
    public void onRecordStart(long startTime) {

    }

    @Override
    public void onAudioChunk(short[] chunks, double value) {

    }

    public void resetRecordButton() {
        // Restores the idle text, the state tag 0 and the background, then sets the status level
        // to 2.
        recordButton.setText("");
        recordButton.setTag(R.id.recog_state_key, (Integer) 0);
        recordButton.setBackgroundResource(recordBackground);
        setDifficulty(2);
    }

    @Override
    public void onPlayTime(long millis) {

    }

    protected void onRetryClick(View v) {
    }

    protected void refreshScoreView() {
        // Null-safe, so it may be called before the board exists.
        BaseBoard board = scoreView;
        if (board != null) {
            board.redrawRows();
        }
    }

    @Override
    public void onNoteEvent(Page page, boolean isError) {

    }

    @Override
    public void onTextEvent(String message) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onBegin() {

    }

    @Override
    public void onPosition(long mill) {

    }

    @Override
    public void onFrame(long mill) {

    }

    @Override
    public void onDuration(long mill) {

    }

    @Override
    public void onRecordEnd(long mill) {

    }

    @Override
    public void onTimeUpdate(int accuracy, long time) {

    }

    @Override
    public void onMeasureChanged(int playState, int recState) {

    }

    @Override
    public void onTempoChanging(int level) {

    }

    @Override
    public void onDetailResult(XSRMPracticeResult result, List<BeatEvent> notes, List<Page> pages) {

    }

    @Override
    public boolean onNoteReached(double currentTimeMs) {
        // Modes 1 and 2 always return true. Mode 3 returns false for times outside the board's
        // range; inside it, and for any other mode, the result is true only while the time is
        // below currentProgress. Example: progress 0.4 and time 0.6 give false, and a toast is
        // shown.
        int mode = countMode;
        boolean progressExceeded = true;
        if (mode != 1 && mode != 2) {
            if (mode == 3) {
                if (((PracticeBoard) scoreView).isTimeInRange(currentTimeMs)) {
                    if (!(currentTimeMs < currentProgress)) {
                        progressExceeded = false;
                    }
                    if (!progressExceeded) {
                        showToast("");
                    }
                    return progressExceeded;
                }
                return false;
            }
            if (!(currentTimeMs < currentProgress)) {
                progressExceeded = false;
            }
            if (!progressExceeded) {
                showToast("");
            }
        }
        return progressExceeded;
    }

    @Override
    public boolean onNotePosition(double timeSec, double maxMoveSec) {
        // Negative times are rejected without asking the service; recognitionStarted is set only
        // when the service accepts the position.
        if (timeSec >= 0.0 && XSRMService.advanceTo(timeSec, false)) {
            recognitionStarted = true;
            return true;
        }
        return false;
    }

    @Override
    public void setProgress(int seconds) {
        // onProgress also ends up here; the value is kept for the weighted bar in updateProgress.
        firstProgress = seconds;
        updateProgress();
    }

    @Override
    public void onProgress(int position) {
        setProgress(position);
    }

    @Override
    protected void onPlaybackPrepared() {
        // Stops the service and flushes it once playback is prepared.
        XSRMService.stopAndFlush(false);
    }

    protected void setDifficulty(int s) {
        // Repeating the current level does nothing; values other than 1 and 2 are treated as 3.
        if (s == handLevel) {
            return;
        }
        switch (s) {
            case 1:
                handLevel = 1;
                updateStatusIcon(1);
                break;
            case 2:
                handLevel = 2;
                updateStatusIcon(2);
                break;
            default:
                handLevel = 3;
                updateStatusIcon(3);
        }
    }

    protected boolean shouldAutoPlay() {
        return true;
    }

    @Override
    public void onAudioProgress(int i) {
        secondProgress = i;
        updateProgress();
    }

    private void updateProgress() {
        // Weights the two sources 70/30: 100 and 50 give 70 + 15 = 85, truncated to an int.
        int progress = (int) (firstProgress * 0.7 + secondProgress * 0.3);
        downloadProgress.setProgress(progress);
    }

    @Override
    public void setDescription(String description) {
        super.setDescription(description);
        // Hides the score while the description is shown; startPractice shows it again.
        scoreContainer.setVisibility(View.GONE);
    }

    @Override
    public void onRangesReady(List<BeatSpan> beatSpans, List<Interval> intervals) {
        this.beatSpans = beatSpans;
        phraseBreaks.clear();
        // A break lies wherever a span does not end where the next one starts
        for (int i = 0, len = this.beatSpans.size() - 1; i < len; i++) {
            BeatSpan b1 = this.beatSpans.get(i);
            BeatSpan b2 = this.beatSpans.get(i + 1);
            if (b1.end != b2.start) {
                phraseBreaks.add(b2.start);
            }
        }
        // Ranges and intervals are stored before the activity check, so resetScores has data even
        // when the activity is gone.
        this.intervals = intervals;

        Activity activity = getParentRef();
        if (activity == null) {
            return;
        }
        if (!usesPhraseMode()) {
            practiceReady = false;
            return;
        }
        practiceReady = true;
        int len = phrases.size();
        for (int i = 0; i < len; i++) {
            onPhraseIndex(i);
        }
        // Indexes outside the phrase list fall back to the first phrase.
        if (phraseIndex < 0 || phraseIndex >= phrases.size()) {
            phraseIndex = 0;
        }
        if (phraseMode) {
            double cx = phraseCenterX;
            double ty = toolbarBottom;
            double l = metrics.iconSize;
            tipPopup = new AnimatedPopup(true);
            tipPopup.view = new RelativeLayout(activity);
            clearTipsLayer();
            ScrollView scrollView = new ScrollView(activity);
            FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            tipPopup.view.addView(scrollView, scrollParams);

            RelativeLayout content = new RelativeLayout(activity);
            scrollView.addView(content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            // Each row is four icons wide, with text at 14/30 of an icon and rows 1.5 times the
            // text size. For a 48 px icon that is 192 px rows, 22 px text and 33 px row height.
            double itemWidth = 4.0 * l;
            double itemTextSize = (int) (l * 0.4666666666666667);
            double itemHeight = 1.5 * itemTextSize;
            int len2 = phrases.size();
            double hh = 0.0;
            for (int i = 0; i < len2; i++) {
                HandOption phrase = phrases.get(i);
                int index = phrase.index;
                TextView textView = new TextView(activity);
                textView.setText(phrase.title);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.rgb(146, 154, 247));
                textView.setTextSize(0, (int) itemTextSize);
                textView.setOnClickListener(new SlotClickListener(this, index));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) itemWidth,
                        (int) itemHeight);
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = (int) hh;
                content.addView(textView, layoutParams);
                hh += itemHeight;
            }
            // Visible height uses phraseCount capped at six rows; rows beyond that are reached by
            // scrolling. With phraseCount 9 and 33 px rows, the popup is 198 px high.
            int count = phraseCount;
            double h2 = itemHeight * (count > 6 ? 6 : count);
            tipPopup.view.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) itemWidth, (int) h2);
            params.leftMargin = (int) (cx - itemWidth / 2.0);
            params.topMargin = (int) ty;
            layoutRoot.addView(tipPopup.view, params);
            // Starts fully transparent before toggle is called.
            tipPopup.view.setAlpha(0.0F);
            tipPopup.toggle();
        }
        onProgressHandled(false);
        if (shouldAutoPlay()) {
            // Posted, so the first phrase is selected only after the current work on the view's
            // queue. selectingPhrase is set around the call so that showPhrase does not scroll.
            post(new Runnable() {
                @Override
                public void run() {
                    selectingPhrase = true;
                    selectPhrase(0);
                    selectingPhrase = false;
                }
            });
        }
    }

    protected void clearTipsLayer() {

    }

    protected void onProgressHandled(boolean animate) {

    }

    @Override
    protected String getCheckVerionSuffix() {
        return "json";
    }

    @Override
    protected void createPracticeResult() {
        super.createPracticeResult();
        // Stamps the play mode ordinal on every new result.
        practiceResult.play_mode = getPlayMode().ordinal();
    }

    public void setTasks(List<XSPracticeTask> tasks) {
        // Copies into a new list, so later changes to the caller's list do not affect it; the
        // tasks themselves are shared.
        this.tasks = new ArrayList<>(tasks);
    }

    public void setLessonIds(int bookId, int lessonId) {
        this.bookId = bookId;
        this.pieceId = lessonId;
        phraseCount = 1;
        // ready holds only when both ids are positive; phraseCount is reset to 1 for each lesson.
        ready = bookId > 0 && lessonId > 0;
    }

    protected boolean usesPhraseMode() {
        return false;
    }

    protected boolean allowsRecord() {
        return true;
    }

    @Override
    public void onPracticeResult(XSRMPracticeResult result) {

    }

    @Override
    public void onPause() {
    }

    protected void onKeepClick(View v) {

    }


    private void showWaitDialog(String message, double remainingSeconds) {
        Activity parentRef = getParentRef();
        if (parentRef == null) {
            return;
        }
        // The first call builds the dialog, records its start time and ignores remainingSeconds.
        // Later calls only move the time bar, using the first remaining value they see as the
        // total wait.
        if (waitDialog == null) {
            cancelToast();
            dialogTotalTime = -1.0;
            dialogDismissed = false;
            dialogStartTime = System.currentTimeMillis();
            waitDialog = new AlertDialog.Builder(parentRef).create();
            waitDialog.setCanceledOnTouchOutside(true);
            waitDialog.show();
            Window window = waitDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setContentView(R.layout.xs_dialog_light_hint);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            ((TextView) window.findViewById(R.id.tvMessageDetails)).setText(message);
            RoundCornerImageView timeLeftView = (RoundCornerImageView) window.findViewById(R.id.pbTimeLeft);
            TextView statusView = (TextView) window.findViewById(R.id.tvStatus);
            timeLeftView.setRadiusDp(6.0F);
            timeLeftView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            timeLeftView.setImageResource(R.drawable.xs_progress_foreground);
            LinearLayout topLayout = (LinearLayout) window.findViewById(R.id.layoutTop);
            // Measured with UNSPECIFIED specs, the top layout reports its natural size, which then
            // becomes the window size.
            topLayout.measure(widthSpec, heightSpec);
            int measuredWidth = topLayout.getMeasuredWidth();
            int measuredHeight = topLayout.getMeasuredHeight();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = measuredWidth;
            attributes.height = measuredHeight;
            window.setAttributes(attributes);
        } else {
            if (dialogTotalTime == -1.0) {
                dialogTotalTime = remainingSeconds;
            }
            double total = dialogTotalTime;
            // Fraction of the wait already over: a total of 40 s with 30 s remaining gives (40 -
            // 30) / 40 = 0.25.
            setLeftTimeProgress((total - remainingSeconds) / total);
        }
    }

    private void onWaitDialogDismissed() {
    }

    /** Dismisses the wait dialog, keeping it up for at least the given number of seconds. */
    private void dismissWaitDialog(int minSeconds) {
        if (waitDialog != null && !dialogDismissed) {
            setLeftTimeProgress(1.0);
            long currentTimeMillis = System.currentTimeMillis();
            long elapsed = currentTimeMillis - dialogStartTime;
            long minDuration = minSeconds * 1000;
            Activity activity = null;
            // Example: minSeconds 3 and an elapsed time of 1200 ms give an 1800 ms Timer delay,
            // after which the dismissal runs on the UI thread. Past the minimum, or without an
            // activity, it dismisses at once.
            if (elapsed <= minDuration) {
                activity = getParentRef();
            }
            if (activity != null) {
                final Activity host = activity;
                long delay = minDuration - (currentTimeMillis - dialogStartTime);
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        host.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitDialog.dismiss();
                                waitDialog = null;
                                onWaitDialogDismissed();
                            }
                        });
                    }
                }, delay);
            } else {
                waitDialog.dismiss();
                waitDialog = null;
                onWaitDialogDismissed();
            }
        }
        // Set even when there was no dialog, so later calls return early until showWaitDialog
        // builds a new one.
        dialogDismissed = true;
    }

    private void setLeftTimeProgress(double progress) {
        Window window = waitDialog.getWindow();
        // The bar width is progress times the fixed width in the timeLeft container's params: 0.25
        // of 400 px is 100 px. The container's params must be LinearLayout params and the bar's
        // params RelativeLayout params.
        double width = progress * ((LinearLayout.LayoutParams) ((RelativeLayout) window.findViewById(R.id.layoutTimeLeft))
                .getLayoutParams()).width;
        ImageView view = (RoundCornerImageView) window.findViewById(R.id.pbTimeLeft);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = (int) width;
        view.setLayoutParams(layoutParams);
    }

    protected void showHandModeGuide() {
        // Runs only once prepareLayout has created the popup; the overlay highlights guideTarget
        // with alpha 150, corner 180 and padding 20, and is shown only while an activity exists.
        BasePopupWindow popup = changeHandPopup;
        if (popup != null) {
            popup.b(guideTarget);
            guide = new GuideBuilder().setTargetView(guideTarget).setAlpha(150).setHighTargetCorner(180).setHighTargetPadding(20).createGuide();
            if (getParentRef() != null) {
                guide.show(getParentRef());
            }
        }
    }

    @Override
    protected void onDownloadReady() {
        // The score is loaded only while the vocal part is not yet loaded.
        if (!vocalLoaded) {
            scoreView.loadScoreJson();
        }
    }

    @Override
    protected boolean isTempoChangeAllowed() {
        return !isRecognizing();
    }

    @Override
    protected void updateHandModeUi() {
        // Intersects the chosen mode with the score's mode as bit masks: handMode 3 and
        // lastHandMode 2 give 2. When they share no bit, as with 1 and 2, the score's mode 2 is
        // shown. Display 1 lights the right hand icon; 2 the left hand; any other value both
        // hands.
        int display = lastHandMode;
        int common = handMode & display;
        if (common != 0) {
            display = common;
        }
        handDisplay = display;
        if (display == 1) {
            if (ssIcon != null) {
                ssIcon.setImageResource(handModeIcons[0]);
            }
            if (tvHandMode != null) {
                tvHandMode.setText("");
            }
            setViewOff(ivLeftHand);
            setViewOff(ivBothHands);
            setViewOn(ivRightHand);
        } else {
            if (display == 2) {
                if (ssIcon != null) {
                    ssIcon.setImageResource(handModeIcons[1]);
                }
                if (tvHandMode != null) {
                    tvHandMode.setText("");
                }
                setViewOn(ivLeftHand);
                setViewOff(ivBothHands);
            } else {
                if (ssIcon != null) {
                    ssIcon.setImageResource(handModeIcons[2]);
                }
                if (tvHandMode != null) {
                    tvHandMode.setText("");
                }
                setViewOff(ivLeftHand);
                setViewOn(ivBothHands);
            }
            setViewOff(ivRightHand);
        }
    }

    @Override
    protected void refreshHandMode() {
        updateHandModeUi();
        scoreView.redrawRows();
        // Shown as disabled whenever the chosen hand mode differs from the score's selection mode,
        // and as off when they match.
        if (tzEnabled) {
            ImageView icon = tzIcon;
            if (icon != null) {
                if (handMode != lastHandMode) {
                    setViewDisabled(icon);
                } else {
                    setViewOff(icon);
                }
            }
        }
    }

    protected void prepareLayout() {
        (changeHandPopup = new ChangeHandModePopup(getParentRef(), handModeIcons, this)).d(81);
        changeHandPopup.c(0);
        changeHandPopup.b(new BasePopupWindow.e() {
            @Override
            public void onDismiss() {
                guide.dismiss();
            }
        });
    }

    protected void toggleToolBar() {
        // Uses the toolbar's current height, so the toolbar must have been laid out for the
        // animation to have any range.
        final int height = toolBarLayout.getHeight();
        if (toolBarShown) {
            ValueAnimator animator = ValueAnimator.ofInt(height, 0);
            long duration = 300;
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                int last;

                {
                    last = height;
                }

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The container's top margin follows the animated value, and its height grows
                    // by the same step, keeping its bottom edge in place. With a 120 px toolbar, a
                    // step from 120 to 90 raises the top by 30 and adds 30 to the height.
                    int value = (Integer) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scoreContainer.getLayoutParams();
                    layoutParams.topMargin = value;
                    layoutParams.height += last - value;
                    scoreContainer.setLayoutParams(layoutParams);
                    last = value;
                }
            });
            // Both directions take 300 ms, matching the toolbar slide started here.
            SlideAnimator.animate(toolBarLayout, duration, 2);
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationStart(Animator animation) {}
            });
            toolBarShown = false;
        } else {
            ValueAnimator animator = ValueAnimator.ofInt(0, height);
            long duration = 300;
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                int last = 0;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scoreContainer.getLayoutParams();
                    layoutParams.topMargin = value;
                    // The reverse step: going from 0 to 30 lowers the top by 30 and takes 30 off
                    // the height.
                    layoutParams.height -= value - last;
                    scoreContainer.setLayoutParams(layoutParams);
                    last = value;
                }
            });
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationStart(Animator animation) {}
            });
            SlideAnimator.animate(toolBarLayout, duration, 3);
            toolBarShown = true;
        }
    }

    protected void onBeforeLayout() {}

    protected void updateTempo() {
        // Needs rawEvent, which loadLessonAudio sets before calling this method.
        tempo = (int) rawEvent.bpm;
    }

    protected boolean isPreviewMode() {
        return false;
    }

    protected boolean isRecognizing() {
        // True after the service has accepted a start position while it is not playing;
        // isTempoChangeAllowed blocks tempo changes in that state.
        return recognitionStarted && !XSRMService.isPlaying();
    }

    protected boolean shouldShowProgressStep() {
        return false;
    }

    protected BaseBoard createScoreView(Activity activity, RelativeLayout container, int bookId, int pieceId,
            int orientation) {
        // selectRange and onNoteReached cast the board to PracticeBoard, so any override must
        // return a PracticeBoard or a subclass.
        return new PracticeBoard(activity, container, bookId, pieceId, orientation);
    }

    @Override
    public void initMetrics(RelativeLayout layout) {
        // Service modes and flags are set after the superclass step, and the layout is built last.
        super.initMetrics(layout);
        XSRMService.setModes(getPlayMode().ordinal(), getRecogMode().ordinal());
        XSRMService.setOutputEnabled(false);
        XSRMService.enableDebug(false);
        XSRMService.setLogFlags(false, false, false);
        XSRMService.setMetronome(false);
        XSRMService.processEvent((PieceConfig) null);
        XSRMService.setRunFlags(true, true);
        buildLayout(layout);
    }

    @Override
    public void setScoreWidth(int percent, long time) {
        // The percentage becomes a ratio before anything else, so currentProgress is updated even
        // when the service is not looping and the rest is skipped.
        this.currentProgress = percent / 100.0;
        if (!XSRMService.isLooping()) {
            return;
        }
        if (this.currentProgress < minProgress) {
            showWaitDialog("", -1.0);
            return;
        }
        dismissWaitDialog(0);
        // The first sample after the minimum records the starting time and progress; later samples
        // estimate how long the rest of the download will take.
        if (etaStartTime == 0.0) {
            etaStartTime = System.currentTimeMillis() / 1000.0;
            etaStartProgress = this.currentProgress;
        } else {
            // Estimate whether the download finishes before the buffered audio runs out
            double buffered = XSRMService.getProgressRatio();
            // The audio capacity in seconds is the last position divided by the tempo value, and
            // fill is the buffered share of it, capped at 1.
            double capacity = (double) XSRMService.getLastPosition() / XSRMService.getTempoValue();
            double fill = (buffered > capacity ? capacity : buffered) / capacity;
            double now = etaLastTime = System.currentTimeMillis() / 1000.0;
            double progress = this.currentProgress;
            etaLastProgress = progress;
            double delta = progress - etaStartProgress;
            // Skips the estimate until progress has grown by at least 0.0001, which avoids
            // dividing by zero or a tiny delta.
            if (delta < 0.0001) {
                return;
            }
            // Example: start at 100 s and progress 0.2, now 110 s and 0.4. Remaining time is 10 /
            // 0.2 × 0.6 = 30 s. With a capacity of 60 and a fill of 0.25, 45 s are playable, so
            // the dialog closes after at least 3 s; with 20 s playable, a 10 s wait is shown.
            double remaining = (now - etaStartTime) / delta * (1.0 - progress);
            double playable = capacity * (1.0 - fill);
            if (playable < remaining) {
                double wait = remaining - playable;
                if (wait < 60.0) {
                    showWaitDialog(waitMessage, wait);
                } else {
                    showWaitDialog(waitMessage, -1.0);
                }
            } else {
                dismissWaitDialog(3);
            }
        }
    }

    protected void resetDisplayLabels() {
    }

    protected void replayPhrase() {
        // Replays the phrase at phraseIndex through the same path a selection takes.
        selectPhrase(phraseIndex);
    }

    protected void onHelpClick(View view) {
        flashButton(view);
        Activity parentRef = getParentRef();
        if (parentRef == null) {
            return;
        }
        // Opens the help popup with helpCallback and helpIcons; the activity must exist.
        BasePopupWindow window = new Helppopup(parentRef, helpCallback, helpIcons);
        window.d(5);
        window.v();
    }

    protected void notifyPracticeStarted() {
        // Only the first call reports action 0 with the play mode ordinal.
        if (!practiceStarted) {
            practiceStarted = true;
            XSRMPracticeResultDelegate delegate = resultDelegate;
            if (delegate != null && !delegate.onPracticeAction(0, getPlayMode().ordinal())) {}
        }
    }

    protected int getIndicatorColorResId() {
        return 0;
    }

    @Override
    protected double getDpiScale() {
        // Density over 480, capped at 1: a density of 320 gives 0.667 and 640 gives 1.0.
        double scale = metrics.density / 480.0;
        return scale > 1.0 ? 1.0 : scale;
    }

    @Override
    protected int getLandScapeSideMarginBaseSize() {
        return 36;
    }

    protected double getProgressHeightFactor() {
        return 2.5;
    }

    @Override
    protected BaseBoard getScoreView() {
        return scoreView;
    }

    protected void pausePlayback() {
        XSRMService.setPlaying(false);
    }

    protected void showKeepButtons() {
        // The same gate as in buildBody, so both icons exist whenever this runs.
        if (keepEnabled && AppConfig.debugMode) {
            keepIcon.setVisibility(View.VISIBLE);
            keepIcon.bringToFront();
            openIcon.setVisibility(View.VISIBLE);
            openIcon.bringToFront();
        }
    }

    protected void onPhraseIndex(int index) {}

    protected void onReplayClick(View view) {
        // Does nothing until both audio parts are loaded. Then the captured frames and hints are
        // cleared and a new result is created before the replay.
        if (backgroundLoaded && vocalLoaded) {
            recordedFrames.clear();
            pendingHints.clear();
            flashButton(view);
            createPracticeResult();
            if (shouldAutoPlay()) {
                replayPhrase();
            }
        }
    }

    protected void refreshLayout() {
        onProgressHandled(true);
    }

    protected void onPhraseShown(int index) {}

    protected boolean allowsRestart() {
        return true;
    }

    protected void selectPhrase(int index) {
        // The hook runs after the phrase is drawn.
        showPhrase(index);
        onPhraseShown(index);
    }

    protected void setCurrentMode(int mode) {
        // Updates the static and the instance hand mode without refreshing the UI, unlike
        // setHandMode.
        PracticeState.handMode = mode;
        handMode = mode;
    }
}
