/*
 * The note-learning screen XSRMService.createNoteLearningAIView builds (NoteLearningAIActivity):
 * NoteLearningAIPractice plus a range mode. Its left segment bar switches between phrase practice
 * and range mode; in range mode the start and end notes are picked on the PracticeBoard, the
 * start/pause button on the right runs recognition over the selected notes only, and the mode
 * popup switches standard/strict recognition and the display mode.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.PieceConfig;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.holy.popupdialog.SelectHandModeTipPopup;
import com.zennolia.xsrmservice.holy.popupdialog.SelectModlePopup;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.BeatSpan;
import com.zennolia.xsrmservice.score.HandOption;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.common.PracticeState;
import com.zennolia.xsrmservice.ui.callback.ModeSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 音符学习范围AI练习界面
 */
public class NoteLearningRangeAiScreen extends NoteLearningAIPractice{
    /**
     * 是否进入了范围选择模式
     */
    protected boolean rangeMode = false;
    /**
     * 是否完成了范围选择
     */
    private boolean rangeSelecting = false;
    /**
     * 右侧开始/暂停
     */
    protected ImageView startImage;
    /**
     * Status line under the start image, placed BELOW it inside rangeSideLayout; every start,
     * stop, completion and resume path in range mode resets its text.
     */
    protected TextView statusText;
    protected LinearLayout rangeSegmentLayout;
    protected TextView freeSegmentText;
    protected TextView completeSegmentText;
    /**
     * True while range-mode recognition is running. needsRecognition and onPracticeClick read it,
     * so in range mode recognition and practice clicks stay off until the start button is pressed;
     * it is set back to true when range mode is left.
     */
    private boolean practiceRunning = true;
    /**
     * Set through setImageTag; only the value 1 makes showModeSelectPopup ask the popup to show
     * its image.
     */
    protected int imageTag;
    /**
     * These two flags gate initSideControls: the left one builds the range segment bar, the right
     * one builds the start/pause column.
     */
    protected boolean leftSideVisible =true;
    protected boolean rightSideVisible =true;
    /**
     * This screen's side controls' cell, which hides the screen's metrics in this class: one
     * setting button each way (initSideControls), the range bar, start button and status text
     * taking 1/1.2 of it; leftOffset 0 puts the range bar 40 px in, beside the score.
     */
    protected BoardMetrics metrics = new BoardMetrics();


    /**
     * Besides the feature switches, the constructor fills rangeSizeConfig, whose scale sets every
     * range widget's width from its height.
     */
    public NoteLearningRangeAiScreen(Activity parent) {
        super(parent);

        settings = new Settings();
        settings.startIndex = R.mipmap.sdk_icon_ms_nor;
        settings.endIndex = R.mipmap.sdk_icon_ms_sel;

        drawBackground=false;
        useGuide=false;
        enableTouch = true;
        enableAudio = true;
        enableRecord = true;
        enableReplay = true;
        this.backgroundRes =R.drawable.while_yj_15;

        // With scale 1.6666…, a button height of 60 px gives a 100 px wide start image and two 100
        // px segments in the left bar.
        rangeSizeConfig = new Settings();
        rangeSizeConfig.startIndex = R.mipmap.sdk_icon_ks;
        rangeSizeConfig.endIndex = R.mipmap.sdk_icon_zt;
        rangeSizeConfig.scale = 1.6666666666666667;
    }

    /**
     * While in range mode the last phrase slot holds the whole-piece or selected-range record, so
     * phrase switching is blocked until range mode is left.
     */
    @Override
    protected boolean canSwitchPhrase() {
        return !rangeMode;
    }

