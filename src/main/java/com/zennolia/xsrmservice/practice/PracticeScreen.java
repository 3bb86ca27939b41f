/*
 * Runs note-by-note practice: it turns beat spans into selectable phrase and hand options, walks
 * the intervals of the chosen phrase one at a time, lights the expected keys and advances when
 * recognition results show those keys played. selectPhrase feeds loadPhrase and startPhrase, which
 * reset currentIndex and call prepareNote and showNoteAt. onBatchResult records each result in
 * noteHistory, checks it through matchPieces against expectedPieces inside a sample window, and
 * hands a completed note to advanceOrFinish. advanceOrFinish releases board pieces and either
 * moves to the next interval or ends the phrase with a next-phrase countdown or a finish dialog.
 * Spoken prompts come from a SoundPool and mute the service while they play.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolia.xsrmservice.AppConfig;
import com.zennolia.xsrmservice.AudioConstants;
import com.zennolia.xsrmservice.BatchResult;
import com.zennolia.xsrmservice.KeyResult;
import com.zennolia.xsrmservice.NoteEvent;
import com.zennolia.xsrmservice.NoteHistory;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.common.PracticeState;
import com.zennolia.xsrmservice.holy.guide.GuideBuilder;
import com.zennolia.xsrmservice.holy.guide.GuideOverlay;
import com.zennolia.xsrmservice.holy.hview.NewKeyBoardView;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.SelectHandModePopup;
import com.zennolia.xsrmservice.holy.popupdialog.SelectHandModeTipPopup;
import com.zennolia.xsrmservice.pitch2.CodeTable;
import com.zennolia.xsrmservice.pitch2.MatcherConfig;
import com.zennolia.xsrmservice.pitch2.PitchDetector;
import com.zennolia.xsrmservice.pitch2.RecogEngine;
import com.zennolia.xsrmservice.drawing.FrameBuffer;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.AudioFrame;
import com.zennolia.xsrmservice.score.BeatSpan;
import com.zennolia.xsrmservice.score.Defaults;
import com.zennolia.xsrmservice.score.HandOption;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.LayoutUtil;
import com.zennolia.xsrmservice.ui.anim.AnimUtil;
import com.zennolia.xsrmservice.ui.handitem.HandModeItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import pl.droidsonroids.gif.GifImageView;

public class PracticeScreen extends BasePracticeScreen{
    /**
     * Sound that playPrompt plays first. handModeListener and showFirstPhrase set it to either a
     * numbered voice prompt or the "next_all_yj" sound.
     */
    int currentSoundId ;
    /**
     * Sound that playPrompt plays once currentSoundId has run for its duration. A value of -1
     * means there is no second sound, and audio is unmuted straight after the first.
     */
    int pendingSoundId;
    /**
     * 当前练习音的索引（针对当前视图）
     */
    protected int currentIndex = 0;
    /**
     * 每个key的音符事件记录
     */
    protected NoteHistory noteHistory = new NoteHistory();
    /**
     * 最近一次匹配到的事件时间戳，匹配起点
     */
    protected long lastEventTime = 0;
    /**
     * 双手共有的音符
     */
    protected Set<Integer> commonPieces = new HashSet<>();
    /**
     * 音符匹配窗口大小。时间戳单位，随采样率变化
     */
    protected int windowSamples = (int)(AudioConstants.sampleRate()*2000.0 /48000.0 +1.0);

    /**
     * Interval whose indicator is visible. showNoteAt uses it to hide the previous indicator
     * before showing the next one.
     */
    protected Interval currentNote = null;
    /**
     * One-shot timer that showNoteAt starts only while recognizing. It runs a NoteTimeoutTask 5 s
     * after a note is shown unless cancelHintTimer stops it first.
     */
    protected Timer hintTimer;
    protected CodeTable noteMatcher = new CodeTable();
    /**
     * Set once showModeSelector has built the popup. showGuide only touches popupHolder.popup
     * after this is true.
     */
    boolean popupShown = false;
    /**
     * One HandModeItem per entry of phraseGroups, rebuilt each time showModeSelector runs.
     */
    protected List<HandModeItem> popupItems = new ArrayList<>();
    /**
     * Filled in a fixed order by loadSoundEffects. The pos from the hand-mode popup indexes
     * straight into this list.
     */
    protected List<Integer> voiceSoundIds = new ArrayList<>();//声音ID列表


    /**
     * Pixel height used both for the NewKeyBoardView and for its layout params.
     */
    protected int keyboardHeight = 140;

    /**
     * Created only when showSkipButton is true, so it stays null otherwise.
     */
    private TextView skipButton;

    /**
     * 当前的提示动画
     */
    protected GifImageView tipGif;
    /**
     * Keys still required for the current interval. prepareNote fills it from the enabled sides,
     * and a partial match in onBatchResult removes the keys already played.
     */
    protected Set<Integer> expectedPieces = new HashSet<>();
    /**
     * Keys matched while handling the latest recognition result. It is shared by all matchPieces
     * calls made for that result.
     */
    protected Set<Integer> matchedPieces = new HashSet<>();
    /**
     * Holds the result that completed the last note. It is set to null after any result that
     * leaves the note unfinished, so only a result that directly follows a completion is tested by
     * isFalseStart.
     */
    protected BatchResult lastResult;//用于检测错误起奏
    protected boolean showSkipButton = true;

    protected static final int HIGHLIGHT_COLOR = Color.rgb(245, 208, 24);
    /**
     * Created by showGuide. The popup's dismiss listener hides it.
     */
    GuideOverlay guideOverlay;

    /**
     * Title that replayPhrase passes back into showHandModeTip.
     */
    String currentPhraseName;

    /**
     * Holds -1 until a mode sound has been chosen. It is left unchanged when a title names no
     * hand.
     */
    int  modeSoundId=-1;

    /**
     * A touch counts as a tap unless an ACTION_MOVE reports vertical movement. It is reset to true
     * on every ACTION_UP.
     */
    boolean tapPending = true;
    float touchDownX = 0.0F;
    float touchDownY = 0.0F;

    protected PitchDetector recognizer;

    // ---------------- 乐句、音符与界面 (the note-learning screens' own members) ----------------
    /** 乐句/手的选项, 最后一项为整曲 (buildPhraseList) */
    protected List<HandOption> phraseList = new ArrayList<>();
    /** 乐句标题 -> [右手, 左手, 双手] 选项, 供选择弹窗使用 */
    protected Map<String, List<HandOption>> phraseGroups = new LinkedHashMap<>();
    /** 当前乐句要弹的音符 */
    protected List<Interval> noteList = new ArrayList<>();
    /** 画板报告的乐句 */
    protected List<BeatSpan> beatSpans = new ArrayList<>();
    /** 键盘上高亮的键 */
    protected Set<Integer> highlightPieces = new HashSet<>();
    /** 左右手/双手的提示音 */
    protected Map<String, Integer> modeSounds = new LinkedHashMap<>();
    /** 本乐句录到的音频帧 (saveRecording) */
    protected List<AudioFrame> recordedSounds = new ArrayList<>();
    protected NoteTipHelper tipHelper = new NoteTipHelper();
    protected boolean debugLog;
    protected List<String> debugLines = new ArrayList<>();
    /** Holds the hand-mode popup once showModeSelector has built it. */
    protected PopupHolder popupHolder = new PopupHolder();

    protected LinearLayout toolBarLayout;
    protected TextView titleView;
    protected ImageView arrowIcon;
    protected ImageView modeIcon;
    protected TextView modeLabel;
    protected RelativeLayout keyboardContainer;
    /** The keyboard's container, slid away by hideTipGif. */
    protected View bottomBar;
    protected View guideLayout;
    protected View bottomView;
    /** The skip button is moved to the left of this view once laid out. */
    protected View referenceView;
    /** Range tools (supportsRange): the range button, its panel, and the normal-mode toolbar. */
    protected ImageView selectRangeButton;
    protected View rangeModeView;
    protected View rangeModePanel;
    protected View defaultModeView;

    protected int backgroundRes;
    protected int selectedHand = 3;
    protected int selectionMode = 0;
    protected int subMode = 0;
    protected int currentMode = 3;
    protected int recognizeState;
    protected int status;
    protected int state;
    protected int stage;
    protected int dialogState;
    protected boolean dialogShown;
    protected boolean hidden;
    protected boolean tipEnabled = true;

    protected boolean showToolbar = true;
    protected boolean showPhraseSelector = true;
    protected boolean showPlayButton = true;
    protected boolean showHandMode = true;
    protected boolean drawBackground = true;
    protected boolean useGuide = true;
    protected boolean enableTouch = true;
    protected boolean enableAudio = true;
    protected boolean enableRecord = true;
    protected boolean enableReplay = true;

    protected static class PopupHolder {
        public SelectHandModePopup popup;
    }

    /**
     * Lays the screen out in the activity's layout: a toolbar (phrase title with its arrow, the
     * mode icon, the range button when supported, the back button), the score board, the
     * keyboard with the skip button, and the screen's side controls; then loads the prompts.
     */
    @Override
    protected void createContainer(RelativeLayout parent) {
        super.createContainer(parent);
        Activity activity = getParentRef();
        if (activity == null || layoutRoot == null) {
            return;
        }
        if (drawBackground && backgroundRes != 0) {
            layoutRoot.setBackgroundResource(backgroundRes);
        }
        int width = (int) metrics.width;
        int height = (int) metrics.height;
        int button = (int) Math.max(metrics.buttonSize, 48);

        toolBarLayout = new LinearLayout(activity);
        toolBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        toolBarLayout.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, button);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutRoot.addView(toolBarLayout, barParams);
        // 右侧按钮栏 (ScorePracticeView 的 rightButtonsLayout): 本界面没有右侧按钮, 它只标出右缘, 侧边控件排在其左
        View rightButtons = new View(activity);
        rightButtons.setId(R.id.ll_h_right_btns);
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(0, 0);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutRoot.addView(rightButtons, rightParams);

        backButton = new ImageView(activity);
        registerButtonImages(backButton, R.mipmap.lx_icon_back_nor, R.mipmap.lx_icon_back_sel, R.mipmap.lx_icon_back_nor);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPressedEffect(v);
                confirmExitPractice();
            }
        });
        toolBarLayout.addView(backButton, new LinearLayout.LayoutParams(button, button));

        LinearLayout phraseSelector = new LinearLayout(activity);
        phraseSelector.setOrientation(LinearLayout.HORIZONTAL);
        phraseSelector.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        phraseSelector.addView(titleView);
        arrowIcon = new ImageView(activity);
        arrowIcon.setImageResource(R.mipmap.lx_icon_down_x);
        phraseSelector.addView(arrowIcon, new LinearLayout.LayoutParams(button / 2, button / 2));
        phraseSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPracticeClick(v);
            }
        });
        phraseSelector.setVisibility(showPhraseSelector ? View.VISIBLE : View.GONE);
        toolBarLayout.addView(phraseSelector, new LinearLayout.LayoutParams(
                (int) (button * getPhraseSelectorWidth()), button));
        anchorView = phraseSelector;
        defaultModeView = phraseSelector;

        modeIcon = new ImageView(activity);
        modeIcon.setImageResource(R.mipmap.lx_icon_biaozhun_sel);
        modeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModeSelectPopup();
            }
        });
        toolBarLayout.addView(modeIcon, new LinearLayout.LayoutParams(button, button));
        modeLabel = new TextView(activity);
        modeLabel.setText("标准模式");
        modeLabel.setTextColor(Color.WHITE);
        toolBarLayout.addView(modeLabel);

        if (supportsRange()) {
            LinearLayout panel = new LinearLayout(activity);
            selectRangeButton = new ImageView(activity);
            registerButtonImages(selectRangeButton, R.mipmap.sdk_icon_fd, R.mipmap.sdk_icon_fda, R.mipmap.sdk_icon_fd);
            selectRangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectRangeClick(v);
                }
            });
            panel.addView(selectRangeButton, new LinearLayout.LayoutParams(button, button));
            toolBarLayout.addView(panel);
            rangeModeView = selectRangeButton;
            rangeModePanel = panel;
        }
        referenceView = toolBarLayout;

        // 乐谱画板: 工具栏与键盘之间
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
                Math.max(height - button - keyboardHeight, 1));
        params.topMargin = button;
        if (boardContainer == null) {
            boardContainer = new RelativeLayout(activity);
            layoutRoot.addView(boardContainer, params);
        }
        if (board == null) {
            board = createScoreBoard(activity, boardContainer, bookId, pieceId, orientation);
            boardContainer.addView(board, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        setupKeyboard(width, metrics.scale);
        bottomBar = keyboardContainer;
        initSideControls(metrics, button);
        initSoundPool();
        if (enableTouch) {
            setupTouchListener();
        }
    }

    @Override
    public void onRangesReady(List<BeatSpan> segments, List<Interval> intervals) {
        beatSpans = segments;
    }

    /**
     * State 2: the board has built the score; the session starts and the phrases are offered.
     */
    @Override
    protected void onStateChanged(int state) {
        if (state == 2) {
            onReady();
            onScoreReady();
        }
    }

    /**
     * Builds the phrase options, fills their notes, builds the hand-mode popup (which announces
     * the first phrase) and starts the phrase the screen was opened at.
     */
    protected void onScoreReady() {
        if (!buildPhraseList()) {
            return;
        }
        fillPhraseNotes();
        showModeSelector();
        if (shouldShowGuide() && useGuide) {
            showGuide();
        }
        selectPhrase(phraseIndex < phraseList.size() ? phraseIndex : 0);
    }

    /**
     * The notes of each option: its phrase's intervals that the option's hands play, or every
     * interval of the board for the whole piece.
     */
    protected void fillPhraseNotes() {
        for (HandOption option : phraseList) {
            option.fillNotes(option.span != null ? option.span.intervals : intervals);
        }
    }

    /**
     * Listens to the recognition service and opens a new practice result.
     */
    protected void beginSession() {
        resetService();
        XSRMService.setListener(this);
        createPracticeResult();
    }

    /**
     * Prepares the chosen option before it starts: its hands become the screen's hand mode.
     */
    protected void loadPhrase(int index) {
        if (index < 0 || index >= phraseList.size()) {
            return;
        }
        HandOption option = phraseList.get(index);
        handMode = option.handMode;
        onHandChanged(handMode);
        if (titleView != null) {
            titleView.setText(option.title);
        }
    }

    protected void onHandChanged(int hand) {
        PracticeState.currentHand = hand;
    }

    protected boolean needsRecognition() {
        return enableAudio;
    }

    /** Starts the current option again, from its first note. */
    protected void prepareStart() {
        selectPhrase(phraseIndex);
    }

    protected void resumePractice() {
        XSRMService.setPaused(false);
    }

    protected void resetPractice(View v) {
        selectPhrase(phraseIndex);
    }

    protected void pausePlayback() {
        player.pause();
    }

    protected void refreshViews() {
        if (titleView != null && phraseIndex >= 0 && phraseIndex < phraseList.size()) {
            titleView.setText(phraseList.get(phraseIndex).title);
        }
        refreshCurrentNote();
    }

    protected void onStartClick(View v) {
        showPressedEffect(v);
    }

    /** The phrase title: opens or closes the hand-mode popup. */
    protected void onPracticeClick(View v) {
        if (canSwitchPhrase()) {
            showGuide();
        }
    }

    protected void onPracticeStopped() {
        setStatus(3);
    }

    protected void onSelectRangeClick(View v) {
    }

    protected void setSelectionMode(int mode) {
        selectionMode = mode;
    }

    protected void showModeSelectPopup() {
        showStandardDiffPopup();
    }

    protected void showStandardDiffPopup() {
    }

    /** 显示模式: 3 乐谱, 4 图片 (the mode popup's display choice). */
    protected void switchDisplayMode() {
        currentMode = currentMode == 3 ? 4 : 3;
    }

    protected void notifyPracticeAction() {
    }

    protected void resetService() {
    }

    protected boolean canSwitchPhrase() {
        return true;
    }

    protected boolean shouldShowGuide() {
        return false;
    }

    protected boolean supportsAi() {
        return false;
    }

    protected boolean supportsRange() {
        return false;
    }

    protected double getPhraseSelectorWidth() {
        return 4;
    }

    protected void initSideControls(BoardMetrics metrics, double settingBtnSize) {
    }

    /** A tip shown for time ms. */
    protected void showTimedTip(String text, int time) {
        showModeTip(text, time, 0);
    }

    protected void showModeTip(String text, int time, int bgShape) {
        Activity parent = getParentRef();
        if (parent != null) {
            new SelectHandModeTipPopup(parent, time, text, bgShape, false).d(Gravity.CENTER).a(false).c(0).v();
        }
    }

    protected void showHint(String text, int time) {
        Activity parent = getParentRef();
        if (parent != null) {
            Toast.makeText(parent, text, time > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    /** 识别状态: 1 识别中, 2 已停止 */
    protected void setRecognizeState(int state) {
        recognizeState = state;
    }

    /** 结果状态: 1 收到识别结果, 3 识别已停止 */
    protected void setStatus(int status) {
        this.status = status;
    }

    /** 对话框阶段: 2 完成对话框, 3 练习中 */
    protected void setState(int state) {
        this.state = state;
    }

    protected void updateStage(int stage) {
        this.stage = stage;
    }

    protected void setDialogState(int state, boolean shown) {
        dialogState = state;
        dialogShown = shown;
    }

    protected void setSubMode(int mode) {
        subMode = mode;
    }

    /** 录下识别时的音频帧, 供保存测试用例 */
    @Override
    public void onPitchEvent(AudioFrame frame, double time) {
        if (enableRecord) {
            recordedSounds.add(frame);
        }
    }

    /**
     * Any running recognition is stopped first, so old audio cannot match against the new score.
     * The board is then reloaded and the current phrase is restarted from its first interval. The
     * notes taken here come straight from phraseList without going through applyNoteFilter.
     */
    protected void loadScore(String score) {
        if (XSRMService.isRecognizingState()) {
            XSRMService.stopAndFlush(false);
            setStatus(3);
        }
        XSRMService.setScoreSource(loadCaseScore(score, false));
        AppConfig.testMode = true;
        board.loadScoreJson();
        noteList = phraseList.get(phraseIndex).note;
        int index = phraseIndex;
        loadPhrase(index);
        startPhrase(index);
        XSRMService.setLabel(score);
    }

    protected void startPhrase(int phraseIndexry) {
        phraseIndex = phraseIndexry;
        currentIndex = 0;
        prepareNote(currentIndex);
        showNoteAt(currentIndex);
        noteHistory.clear();
        lastEventTime = 0;
        if (AppConfig.debugMode)
            XSRMService.setLogFlags(true, false,false);
        else
            XSRMService.setLogFlags(false, false,false);

        //如果不启用识别的就不需要检查了
        if (this.needsRecognition()){
            if(!XSRMService.hasScore()) {
                showErrorDialog("意外错误", "启动识别失败，可能是无法开启录音");
            }else {
                notifyStart();
            }
        }
    }

    /**
     * The hint timer and the next-phrase countdown are cancelled first, so neither a pending
     * NoteTimeoutTask nor the countdown runs against released views. Setting callback to null
     * stops advanceOrFinish from submitting a result after teardown.
     */
    @Override
    public void onDestroy() {
        cancelHintTimer();
        cancelCountdown(this);
        XSRMService.removeListener(this);

        if (board != null){
            board.releaseBitmaps();
        }
        resultDelegate = null;
        if(XSRMService.isReady()) {
            tipHelper.showTip(getContext());
        }
    }


    /**
     * Starts the phrase at the given index. recordedSounds is cleared so saveRecording only covers
     * this phrase. lastResult is set to null so the first result is never treated as a false
     * start.
     */
    @Override
    protected void selectPhrase(int phraseIndex) {
        if(recordedSounds.size() > 0) {
            recordedSounds.clear();
        }
        if (phraseList == null) {
            return;
        }
        if (phraseList.size() == 0) {
            return;
        }
        HandOption option = phraseList.get(phraseIndex);
        // 应用声音过滤和缩进
        noteList = applyNoteFilter(option.note);
        // Expected length is 3 s per interval, so 12 intervals give 36000 ms.
        PracticeView.pieceLengthMs=noteList.size()*3*1000;
        lastResult = null;
        if(XSRMService.isReady()) {
            tipHelper.reset();
            XSRMService.setVolume(1.0f / tipHelper.ratio);
            // Uses the parameter, not the field. The tip shows for indices 2, 5, 8 and so on,
            // because (2 + 1) % 3 == 0.
            if((phraseIndex+1)%3==0) {
                tipHelper.showTip(getContext());
            }
        }

        loadPhrase(phraseIndex); // 通知实现类准备
        startPhrase(phraseIndex);
    }

    /**
     * Moves the indicator and highlights to the interval at index. It does not touch
     * expectedPieces, which is why refreshCurrentNote can redraw without losing a partial match.
     * Bit 1 of handMode selects leftSide and bit 2 selects rightSide.
     */
    protected void showNoteAt(int index) {
        if (noteList == null) return;
        // past the last note (a phrase played through while the hand-mode tip showed) none is shown
        if (noteList.size() <= index) return;

        Interval spn = noteList.get(index);

        if (currentNote != null) {
            ScoreBaseView old = this.board.rows.get(currentNote.startIndex);
            old.setIndicatorVisible(false);
        }
        ScoreBaseView view = board.rows.get( spn.startIndex);

        // Both sides apply into one reset FrameBuffer, so the indicator position reflects
        // whichever sides the interval has.
        FrameBuffer frame = new FrameBuffer();
        frame.reset();
        if(spn.leftSide!=null) {
            spn.leftSide.drawInto(frame);
        }
        if( spn.rightSide!=null) {
            spn.rightSide.drawInto(frame);
        }
        view.positionIndicator(frame.position);//这里会依赖左右手来决定位置
        view.setIndicatorVisible(true);

        board.scrollToRow(spn.startIndex,false);

        currentNote = spn;

        // 高亮琴键
        highlightPieces.clear();
        // Left-side ids also go into skippedPieces and right-side ids into markedPieces. Both are
        // added to without being cleared here.
        if((this.handMode & 1) != 0 && spn.leftSide!=null) {
            if(spn.leftSide.isValid()) {
                highlightPieces.addAll(spn.leftSide.ids);
                skippedIndices.addAll(spn.leftSide.ids);
            }
        }
        if((this.handMode & 2) != 0 && spn.rightSide!=null) {
            if(spn.rightSide.isValid()){
                highlightPieces.addAll(spn.rightSide.ids);
                markedIndices.addAll(spn.rightSide.ids);
            }
        }
        keyboardView.setHighlight(highlightPieces,null);

        // 重置之前的提示动画
        cancelHintTimer();
        if(board!=null){
            ScoreBaseView sbv = board.rows.get(spn.startIndex);
            sbv.cancelAnimation();
            this.tipGif.setVisibility(View.INVISIBLE);
        }

        // The timer is started only while recognizing. advanceOrFinish and the next showNoteAt
        // both cancel it before the 5000 ms run out.
        if( XSRMService.isRecognizingState()) {
            hintTimer = new Timer();
            NoteTimeoutTask timerTask = new NoteTimeoutTask(this, spn);

            hintTimer.schedule(timerTask, 5000L);
        }
    }
    /**
     * The content view is set after show(), because the dialog window is replaced only once it
     * exists. A transparent ColorDrawable(0) lets the layout supply the visible background.
     * Touching outside closes the dialog only in debug mode.
     */
    protected void showFinishDialog( ){
        updateStage(2);
        Activity parent = getParentRef();
        if(parent==null) return;

        AlertDialog dialog = new AlertDialog.Builder(parent).create();
        dialog.setCanceledOnTouchOutside(AppConfig.debugMode);
        // 打开对话框
        dialog.show();
        // 获取Window对象
        Window window = dialog.getWindow();

        // 让系统背景变透明
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setContentView(R.layout.xs_dialog_finish_one_phrase);

        Button retryButton = window.findViewById(R.id.xs_btnTryAgain);
        Button exitButton = window.findViewById(R.id.xs_btnExit);

        scaleDialogButtons(window, new Button[]{retryButton, exitButton});

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Retry starts again from the first entry of phraseList, not from the phrase just
                // finished.
                phraseIndex = 0;
                selectPhrase(0);
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                exitPractice();
            }
        });
    }
    protected int countdownSeconds;
    protected Timer countdownTimer;
    /**
     * 显示下一句对话框
     */
    protected void showNextPhraseDialog( ){
        Activity parent = getParentRef();
        if(parent==null) return;
        this.setScoreSrollable(true);
        AlertDialog dialog = new AlertDialog.Builder(parent).create();
        dialog.setCanceledOnTouchOutside(AppConfig.debugMode);
        // 打开对话框
        dialog.show();
        // 获取Window对象
        Window window = dialog.getWindow();

        // 让系统背景变透明
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setContentView(R.layout.xs_dialog_next_phrase);

        Button retryButton = window.findViewById(R.id.xs_btnTryAgain);
        Button nextButton = window.findViewById(R.id.xs_btnNextPhrase);

        scaleDialogButtons(window, new Button[]{retryButton, nextButton});

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountdown(PracticeScreen.this);
                dialog.dismiss();
                selectPhrase(phraseIndex);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountdown(PracticeScreen.this);
                dialog.dismiss();
                selectPhrase(phraseIndex + 1);
            }
        });
        // First tick after 1000 ms, then one per second. From 3 the label shows 2, then 1, and the
        // third tick reaches 0 and advances, about 3 s after showing.
        countdownSeconds = 3;
        countdownTimer = new Timer();
        countdownTimer.schedule(new CountdownTask(this, dialog, nextButton), 1000L, 1000L);
    }
    /**
     * Static, so CountdownTick can call it. It does nothing once countdownTimer is null, so
     * repeated calls are harmless.
     */
    static void cancelCountdown(PracticeScreen screen) {
        if (screen.countdownTimer != null) {
            screen.countdownTimer.cancel();
            screen.countdownTimer = null;
        }
    }

    /**
     * 在时间窗口内为期望的音寻找匹配的音符事件
     * @param trackedPieces 本次参与匹配的音
     * @param noteHistory 音符事件记录
     * @param allowDup 不做标记的音，可为 null
     * @param currentIndex 当前练习音的索引
     * @param expected 期望的音
     * @param matched 收集匹配到的音
     * @return 参与匹配的期望音是否全部匹配
     */
    private boolean matchPieces(Set<Integer> trackedPieces,final NoteHistory noteHistory,Set<Integer> allowDup,int currentIndex,Set<Integer> expected,Set<Integer> matched) {
        HashSet<Integer> candidates = new HashSet<>(expected);
        candidates.retainAll(trackedPieces);
        long minTime = 0;
        for(Integer piece:candidates) {
            List<NoteEvent> pitch = noteHistory.eventsFor(piece);
            if (pitch == null || pitch.size() == 0) {
                continue;
            }
            // When the service is not ready, lower piece numbers need more events: piece 40 needs
            // 3, piece 50 needs 2 and piece 60 needs 1.
            if (!XSRMService.isReady()) {
                // 低音区需要更多的事件才算数
                int threshold = piece < 46 ? 3 : (piece < 58 ? 2 : 1);
                if (pitch.size() < threshold) {
                    continue;
                }
            }
            NoteEvent earliest = pitch.get(0);
            //看看是否超时
            boolean expired = lastEventTime - earliest.time > windowSamples;
            boolean used;
            // If the history reports a peak for this piece at currentIndex, the earliest event is
            // rejected only when it is both recorded at that time and expired. Otherwise being
            // recorded at that time alone rejects it.
            if (noteHistory.hasPeakAt(piece, currentIndex)) {
                used = noteHistory.hasEventAt(piece, earliest.time) && expired;
            } else {
                used = noteHistory.hasEventAt(piece, earliest.time);
            }
            if (used || expired) {
                continue;
            }
            //找到最早的时间
            if (allowDup == null || !allowDup.contains(piece)) {
                noteHistory.markEvent(piece, earliest.time, currentIndex);
                if (minTime == 0 || earliest.time < minTime)
                    minTime = earliest.time;
            }
            matched.add(piece);
        }
        // If only unmarked pieces matched, minTime is still 0 and lastEventTime goes back to 0.
        // That makes the next match's window start fresh.
        if(matched.size()>0){
            lastEventTime = minTime;
        }
        return candidates.equals(matched);
    }

    /**
     * Clears the finished interval from the board and moves on. Every index, from findIndexInRange
     * plus the interval's own ids, is translated through the aligner. The root startIndex is left
     * out of the loop and appended last, so it is always released after its dependants. Active
     * sides for the enabled hands are switched off before any release.
     */
    private void advanceOrFinish(Interval spn,int order) {
        cancelHintTimer();
        Set<Integer> toDelete = new HashSet<>();
        int firstIndex = spn.findIndexInRange(true, order, handMode);
        if (firstIndex != -1) {
            toDelete.add(firstIndex);
        }
        spn.addIdsTo(toDelete);

        Aligner aligner = board.getSoloPiece();
        List<Integer> translated = new ArrayList<>();
        for (Integer piece : toDelete) {
            int pieceIndex = aligner.toPiece(piece.intValue());
            if (pieceIndex == spn.startIndex) {
                continue;
            }
            translated.add(pieceIndex);
        }
        //清除指法
        if ((handMode & 1) != 0 && spn.leftSide!=null) {
            spn.leftSide.setActive(false);
        }
        if ((handMode & 2) != 0 && spn.rightSide!=null) {
            spn.rightSide.setActive(false);
        }
        //最后删除根部
        translated.add(spn.startIndex);

        for (int index = 0, size = translated.size(); index < size; ++index) {
            int pieces = translated.get(index);
            board.invalidateRow(pieces);
        }

        // With 4 intervals and currentIndex 3, the increment gives 4, which is not below 4, so the
        // phrase ends.
        if (++currentIndex < noteList.size()) {
            showNoteAt(currentIndex);
            prepareNote(currentIndex);
        } else {
            // Recognition stops before the dialogs so no further results arrive. onBatchResult
            // also returns early once currentIndex has reached the end of the list.
            XSRMService.stopAndFlush(false);
            setStatus(3);

            boolean allFinished = true;
            // With phraseCount 5, phrase 3 leads to the next-phrase dialog and phrase 4 to the
            // finish dialog. The last entry is always the whole-piece option from buildPhraseList.
            if(phraseIndex<phraseCount-1) {
                allFinished = false;
            }
            if (resultDelegate != null) {
                // All accuracy and score fields are fixed at 100. A result is only submitted while
                // a callback is attached.
                this.practiceResult.end_time = System.currentTimeMillis();
                this.practiceResult.all_finished=allFinished;
                this.practiceResult.pitch_accuracy =100;
                this.practiceResult.beat_accuracy =100;
                this.practiceResult.total_score =100.0;
                submitResult();
            }
            onPracticeComplete();
        }
    }

    /**
     * End of the phrase: the next-phrase dialog, or after the last phrase the finish dialog.
     */
    protected void onPracticeComplete() {
        boolean allFinished = phraseIndex >= phraseCount - 1;
        if(!allFinished) {
            //显示是否执行下一段落
            showNextPhraseDialog();
        }else {
            showFinishDialog();
            if(XSRMService.isReady()) {
                tipHelper.showTip(getContext());
            }
        }
    }

    /**
     * Only updated inside the debug branch, where it supplies the timestamp gap between successive
     * results.
     */
    BatchResult lastRecogResult = null;

    @Override
    public void onBatchResult(BatchResult data) {
        if (debugLog &&AppConfig.debugMode) {
            String result = "RecogResult, d: " +
                    ((lastRecogResult != null) ? ("" + (data.timestamp - lastRecogResult.timestamp)) : "") +
                    ": " + Defaults.describe(data, noteMatcher);
            if (debugLog&&AppConfig.debugMode) {
                debugLines.add(result);
                // The debug buffer is emptied once it passes 50 lines, so it grows from empty to
                // 51 and starts again.
                if (debugLines.size() > 50) {
                    debugLines.clear();
                }
            }
            Defaults.describe(data, noteMatcher);

            lastRecogResult = data;
        }
        setStatus(1);
        if(noteList.size()==0) {
            return;
        }

        if(currentIndex>=noteList.size()) {
            return;
        }
        if(lastResult!=null){
            if(XSRMService.isReady()&&isFalseStart(data,lastResult)){
                return;
            }
        }
        noteHistory.record(data);
        Interval currentNote = noteList.get(currentIndex);
        board.getSoloPiece();

        Set<Integer> leftPieces =  new HashSet<>();
        Set<Integer> rightPieces = new HashSet<>();

        // These variables point at the interval's own id sets, not copies. matchPieces only reads
        // trackedPieces, so the sets are left intact.
        if(currentNote.leftSide!=null&&currentNote.leftSide.ids!=null)
        {
            leftPieces = currentNote.leftSide.ids;
        }
        if(currentNote.rightSide!=null&&currentNote.rightSide.ids!=null) {
            rightPieces = currentNote.rightSide.ids;
        }

        commonPieces.clear();
        //只有在双手时才收集双手共有的音
        if (handMode == 3 && leftPieces.size() > 0 && rightPieces.size() > 0) {
            for (Integer leftFinger : leftPieces) {
                if (rightPieces.contains(leftFinger)) {
                    commonPieces.add(leftFinger);
                }
            }
        }

        matchedPieces.clear();
        boolean leftSatisfied = true;
        boolean rightSatisfied = true;
        boolean commonSatisfied = true;

        boolean leftEnabled = false;
        boolean rightEnabled = false;

        if ((handMode & 1) != 0 && leftPieces.size() > 0) {
            leftEnabled = true;
            if (!matchPieces(leftPieces, noteHistory, commonPieces, currentIndex, expectedPieces, matchedPieces)) {
                leftSatisfied = false;
            }
        }
        if ((handMode & 2) != 0 && rightPieces.size() > 0) {
            rightEnabled = true;
            if (!matchPieces(rightPieces, noteHistory, null, currentIndex, expectedPieces, matchedPieces)) {
                rightSatisfied = false;
            }
        }
        // When both hands are enabled, a third pass repeats the left match with commonPieces as
        // allowDup, and its outcome sets commonSatisfied.
        if (leftEnabled && rightEnabled && leftPieces.size() > 0) {
            if (!matchPieces(leftPieces, noteHistory, commonPieces, currentIndex, expectedPieces, matchedPieces)) {
                commonSatisfied = false;
            }
        }

        boolean satisfied = leftSatisfied && rightSatisfied && commonSatisfied;
        if (!satisfied) {
            // A partial match still makes progress. With expected {60, 64, 67} and matched {60,
            // 64}, those two keys are released and expectedPieces becomes {67}, so the next batch
            // only needs 67. When the removal empties the set, the note counts as done.
            HashSet<Integer> diff = new HashSet<>(expectedPieces);
            diff.retainAll(matchedPieces);
            if (diff.size() > 0) {
                // 释放已匹配的部分音
                HashSet<Integer> skipped = new HashSet<>();
                int firstIndex = -1;
                int secondIndex = -1;
                int windowSize = ScorePracticeView.windowSize;
                if ((this.handMode & 1) != 0) {
                    firstIndex = currentNote.findIndexInSets(true, windowSize, diff, null);
                }
                if ((this.handMode & 2) != 0) {
                    secondIndex = currentNote.findIndexInSets(true, windowSize, null, diff);
                }
                // The index found for the right side is used only when the left side found none or
                // was not enabled.
                firstIndex = firstIndex == -1 ? secondIndex : firstIndex;
                if (firstIndex != -1) {
                    skipped.add(firstIndex);
                }

                // Release follows the same pattern as advanceOrFinish: ids are added, translated
                // through the aligner, the root is skipped in the loop, and the root is released
                // last.
                currentNote.addIdsTo(skipped);
                Aligner aligner2 = board.getSoloPiece();
                List<Integer> deleted = new ArrayList<>();
                for (Integer s2 : skipped) {
                    int pieceIndex2 = aligner2.toPiece(s2.intValue());
                    if (pieceIndex2 == currentNote.startIndex) {
                        continue;
                    }
                    deleted.add(pieceIndex2);
                }

                //最后删除根部
                deleted.add(currentNote.startIndex);

                for (int x = 0, size2 = deleted.size(); x < size2; ++x) {
                    int index2 = deleted.get(x);
                    board.invalidateRow(index2);
                }
                expectedPieces.removeAll(matchedPieces);
                if (expectedPieces.size() == 0) {
                    satisfied = true;
                }

            }
        }
        if (satisfied) {
            advanceOrFinish(currentNote, ScorePracticeView.windowSize);
            lastResult = data;
            if(XSRMService.isReady()) {
                int keyCount = data.results.size();
                for (int i = 0; i < keyCount; i++) {
                    KeyResult result = data.results.get(i);
                    // Only confident, long keys that are not flagged are passed to tipHelper:
                    // confidence above 0.6 and length above 2000 ms.
                    if (result.confidence > 0.6&&result.lengthMs>2000.0&&!result.flag) {
                        tipHelper.addKey(result);
                    }
                }
            }
        } else {
            lastResult=null;
        }
    }

    /**
     * The detector is set to 48000 Hz with an FFT size of 4096. recogEngine takes the service's
     * current score settings when the screen is built.
     */
    public PracticeScreen( Activity parent) {
        super(parent);
        noteMatcher.init();
        recognizer = new PitchDetector(48000, new MatcherConfig());
        recognizer.setFftSize(4096);
        recognizer.setSampleRate(48000);

        this.debugLog = true;
        recogEngine = XSRMService.getScoreSettings();
    }

    protected boolean buildPhraseList() {
        // 清空之前的列表
        phraseList.clear();
        phraseGroups.clear();

        int index = 0;

        // 遍历所有乐句，按左右手分组
        int spanCount = beatSpans.size();
        for (int i = 0; i < spanCount; i++) {
            List<HandOption> groupOptions = new ArrayList<>();
            BeatSpan span = beatSpans.get(i);

            // 右手练习
            if ((span.handMask & 1) != 0) {
                HandOption option = new HandOption();
                // ChineseNumerals.numerals must have an entry for every span index i.
                option.title = "第" + ChineseNumerals.NUMBERS[i] + "乐句 "+"/"+"右手练习";
                option.index = index;
                option.span = span;
                option.handMode = 1;
                phraseList.add(option);
                groupOptions.add(option);
                index++;
            }else {
                groupOptions.add(null);
            }

            // 左手练习
            if ((span.handMask & 2) != 0) {
                HandOption option = new HandOption();
                option.title = "第" + ChineseNumerals.NUMBERS[i] + "乐句 "+"/"+"左手练习";
                option.index = index;
                option.span = span;
                option.handMode = 2;
                phraseList.add(option);
                groupOptions.add(option);
                index++;
            }else {
                groupOptions.add(null);
            }

            // 双手练习
            if ( span.handMask==3) {
                HandOption option = new HandOption();
                option.title = "第" + ChineseNumerals.NUMBERS[i] + "乐句 "+"/"+"双手练习";
                option.index = index;
                option.span = span;
                option.handMode = 3;
                phraseList.add(option);
                groupOptions.add(option);
                index++;
            }else {
                groupOptions.add(null);
            }

            // 将分组添加到分组映射中
            String groupTitle = "第" + ChineseNumerals.NUMBERS[i] + "乐句 ";
            phraseGroups.put(groupTitle, groupOptions);
        }

        // 添加整曲练习
        Aligner soloPiece = board.getSoloPiece();

        HandOption option = new HandOption();
        option.handMode = soloPiece.handMode;
        List<HandOption> groupOptions2 = new ArrayList<>();
        option.index = index;
        option.span = null;
        if((soloPiece.handMode&1)!=0) {
            option.title = "整曲/右手练习";
            groupOptions2.add(option);
            groupOptions2.add(null);
            groupOptions2.add(null);
        }

        if((soloPiece.handMode&2)!=0) {
            option.title = "整曲/左手练习";
            groupOptions2.clear();
            groupOptions2.add(null);
            groupOptions2.add(option);
            groupOptions2.add(null);
        }

        if((soloPiece.handMode ==3)) {
            option.title = "整曲/双手练习";
            groupOptions2.clear();
            groupOptions2.add(null);
            groupOptions2.add(null);
            groupOptions2.add(option);
        }
        phraseGroups.put("整曲", groupOptions2);
        phraseList.add(option);

        phraseCount = phraseList.size();

        return phraseCount > 0;
    }

    protected void showModeSelector() {
        this.popupItems.clear();
        updateStage(3);
        // 遍历分组，为每个分组创建查询项
        for (Map.Entry<String, List<HandOption>> entry : phraseGroups.entrySet()) {
            String groupTitle = entry.getKey();
            List<HandOption> groupOptions = entry.getValue();

            // 为每个分组创建一个独立的查询项
            HandModeItem item = new HandModeItem();
            item.title = groupTitle; // 使用分组标题

            for (int i = 0; i < groupOptions.size(); i++) {
                switch(i){
                    case 0:
                        if (groupOptions.get(0) != null){
                            item.rightVisible = true;
                            item.rightSelected = false;
                            item.rightOption = groupOptions.get(i);
                        }
                        break;
                    case 1:
                        if (groupOptions.get(1)!= null){
                            item.leftVisible = true;
                            item.leftSelected = false;
                            item.leftOption = groupOptions.get(i);
                        }
                        break;
                    case 2:
                        if (groupOptions.get(2) != null){
                            item.bothVisible = true;
                            item.bothSelected = false;
                            item.bothOption = groupOptions.get(i);
                        }
                        break;
                }

            }

            popupItems.add(item);
        }

        if (popupItems.size() > 0) {
            popupItems.get(0).showHand = true;
            if (popupItems.get(0).rightOption != null){
                popupItems.get(0).rightSelected = true;
            }else if (popupItems.get(0).leftOption != null){
                popupItems.get(0).leftSelected = true;
            }else if (popupItems.get(0).bothOption != null){
                popupItems.get(0).bothSelected = true;
            }
        }

        // 创建弹窗
        popupHolder.popup = new SelectHandModePopup(getParentRef(), phraseGroups,popupItems,handModeListener);
        popupHolder.popup.d(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        popupHolder.popup.c(0);
        popupHolder.popup.b(new BasePopupWindow.e() {
            @Override
            public void onDismiss() {
                if(guideOverlay!=null){
                    if(arrowIcon!=null) {
                        AnimUtil.rotate(arrowIcon, 1000L, 180.0f, 0.0f);
                    }
                    guideOverlay.dismiss();
                }
            }
        });
        popupShown = true;
        // Must follow creation of the popup, because showFirstPhrase reads
        // popupHolder.popup.buildModeCode().
        showFirstPhrase();
    }



    @Override
    protected void hideTipGif( ){
        super.hideTipGif();
        if(tipEnabled){
            if(tipGif!=null) {
                tipGif.setVisibility(View.INVISIBLE);
            }
        }
    }






    /**
     * 初始化音效池
     */
    protected void initSoundPool() {

        // One stream on the music stream type. Pre-Lollipop devices use the legacy constructor
        // with the same settings.
        Activity parent = getParentRef();
        if(parent==null){
            return;
        }
        SoundPool.Builder poolBuilder ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            poolBuilder = new SoundPool.Builder();
            poolBuilder.setMaxStreams(1);

            AudioAttributes.Builder  attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            poolBuilder.setAudioAttributes(attrBuilder.build());
            soundPool = poolBuilder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        loadSoundEffects(parent);

        // 设置加载监听器
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status == 0) {
                }
            }
        });
    }

    /**
     * Returns the list unchanged here. Everything selectPhrase works on passes through this hook,
     * so subclasses can filter or shift notes.
     */
    protected List<Interval> applyNoteFilter(List<Interval> input) {
        return input;
    }
    protected RecogEngine recogEngine;
    protected void setupKeyboard(int screenWidth, double scaleFactor) {
        final Activity parent = getParentRef();
        if(parent==null) return;
        // 初始化钢琴视图
        if (keyboardContainer == null) {
            keyboardContainer = new RelativeLayout(parent);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutRoot.addView(keyboardContainer, params);
            LayoutUtil.setMargins(keyboardContainer,0,0,0,0);

            keyboardView = new NewKeyBoardView(parent,screenWidth,keyboardHeight);

            keyboardView.setId(R.id.h_keyboard);
            // 设置键盘视图布局参数
            RelativeLayout.LayoutParams kvParams = new RelativeLayout.LayoutParams(
                    screenWidth, keyboardHeight
            );
            kvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            keyboardContainer.addView(keyboardView, kvParams);

            if(showSkipButton) {
                skipButton = new TextView(parent);
                skipButton.setId(R.id.txt_jump_over_node);

                RelativeLayout.LayoutParams txtParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                txtParam.addRule(RelativeLayout.ABOVE, keyboardView.getId());
                skipButton.setPadding(50, 20, 50, 20);
                skipButton.setText("跳过这个音");
                skipButton.setTextColor(this.getResources().getColor(R.color.sdk_button_text_color,null));
                skipButton.setGravity(Gravity.CENTER);
                skipButton.setBackground(this.getResources().getDrawable(R.drawable.sdk_button_color_90,null));
                keyboardContainer.addView(skipButton,txtParam);

                LayoutUtil.setMargins(skipButton,90,0,0,40);

                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        skipNote(v);
                    }
                });

                // The move is delayed 200 ms because view widths are 0 before layout. With a width
                // of 1920, a reference view of 300 and a button of 200, leftMargin becomes 1920 -
                // 300 - 200 - 30 = 1390.
                if(referenceView!=null) {
                    // 布局完成后把跳过按钮移到参照视图左侧
                    skipButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams lParam = (RelativeLayout.LayoutParams) skipButton.getLayoutParams();
                            lParam.leftMargin = (int) (metrics.width - referenceView.getWidth() - skipButton.getWidth() - 30.0/*margin*/);
                            skipButton.setLayoutParams(lParam);
                        }
                    },200L);
                }
            }

            // A 200 x 220 px hint image, centred at the bottom of layoutRoot and hidden until
            // needed.
            tipGif = new GifImageView(parent);
            RelativeLayout.LayoutParams gifParam = new RelativeLayout.LayoutParams(
                    200,
                    220
            );
            tipGif.setId(R.id.h_gif);

            gifParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            gifParam.addRule(RelativeLayout.CENTER_HORIZONTAL);

            tipGif.setImageResource(R.mipmap.keyboard_tip);
            tipGif.setScaleType(ImageView.ScaleType.FIT_CENTER);

            layoutRoot.addView(tipGif, gifParam);
            tipGif.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * voiceSoundIds ends up with 30 entries in this order. A popup pos of 30 or more would make
     * get(pos) in handModeListener throw.
     */
    protected void loadSoundEffects(Activity activity) {
        modeSounds.put("left_mode",loadSound(activity, R.raw.xs_1_11_1,0));
        modeSounds.put("right_mode",loadSound(activity, R.raw.xs_1_11_2,0));
        modeSounds.put("both_mode",loadSound(activity, R.raw.xs_1_11_3,0));
        soundIds.put("one_complete_all" ,loadSound(activity, R.raw.xs_1_9a,0));
        soundIds.put("one_complete_one",loadSound(activity, R.raw.xs_1_8a,0));
        soundIds.put("next_all_yj",loadSound(activity, R.raw.xs_1_12_1,0));
        soundIds.put("wite_time_1",loadSound(activity, R.raw.xs_5_2a,0));
        soundIds.put("wite_time_2",loadSound(activity, R.raw.xs_2_13,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_1,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_2,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_3,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_4,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_5,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_6,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_7,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_8,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_9,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_10,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_11,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_12,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_13,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_14,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_15,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_16,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_17,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_18,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_19,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_20,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_21,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_22,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_23,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_24,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_25,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_26,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_27,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_28,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_29,0));
        voiceSoundIds.add(loadSound(activity, R.raw.xs_1_10_30,0));
    }

    /**
     * 检查某个结果是否是假起：没有音且峰值不到上次结果的一半。
     */
    protected boolean isFalseStart(BatchResult current,BatchResult last){
        if(current.keys==null||current.keys.size()==0) {
            if (current.peak < last.peak / 2.0) {
                return true;
            }
        }

        return false;
    }


    /**
     * The second argument selects behaviour rather than a time: callers pass 0, 1 or 2, and only 2
     * plays the prompt immediately. In strict mode a 4000-wide tip popup is shown, and closing it
     * redraws the current note and moves to stage 3.
     */
    protected void showHandModeTip(String text,int delay){
        currentPhraseName = text;
        if(delay==2){
            playPrompt(AppConfig.strictMode);
        }

        if(getParentRef() == null) {
            return;
        }
        if(AppConfig.strictMode) {
            BasePopupWindow selectPop = new SelectHandModeTipPopup(getParentRef(),4000,text,0,true);
            selectPop.d(Gravity.CENTER).a(false).c(0).v();
            selectPop.b(new BasePopupWindow.e() {
                @Override
                public void onDismiss() {
                    showNoteAt(currentIndex);
                    updateStage(3);
                }
            });
        }
    }
    public void stopRecognition(){
        XSRMService.flushLog();
    }
    /**
     * Service audio is muted for the whole prompt chain so the prompt is not recognized as
     * playing. The second sound starts after the first one's duration from soundDurations.
     * Unmuting happens after the last sound's duration, or straight after the first when
     * pendingSoundId is -1. Both steps run through this view's postDelayed on the UI thread.
     */
    protected void playPrompt(boolean sound){
        if(sound) {

            XSRMService.setAudioMuted(true);
            int delay = soundDurations.get(currentSoundId);
            soundPool.play(currentSoundId,1,1,1,0,1.0f);

            View tv = this;
            tv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pendingSoundId != -1) {
                        int delay1 = soundDurations.get(pendingSoundId);
                        soundPool.play(pendingSoundId, 1, 1, 1, 0, 1.0f);
                        tv.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                XSRMService.setAudioMuted(false);
                            }
                        }, delay1);
                    } else {
                        XSRMService.setAudioMuted(false);
                    }
                }
            }, delay);
        }

    }



    @Override
    public XSServiceEnums.PerformMode getRecogMode() {
        return XSServiceEnums.PerformMode.NOTE_LEARNING_AI;
    }

    protected String getTestCaseStem() {
        // For example, phrase 2, book 5 and piece 17 give "M1_2_5_17_regr", which saveRecording
        // uses as the end of its file names.
        return String.format("M1_%d_%d_%d_regr",phraseIndex, bookId,pieceId);
    }

    @Override
    protected void replayPhrase(View v){
        cancelHintTimer();
        showHandModeTip(this.currentPhraseName,2);
        super.replayPhrase(v);
        if (!AppConfig.strictMode) {
            XSRMService.setAudioMuted(false);
        }
    }

    protected void showGuide( ){
        if(arrowIcon!=null)     {
            AnimUtil.rotate(arrowIcon, 1000L, 0.f, 180.0f);
        }
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(anchorView)
                .setAlpha(150)
                .setHighTargetCorner(90)
                .setHighTargetPadding(0);
        guideOverlay = builder.createGuide();
        guideOverlay.show(getParentRef());
        if(popupShown) {
            if (popupHolder.popup.c()) {
                popupHolder.popup.a();
            } else {
                popupHolder.popup.b(toolBarLayout);
            }
        }
    }
    protected void saveRecording( final View v) {
        // Recognition is stopped before saving so the files cover a finished take. Both files
        // share XSRM_<seconds>_<test stem> and differ only in extension. The toast is skipped if
        // the activity is gone.
        XSRMService.stopAndFlush(false);
        String stem = "XSRM_"+String.valueOf(System.currentTimeMillis()/1000)+"_"+this.getTestCaseStem();
        String score = stem+".xml";
        String sound = stem+".wav";
        if(XSRMService.saveScore(score,sound,recordedSounds)){
            Activity parent = this.getParentRef();
            if(parent==null){
                return ;
            }
            Toast.makeText(parent, sound+" 已保存", Toast.LENGTH_SHORT).show();
        }else{
            Activity parent = this.getParentRef();
            if(parent==null){
                return ;
            }
            Toast.makeText(parent, "无法保存 "+sound, Toast.LENGTH_SHORT).show();
        }
    }

    protected void refreshCurrentNote() {
        // Redraws without calling prepareNote, so keys already matched for this interval stay
        // removed.
        showNoteAt(currentIndex);
    }


    protected void setupTouchListener( ){
        board.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        tapPending = !isTouchMoved(PracticeScreen.this,new PointF(touchDownX,touchDownY),event);
                        break;
                    case MotionEvent.ACTION_UP:
                        touchDownX = touchDownY = 0;
                        // 轻点（未移动）时隐藏提示动画
                        if(tapPending){
                            toolBarLayout.getHeight();
                            hideTipGif();
                        }
                        tapPending = true;
                        break;
                    default:
                        break;
                }
                return v.onTouchEvent(event);
            }
        });
    }
    /**
     * The title sets the mode sound by substring, checked in the order 右手, 左手, 双手. A real pos
     * queues the numbered voice prompt followed by the mode sound. pos -1 queues "next_all_yj"
     * alone. Mode 1 passed to showHandModeTip plays nothing, so playPrompt at the end is the only
     * playback.
     */
    SelectHandModePopup.HandSelectListener handModeListener = new SelectHandModePopup.HandSelectListener() {
        @Override
        public void onSelect(int pos, int index, String handMode) {
            TextView titleView = PracticeScreen.this.titleView;
            if(titleView!=null) {
                titleView.setText(handMode);
            }
            PracticeScreen.this.selectPhrase(index);

            showHandModeTip(handMode,1);


            if (handMode.contains("右手")){
                modeSoundId =  modeSounds.get( "right_mode");
            }else if ( handMode.contains("左手")){
                modeSoundId =  modeSounds.get( "left_mode");
            }else if(handMode.contains("双手")){
                modeSoundId =  modeSounds.get("both_mode");
            }


            pendingSoundId = modeSoundId;

            if (pos!=-1) {
              currentSoundId = (voiceSoundIds.get(pos));
            }
            else {
                currentSoundId = (soundIds.get("next_all_yj"));

                pendingSoundId =-1;
            }

            playPrompt(AppConfig.strictMode);
        }
    };

    /**
     * Both sets are rebuilt from scratch using the same handMode bits as showNoteAt. This must run
     * for each new interval before results are matched against it.
     */
    protected void prepareNote(int noteIndex){
        this.expectedPieces.clear();
        this.matchedPieces.clear();
        Interval interval = noteList.get(noteIndex);

        if((handMode & 1) !=0&&interval.leftSide!=null){
            if(interval.leftSide.isValid()) {
                expectedPieces.addAll(interval.leftSide.ids);
            }
        }
        if((handMode & 2) !=0&&interval.rightSide!=null){
            if(interval.rightSide.isValid()) {
                expectedPieces.addAll(interval.rightSide.ids);
            }
        }
    }
    /**
     * A buildModeCode containing "-" gets "next_all_yj" alone. Otherwise voice prompt 0 is
     * followed by the mode sound chosen by the code's last character: 1 gives right_mode, 2
     * left_mode and 3 both_mode. The 500 ms delay lets the popup appear before the prompt and tip
     * start.
     */
    protected void showFirstPhrase(){
        if(phraseList.size()<1){
            return;
        }

        String info = phraseList.get(0).title;
        currentPhraseName =info;
        String group = popupHolder.popup.buildModeCode();
        if(group.contains("-")){
            currentSoundId = soundIds.get( "next_all_yj");
            pendingSoundId = -1;
        }else{
            currentSoundId = voiceSoundIds.get(0);

            if(group.endsWith("1")){
                modeSoundId =  modeSounds.get( "right_mode");
            }else if ( group.endsWith("2")){
                modeSoundId =  modeSounds.get( "left_mode");
            }else if(group.endsWith("3")){
                modeSoundId =  modeSounds.get("both_mode");
            }
            pendingSoundId = modeSoundId;
        }
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                playPrompt(AppConfig.strictMode);
                showHandModeTip(info,0);
            }
        },500L);
    }

    /**
     * Moves on without any recognition match, but only while an interval remains, so skipping
     * after the end does nothing.
     */
    protected void skipNote(View vi){
        if(this.currentIndex < noteList.size()){
            Interval currentNote = noteList.get(currentIndex);
            advanceOrFinish(currentNote,ScorePracticeView.windowSize);
        }
    }
    /**
     * Safe to call repeatedly. A cancelled timer is dropped so a new one can be made.
     */
    protected void cancelHintTimer() {
        if(hintTimer!=null) {
            this.hintTimer.cancel();
            hintTimer = null;
        }
    }

    @Override
    protected void onReady( ){
        super.onReady();
        this.beginSession();
    }

    /**
     * Only vertical movement counts. From y 100, a move to 102.5 is still a tap, while a move to
     * 104 exceeds 3 px.
     */
    static boolean isTouchMoved(PracticeScreen pscr,PointF starting,MotionEvent e){
        return Math.abs(e.getY() -starting.y) > 3.0F;
    }

}
