/*
 * Runs a phrase-by-phrase practice screen on top of PracticeScreen2. The user picks a phrase from
 * a popup, and a voice prompt and tip popup announce it. The start button then toggles XSRMService
 * recognition, and the outcome arrives through showResult or onPracticeResult, which lead to the
 * again/next bar or a completion dialog. phraseIndex, pendingIndex, phraseName, currentSoundId and
 * lastPhrase are shared by every handler. initSounds must fill soundIds and phraseSoundIds, and
 * buildControls must create nextButton, before showPhraseTip runs, because it plays currentSoundId
 * and sets that button's text.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.AppConfig;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.PieceConfig;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.common.PracticeState;
import com.zennolia.xsrmservice.holy.guide.GuideBuilder;
import com.zennolia.xsrmservice.holy.guide.GuideOverlay;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.CompleteOnePopup;
import com.zennolia.xsrmservice.holy.popupdialog.ResultAnalysisPopup;
import com.zennolia.xsrmservice.holy.popupdialog.SelectHandModeTipPopup;
import com.zennolia.xsrmservice.holy.popupdialog.SelectPhrasePopup;
import com.zennolia.xsrmservice.holy.popupdialog.TwoCompleteAllPopup;
import com.zennolia.xsrmservice.score.Batch;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.LayoutUtil;
import com.zennolia.xsrmservice.score.HandOption;
import com.zennolia.xsrmservice.ui.anim.AnimUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分句提升（AI）练习：按分句选择练习并播放提示语音。
 */
@SuppressWarnings("deprecation")
public class PhrasePromoteView extends PracticeScreen2 implements SelectPhrasePopup.OnPhraseSelectedListener {
    /**
     * Name last passed to showPhraseTip; the again button and restartPractice pass it back in to
     * repeat the same tip.
     */
    String phraseName;
    /**
     * Protected so a subclass can swap styling; mainColorRes backs the tip popups, the button
     * resources are read in buildControls, and tipBgRes styles the completion dialog.
     */
    protected int mainColorRes = R.drawable.sdk_main_color_r90_90;
    protected int againButtonRes = R.drawable.sdk_button_color_90;
    protected int nextButtonRes = R.drawable.sdk_button_color_90;
    protected int tipBgRes = R.drawable.tip_pupop_bg;
    LinearLayout bottomBar;
    Button againButton;
    Button nextButton;
    /**
     * Filled in initSounds in a fixed order, so position i holds the prompt for phrase index i; it
     * has 30 entries, covering indices 0 to 29.
     */
    List<Integer> phraseSoundIds = new ArrayList<>();
    /**
     * Sound id that the next showPhraseTip call plays; each caller sets it first, choosing between
     * a per-phrase prompt and the whole-piece prompt.
     */
    int currentSoundId;
    /**
     * Recomputed by every showPhraseTip call; when true, the next button exits instead of
     * advancing.
     */
    private boolean lastPhrase = false;
    /**
     * Lets toggleRecording hide selectorView on the first recording start only.
     */
    private boolean firstRun = true;
    /**
     * Created in showGuide and dismissed when the phrase popup closes, so it is null until the
     * guide has been shown once.
     */
    GuideOverlay guideOverlay;
    ResultAnalysisPopup resultPopup;
    TextView skipButton;
    /**
     * Tap-detection state for the board touch listener: the press position is stored on
     * ACTION_DOWN and cleared on ACTION_UP.
     */
    boolean isTap = true;
    float touchDownX = 0.0F;
    float touchDownY = 0.0F;

    /**
     * These base-class flags are set before anything is built; recordEnabled also feeds the debug
     * flag in resetService.
     */
    public PhrasePromoteView(Activity parent) {
        super(parent);
        recordEnabled = true;
        checkOnStart = true;
        showHeader = true;
        recordingFlag = false;
    }

    // 纵向移动超过3像素视为滑动
    boolean hasMovedVertically(PointF start, MotionEvent event) {
        // Example: a press at y 100 that moves to y 104 gives 4 > 3, so it counts as a swipe; a
        // move to y 102 does not.
        return Math.abs(event.getY() - start.y) > 3.0F;
    }