    @Override
    protected void initSideControls(BoardMetrics metrics, double settingBtnSize) {
        // Without a parent context nothing is built, and updateRangeViews would return early for
        // the same reason.
        if (getParentRef() == null) {
            return;
        }
        // Both button heights are the setting button size divided by 1.2, e.g. 72 px gives 60 px.
        // Here `metrics` without `this.` is the parameter, which shadows the field, so sideMargin
        // and topMargin below come from the caller.
        this.metrics.width = this.metrics.height = settingBtnSize;
        double buttonHeight=this.metrics.width/1.2;
        double buttonHeight2=this.metrics.height/1.2;

        //左侧布控制布局
        if(leftSideVisible){
            // The segment bar goes into layoutRoot, sized from the button height.
            addRangeSegmentBar(layoutRoot,buttonHeight2);
        }
        if(rightSideVisible){
            RelativeLayout scoreLayout =layoutRoot;
            // Width of the start image: scale × height, or a square when rangeSizeConfig is null.
            double rangeSize = rangeSizeConfig != null ? rangeSizeConfig.scale * buttonHeight2 : buttonHeight2;
            //右侧布控制布局
            RelativeLayout.LayoutParams sideParams =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            sideParams.setMarginEnd((int) metrics.sideMargin);
            sideParams.rightMargin=(int) metrics.sideMargin;
            // The column sits left of the right-hand button column and is centred vertically.
            sideParams.addRule(RelativeLayout.LEFT_OF, R.id.ll_h_right_btns);
            sideParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // Views are created only on the first call; later calls only reapply the side layout
            // params, so repeated layout passes do not add duplicate views.
            if (rangeSideLayout == null) {
                rangeSideLayout = new RelativeLayout(scoreLayout.getContext());

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)rangeSize, (int)buttonHeight2);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                startImage = new ImageView(rangeSideLayout.getContext());
                startImage.setId(R.id.m_right_side_img_start);
                rangeSideLayout.addView(startImage,params);
                // Registers the start and pause icons for this image view; onStartClick and the
                // stop paths then call setViewOn/setViewOff on it.
                registerButtonImages(startImage,R.mipmap.sdk_icon_ks,R.mipmap.sdk_icon_zt,0);

                scoreLayout.addView(rangeSideLayout,sideParams);


                statusText = new TextView(rangeSideLayout.getContext());
                RelativeLayout.LayoutParams rangeStatusParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rangeStatusParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // BELOW needs the id set on startImage above, so the image must be added with its
                // id before this rule resolves.
                rangeStatusParams.addRule(RelativeLayout.BELOW, R.id.m_right_side_img_start);
                rangeStatusParams.setMargins(0, (int) metrics.topMargin, 0, 0);
                statusText.setText("");
                try {
                    statusText.setTextColor(Color.parseColor(""));
                } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                    // the colour is a hidden (empty) string: the text keeps its default colour
                }
                // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the text is buttonHeight pixels tall,
                // e.g. 60 px.
                statusText.setTextSize(0, (int) (buttonHeight));
                rangeSideLayout.addView(statusText, rangeStatusParams);

