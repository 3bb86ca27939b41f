/*
 * Configures a practice screen on top of BasePracticeView. The constructor fills in image pairs
 * for the back, tempo, reset and play buttons, the tempo popup's theme and the progress bar style,
 * and turns on only the tempo feature. The tempo popup is built on first use, wired to listeners
 * that hold this view, and shown again on later calls. createDrawer sets two static layout values
 * before building a PracticeBoard, so they also apply to every PracticeMarkView made afterwards.
 * The remaining overrides return fixed values or route button presses, exit and task counts into
 * base-class state.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.PieceConfig;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.holy.popupdialog.ChangeTempoSelectorPopup;
import com.zennolia.xsrmservice.holy.popupdialog.SelectModleStuPopup;
import com.zennolia.xsrmservice.ui.callback.ModeSelectListener;

public class TempoPracticeView extends ScorePracticeView2 {
    TextView tempoValueText;
    ChangeTempoSelectorPopup tempoPopup;
    protected int imageTag;


    public TempoPracticeView(Activity activity) {
        super(activity);

        // Each Settings holds a pair of image resources, in startIndex and endIndex, for one
        // button.
        backSpec = new Settings();
        backSpec.startIndex = R.mipmap.lx_icon_back_nor;
        backSpec.endIndex = R.mipmap.lx_icon_back_sel;

        tempoSpec = new Settings();
        tempoSpec.startIndex = R.mipmap.sdk_icon_ks;
        tempoSpec.endIndex = R.mipmap.sdk_icon_zt;
        tempoSpec.scale = 1.6666666666666667;

        resetSpec = new Settings();
        resetSpec.startIndex = R.mipmap.sdk_icon_cz_nor;
        resetSpec.endIndex = R.mipmap.sdk_icon_cz_sel;

        playSpec = new Settings();
        playSpec.startIndex = R.mipmap.sdk_icon_jpq_nor;
        playSpec.endIndex = R.mipmap.sdk_icon_jpq_sel;

        // showTempoPopup reads this theme. Because it is always set here, the hard-coded fallbacks
        // in that method are not used unless popupTheme is cleared later.
        popupTheme = new PlayCountState();
        popupTheme.backgroundRes = R.drawable.xs_change_tempo_21janbg;
        popupTheme.themeColor = getResources().getColor(R.color.sdk_theme_main_color, null);
        popupTheme.hintImageRes = R.mipmap.sdk_img_ts_h;

        popupTheme.subtractSettings = new Settings();
        popupTheme.subtractSettings.startIndex = R.mipmap.sdk_btn_subtract_nor;
        popupTheme.subtractSettings.endIndex = R.mipmap.sdk_btn_subtract_sel;

        popupTheme.tempoBgRes = R.drawable.xs_tempo_21janbg;
        popupTheme.textColor = getResources().getColor(R.color.sdk_theme_main_color, null);

        popupTheme.addSettings = new Settings();
        popupTheme.addSettings.startIndex = R.mipmap.sdk_btn_plus_nor;
        popupTheme.addSettings.endIndex = R.mipmap.sdk_btn_plus_sel;

        progressStyle = new IntTriple();
        progressStyle.first = R.drawable.xs_progress_21janbg;
        progressStyle.second = R.drawable.xs_progress_21janfg;
        // third is a plain opaque ARGB color, unlike the drawable ids in first and second.
        progressStyle.third = Color.argb(255, 0x9e, 0x9a, 0x94);

        // Only the tempo feature is switched on; variant, extra and share stay off, and the tempo
        // hint is not shown.
        useDefaultHand = false;
        syncTempoText = true;
        variantEnabled = false;
        extraEnabled = false;
        shareEnabled = false;

        showTempoHint = false;
    }

    @Override
    protected void confirmExitPractice() {
        if (player.isPlaying())
            playLessonAudio();

        String tempStr = "是否确认退出练习？";
        // Practice time is recorded before the dialog appears, so it is recorded whether the user
        // confirms or cancels.
        recordPracticeTime(-1, false);
        showQueryDialog(tempStr + "",
                true,
                "取消",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissQueryDialog();
                    }
                },
                "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before exitPractice runs.
                        dismissQueryDialog();
                        exitPractice();
                    }
                });
    }

    @Override
    protected void showModeSelector() {
        ModeSelectListener stlReplay = new ModeSelectListener() {
            @Override
            public void onModeSelected(int mode) {
                // Only modes 3 and 4 trigger a mode change; other selections are ignored.
                if(3 == mode || 4 == mode){
                    onModeChanged();
                }
            }
        };

        SelectModleStuPopup popup = new SelectModleStuPopup(getContext());
        popup.setModeList(modeList);
        // Any imageTag other than 1, including the default 0, clears the tag.
        if (1 == imageTag) {
            popup.setImageTagged(true);
        }else {
            popup.setImageTagged(false);
        }

        popup.d(Gravity.CENTER);
        popup.setModeSelectListener(stlReplay);
        popup.v();
    }

    @Override
    protected void toggleTempoPopup() {
        // While recording is locked, the tempo cannot be changed: a toast is shown and nothing
        // else happens.
        if (isRecordLocked()) {
            showToast("停止播放后方可调整速度");
            return;
        }

        // The popup is built once and reused; if getParentRef returns null, nothing is built on
        // this call.
        if (tempoPopup == null) {
            Context popupContext = getParentRef();
            if (popupContext != null) {
                tempoPopup = new ChangeTempoSelectorPopup(popupContext);
                int modeImage = R.mipmap.sdk_img_ts_h;
                int modeBg = R.drawable.xs_tempo_21janbg;
                int buttonColor = Color.parseColor("#FF844D");
                // The theme's image, color and background replace the fallback values above.
                if (popupTheme != null) {
                    modeImage = popupTheme.hintImageRes;
                    buttonColor = popupTheme.textColor;
                    modeBg = popupTheme.tempoBgRes;
                }

                tempoPopup.setHintImage(modeImage);
                tempoPopup.setTempoBackground(popupContext.getDrawable(modeBg), buttonColor);

                // The plus and minus buttons each get click, long-click and touch listeners that
                // hold this view as their owner.
                tempoPopup.setPlusButtonListeners(new ControlClickListener(this), new RecordLongClickListener(this), new RecordTouchListener(this));
                tempoPopup.setMinusButtonListeners(new ModeClickListener(this), new PanelLongClickListener(this), new PracticeTouchListener(this));
                tempoValueText = tempoPopup.getTempoText();
                tempoPopup.c(0);
                // Shows the current tempo at once; tvTempo points at the same TextView, so
                // base-class updates through tvTempo appear in the popup.
                tempoValueText.setText(String.valueOf(tempo));
                tempoPopup.d(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                tvTempo = tempoValueText;

                ivPlus = tempoPopup.getPlusButton();
                ivSubtract = tempoPopup.getMinusButton();
                bindButtonSpec(ivPlus, popupTheme.addSettings);
                bindButtonSpec(ivSubtract, popupTheme.subtractSettings);

                // Tempo changes and dismissal are reported back through listeners that hold this
                // view.
                tempoPopup.tempoChangeListener = new TempoSelectorListener(this);

                tempoPopup.b(new PopupDismissListener(TempoPracticeView.this));
            }
        }

        if (tempoPopup != null) {
            tempoPopup.b(layoutBase);
        }
    }

    @Override
    public void loadSoloPiece() {
        // Base loading runs first, then the score view's loaded solo piece is applied.
        super.loadSoloPiece();
        applySoloPiece(scoreView.getSoloPiece());
    }

    @Override
    protected BaseBoard createScoreView(Activity parentActivity, RelativeLayout rootLayout, int x, int y, int width) {
        // Both values are static and are set before the board is constructed. The score width
        // becomes a truncated fortieth of metrics.width (1200 gives 30), and a ratio of 1.0 makes
        // PracticeMarkView indicators one full note head wide with no offset.
        ScoreBaseView.defaultScoreWidth = (int) (metrics.width / 40.0);
        PracticeMarkView.indicatorWidthRatio = 1.0;
        PracticeBoard drawer = new PracticeBoard(parentActivity, rootLayout, x, y, width);
        drawer.setDrawingHandler(drawingHandler);
        return drawer;
    }

    @Override
    protected void processEvent(PieceConfig score) {
        // Every score handed to this screen is disabled.
        score.enabled = false;
    }

    @Override
    protected void resetPractice() {
        // Clears the segment and zeroes the played count, then refreshes the count text so it
        // shows the new count.
        restartPractice(null);
        playedCount = 0;
        updateCountText();
    }

    @Override
    protected void onPracticeButton(View v) {
        // Refused while looping playback runs; otherwise the action goes to resultDelegate with
        // the fixed codes 6 and 3.
        if (XSRMService.isLooping()) {
            showToast("请先停止播放");
        } else {
            resultDelegate.onPracticeAction(6, 3);
        }
    }

    @Override
    protected void setPlayingState(boolean playing) {
        setPlaybackActive(playing);
    }

    @Override
    protected double getMinTempoFactor() {
        return 0.5;
    }

    @Override
    protected int getBackgroundColorResId() {
        return R.drawable.xs_ai_bg;
    }

    /**
     * The border uses the same drawable as the background.
     */
    @Override
    protected int getScoreBoarderColorResId() {
        return R.drawable.xs_ai_bg;
    }

    @Override
    protected int getIndicatorColorResId() {
        return R.drawable.xs_indicator_bar_21jan;
    }

    @Override
    protected int getMtvDownloadingTextColor() {
        // Opaque black as a raw ARGB int, not a resource id.
        return 0xff000000;
    }

    @Override
    protected double getProgressMarginFactor() {
        return 0.0;
    }

    @Override
    protected XSServiceEnums.PerformMode getPlayMode() {
        return XSServiceEnums.PerformMode.SCORE_PLAY_SVG_21JAN;
    }

    @Override
    protected String getPlayModeName() {
        return "ScorePlaySvg21Jan";
    }

    @Override
    protected boolean isFixedLayout() {
        return true;
    }

    @Override
    protected boolean isPracticeLocked() {
        return false;
    }

    @Override
    protected void refreshPlayButton() {
        super.refreshPlayButton();
        // After the base refresh, the view is switched on or off depending on whether a sound file
        // exists.
        if (hasSoundFile) {
            setViewOn(null);
        } else {
            setViewOff(null);
        }
    }

    @Override
    protected double getMaxHeightFactor() {
        return 9.333;
    }

    @Override
    protected double getMinHeightFactor() {
        return 7;
    }

    @Override
    protected void scaleTrack() {
        // Track height ends up as 2.4 unit heights; for example, unitHeight 20 gives 48.
        metrics.trackHeight = 3.0 * metrics.unitHeight;
        metrics.trackHeight *= 0.8;
    }

    public void setTasks(XSPracticeTask task) {
        int totalCount =  task.total_count;
        // The local playedCount shadows the field, hence the this. prefix; the total is stored
        // both directly and through setTotalPlayCount.
        int playedCount = task.practiced_count;
        this.playedCount = playedCount;
        this.totalPlayCount = totalCount;

        this.setTotalPlayCount(totalCount);
        this.setScoreWidth(0, 0L);
    }

    public void setImageTag(int imageTag) {
        this.imageTag = imageTag;
    }

}
