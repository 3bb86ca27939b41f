/*
 * Builds a sheet-music viewer screen for portrait or landscape. It lays out a toolbar, back and
 * play buttons, a border and a board container, creates the score board once and afterwards only
 * lays it out again. Score data arrives through loadScore as BeatEvent items. When the state
 * reaches 2, buildScoreItems picks the intervals to show, sorts the events into mark, note and
 * highlight lists, and applies styles and practice marks to the board. Background music is
 * downloaded in startTask, its path is stored by onSuccess, and startPlayback plays it; the
 * setters for the music URL, menu and task feed the layout and startTask, which read them.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.PieceConfig;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.drawing.FrameBuffer;
import com.zennolia.xsrmservice.model.ScoringConfig;
import com.zennolia.xsrmservice.json.RM;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.ItemMetrics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 五线谱播放器视图
 */
public class ScoreViewer extends BasePracticeScreen {

    /**
     * Assigned 0 in the static initializer below rather than at the declaration.
     */
    public static final int DEFAULT_FLAG;

    /** 是否隐藏Menu */
    protected boolean noMenu;

    /** BGM播放地址 */
    protected String bgmUrl;
    /**
     * Local path of the downloaded background music, set in onResourceReady; startPlayback plays
     * only once both this and bgmUrl are non-null.
     */
    protected String soundPath;

    /**
     * Toolbar background strip, created on the first layout when noMenu is false and afterwards
     * only resized.
     */
    protected View toolbarView;

    /**
     * Time of the first landscape reading in the current run of landscape readings, or 0 when the
     * last reading was not landscape; the orientation listener uses it to require a landscape pose
     * held for over 200 ms.
     */
    protected long lastOrientationTime;
    protected OrientationEventListener oel;

    /** 练习任务 */
    protected XSPracticeTask practiceTask;

    /** 标记项目(Mark/Highlight)的列表 */
    protected List<BeatEvent> markItems = new ArrayList<BeatEvent>();
    /**
     * Filled from scoreItems by buildScoreItems: types 5 and 6 go to markItems, type 3 and short
     * type 4 to noteItems, and long type 4 and type 7 to highlightItems; all three lists are
     * cleared and refilled on every build.
     */
    protected List<BeatEvent> highlightItems = new ArrayList<BeatEvent>();
    protected List<BeatEvent> noteItems = new ArrayList<BeatEvent>();

    /**
     * 乐谱"节拍"列表
     */
    protected List<BeatEvent> scoreItems;

    static {
        DEFAULT_FLAG = 0;
    }

    /**
     * Looks up the selected interval at item.index and copies its startIndex. For types 1, 2, 4
     * and 5 it draws the interval's left and right sides into a fresh FrameBuffer, skipping null
     * sides, and reads the mark position from it. Types 1 and 2 take only x and y, type 5 also
     * takes the width, and type 4 also takes the width but shifts x left by
     * ScoringConfig.startOffset. Any other type gets only startIndex. item.index must be a valid
     * index into selectedNotes, or get throws.
     */
    private void fillItemMetrics(ItemMetrics item, List<Interval> selectedNotes) {
        Interval root = selectedNotes.get(item.index);
        item.startIndex = root.startIndex;
        FrameBuffer lb = new FrameBuffer();
        if (item.type == 1) {
            lb.reset();
            if (root.leftSide != null) root.leftSide.drawInto(lb);
            if (root.rightSide != null) root.rightSide.drawInto(lb);
            item.x = lb.getX(); item.y = lb.getY();
        }
        if (item.type == 2) {
            lb.reset();
            if (root.leftSide != null) root.leftSide.drawInto(lb);
            if (root.rightSide != null) root.rightSide.drawInto(lb);
            item.x = lb.getX(); item.y = lb.getY();
        }
        if (item.type == 5) {
            lb.reset();
            if (root.leftSide != null) root.leftSide.drawInto(lb);
            if (root.rightSide != null) root.rightSide.drawInto(lb);
            item.x = lb.getX(); item.width = lb.width; item.y = lb.getY();
        }
        if (item.type == 4) {
            lb.reset();
            if (root.leftSide != null) root.leftSide.drawInto(lb);
            if (root.rightSide != null) root.rightSide.drawInto(lb);
            item.x = lb.getX() - ScoringConfig.startOffset;
            item.width = lb.width;
            item.y = lb.getY();
        }
    }
    /**
     * 播放背景音乐
     */
    @Override
    protected void startPlayback() {
        // Playback needs both the remote URL and the downloaded file; with either one missing, a
        // null event is sent instead. The event takes its pitch range and tempo from the board's
        // solo piece and starts at frame 0 with no looping, fading or muting. The view's offsets,
        // zoom and scroll position are reset to 0.
        if (bgmUrl != null && soundPath != null) {
            Aligner gr = board.getSoloPiece();
            rawEvent = new PieceConfig();
            rawEvent.pitches[0] = gr.startPitch;
            rawEvent.pitches[1] = gr.endPitch;
            rawEvent.path = soundPath;
            rawEvent.loop = false;
            rawEvent.startFrame = 0;
            rawEvent.endFrame = 72000;
            rawEvent.bpm = gr.tempo;
            rawEvent.bufferSize = 4096;
            rawEvent.mute = false;
            rawEvent.fadeIn = false;
            rawEvent.fadeOut = false;
            offsetX = 0;
            offsetY = 0;
            zoomX = 0;
            zoomY = 0;
            XSRMService.processEvent(rawEvent);
            this.scrollPosition = 0;
        } else {
            XSRMService.processEvent(null);
        }
    }