                // A tap anywhere on the column reaches onStartClick through ScreenClickListener.
                rangeSideLayout.setOnClickListener(new ScreenClickListener(this));
            } else {
                rangeSideLayout.setLayoutParams(sideParams);
            }
            secondaryViews.add(rangeSideLayout);
        }

        // Brings visibility and segment colours in line with the current rangeMode after building.
        updateRangeViews();
    }

    /**
     * Toggles recognition. If the service is recognizing, it flushes and shows the stopped state.
     * Otherwise it starts, provided no range pick is half done and a score is loaded.
     */
    @Override
    protected void onStartClick(View v) {

        // Nothing happens, not even the superclass handling, until resources are ready.
        if (!resourceReady) {
            showToast("资源下载中，请耐心等待");
            return;
        }
        super.onStartClick(v);

        // A failed flush shows the error dialog and returns before the icon and state change, so
        // the button keeps its running look.
        if (XSRMService.isRecognizingState()) {
            practiceRunning = false;

            if (!XSRMService.stopAndFlush(false)) {
                showErrorDialog("", "");
                return;
            }

            setViewOff(startImage);
            // State 2 is used on every stop path in this class and state 1 on start.
            setRecognizeState(2);
            statusText.setText("");

        } else {
            // Modes 1 and 2 mean the start or end note is still being picked (see onNotePosition),
            // so starting would run over an incomplete range.
            if (selectionMode == 1 || selectionMode == 2) {
                showToast("请完成范围选择，再开始练习");
                return;
            }

            if (XSRMService.hasScore()) {
                prepareStart();
                setRecognizeState(1);
                setViewOn(startImage);
                statusText.setText("");
                // Stamps the practice start time only on a successful start.
                practiceResult.start_time = System.currentTimeMillis();

                practiceRunning = true;
            } else {
                practiceRunning = false;
                showErrorDialog("", "启动识别失败，可能是无法开启录音");
            }

        }

    }

    /**
     * In range mode the hand stays the one fixed by the whole-piece or range record
     * (selectedHand), so a hand change only updates PracticeState. Outside range mode it is taken
     * and stored.
     */
    @Override
    protected void onHandChanged(int hand) {
        if(rangeMode){
            PracticeState.currentHand = selectedHand;
        }else {
            PracticeState.currentHand = hand;
            selectedHand = hand;
        }

    }
    /**
     * 进行范围选择的时候，还原至单曲模式
     */
    private void resetToSoloPiece() {
        // The flush result is ignored here: the screen is forced back to the stopped look whatever
        // the service reports.
        XSRMService.stopAndFlush(false);
        setRecognizeState(2);
        setViewOff(startImage);
        statusText.setText("");

        // Clears the board's range marks and selection state before restarting the current phrase
        // with the solo piece's hand mode.
        PracticeBoard board = (PracticeBoard) this.board;
        board.refreshRows(true);
        board.clearAllMarks();
        setViewOff(selectRangeButton);
        setSubMode(0);
        // Hand bits as used in addSoloRecord: 0x1 right hand, 0x2 left hand, 3 both.
        handMode = selectedHand =  board.getSoloPiece().handMode;
        PracticeState.handMode = handMode;
        PracticeState.currentHand = handMode;
        startPhrase(phraseIndex);
        refreshViews();
    }

    /**
     * 添加单曲项
     */
    private void addSoloRecord() {
        // Builds one HandOption for the whole piece and stores it in phraseGroups under the key ""
        // as a three-slot list [right, left, both], with only the slot matching the hand mode
        // filled. Example: handMode 3 passes all three checks, and each check clears the list, so
        // the result is [null, null, option] titled for both hands. handMode 1 gives [option,
        // null, null].
        Aligner solo = board.getSoloPiece();

        HandOption option = new HandOption();
        option.handMode = solo.handMode;
        List<HandOption> selectedItem = new ArrayList<>();

        // The record always takes the last phrase slot, phraseCount - 1.
        option.index = phraseCount - 1;
        option.span = null;

        if ((solo.handMode & 0x1) != 0) {
            option.title = "整曲/右手练习";
            selectedItem.add(option);
            selectedItem.add(null);
            selectedItem.add(null);
        }
        if ((solo.handMode & 0x2) != 0) {
            option.title = "整曲/左手练习";
            selectedItem.clear();
            selectedItem.add(null);
            selectedItem.add(option);
            selectedItem.add(null);
        }
        if (solo.handMode == 3) {
            option.title = "整曲/双手练习";
            selectedItem.clear();
            selectedItem.add(null);
            selectedItem.add(null);
            selectedItem.add(option);
        }

        phraseGroups.put("", selectedItem);

        // Precondition: intervals must be non-empty, otherwise the get(0) below throws
        // IndexOutOfBoundsException. Start and end positions are the ratios of the first and last
        // interval.
        option.note.addAll(intervals);

        option.startPosition = option.note.get(0).ratio;
        option.endPosition = option.note.get(intervals.size() - 1).ratio;

        // Overwrites the last phrase entry, so phraseList must already hold at least one element.
        phraseList.set(phraseList.size() - 1, option);
    }

    /**
     * 进入范围练习模式
     */
    protected void enterRangeMode() {
        // Entering range mode clears any committed range (rangeSelecting) and stops practice until
        // start is pressed.
        if (!resourceReady) {
            showToast("正在加载资源，请耐心等待");
            return;
        }

        this.rangeMode = true;
        this.rangeSelecting = false;
        this.practiceRunning = false;
        //播放自由练习声音
        soundPool.play(soundIds.get("note_learning_range_to_free"), 1.0f, 1.0f, 1, 0, 1.0f);

        showTimedTip("", 5000);

        // phraseIndex is pointed at the last slot before resetToSoloPiece, because that call
        // starts phraseIndex.
        this.phraseIndex = phraseList.size() - 1;
        resetToSoloPiece();

        updateRangeViews();
    }

    /**
     * 退出范围练习模式
     */
    protected void exitRangeMode() {
        // Leaving range mode writes the whole-piece record back into the last slot before
        // resetting, then returns to phrase 0 with practice running.
        if (!resourceReady) {
            showToast("正在加载资源，请耐心等待");
            return;
        }
        this.rangeMode = false;
        this.rangeSelecting = false;
        this.practiceRunning = true;
        this.phraseIndex = 0;

        addSoloRecord();
        resetToSoloPiece();

        updateRangeViews();
        //显示第一条展示
        showFirstPhrase();
    }

    /**
     * 根据是否处于范围模式刷新视图
     */
    protected void updateRangeViews() {
        // Swaps visibility between the range views and defaultModeView, and swaps the selected
        // background and white text between the two segments. The free segment is selected outside
        // range mode and the complete segment inside it. It relies on the views built in
        // initSideControls.
        Context parent = getParentRef();
        if (parent == null) {
            return;
        }
        if (rangeMode) {
            rangeSideLayout.setVisibility(View.VISIBLE);
            rangeModeView.setVisibility(View.VISIBLE);
            rangeModePanel.setVisibility(View.VISIBLE);

            defaultModeView.setVisibility(View.GONE);
            freeSegmentText.setTextColor(getResources().getColor(R.color.sdk_theme_main_color, null));
            freeSegmentText.setBackground(parent.getDrawable(R.drawable.note_learning_range_ai_view_segment_nor_bg));

            completeSegmentText.setTextColor(Color.WHITE);
            completeSegmentText.setBackground(parent.getDrawable(R.drawable.note_learning_range_ai_view_segment_sel_bg));
        } else {
            rangeSideLayout.setVisibility(View.GONE);
            rangeModeView.setVisibility(View.GONE);
            rangeModePanel.setVisibility(View.GONE);

            defaultModeView.setVisibility(View.VISIBLE);
            freeSegmentText.setTextColor(Color.WHITE);
            freeSegmentText.setBackground(parent.getDrawable(R.drawable.note_learning_range_ai_view_segment_sel_bg));

            completeSegmentText.setTextColor(getResources().getColor(R.color.sdk_theme_main_color, null));
            completeSegmentText.setBackground(parent.getDrawable(R.drawable.note_learning_range_ai_view_segment_nor_bg));
        }
    }

    /**
     * 构建左侧范围切换栏
     * @param scoreLayout
     * @param height
     */
    protected void addRangeSegmentBar(RelativeLayout scoreLayout, double height) {
        // Each segment is scale × height wide and the bar is two segments wide. For example, a
        // height of 60 gives 100 px segments and a 200 × 60 bar.
        double left = metrics.leftOffset + 40;
        double width = rangeSizeConfig != null ? rangeSizeConfig.scale * height : height;
        // The cast applies before the doubling, so a width of 100.5 becomes 100 × 2 = 200.
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams((int)width*2, (int)height);
        viewParams.setMarginStart((int) left);
        viewParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // Built once. Later calls compute params but leave the existing bar as it is.
        if (rangeSegmentLayout == null) {
            rangeSegmentLayout = new LinearLayout(scoreLayout.getContext());
            rangeSegmentLayout.setOrientation(LinearLayout.HORIZONTAL);
            rangeSegmentLayout.setBackground(scoreLayout.getContext().getDrawable(R.drawable.note_learning_range_ai_view_segment_bg));

            LinearLayout.LayoutParams freeParams = new LinearLayout.LayoutParams((int)width, LinearLayout.LayoutParams.MATCH_PARENT);
            freeSegmentText = new TextView(rangeSegmentLayout.getContext());
            freeSegmentText.setTextColor(Color.WHITE);
            freeSegmentText.setGravity(Gravity.CENTER);
            freeSegmentText.setText("");
            freeSegmentText.setBackground(scoreLayout.getContext().getDrawable(R.drawable.note_learning_range_ai_view_segment_sel_bg));
            freeSegmentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            freeSegmentText.setOnClickListener(new ExitClickListener(this));
            rangeSegmentLayout.addView(freeSegmentText, freeParams);

            LinearLayout.LayoutParams completeParams = new LinearLayout.LayoutParams((int)width, LinearLayout.LayoutParams.MATCH_PARENT);
            completeSegmentText = new TextView(rangeSegmentLayout.getContext());
            completeSegmentText.setTextColor(getResources().getColor(R.color.sdk_theme_main_color, null));
            completeSegmentText.setGravity(Gravity.CENTER);
            completeSegmentText.setText("");
            completeSegmentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            completeSegmentText.setBackground(scoreLayout.getContext().getDrawable(R.drawable.note_learning_range_ai_view_segment_nor_bg));
            completeSegmentText.setOnClickListener(new PauseClickListener(this));
            rangeSegmentLayout.addView(completeSegmentText, completeParams);

            scoreLayout.addView(rangeSegmentLayout, viewParams);
        }
    }

    /**
     * In range mode returns a new list holding only the intervals for which hasSide(selectedHand)
     * is true, leaving the input untouched. Outside range mode the same list is returned.
     */
    @Override
    protected List<Interval> applyNoteFilter(List<Interval> item) {
        if (rangeMode) {
            ArrayList<Interval> intervals = new ArrayList<>();
            for (int i = 0, count = item.size(); i < count; i++) {
                Interval interval = item.get(i);
                if (interval.hasSide(selectedHand)) {
                    intervals.add(interval);
                }
            }

            return intervals;
        }
        return item;
    }


    /**
     * 范围模式下只在按下开始后识别
     */
    @Override
    protected boolean needsRecognition() {
        // Outside range mode recognition is always wanted. Inside it, only while practiceRunning
        // is true.
        return !rangeMode || practiceRunning;
    }

    @Override
    protected boolean supportsAi() {
        return true;
    }

    @Override
    protected boolean supportsRange() {
        return true;
    }

    @Override
    protected String getPlayModeName() {
        return "NoteLearningRangeAI";
    }

    @Override
    protected void resetService() {
        // Passes a null config to the service.
        XSRMService.processEvent((PieceConfig) null);
    }


    @Override
    protected void loadSoundEffects(Activity parent) {
        super.loadSoundEffects(parent);
        // These keys are read by enterRangeMode and onPracticeComplete.
        soundIds.put("note_learning_range_to_free", loadSound(parent, R.raw.xs_nl_shift_free_range, 0));
        soundIds.put("note_learning_range_complete_all", loadSound(parent, R.raw.xs_nl_all_complete, 0));
        soundIds.put("note_learning_select_range", loadSound(parent, R.raw.xs_nl_range_complete, 0));
    }

    @Override
    protected double getPhraseSelectorWidth() {
        return 6.0;
    }



    @Override
    protected void onPracticeComplete() {
        // rangeSelecting, set by commitSelectedRange, picks between the "selected notes done"
        // sound and tip (3 s) and the "whole piece done" sound and tip (2 s). Either way practice
        // stops and the same phrase is restarted 200 ms later, ready for another start press.
        if (rangeMode) {
            int time;
            String tip;

            if (rangeSelecting) {
                //从范围模式完成
                soundPool.play(soundIds.get("note_learning_select_range"), 1.0f, 1.0f, 1, 0, 1.0f);
                tip = "太棒了，选段音符已弹完";
                time = 3000;
            } else {
                //完成整曲
                soundPool.play(soundIds.get("note_learning_range_complete_all"), 1.0f, 1.0f, 1, 0, 1.0f);
                tip = "太棒啦！都弹完了。";
                time = 2000;
            }

            showTimedTip(tip, time);
            practiceRunning = false;

            statusText.setText("");
            setViewOff(startImage);
            setRecognizeState(2);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPhrase(phraseIndex);
                }
            }, 200);

        } else {
            super.onPracticeComplete();
        }
    }


    @Override
    protected void onPracticeStopped() {
        // Same stopped-state reset as on completion, but without a tip, restarting the current
        // phrase after 200 ms.
        if (this.rangeMode) {
            practiceRunning = false;
            statusText.setText("");
            setViewOff(startImage);
            setRecognizeState(2);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPhrase(phraseIndex);
                }
            }, 200);
        } else {
            super.onPracticeStopped();
        }
    }

    @Override
    protected void resetPractice(View v) {
        // In range mode a reset drops any selection (mode 0), writes the whole-piece record back
        // into the last slot, takes the hand from the solo piece and clears rangeSelecting.
        // Outside range mode it marks practice running and defers to the superclass.
        if (rangeMode) {
            practiceRunning = false;

            PracticeBoard board = (PracticeBoard) this.board;
            setViewOff(selectRangeButton);
            selectionMode = 0;
            board.setSelectRangeMode(selectionMode);
            setSubMode(0);
            addSoloRecord();
            handMode = selectedHand = board.getSoloPiece().handMode;
            startPhrase(phraseIndex);
            rangeSelecting = false;
            refreshViews();

            PracticeState.handMode = handMode;

        } else {
            this.practiceRunning = true;
            super.resetPractice(v);
        }

    }

    @Override
    protected void onPracticeClick(View v) {
        // While range practice is stopped, clicks on the practice area are ignored.
        if (rangeMode && !practiceRunning) {
            return;
        }
        super.onPracticeClick(v);
    }

    /**
     * 根据选中的节拍范围生成练习段落
     */
    protected void commitSelectedRange() {
        // Copies intervals[begin..end], both inclusive, into a BeatSpan. For example, begin 4 and
        // end 7 gives four intervals with start 4 and end 7. The span is wrapped in a HandOption
        // for selectedHand and written to the last phrase slot. If end < begin, the loop adds
        // nothing and start and end stay unset. Indices must lie inside intervals or get throws.
        int begin;
        int end;
        PracticeBoard board = (PracticeBoard) this.board;
        begin = board.getStartBeatIndex();
        end = board.getEndBeatIndex();

        BeatSpan span = new BeatSpan();
        span.intervals = new ArrayList<>();
        span.handMask = board.getSoloPiece().handMode;

        intervals.size();
        for (int j = begin; j <= end; ++j) {
            Interval interval = intervals.get(j);
            span.intervals.add(interval);
        }

        if (span.intervals.size() > 0) {
            Interval begin1 = span.intervals.get(0);
            Interval end1 = span.intervals.get(span.intervals.size() - 1);
            span.start = begin;
            span.end = end;
        }

        HandOption option = new HandOption();
        option.span = span;
        option.index = 1;
        option.handMode = selectedHand;
        option.fillNotes(span.intervals);

        // Start and end positions are set only when fillNotes produced notes.
        if (option.note.size() > 0) {
            option.startPosition = option.note.get(0).ratio;
            option.endPosition = option.note.get(option.note.size() - 1).ratio;
        }

        // Replaces the last slot, the same one addSoloRecord fills, so the range takes the whole
        // piece's place until mode 0 restores it.
        phraseList.set(phraseCount - 1, option);

        // Marks that a range is committed, so completion plays the range sound.
        rangeSelecting = true;
    }

    @Override
    protected void confirmExitPractice() {
        // Playback is paused before the dialog; only the second button's listener exits the
        // practice.
        if (player.isPlaying()) {
            pausePlayback();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("是否确认退出练习？");
        setDialogState(-1,false);
        showQueryDialog(builder.append("").toString(), true, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissQueryDialog();
            }
        }, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissQueryDialog();
                exitPractice();
            }
        });
    }

    @Override
    public void onResume() {

        // Only a screen whose resources are ready is reset and resumed.
        if (this.resourceReady) {
            resetPractice((View) null);
            resumePractice();
        }
        if (completeAllPopup != null) {
            completeAllPopup.a();
        }
        // resetPractice leaves range mode stopped, so the icon and status are set to match.
        if(rangeMode){
            setViewOff(startImage);
            statusText.setText("");
        }
    }

    @Override
    protected void onScoreReady() {
        // Once the score is ready, the current note is shown and the current phrase is started,
        // provided at least one phrase exists.
        super.onScoreReady();
        if (phraseList != null && phraseList.size() > 0) {
            showNoteAt(currentIndex);
            startPhrase(phraseIndex);
        }
    }

    @Override
    protected void showTimedTip(String text, int time) {
        // In range mode tips use a centred SelectHandModeTipPopup with the given text and
        // duration. Otherwise the superclass tip is used.
        if (rangeMode) {
            Context parent = getParentRef();
            if (parent != null) {
                new SelectHandModeTipPopup(parent, time, text, 0, false).d(Gravity.CENTER).a(false).c(0).v();
            }
        } else {
            super.showTimedTip(text, time);
        }
    }

    /**
     * The parameter rangeMode shadows the field and is the selection mode. The modes are 0 none, 1
     * waiting for the start note, 2 waiting for the end note, 3 range chosen. Mode 0 also restores
     * the whole-piece record and restarts the phrase. Modes 1 and 2 turn on board selection. Mode
     * 3 switches icon, turns board selection off, and re-shows the current note only when the mode
     * actually changed.
     */
    @Override
    protected void setSelectionMode(int rangeMode) {
        int oldMode = this.selectionMode;
        PracticeBoard practiceBoard = (PracticeBoard) board;
        if (rangeMode == 0) {
            setViewOff(selectRangeButton);
            practiceBoard.setIsSelectRange(false);
            selectionMode = rangeMode;
            practiceBoard.setSelectRangeMode(rangeMode);
            setSubMode(0);
            addSoloRecord();
            startPhrase(phraseIndex);
        } else if (rangeMode == 1 || rangeMode == 2) {
            // Only in this branch is a missing button tolerated. Without it the board is not put
            // into select-range state, although the mode is still stored.
            if (selectRangeButton != null) {
                registerButtonImages(selectRangeButton, R.mipmap.sdk_icon_fd, R.mipmap.sdk_icon_fda, 0);
                setViewOn(selectRangeButton);
                practiceBoard.setIsSelectRange(true);
            }

            selectionMode = rangeMode;
            practiceBoard.setSelectRangeMode(rangeMode);
        } else if (rangeMode == 3) {
            registerButtonImages(selectRangeButton, R.mipmap.sdk_icon_fd, R.mipmap.sdk_icon_fdab, 0);
            setViewOff(selectRangeButton);
            setViewOn(selectRangeButton);
            practiceBoard.setIsSelectRange(false);
            selectionMode = rangeMode;
            practiceBoard.setSelectRangeMode(rangeMode);
            if (oldMode != selectionMode) {
                showNoteAt(currentIndex);
            }
        }
    }

    @Override
    protected void onSelectRangeClick(View v) {
        // Range picking is refused while recognition runs.
        if (XSRMService.isRecognizingState()) {
            showToast("");
            return;
        }

        PracticeBoard practiceBoard = (PracticeBoard) board;
        // From mode 0 it loads the whole piece and asks for the start note (mode 1). From any
        // other mode a tap cancels the selection back to mode 0.
        if (selectionMode == 0) {
            addSoloRecord();

            startPhrase(phraseIndex);

            setSelectionMode(1);
            showHint("请选择开始音", 1000);
        } else {
            setSelectionMode(0);
        }
    }

    /**
     * Consumes note taps during range picking. The first tap (mode 1) sets the start and moves to
     * mode 2. The second tap (mode 2) is passed to board.updateRangeStart, then mode 3 is set and
     * the range is applied, but only if the board holds a start index other than -1. Otherwise it
     * returns false. Taps in other modes return true without action.
     */
    @Override
    public boolean onNotePosition(double x, double y) {
        if (selectionMode == 1) {
            PracticeBoard practiceBoard = (PracticeBoard) board;
            practiceBoard.setRangeStart(x, y);
            setSelectionMode(2);
            showHint("", 1000);
            return true;
        }
        if (selectionMode == 2) {
            PracticeBoard practiceBoard = (PracticeBoard) board;
            if (practiceBoard.getStartBeatIndex() != -1) {
                practiceBoard.updateRangeStart(x, y);
                setSubMode(2);
                setSelectionMode(3);
                applySelectedRange(true);
                return true;
            }
            applySelectedRange(false);

            return false;
        }
        return true;
    }

    /**
     * The parameter name shadows the field; false does nothing. Over intervals[begin..end] it
     * counts the intervals with a right (1) or left (2) side and ORs their bits. Example: three
     * intervals with sides right, both, left give count 3 and mask 3. With count 0 the selection
     * is undone (mode 0) after 100 ms. Otherwise the range is committed and handMode becomes the
     * mask.
     */
    protected void applySelectedRange(boolean rangeMode) {
        if (rangeMode) {
            PracticeBoard board = (PracticeBoard) this.board;
            int begin = board.getStartBeatIndex();
            int end = board.getEndBeatIndex();
            intervals.size();
            int count = 0;
            int option = 0;
            for (int i = begin; i <= end; ++i) {
                boolean rightHandAudio = false;
                boolean leftHandAudio = false;
                Interval interval = intervals.get(i);
                if (interval.hasSide(1)) {
                    rightHandAudio = true;
                    option |= 0x1;
                }
                if (interval.hasSide(2)) {
                    leftHandAudio = true;
                    option |= 0x2;
                }

                if (rightHandAudio || leftHandAudio) {
                    ++count;
                }
            }


            if (count == 0) {
                this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSelectionMode(0);
                    }
                }, 100);
            } else {
                commitSelectedRange();
                handMode = option;
                refreshViews();
                showNoteAt(currentIndex);
                startPhrase(phraseIndex);
            }
        }
    }

    public void setImageTag(int imageTag){
        this.imageTag=imageTag;
    }

    @Override
    protected void showModeSelectPopup() {
        // Modes 1 and 2 both toggle standardMode rather than set it. Modes 3 and 4 call
        // switchDisplayMode. Any other value is ignored.
        ModeSelectListener listener = new ModeSelectListener() {
            @Override
            public void onModeSelected(int mode) {
                if (1 == mode || 2 == mode) {
                    standardMode = !standardMode;
                } else if (3 == mode || 4 == mode) {
                    //派发修改显示模式事件
                    switchDisplayMode();
                }
            }
        };

        SelectModlePopup modlePopup = new SelectModlePopup(getContext());
        modlePopup.setStandardMode(standardMode);
        modlePopup.setCurrentMode(currentMode);
        // Only imageTag 1 shows the popup's image.
        if(imageTag==1){
            modlePopup.setShowImage(true);
        }else {
            modlePopup.setShowImage(false);
        }

        modlePopup.d(Gravity.CENTER);
        modlePopup.setModeSelectListener(listener);
        modlePopup.v();
    }

    /**
     * 右侧开始/暂停按钮布局
     */
    protected RelativeLayout rangeSideLayout;
    /**
     * Its scale sets range widget widths from their height; when it is null, initSideControls and
     * addRangeSegmentBar fall back to the height alone.
     */
    protected Settings rangeSizeConfig;

}