    @Override
    protected void buildControls(BoardMetrics metrics, double hintOffset) {
        // Both locals hold the same parent reference; if it is gone, nothing is built and
        // bottomBar and the buttons stay null.
        Context context = getParentRef();
        Activity parent = getParentRef();
        if (context == null || parent == null) return;
        skipButton = new TextView(context);
        skipButton.setText("跳过");
        skipButton.setTextColor(Color.WHITE);
        // Size is in raw pixels, so it is not scaled by the user's font setting.
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        skipButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.r_ff844d_90));
        skipButton.setPadding(30, 20, 30, 20);

        RelativeLayout.LayoutParams hintLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayout.addView(skipButton, hintLp);

        LayoutUtil.setMargins(skipButton, 40, 0, 0, 40);

        // Starts hidden; its click skips ahead through advancePart.
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advancePart();
            }
        });


        LayoutInflater inflater = parent.getLayoutInflater();
        // Inflated with no root, so the layout params added below are the only ones the bar gets.
        bottomBar = (LinearLayout) inflater.inflate(R.layout.bottom_again_next, null);
        RelativeLayout.LayoutParams barLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        barLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayout.addView(bottomBar, barLp);

        LayoutUtil.setMargins(bottomBar, 40, 0, 0, 80);

        againButton = (Button) bottomBar.findViewById(R.id.again);
        nextButton = (Button) bottomBar.findViewById(R.id.next);

        againButton.setBackground(context.getDrawable(againButtonRes));
        nextButton.setBackground(context.getDrawable(nextButtonRes));
        againButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replays the current phrase. If the intro prompt from showPhraseSelector is still
                // selected, it switches to phrase 0's prompt so the replay names a phrase.
                showPhrase(phraseIndex);
                setRecordingUi(true);
                if (currentSoundId == soundIds.get("two_come_in")) {
                    currentSoundId = phraseSoundIds.get(0);
                }
                showPhraseTip(phraseName, 1);
                updateButtons(0);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last phrase this asks to exit. Otherwise phraseIndex and pendingIndex
                // advance together, so a later restartPractice returns to the new phrase; the "整曲"
                // entry gets the whole-piece prompt, and any other phrase gets its own prompt from
                // phraseSoundIds.
                if (lastPhrase) {
                    if (parent != null) {
                        confirmExitPractice();
                    }
                } else {
                    phraseIndex++;
                    pendingIndex = phraseIndex;
                    showPhrase(phraseIndex);
                    setRecordingUi(true);
                    phraseName = handOptions.get(phraseIndex).title;
                    if (phraseName.equals("整曲"))
                        currentSoundId = soundIds.get("next_all_yj");
                    else
                        currentSoundId = phraseSoundIds.get(phraseIndex);
                    showPhraseTip(phraseName, 1);
                    titleView.setText(phraseName);
                    updateButtons(0);
                }
            }
        });
        bottomBar.setVisibility(View.GONE);
        if (showHeader) {
            hintView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateButtons(int state) {
        // State 0 is idle: the start button is shown and tagged 0. Any other value is the result
        // state, which swaps the start button for the again/next bar.
        if (state == 0) {
            //开始
            startButton.setVisibility(View.VISIBLE);
            startButton.setText("开始弹奏");
            startButton.setTag(R.id.recog_state_key, new Integer(0));
            startButton.setBackgroundResource(startBackground);

            bottomBar.setVisibility(View.GONE);
        } else {
            //结算
            startButton.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPhraseChanged(int phraseIndex) {
    }

    /**
     * Both phrase data and sounds must be loaded; onRecordClick shows a toast and does nothing
     * until then.
     */
    protected boolean canStart() {
        return phraseLoaded && soundsLoaded;
    }

    @Override
    protected void onStartClick() {
        toggleRecording();
    }

    /**
     * After the base reset, this restores the phrase chosen last. phraseIndex is assigned before
     * showPhraseTip because that method decides lastPhrase from phraseIndex.
     */
    @Override
    protected void restartPractice(View sender) {
        super.restartPractice(sender);
        showPhrase(pendingIndex);
        phraseIndex = pendingIndex;
        showPhraseTip(phraseName, 1);
        resetPhraseView();
        setRecordingUi(true);
        updateButtons(0);
    }

    /**
     * Stopping ends recognition and moves to state 2. Starting tags the button 1, sets the hand,
     * runs the base phrase-change step, stamps start_time, resets the score only under autoStart,
     * and begins recognition. It then checks XSRMService.isRecognizing to report a failed start.
     */
    protected void toggleRecording() {
        if (isRecording()) {
            stopRecognition();
            XSRMService.stopAndFlush(true);
            setState(2);
        } else {
            startButton.setText("结束弹奏");
            startButton.setTag(R.id.recog_state_key, new Integer(1));
            startButton.setBackgroundResource(stopBackground);
            setRecordingUi(true);
            HandOption activeOption = handOptions.get(phraseIndex);
            // The option's defaultHand is used only when it has a handConfig; otherwise hand mode
            // 0.
            int mode = activeOption.span != null ? activeOption.handMode : 0;
            PracticeState.handMode = mode;
            board.redrawRows();
            super.onPhraseChanged(phraseIndex);
            if (practiceResult != null) {
                practiceResult.start_time = System.currentTimeMillis();
            }
            if (autoStart) {
                super.resetScore();
            }
            beginRecognition();
            if (firstRun) {
                selectorView.setVisibility(View.GONE);
                firstRun = false;
            }
            if (!XSRMService.isRecognizing()) {
                showErrorDialog("意外错误", "启动识别失败");
            }
        }
    }

    /**
     * Phrase that restartPractice returns to; kept equal to phraseIndex on selection and on
     * advancing.
     */
    int pendingIndex = 0;

    @Override
    protected void showPhraseSelector() {
        selectorView.setVisibility(View.VISIBLE);
        phrasePopup = new SelectPhrasePopup(getParentRef(), handOptions, this);
        phrasePopup.d(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        phrasePopup.c(0);
        phrasePopup.b(new BasePopupWindow.e() {
            @Override
            public void onDismiss() {
                // Reverses showGuide: the arrow rotates back from 180 to 0 degrees and the overlay
                // is closed, only if a guide was shown.
                if (guideOverlay != null) {
                    if (arrowView != null) {
                        AnimUtil.rotate(arrowView, 1000L, 180f, 0f);
                    }
                    guideOverlay.dismiss();
                }
            }
        });
        selectorShown = true;
        if (handOptions.size() > 0) {
            final String firstPhrase = handOptions.get(0).title;
            if (firstPhrase.contains("整曲")) {
                if (handOptions.size() == 1) {
                    if (soundIds.get("two_come_in") != null)
                        currentSoundId = soundIds.get("two_come_in");
                }else {
                    if (soundIds.get("next_all_yj") != null)
                        currentSoundId = soundIds.get("next_all_yj");
                }
            } else {
                if (soundIds.get("two_come_in") != null)
                    currentSoundId = soundIds.get("two_come_in");
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPhraseTip(firstPhrase, 1);
                }
            }, 500);
        }
    }

    @Override
    public void onPhraseSelected(int index, String phrase) {
        phraseIndex = index;
        pendingIndex = index;
        if (XSRMService.isRecognizing()) {
            XSRMService.stopAndFlush(false);
        }
        showPhrase(index);
        if ("整曲".equals(phrase)) {
            currentSoundId = soundIds.get("next_all_yj");
        } else {
            currentSoundId = phraseSoundIds.get(index);
        }
        showPhraseTip(phrase, 1);
        updateButtons(0);
        setRecordingUi(true);
        resetPhraseView();
        setState(2);
    }

    /**
     * @param message 分句名称
     * @param type    0不播放语音，1播放语音
     */
    private void showPhraseTip(String message, int type) {
        phraseName = message;
        if (type != 0) {
            if (AppConfig.strictMode)
                soundPool.play(currentSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
        }
        if (phraseIndex == handOptions.size() - 1) {
            lastPhrase = true;
            nextButton.setText("退出");
        } else {
            lastPhrase = false;
            nextButton.setText("下一练习");
        }
        Context context = getParentRef();
        if (context != null && AppConfig.strictMode) {
            new SelectHandModeTipPopup(context, phraseName, context.getResources().getDrawable(mainColorRes))
                    .d(Gravity.CENTER)
                    .a(false)
                    .c(0)
                    .v();
        }
    }

    @Override
    protected void onIdleTimeout() {
        super.onIdleTimeout();
        if (waitTimeoutCount == 0) {
            soundPool.play(soundIds.get("wite_time_1"), 1.0f, 1.0f, 0, 0, 1.0f);
        } else {
            soundPool.play(soundIds.get("wite_time_2"), 1.0f, 1.0f, 0, 0, 1.0f);
        }
        waitTimeoutCount = 1;
        final Context context = getParentRef();
        if (context == null) return;
        //弹出提示框
        final SelectHandModeTipPopup popup =
                new SelectHandModeTipPopup(context, "等待超时请重新开始练习", context.getResources().getDrawable(mainColorRes));
        popup.d(Gravity.CENTER)
                .a(false)
                .c(0)
                .v();
        popup.b(new BasePopupWindow.e() {
            @Override
            public void onDismiss() {
                restartPractice(null);
            }
        });
    }

    @Override
    protected void startOption(HandOption option) {
        super.startOption(option);
        XSRMService.setHoldMode(false);
        XSRMService.setHidden(false);
        XSRMService.setActive(false);
        XSRMService.scoreRange(board.getSoloPiece(), option.note, option.handMode, 0);
        if (!XSRMService.hasScore()) {
            showErrorDialog("意外错误", "启动识别失败，可能是无法开启录音");
        } else {
            notifyStart();
        }
    }

    @Override
    protected void startBatch(Batch batch) {
        super.startBatch(batch);
        XSRMService.setHoldMode(false);
        XSRMService.setHidden(false);
        XSRMService.setActive(false);

        XSRMService.scoreRange(board.getSoloPiece(), currentIntervals, handMode, 0);
        if (!XSRMService.hasScore()) {
            showErrorDialog("意外错误", "启动识别失败，可能是无法开启录音");
        } else {
            notifyStart();
        }
    }

    @Override
    protected void showResult(XSRMPracticeResult result, List<BeatEvent> events) {
        if (resultMode != 0) return;
        resetScore();
        applyReportNotes(events);
        showResultMarks(events);
        if (resultPopup == null) {
            resultPopup = new ResultAnalysisPopup(getParentRef());
            resultPopup.d(Gravity.CENTER);
            resultPopup.a(false);
        }
        resultPopup.v();
        setState(2);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resultPopup != null) {
                    // After 2 s, the popup closes and the cursor resets. The last phrase opens the
                    // completion dialog; otherwise, in strictMode, the all-right prompt plays only
                    // when there are no wrong, missed or extra notes. The result bar is then shown
                    // either way.
                    resultPopup.a();
                    setCursor(0, true);
                    if (phraseIndex == handOptions.size() - 1) {
                        //所有分句练习完成了
                        showPracticeCompleteDialog();
                    } else {
                        if (AppConfig.strictMode) {
                            if (practiceNotes.size() == 0 && skipNotes.size() == 0 && markedNotes.size() == 0) {
                                soundPool.play(soundIds.get("two_complete_one_all_right"), 1.0f, 1.0f, 0, 0, 1.0f);
                            } else
                                soundPool.play(soundIds.get("two_to_jc"), 1.0f, 1.0f, 0, 0, 1.0f);
                        }

                    }
                    updateButtons(1);
                }
            }
        }, 2000);
        if (practiceResult != null) {
            practiceResult.end_time = System.currentTimeMillis();
        }
        submitResult();
    }

    @Override
    protected double getPhraseSelectorWidth() {
        return 4.0;
    }

    @Override
    protected void onPracticeStart() {
        if (resultDelegate != null) {
            resultDelegate.onPracticeAction(6, 1);
        }
    }

    @Override
    protected void onRecordClick(View view) {
        if (!canStart()) {
            showToast("资源加载中请耐心等待");
            return;
        }
        XSRMService.prepare();
        toggleRecording();
    }

    @Override
    public void onResume() {
        if (phraseLoaded) {
            restartPractice(null);
            setRecordingUi(true);
        } else if (againButton != null) {
            restartPractice(null);
            updateButtons(0);
        }
    }

    @Override
    protected void resetService() {
        boolean debugBoard = recordEnabled && AppConfig.debugMode;
        XSRMService.setLogFlags(debugBoard, false, false);
        XSRMService.processEvent((PieceConfig) null);
    }

    int waitTimeoutCount = 0;

    @Override
    protected void resetScore() {
        super.resetScore();
    }

    @Override
    protected void confirmExitPractice() {
        if(player.isPlaying()){
            pausePlayback();
        }
        StringBuilder ss = new StringBuilder("是否确认退出练习？");
        setCursor(-1, false);
        ss.append("");
        showQueryDialog(ss.toString(), true, "取消",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissQueryDialog();
                    }
                },
                "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissQueryDialog();
                        exitPractice();
                    }
                });
    }

    @Override
    protected void initSounds() {
        Activity context = getParentRef();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(1);
            AudioAttributes.Builder abuilder = new AudioAttributes.Builder();
            abuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            AudioAttributes abs = abuilder.build();
            builder.setAudioAttributes(abs);
            soundPool = builder.build();
        } else {
            //param1:最多播放音频数量,param2:流的类型，一般为STREAM_MUSIC,param3:采样率类型，这里为默认值0。
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        // Keys in soundIds are looked up by name elsewhere; load returns the id at once while
        // decoding finishes later, which is why canStart also waits for soundsLoaded.
        soundIds.put("two_come_in", soundPool.load(context, R.raw.xs_3_5b, 0));
        soundIds.put("next_all_yj", soundPool.load(context, R.raw.xs_2_8_1a, 0));
        soundIds.put("two_to_jc", soundPool.load(context, R.raw.xs_2_8a, 0));
        soundIds.put("two_complete_all", soundPool.load(context, R.raw.xs_2_12a, 0));

        soundIds.put("two_complete_one_all_right", soundPool.load(context, R.raw.xs_2_8_2, 0));

        soundIds.put("three_no_note_again", soundPool.load(context, R.raw.xs_3_7, 0));
        soundIds.put("wite_time_1", soundPool.load(context, R.raw.xs_5_2a, 0));
        soundIds.put("wite_time_2", soundPool.load(context, R.raw.xs_2_13, 0));


        // Order matters: the nth load here is the prompt for phrase index n-1.
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_1b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_2b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_3b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_4b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_5b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_6b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_7b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_8b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_9b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_10b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_11b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_12b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_13b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_14b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_15b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_16b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_17b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_18b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_19b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_20b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_21b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_22b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_23b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_24b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_25b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_26b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_27b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_28b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_29b, 0));
        phraseSoundIds.add(soundPool.load(context, R.raw.xs_2_6_30b, 0));


        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status == 0) {
                }
            }
        });
    }

    @Override
    protected XSServiceEnums.PerformMode getPlayMode() {
        return XSServiceEnums.PerformMode.PHRASE_PROMOTE_AI;
    }

    @Override
    public XSServiceEnums.PerformMode getRecogMode() {
        return XSServiceEnums.PerformMode.PHRASE_PROMOTE_AI;
    }

    @Override
    protected String getPlayModeName() {
        return "PhrasePromoteAI";
    }

    @Override
    public void onPracticeResult(XSRMPracticeResult result) {
        stopRecognition();
        XSRMService.stopAndFlush(false);
        resetRecordButton();
        if (result.error != 0) {
            practiceResult.end_time = System.currentTimeMillis();
            setCursor(0, true);
            submitResult();
            soundPool.play(soundIds.get("three_no_note_again"), 1.0f, 1.0f, 0, 0, 1.0f);
            setState(2);
            showEncouragePopup();
            showPhrase(phraseIndex);
        }
    }

    @Override
    protected void setupBoardTouch() {
        board.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                } else if (action == MotionEvent.ACTION_UP) {
                    touchDownX = 0.0F;
                    touchDownY = 0.0F;
                    //未滑动视为点击
                    if (isTap) {
                        resetScore();
                    }
                    isTap = true;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    isTap = !hasMovedVertically(new PointF(touchDownX, touchDownY), event);
                }
                return v.onTouchEvent(event);
            }
        });
    }

    @Override
    protected boolean allowsRestart() {
        return false;
    }

    @Override
    protected void onNextPart() {
        // On the last phrase this opens the completion dialog. Otherwise the popup names the
        // phrase from practiceResult.phrase_index; choice 0 repeats the current phrase, and any
        // other choice advances, as the next button does. The result is submitted while the popup
        // is open.
        if (phraseIndex == handOptions.size() - 1) {
            showPracticeCompleteDialog();
        } else {
            //分句练习完成
            Activity context = getParentRef();
            StringBuilder message = new StringBuilder();
            message.append(handOptions.get(practiceResult.phrase_index).title).append("已完成");
            if (soundIds.get("two_complete_one") != null)
                soundPool.play(soundIds.get("two_complete_one"), 1.0f, 1.0f, 0, 0, 1.0f);
            CompleteOnePopup completeOnePopup = new CompleteOnePopup(context, message.toString(),
                    new CompleteOnePopup.OneChoiceListener() {
                        @Override
                        public void onChoice(int value) {
                            if (value == 0) {
                                //再练一次
                                showPhrase(phraseIndex);
                                showPhraseTip(phraseName, 1);
                            } else {
                                phraseIndex++;
                                pendingIndex = phraseIndex;
                                showPhrase(phraseIndex);
                                setRecordingUi(true);
                                phraseName = handOptions.get(phraseIndex).title;
                                if (phraseName.equals("整曲"))
                                    currentSoundId = soundIds.get("next_all_yj");
                                else
                                    currentSoundId = phraseSoundIds.get(phraseIndex);
                                showPhraseTip(phraseName, 1);
                                titleView.setText(phraseName);
                            }
                        }
                    });
            completeOnePopup.d(Gravity.CENTER);
            completeOnePopup.v();
            submitResult();
        }
    }

    @Override
    protected void showPracticeCompleteDialog() {
        Activity context = getParentRef();
        Context context1 = getParentRef();
        if (context1 == null || context == null) return;
        soundPool.play(soundIds.get("two_complete_all"), 1.0f, 1.0f, 0, 0, 1.0f);
        StringBuilder ss = new StringBuilder("分句提升已全部完成");
        setCursor(-1, false);
        ss.append("");
        TwoCompleteAllPopup twoCompleteAllPopup = new TwoCompleteAllPopup(context, ss.toString(), "确认", new TwoCompleteAllPopup.ConfirmListener() {
            @Override
            public void onConfirm(int value) {

            }
        });
        Drawable drawableBg = context1.getDrawable(tipBgRes);
        twoCompleteAllPopup.setContentBackground(drawableBg);
        Drawable drawableBtn = context1.getDrawable(nextButtonRes);
        twoCompleteAllPopup.setButtonBackground(drawableBtn);
        twoCompleteAllPopup.a(false);
        twoCompleteAllPopup.d(Gravity.CENTER);
        twoCompleteAllPopup.v();
    }

    @Override
    protected void showGuide() {
        if (arrowView != null) {
            AnimUtil.rotate(arrowView, 1000L, 0f, 180f);
        }
        GuideBuilder guideBuilder = new GuideBuilder();
        guideBuilder
                .setTargetView(guideTarget)
                .setAlpha(150)
                .setHighTargetCorner(90)
                .setHighTargetPadding(0);
        guideOverlay = guideBuilder.createGuide();
        guideOverlay.show(getParentRef());

        if (selectorShown) {
            if (phrasePopup.c()) {
                phrasePopup.a();
            } else {
                phrasePopup.b(selectorAnchor);
            }
        }
    }
}