    /**
     * Ignores taps until resourceReady is set and shows a wait message instead. After the base
     * handling, the local playing flag is flipped and the toggle button is switched on or off to
     * match; stopping calls XSRMService.resetState.
     */
    @Override
    protected void togglePlay(View v) {
        if (!resourceReady) {
            showToast("正在加载资源需耐心等待");
            return;
        }
        super.togglePlay(v);
        if (!playing) {
            playing = true;
            setViewOn(toggleButton);
            XSRMService.isPaused();
        } else {
            XSRMService.resetState();
            playing = false;
            setViewOff(toggleButton);
        }
    }

    /**
     * Places the landscape controls left to right from metrics.buttonLeft. Views that already
     * exist are reused, so repeated calls only update layout params.
     */
    @Override
    protected void layoutLandscape(boolean vBorderOnly) {

        Activity activity = getParentRef();
        if (activity == null) return;
        int width = (int)metrics.width;
        int height = (int)metrics.height;
        double noteScale = metrics.scaleX;
        double borderPadding = (metrics.scaleY + metrics.scaleX) / 2;
        double buttonTop = metrics.buttonSize;
        double topMargin = metrics.topMargin;
        double leftMargin = metrics.leftMargin;
        double rightMargin = metrics.rightMargin / 1.2;
        double bottomMargin = metrics.bottomMargin;
        double mainPadding = metrics.mainPadding / 1.2;
        metrics.cursorX = metrics.buttonLeft;
        double buttonWidth = metrics.buttonStep;
        double restMargin = metrics.restMargin;
        // staffHeight is a static on ScoreBaseView, shared by every score view, and takes the
        // button size before any shrinking below.
        ScoreBaseView.staffHeight = buttonTop;
        double offsetY = 0;
        metrics.buttonScale = 1.0;

        RelativeLayout.LayoutParams params;

        // If fewer than 7.5 button steps fit across the usable width, every button shrinks by the
        // same ratio and half the freed height is added above them. Example: available 600 and
        // buttonWidth 100 give 6 steps, so ratio is 600 / 7.5 / 100 = 0.8; a buttonTop of 100
        // becomes 80, topMargin and offsetY each grow by 10, and metrics.buttonScale records 0.8.
        double available = width - (leftMargin * 2) - restMargin;
        if (available / buttonWidth < 7.5) {
            double ratio = available / 7.5 / buttonWidth;
            double oldButtonTop = buttonTop;
            buttonWidth *= ratio;
            buttonTop *= ratio;
            metrics.buttonScale = ratio;
            topMargin += (oldButtonTop - buttonTop) / 2;
            offsetY = (oldButtonTop - buttonTop) / 2;
        }

        // bottomY is where the score area starts: below the buttons plus two bottom margins, or
        // right at topMargin when noMenu is set, in which case no toolbar view is created or
        // resized.
        double bottomY = topMargin + buttonTop + offsetY + bottomMargin + bottomMargin;
        if (noMenu) {
            bottomY = topMargin;
        } else {
            params = new RelativeLayout.LayoutParams((int)metrics.width, (int)bottomY);
            if (toolbarView == null) {
                toolbarView = new View(activity);
                toolbarView.setBackgroundResource(R.color.sdk_toolbar_bg);
                layoutRoot.addView(toolbarView, params);
            } else {
                toolbarView.setLayoutParams(params);
            }
        }
        metrics.cursorX -= buttonWidth;
        metrics.cursorX += buttonWidth;
        // The back button is square, buttonTop on each side, and sits at the cursor position; with
        // noMenu it keeps its place in the layout but is made invisible.
        params = new RelativeLayout.LayoutParams((int)buttonTop, (int)buttonTop);
        params.leftMargin = (int)metrics.cursorX;
        params.topMargin = (int)topMargin;
        if (backButton == null) {
            this.backButton = new ImageView(activity);
            this.registerButtonImages(this.backButton, R.mipmap.lx_icon_back_nor, R.mipmap.lx_icon_back_sel, 0);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScoreViewer.this.flashButton(v);
                }
            });
            layoutRoot.addView(backButton, params);
        } else {
            backButton.setLayoutParams(params);
        }
        if (noMenu) {
            backButton.setVisibility(View.INVISIBLE);
        }
        // The play toggle exists only when a background music URL was set, and sits one button
        // step right of the back button; startTask later relies on it being present.
        if (bgmUrl != null) {
            metrics.cursorX += buttonWidth;
            params = new RelativeLayout.LayoutParams((int)buttonTop, (int)buttonTop);
            params.leftMargin = (int)metrics.cursorX;
            params.topMargin = (int)topMargin;
            if (toggleButton == null) {
                toggleButton = new ImageView(activity);
                this.bindButtonSpec(toggleButton, settings);
                toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ScoreViewer.this.togglePlay(v);
                    }
                });
                layoutRoot.addView(toggleButton, params);
            } else {
                toggleButton.setLayoutParams(params);
            }
        }
        // The border spans the width between the side margins and everything below bottomY, and it
        // is added invisible.
        params = new RelativeLayout.LayoutParams((int)(width - (leftMargin * 2)), (int)(height - bottomY));
        params.leftMargin = (int)leftMargin;
        params.topMargin = (int)bottomY;
        if (borderView == null) {
            borderView = new View(activity);
            Drawable d = ContextCompat.getDrawable(activity, this.getScoreBoarderColorResId());
            if (d != null) {
                borderView.setBackground(d);
            }
            layoutRoot.addView(borderView, params);
            borderView.setVisibility(View.INVISIBLE);
        } else {
            borderView.setLayoutParams(params);
        }
        // noteSize scales with the button size (buttonTop / 15, so 6 for a 90 px button).
        // Multiplied by borderPadding, it insets the board container inside the border on the
        // left, right and top. The container starts GONE.
        double noteSize = (buttonTop / 15);
        params = new RelativeLayout.LayoutParams((int)(width - (leftMargin * 2) - (noteSize * 2) * borderPadding),
                (int)(height - bottomY - (noteSize * borderPadding)));
        params.leftMargin = (int)(leftMargin + (noteSize * borderPadding));
        params.topMargin = (int)(bottomY + (noteSize * borderPadding));
        if (boardContainer == null) {
            boardContainer = new RelativeLayout(activity);
            layoutRoot.addView(boardContainer, params);
            boardContainer.setVisibility(View.GONE);
        } else {
            boardContainer.setLayoutParams(params);
        }
        // noteScale is stored in a static on ScoreBaseView, shared by all score views, and is set
        // before the board below is created or laid out again.
        ScoreBaseView.noteScale = noteScale;
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The board is created only once, through createScoreBoard, and gets its owner and
        // indicator settings at that time; later layouts only update its params, orientation and
        // metrics. refreshBoard, layoutSegments and refreshControls run on every layout.
        if (board == null) {
            board = createScoreBoard(activity, boardContainer, bookId, pieceId, orientation);
            board.setOrientation(orientation);
            board.setIndicatorColorResId(getIndicatorColorResId());
            boardContainer.addView(board, params);
            board.owner = this;
            board.setIndicatorSytle(2);
        } else {
            board.setLayoutParams(params);
            board.setOrientation(orientation);
            board.relayout(boardContainer, metrics);
        }
        refreshBoard();
        layoutSegments(restMargin, ((buttonTop / 2.5) * borderPadding), mainPadding, rightMargin);
        refreshControls();
    }

    /**
     * Portrait version of layoutLandscape, with a lower threshold of 5 button steps and a border
     * that leaves a band as tall as bottomY at the bottom as well as at the top.
     */
    protected void layoutPortrait() {
        Activity activity = getParentRef();
        if (activity == null) return;
        int width = (int)metrics.width;
        int height = (int)metrics.height;
        double noteScale = metrics.scaleX;
        double borderPadding = metrics.scaleY;
        double buttonTop = metrics.buttonSize;
        double topMargin = metrics.topMargin;
        double leftMargin = metrics.leftMargin;
        double rightMargin = metrics.rightMargin;
        double bottomMargin = metrics.bottomMargin;
        double mainPadding = metrics.mainPadding;
        double bw = metrics.buttonLeft;
        double buttonWidth = metrics.buttonStep;
        RelativeLayout.LayoutParams params;
        metrics.buttonScale = 1.0;

        // available counts one extra button step minus one button size. Example: width 500,
        // leftMargin 20, buttonWidth 100 and buttonTop 90 give 470, so 4.7 steps fit; ratio is 470
        // / 5 / 100 = 0.94, buttonTop becomes 84.6, and topMargin rises by 2.7.
        double available = width - (leftMargin * 2) + buttonWidth - buttonTop;
        if (available / buttonWidth < 5) {
            double ratio = available / 5 / buttonWidth;
            double oldButtonTop = buttonTop;
            buttonWidth *= ratio;
            buttonTop *= ratio;
            metrics.buttonScale = ratio;
            topMargin += (oldButtonTop - buttonTop) / 2;
        }

        // bw moves back one step here and forward one step again in params.leftMargin, so the back
        // button sits at metrics.buttonLeft.
        bw -= buttonWidth;
        double bottomY = topMargin + buttonTop + bottomMargin + bottomMargin;
        if (noMenu) {
            bottomY = topMargin;
        } else {
            params = new RelativeLayout.LayoutParams((int)metrics.width, (int)bottomY);
            if (toolbarView == null) {
                toolbarView = new View(activity);
                toolbarView.setBackgroundResource(R.color.sdk_toolbar_bg);
                layoutRoot.addView(toolbarView, params);
            } else {
                toolbarView.setLayoutParams(params);
            }
        }
        params = new RelativeLayout.LayoutParams((int)buttonTop, (int)buttonTop);
        params.leftMargin = (int)(bw + buttonWidth);
        params.topMargin = (int)(topMargin);
        if (backButton == null) {
            this.backButton = new ImageView(activity);
            this.registerButtonImages(this.backButton, R.mipmap.lx_icon_back_nor, R.mipmap.lx_icon_back_sel, 0);
            backButton.setOnClickListener(new BackClickListener(this));
            layoutRoot.addView(backButton, params);
        } else {
            backButton.setLayoutParams(params);
        }
        if (noMenu) {
            backButton.setVisibility(View.INVISIBLE);
        }
        if (bgmUrl != null) {
            this.metrics.cursorX = bw + buttonWidth + buttonWidth;
            params = new RelativeLayout.LayoutParams((int)buttonTop, (int)buttonTop);
            params.leftMargin = (int)metrics.cursorX;
            params.topMargin = (int)topMargin;
            if (toggleButton == null) {
                toggleButton = new ImageView(activity);
                this.bindButtonSpec(toggleButton, settings);
                toggleButton.setOnClickListener(new PlayClickListener(this));
                layoutRoot.addView(toggleButton, params);
            } else {
                toggleButton.setLayoutParams(params);
            }
        }
        // The border height subtracts bottomY twice, leaving an empty band below the score as tall
        // as the top area.
        params = new RelativeLayout.LayoutParams((int)(width - (leftMargin * 2)), (int)(height - bottomY * 2));
        params.leftMargin = (int)leftMargin;
        params.topMargin = (int)bottomY;
        if (borderView == null) {
            borderView = new View(activity);
            Drawable d = ContextCompat.getDrawable(activity, this.getScoreBoarderColorResId());
            if (d != null) {
                borderView.setBackground(d);
            }
            layoutRoot.addView(borderView, params);
            borderView.setVisibility(View.INVISIBLE);
        } else {
            borderView.setLayoutParams(params);
        }
        // Unlike landscape, the horizontal inset uses noteScale and the vertical inset uses
        // borderPadding (metrics.scaleY), and the container height subtracts the vertical inset
        // twice.
        double noteSize = (buttonTop / 15);
        params = new RelativeLayout.LayoutParams((int)(width - (leftMargin * 2) - (noteSize * 2) * noteScale),
                (int)(height - bottomY * 2 - (noteSize * 2) * borderPadding));
        params.leftMargin = (int)(leftMargin + (noteSize * noteScale));
        params.topMargin = (int)(bottomY + (noteSize * borderPadding));
        if (boardContainer == null) {
            boardContainer = new RelativeLayout(activity);
            layoutRoot.addView(boardContainer, params);
            boardContainer.setVisibility(View.GONE);
        } else {
            boardContainer.setLayoutParams(params);
        }
        ScoreBaseView.noteScale = noteScale;
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        if (board == null) {
            board = createScoreBoard(activity, boardContainer, bookId, pieceId, orientation);
            board.setOrientation(orientation);
            board.setIndicatorColorResId(getIndicatorColorResId());
            boardContainer.addView(board, params);
            board.owner = this;
            board.setIndicatorSytle(2);
        } else {
            board.setLayoutParams(params);
            board.setOrientation(orientation);
            board.relayout(boardContainer, metrics);
        }
        refreshBoard();
        // Portrait passes three button sizes and 48 scaled by noteScale to layoutSegments, where
        // landscape passes restMargin and a value derived from buttonTop.
        layoutSegments(buttonTop * 3, (48 * noteScale), mainPadding, rightMargin);
        refreshControls();
    }

    /**
     * Returns true here, so createContainer shows its orientation error dialogs only if a subclass
     * overrides this.
     */
    protected boolean isSupportedOrientation() {
        return true;
    }

    @Override
    protected int getScoreBoarderColorResId() {
        return R.drawable.xs_score_viewer_score_border;
    }

    @Override
    protected int getMtvDownloadingTextColor() {
        return Color.BLACK;
    }

    /**
     * Pauses, swaps the stored width and height, lays everything out again, then rebuilds the
     * layout. createContainer gets null here, so it only works on an existing layoutRoot and does
     * nothing if none has been made yet.
     */
    @Override
    public void swapBoardSize() {
        this.onPause();
        double bkvalue = metrics.width;
        metrics.width = metrics.height;
        metrics.height = bkvalue;
        relayoutAll();
        createContainer(null);
    }

    /**
     * The first call needs a non-null boardLayout, into which a full-size layoutRoot (the one
     * PracticeView's metrics pass made, without its padding) with the background drawable is
     * added; later calls may pass null and reuse layoutRoot. Orientation 2
     * selects the landscape layout, and any other value selects the portrait one.
     */
    @Override
    protected void createContainer(RelativeLayout boardLayout) {
        Activity activity = getParentRef();
        if (activity == null) return;
        if (layoutRoot != null || boardLayout != null) {
            if (layoutRoot == null || layoutRoot.getParent() == null) {
                // PracticeView's metrics pass may have made the root already; it is added here.
                if (layoutRoot == null) {
                    layoutRoot = new RelativeLayout(activity);
                }
                layoutRoot.setPadding(0, 0, 0, 0);
                Drawable d = ContextCompat.getDrawable(activity, getBackgroundColorResId());
                if (d != null) {
                    layoutRoot.setBackground(d);
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                boardLayout.addView(layoutRoot, params);
            }
            if (orientation == 2) {
                if (isSupportedOrientation()) {
                    layoutLandscape(getBuildBasicOnly());
                    return;
                }
                showErrorDialog("屏幕模式错误", "当前模式不支持横屏");
            } else {
                if (isSupportedOrientation()) {
                    getBuildBasicOnly();
                    layoutPortrait();
                    return;
                }
                showErrorDialog("屏幕模式错误", "当前模式不支持竖屏");
            }
        }
    }

    /**
     * Sets the play toggle's icon resources, starts a device orientation listener, and puts the
     * service in non-repeating, unpaused mode.
     */
    public ScoreViewer(Activity activity) {
        super(activity);
        this.suspended = false;
        this.autoHide = false;
        this.settings = new Settings();
        this.settings.startIndex = R.mipmap.sdk_icon_st;
        this.settings.endIndex = R.mipmap.sdk_icon_tz;
        this.settings.selectedIndex = R.mipmap.sdk_icon_st_dis;
        // 监听设备方向
        oel = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Angles within 15 degrees of 90 or 270 count as landscape. A first landscape
                // reading records its time. A later landscape reading more than 200 ms after it
                // unlocks full-sensor rotation and disables the listener, while readings within
                // 200 ms return without changing the stored time. Any non-landscape reading resets
                // the time to 0, so the pose must be held. Example: landscape at 1000, 1100 and
                // 1250 ms unlocks at 1250 ms, but a portrait reading at 1100 ms would restart the
                // wait.
                boolean landscapeOri = (orientation >= 255 && orientation <= 285) ||
                        (orientation >= 75 && orientation <= 105);
                long bt = 0;
                if (landscapeOri) {
                    if (ScoreViewer.this.lastOrientationTime != 0) {
                        if (System.currentTimeMillis() - ScoreViewer.this.lastOrientationTime > 200) {
                            if (ScoreViewer.this.isSupportedOrientation()) {
                                Activity activity = getParentRef();
                                if (activity != null)
                                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                            }
                            this.disable(); // 设置一次就好了
                        }
                        return;
                    }
                    bt = System.currentTimeMillis();
                }
                ScoreViewer.this.lastOrientationTime = bt;
            }
        };
        oel.enable(); // 注册监听
        XSRMService.setRepeatMode(false, 100);
        XSRMService.setPaused(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        oel.disable(); // 注销监听
    }

    /**
     * Seeking, pausing and restarting are all turned off for this viewer.
     */
    @Override
    protected boolean allowsSeek() {
        return false;
    }

    @Override
    protected boolean allowsPause() {
        return false;
    }

    @Override
    protected boolean allowsRestart() {
        return false;
    }

    @Override
    protected XSServiceEnums.PerformMode getPlayMode() {
        return XSServiceEnums.PerformMode.SCORE_VIEWER;
    }

    @Override
    protected String getPlayModeName() {
        return "ScoreViewer";
    }

    /**
     * Before the board is built, the static default score width is set to a twentieth of the
     * screen width (54 for 1080). The PracticeBoard is made without labels or click
     * handling and shares this screen's drawing handler.
     */
    @Override
    protected BaseBoard createScoreBoard(Activity activity,
            RelativeLayout layout, int columns, int instr, int orientation) {
        ScoreBaseView.defaultScoreWidth = (int)(metrics.width / 20);
        PracticeBoard sb = new PracticeBoard(activity, layout, columns,
                instr, orientation);
        sb.setNeedsCreateLabel(false);
        sb.setBoardClickable(false);
        sb.setDrawingHandler(this.drawingHandler);
        return sb;
    }

    @Override
    public void onSuccess(final String postfix, String soundUrl,
            String contentType) {
        // Only the download whose suffix matches the sound file suffix stores its path and starts
        // playback; other resources get only the base handling.
        super.onSuccess(postfix, soundUrl, contentType);
        if (postfix.equals(getSoundFileSuffix())) {
            soundPath = downloadTask.filePath;
            startPlayback();
        }
    }

    /**
     * 加载乐谱数据
     * @param data 乐谱数据
     * @param hand_mode 手模式
     */
    public void loadScore(List<RM> data, int hand_mode) {
        // scoreItems is cleared first, so null or empty data leaves it null and onStateChanged
        // then skips buildScoreItems; handMode is updated only when data is non-null.
        this.scoreItems = null;
        if (data == null) {
            return;
        }
        handMode = hand_mode;
        int count = data.size();
        if (count <= 0) {
            return;
        }
        this.scoreItems = new ArrayList<BeatEvent>();
        for (int i = 0; i < count; i++) {
            // Each RM entry maps field for field onto a BeatEvent: t to type, b1 and b2 to the two
            // positions, d1 to span and d2 to offset. The rm and lm lists are copied into hash
            // sets, which drops duplicates; when a list is missing, its set field is not assigned
            // here.
            RM src = data.get(i);
            BeatEvent dst = new BeatEvent();
            dst.type = src.t;
            dst.position = src.b1;
            dst.altPosition = src.b2;
            dst.span = src.d1;
            dst.offset = src.d2;
            if (src.rm != null) {
                dst.removedSet = new HashSet<>(src.rm);
            }
            if (src.lm != null) {
                dst.extraSet = new HashSet<>(src.lm);
            }
            this.scoreItems.add(dst);
        }
    }

    @Override
    protected boolean shouldShowEditMode() {
        return false;
    }

    /**
     * Only state 2 does any work. If the board takes the drawing stage, playback starts;
     * otherwise the controls are refreshed. Either way the score is rebuilt when data has been
     * loaded. board must already exist.
     */
    @Override
    public void onStateChanged(int state) {
        if (board.onDrawStage(state)) {
            if (state != 2)
                return;
            startPlayback();
            if (scoreItems == null)
                return;
        } else {
            if (state != 2)
                return;
            refreshControls();
            if (scoreItems == null)
                return;
        }
        buildScoreItems();
    }

    @Override
    protected void hideToggle() {
        this.setViewOff(this.toggleButton);
    }

    /**
     * The music download runs only when a bgm URL is set and the user code is known and not
     * "unknown". The file goes into a subdirectory named by the user code, and this screen listens
     * for the result. In every other case the base task runs. toggleButton is used here, so a
     * layout with bgmUrl set must already have created it.
     */
    @Override
    protected void startTask() {
        boolean started = false;
        if (bgmUrl != null) {
            String userCode = XSRMService.getUserCode();
            if (userCode != null && !userCode.equals("unknown")) {
                downloadTask = new DownloadTask();
                downloadTask.url = this.bgmUrl;
                downloadTask.extension = this.getSoundFileSuffix();
                downloadTask.subDirectory = userCode;
                downloadTask.setListener(this);
                downloadTask.execute();
                this.toggleButton.setVisibility(View.VISIBLE);
                started = true;
            } else {
                this.toggleButton.setVisibility(View.INVISIBLE);
            }
        }
        if (!started)
            super.startTask();
    }

    /**
     * 构建乐谱播放项目
     */
    protected void buildScoreItems() {
        ((PracticeBoard)board).clearAllMarks();
        // Chooses the intervals to style. With a task that has a selection, start_index is raised
        // to 0 if negative, and end_index falls back to the last interval when it is 0 or less or
        // past the end (for size 10, an end_index of 0 or 12 gives 9); only intervals with ids for
        // the task's hand mode are kept. Without a selection, the task's hand mode still filters
        // all intervals, and without a task any interval with ids is kept.
        this.selectedNotes = new ArrayList<Interval>();
        if (this.practiceTask != null) {
            if (this.practiceTask.has_selection) {
                int si = this.practiceTask.start_index;
                if (si < 0) si = 0;
                int ei = this.practiceTask.end_index;
                if (ei <= 0 || ei >= this.intervals.size()) ei = this.intervals.size() - 1;
                for (; si <= ei; si++) {
                    Interval ghm = this.intervals.get(si);
                    if (ghm.hasIdsOn(this.practiceTask.hand_mode)) this.selectedNotes.add(ghm);
                }
            } else {  // select all items
                int count = this.intervals.size();
                for (int i = 0; i < count; i++) {
                    Interval ghm = this.intervals.get(i);
                    if (ghm.hasIdsOn(this.practiceTask.hand_mode)) this.selectedNotes.add(ghm);
                }
            }
        } else {  // select all items
            int count = this.intervals.size();
            for (int i = 0; i < count; i++) {
                Interval ghm = this.intervals.get(i);
                if (ghm.hasIds()) this.selectedNotes.add(ghm);
            }
        }
        // Sorts the events by type. For type 4 the duration is offset, or span when offset is 0
        // and span is above 3; up to 500 it is styled as a note, and above that as a highlight.
        // Example: offset 0 and span 800 give 800, a highlight; offset 0 and span 2 give 0, a
        // note. Other types are dropped.
        List<BeatEvent> items = this.scoreItems;
        this.markItems.clear();
        this.highlightItems.clear();
        this.noteItems.clear();
        int arrayLen = items.size();
        for (int i = 0; i < arrayLen; i++) {
            BeatEvent bg = items.get(i);
            List<BeatEvent> list;
            if (bg.type == 6 || bg.type == 5) {
                list = this.markItems;
            } else if (bg.type == 3) {
                list = this.noteItems;
            } else if (bg.type == 4) {
                int dur = bg.offset;
                if (dur == 0 && bg.span > 3) dur = bg.span;
                if (dur <= 500) {
                    list = this.noteItems;
                } else {
                    list = this.highlightItems;
                }
            } else if (bg.type == 7) {
                list = this.highlightItems;
            } else {
                continue;
            }
            list.add(bg);
        }
        items = this.scoreItems;
        List<Interval> notes = this.selectedNotes;
        // Type 1 and type 2 events set the styled range as positions into selectedNotes, and the
        // last event of each type wins. The end is clamped to the last selected note, and the
        // defaults cover all selected notes.
        int startPos1 = 0, endPos1 = notes.size() - 1;
        arrayLen = items.size();
        for (int i = 0; i < arrayLen; i++) {
            BeatEvent bg = items.get(i);
            if (bg.type == 1) {
                startPos1 = bg.getPosition();
            } else if (bg.type == 2) {
                endPos1 = bg.getPosition();
                if (endPos1 >= notes.size()) endPos1 = notes.size() - 1;
            }
        }
        // With a task selection, the range start is marked only when its first row is above 0, and
        // the selection is applied from the first to the last note of the range across all
        // intervals.
        if (this.practiceTask != null && this.practiceTask.has_selection) {
            Interval fileNote1 = notes.get(startPos1);
            Interval fileNote2 = notes.get(endPos1);
            int begin = fileNote1.startIndex;
            int end2 = fileNote2.startIndex;
            if (begin > 0) markRangeStart(begin);
            this.applySelection(fileNote1, fileNote2, this.intervals);
        }
        // Every note in the range is first styled normal for the current hand mode; the marks,
        // notes and highlights below then restyle single positions on top of that.
        for (int i = startPos1; i <= endPos1; i++) {
            Interval fileNote = notes.get(i);
            fileNote.findIndexInRange(true, ScorePracticeView.STYLE_NORMAL, this.handMode);
            fileNote.addIdsTo(null);
        }
        // Mark positions index into selectedNotes, so a position past its end throws. Type 5 marks
        // the note's range for the hand mode, and type 6 marks it using the event's removed and
        // extra sets.
        arrayLen = this.markItems.size();
        for (int i = 0; i < arrayLen; i++) {
            BeatEvent bg = this.markItems.get(i);
            Interval fileNote = notes.get(bg.getPosition());
            if (bg.type == 5)
                fileNote.findIndexInRange(true, ScorePracticeView.STYLE_MARKED, this.handMode);
            else
                fileNote.findIndexInSets(true, ScorePracticeView.STYLE_MARKED, bg.removedSet, bg.extraSet);
            fileNote.addIdsTo(null);
        }
        // Short type 4 events and type 3 events restyle their note as normal, through findIndexFor
        // and findIndex respectively.
        arrayLen = this.noteItems.size();
        for (int i = 0; i < arrayLen; i++) {
            BeatEvent bg = this.noteItems.get(i);
            if (bg.type == 4) {
                Interval fileNote = notes.get(bg.getPosition());
                fileNote.findIndexFor(ScorePracticeView.STYLE_NORMAL, true, this.handMode);
            } else if (bg.type == 3) {
                Interval fileNote = notes.get(bg.getPosition());
                fileNote.findIndex(ScorePracticeView.STYLE_NORMAL, true, this.handMode);
            }
        }
        // Highlights become practice marks on the board, which must be a PracticeBoard. Long type
        // 4 events take their level from span, forced into 1 to 3, so anything above 3 or at most
        // 0 becomes 3; type 7 events pass span through unchanged.
        PracticeBoard sb = (PracticeBoard)board;
        arrayLen = this.highlightItems.size();
        for (int i = 0; i < arrayLen; i++) {
            BeatEvent bg = this.highlightItems.get(i);
            if (bg.type == 4) {
                int index = bg.getPosition();
                ItemMetrics iem = new ItemMetrics(5);
                iem.mode = 1;
                iem.index = index;
                iem.level = bg.span;
                if (iem.level > 3 || iem.level <= 0) iem.level = 3;
                this.fillItemMetrics(iem, notes);
                sb.showPracticeMark(iem);
            } else if (bg.type == 7) {
                int index = bg.getPosition();
                ItemMetrics iem = new ItemMetrics(4);
                iem.mode = 1;
                iem.index = index;
                iem.level = bg.span;
                this.fillItemMetrics(iem, notes);
                sb.showPracticeMark(iem);
            }
        }
        // With a task, the marked rows are refreshed. Without one, every row from the first
        // selected note's startIndex to the last one's is selected; for example, 3 to 7 selects
        // rows 3, 4, 5, 6 and 7. This path reads notes.get(0), so it needs at least one selected
        // note.
        if (this.practiceTask != null) {
            this.refreshMarkedRows();
        } else {
            {
                Interval hmBegin = notes.get(0);
                Interval hmEnd = notes.get(notes.size() - 1);
                int begin = hmBegin.startIndex;
                int end = hmEnd.startIndex;
                for (; begin <= end; begin++) this.board.selectRow(begin);
            }
        }
    }

    @Override
    protected void closeBoard() {

    }

    /**
     * Back leaves the practice screen directly.
     */
    @Override
    public void onBackPressed() {
        this.exitPractice();
    }

    /**
     * A non-null URL always turns the menu back on, so setNoMenu must be called afterwards to hide
     * it; both are read by the layout methods.
     */
    public void setBgmURL(String bgmURL) {
        this.bgmUrl = bgmURL;
        if (bgmURL != null) this.noMenu = false;
    }

    public void setNoMenu(boolean noMenu) {
        this.noMenu = noMenu;
    }

    /**
     * The task's hand mode also becomes the screen's handMode, replacing any value set earlier by
     * loadScore; a null task keeps the current handMode.
     */
    public void setPracticeTask(XSPracticeTask task) {
        this.practiceTask = task;
        if (task != null) this.handMode = task.hand_mode;
    }
}
