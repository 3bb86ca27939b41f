/*
 * Runs a practice screen that records a play-through through XSRMService and then coaches the
 * learner on the bars that went wrong. When a take ends, onPracticeFinished calls sortEvents,
 * which splits the beat events into error, skip and marked lists. showResultMarks draws those
 * lists on the score, and handleResult groups their bars into short Batch parts (buildParts, then
 * fillParts) that practicePart replays one by one. practiceMode chooses the path: 0 is a hand
 * option, 1 is a part, 2 is a picked range and 3 is the report. An idle timer, re-armed by
 * recognition ticks and cancelled by matched pages, sends reminders and finally shows a timeout
 * dialog. Test cases are loaded by parsing one XML file with several separate tag readers.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.AppConfig;
import com.zennolia.xsrmservice.PracticeListener;
import com.zennolia.xsrmservice.PieceConfig;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.common.PracticeState;
import com.zennolia.xsrmservice.drawing.FrameBuffer;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.ChangeTempoSelectorPopup;
import com.zennolia.xsrmservice.holy.popupdialog.ResultAnalysisPopup;
import com.zennolia.xsrmservice.holy.popupdialog.SelectPhrasePopup;
import com.zennolia.xsrmservice.holy.popupdialog.TipDialogPopup;
import com.zennolia.xsrmservice.holy.popupdialog.SelectHandModeTipPopup;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.AudioFrame;
import com.zennolia.xsrmservice.model.PracticeMark;
import com.zennolia.xsrmservice.model.ScoringConfig;
import com.zennolia.xsrmservice.score.Batch;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.Context2;
import com.zennolia.xsrmservice.score.FileSuffixes;
import com.zennolia.xsrmservice.score.HandOption;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.ItemLists;
import com.zennolia.xsrmservice.score.Fragment;
import com.zennolia.xsrmservice.score.ItemMetrics;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.BeatSpan;
import com.zennolia.xsrmservice.util.PathUtils;
import com.zennolia.xsrmservice.ui.anim.AnimUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PracticeScreen2 extends BasePracticeScreen {

    /**
     * Shared boxed value stored in the SparseArray bar sets below; only whether a key is present
     * matters, never this value.
     */
    static final Integer ONE = new Integer(1);
    /**
     * Board position where playback and the start indicator begin, in board units that are scaled
     * by soundConfig.tempoRatio. updateStartIndicator sets it and onListenClicked divides it back
     * into seconds.
     */
    protected double startTime;
    TextView tempoText;
    ChangeTempoSelectorPopup tempoSelectorPopup;

    protected boolean loaded = false;
    /**
     * Filled only by sortEvents, which clears all three lists first and puts each event into at
     * most one of them. This list holds type 5 and type 6 events, which markResults draws as
     * errors.
     */
    protected List<BeatEvent> practiceNotes = new ArrayList<BeatEvent>();
    /**
     * Holds type 7 events and the type 4 events whose severity is above 500; markResults draws
     * them as Aux markers.
     */
    protected List<BeatEvent> skipNotes = new ArrayList<>();
    /**
     * Holds type 3 events and the type 4 events whose severity is 500 or less; markResults draws
     * them as upper or lower marks.
     */
    protected List<BeatEvent> markedNotes = new ArrayList<>();
    /**
     * Per-bar event buckets keyed by bar number. buildParts rebuilds them through partFor, and
     * collectParts reads them to decide whether neighbouring bars join one part.
     */
    private SparseArray<ItemLists> segmentsByKey = new SparseArray<>();
    /**
     * Parts built by buildParts, filled by fillParts and replayed in mode 1. partIndex is the
     * position in this list of the part being played.
     */
    protected List<Batch> practiceParts = new ArrayList<Batch>();
    private int partIndex = 0;
    /**
     * At most one idle countdown is pending at a time; cancelIdleTimer nulls this field so that
     * startIdleTimer can arm a new one.
     */
    Timer idleTimer;
    /**
     * Counts idle expiries since the last progress. With maxRetries at 2, the first expiry plays a
     * reminder and the second shows the timeout dialog.
     */
    int retryCount = 0;
    int maxRetries = 2;

    ResultAnalysisPopup analysisPopup;

    /**
     * Builds the PlayCountState theme that showTempoSelector reads for the tempo popup's images
     * and colours. Auto play is switched off for this screen.
     */
    public PracticeScreen2(Activity activity) {
        super(activity);
        autoPlayEnabled = false;
        syncTempoText = true;

        PlayCountState tss = new PlayCountState();
        theme = tss;

        tss.popupBgRes = R.drawable.xs_change_tempo_21janbg;
        tss.textColor = Color.WHITE;
        tss.hintImageRes = R.mipmap.sdk_img_ts_h;

        Settings rs = new Settings();
        tss.subtractSettings = rs;
        rs.startIndex = R.mipmap.sdk_btn_subtract_nor;
        rs.endIndex = R.mipmap.sdk_btn_subtract_sel;

        tss.tempoBgRes = R.drawable.xs_tempo_21janbg;
        tss.themeColor = Color.argb(255, 255, 132, 77);

        // A fresh Settings object is needed here; reusing rs would overwrite the minus button's
        // images with the plus images.
        rs = new Settings();
        theme.addSettings = rs;
        rs.startIndex = R.mipmap.sdk_btn_plus_nor;
        rs.endIndex = R.mipmap.sdk_btn_plus_sel;
    }

    /**
     * Rebuilds handOptions from the phrases, one option per phrase. The option index runs 0..n-1
     * and the title is built from ChineseNumerals.NUMBERS[i], so that array needs at least
     * phrases.size() entries. The method returns true only when at least one option exists, and
     * shows a data-error alert otherwise.
     */
    protected boolean buildHandOptions() {
        handOptions.clear();

        int cindex;
        cindex = 0;
        if (!isWholePiece()) {
            cindex = 0;
            final int n = phrases.size();
            for(int i=0; i < n; ++i) {
                BeatSpan p = phrases.get(i);
                HandOption co1 = new HandOption();
                co1.title = "第" + (ChineseNumerals.NUMBERS[i]) + "乐句 ";
                co1.index = cindex;
                co1.span = p;
                co1.note.addAll(p.intervals);
                co1.handMode = p.handMask;

                handOptions.add(co1); ++cindex;
            }
        }

        Aligner ap;

        // 全曲
        if (isWholePiece()) {
            // Only runs when isWholePiece returns true; the option then has no phrase and takes
            // the solo piece's hand mode.
            ap = board.getSoloPiece();

            HandOption co = new HandOption();
            co.title = "整曲";
            co.index = cindex;
            co.span = null;
            co.note.addAll(allIntervals);
            co.handMode = ap.selectionMode;
            handOptions.add(co);
        }
        else {
            // Fallback when there are no phrases but the score has intervals: one synthetic phrase
            // spans the first interval's bar to the last interval's bar. For example, intervals in
            // bars 1..8 give one phrase from bar 1 to bar 8 that starts at the first interval's
            // beat.
            if(handOptions.size() == 0 && allIntervals.size() > 0) {
                ap = board.getSoloPiece();

                Interval fs = allIntervals.get(0);
                Interval ls = allIntervals.get(allIntervals.size()-1);
                BeatSpan cp = new BeatSpan();
                cp.start = board.indexOf(fs);
                cp.end = board.indexOf(ls);
                cp.handMask = ap.selectionMode;
                // ArrayList's copy constructor gives the phrase its own list, so later changes to
                // allIntervals do not change it.
                cp.intervals = new ArrayList<>(allIntervals);
                cp.startBeat = fs.startIndex;

                HandOption co1 = new HandOption();
                co1.title = "第一乐句 ";
                co1.index = cindex;
                co1.span = cp;
                co1.note.addAll(cp.intervals);
                co1.handMode = ap.selectionMode;
                handOptions.add(co1);
            }
        }

        optionCount = handOptions.size();
        if (optionCount == 0) {
            showAlert("数据错误", "没有可用的分手练习数据");
        }
        if(optionCount > 0) return true;
        return false;
    }

    protected void onPrepare() {

    }

    /**
     * Only the first call builds the popup and wires the listeners; later calls reuse the cached
     * popup and skip all setup. When the Activity reference is gone, nothing is shown.
     */
    protected void showTempoSelector() {

        if (tempoSelectorPopup == null) {
            Context c = getParentRef();
            if (c == null)
                return;

            tempoSelectorPopup = new ChangeTempoSelectorPopup(c);
            // These defaults match the constructor's theme values and apply only when theme is
            // null.
            int img_h = R.mipmap.sdk_img_ts_h;
            int bg = R.drawable.xs_tempo_21janbg;
            int mc = Color.rgb(255, 132, 77);

            PlayCountState lts = theme;
            if (lts != null) {
                img_h = lts.hintImageRes;
                bg = lts.tempoBgRes;
                mc = lts.themeColor;
            }

            tempoSelectorPopup.setHintImage(img_h);
            tempoSelectorPopup.setTempoBackground(c.getDrawable(bg), mc);

            // Each listener is handed this screen so that button presses act on the screen's tempo
            // state.
            tempoSelectorPopup.setMinusButtonListeners(new ScoreClickListener(this), new ScoreLongClickListener(this),
                    new ScoreTouchReleaseListener(this));
            tempoSelectorPopup.setPlusButtonListeners(new SameTempoListener(this), new TempoApplyListener(this),
                    new ScoreTouchUpListener(this));

            tempoText = tempoSelectorPopup.getTempoText();
            tempoSelectorPopup.c(0);
            tempoText.setText(String.valueOf(currentTempo));
            tempoSelectorPopup.d(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            // Stores the popup's tempo text and plus/minus views in the inherited fields, then
            // gives those buttons the themed normal and pressed images.
            tvTempo = tempoText;
            ivPlus = tempoSelectorPopup.getPlusButton();
            ivSubtract = tempoSelectorPopup.getMinusButton();

            bindButtonSpec(ivPlus, theme.addSettings);
            bindButtonSpec(ivSubtract, theme.subtractSettings);

            tempoSelectorPopup.dismissListener = new TempoAnimationListener(this);
            tempoSelectorPopup.b(new PopupDismissHandler(this));
        }
        // plus and minus step the popup's tempo (PracticeView.tempo) from the one in use
        tempo = currentTempo;
        tvTempo.setText(String.valueOf(tempo));
        tempoSelectorPopup.b(tempoAnchor);

    }

    protected void refreshTempoLabel() {
        // The tempo is truncated to an int, so a tempo of 72.6 shows as 72. The label is updated
        // only when tempo configuration is enabled and the label exists.
        currentTempo = (int) soundConfig.bpm;

        if (tempoConfigEnabled && tempoLabel != null)
            tempoLabel.setText(String.valueOf(currentTempo));
    }

    /**
     * Enters practice for the option at selectedIndex, which must be a valid index into
     * handOptions. It resets the sub mode, clears the board's marks and makes that option's
     * intervals the current ones before showing and starting it.
     */
    protected void enterPractice() {
        setSubMode(0);
        PracticeBoard cb2 = (PracticeBoard) board;
        cb2.clearAllMarks();

        int hindex = selectedIndex;
        HandOption co = handOptions.get(hindex);
        currentIntervals = co.note;
        showOption(hindex);

        startOption(hindex);

    }

    /**
     * Checks the start button's recog_state tag against the service; beginOption sets the tag to 1
     * and resetStartButton sets it to 0. With tag 0 while the service is practicing, it alerts a
     * start failure and returns true. With tag 0 while idle, it returns false. With tag 1 while
     * practicing, it returns true with no alert. With tag 1 while idle, or with no button at all,
     * it alerts a stop failure and returns true. The tag must already be set whenever startButton
     * exists.
     */
    protected boolean checkRecogState() {
        boolean rcgState = XSRMService.isRecognizingState();

        if (startButton != null) {
            Integer recogState = (Integer) startButton.getTag(R.id.recog_state_key);
            if (recogState.intValue() != 1) {
                if (recogState.intValue() == 0 && XSRMService.isRecognizingState()) {
                    showAlert("意外错误", "开始识别失败");
                    return true;
                }
                return rcgState;
            }
            if(XSRMService.isRecognizingState())
                return true;
        }
        showAlert("意外错误", "停止识别失败");
        return true;
    }

    /**
     * Handles Back only in report mode 3; every other mode goes to the base class. Leaving the
     * report stops listening, restores the controls and the sound, and returns the board to
     * display mode 2.
     */
    protected void onBackClicked(View v) {
        if (practiceMode == 3) {
            setReportVisible(false);
            setControlsVisible(true);

            XSRMService.resetState();
            resetListenButton(); // 重置“试听”按钮

            resetStartButton();

            PracticeBoard cb2 = (PracticeBoard) board;
            cb2.setDisplayMode(2);
            // Without tasks, the view falls back to the first option.
            if (tasks == null || tasks.size() == 0)
                selectedIndex = 0;

            showOption(selectedIndex);
            XSRMService.processEvent(soundConfig);

            // When a range is still selected, the screen goes back to range mode with option 1
            // selected, so handOptions must hold at least two entries in that case.
            if(cb2.hasEndMark()) {
                setSubMode(2);
                setSelectionMode(3);
                selectedIndex = 1;
                HandOption co = handOptions.get(selectedIndex);

                // Keeps the screen's handMode and the global PracticeState.handMode in step before
                // the hand display is refreshed.
                handMode = PracticeState.handMode = co.handMode;
                refreshHandMode();
                cb2.setPracticeRangeByIndex(board.indexOf(co.note.get(0)), board.indexOf(co.note.get(co.note.size() - 1)));

            }
            else {
                setSubMode(0);
                setSelectionMode(0);

                handMode = PracticeState.handMode = handOptions.get(selectedIndex).handMode;
                refreshHandMode();
            }
            cb2.setShowingReport(false);
            reportTime = 0;

            board.setAlternateRanges(false, null, 0);

            updateStartIndicator(true);
        }
        else {
            super.onBackClicked(v);
        }
    }


    /**
     * Always false here, so buildHandOptions builds per-phrase options rather than a whole-piece
     * option.
     */
    public boolean isWholePiece() {

        return false;
    }

    @Override
    protected void onModeChanged(int subMode) {
        super.onModeChanged(subMode);

        // The speed button shakes 200 ms after the mode change is handled.
        speedButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimUtil.shake(speedButton, 300, 20f, 0);

            }
        }, 200);
    }

    /**
     * Loads a saved test case named ff from PathUtils.getRootDir(). The score is loaded first,
     * then the task, tempo, range and hand-mode readers each open their own stream on the same XML
     * file and pick out their own tags. Each reader's failure is printed and ignored, so the later
     * readers still run.
     */
    protected void loadTestCase(String ff) {
        // A take in progress is stopped first: the idle timer is cancelled, pause is cleared and
        // the recognition state is set to 3.
        if(XSRMService.isRecognizingState()) {
            cancelIdleTimer();
            setTakePaused(false);
            setRecogState(3);
        }

        XSRMService.setScoreSource(loadCaseScore(ff, false));

        // Only the first task receives the file's values. applyPhrases runs even when that read
        // failed.
        if(tasks != null && tasks.size() > 0) {
            XSPracticeTask vt = tasks.get(0);
            try {
                File exContentFolder = new File(PathUtils.getRootDir());
                File exContent = new File(exContentFolder, ff);

                try (FileInputStream is = new FileInputStream(exContent)) {
                    readTaskConfig(is, vt);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            applyPhrases(phrases, allIntervals);
        }

        if(tempoConfigEnabled) {
            try {
                File metronomeConfigFolder = new File(PathUtils.getRootDir());
                File metronomeConfig = new File(metronomeConfigFolder, ff);
                try (FileInputStream is = new FileInputStream(metronomeConfig)) {
                    readTempoConfig(is);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(rangeConfigEnabled) {
            try {
                File ep = new File(PathUtils.getRootDir());
                File epFile = new File(ep, ff);
                try (FileInputStream is = new FileInputStream(epFile)) {
                    readRangeConfig(is);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(handModeConfigEnabled) {
            try {
                File ep = new File(PathUtils.getRootDir());
                File epFile = new File(ep, ff);
                try (FileInputStream is = new FileInputStream(epFile)) {
                    readHandModeConfig(is);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set before enterPractice. onPracticeFinished reads it to skip the save-as-test prompt
        // once for a loaded case, and then clears it.
        caseLoaded = true;
        enterPractice();

        XSRMService.loadScore(ff);
    }

    /**
     * Copies each recognised tag's text into vt: task_id is parsed as a long and the other tags as
     * ints. has_selection is true for any non-zero value. Unknown tags are ignored, missing tags
     * leave fields unchanged, and a repeated tag keeps its last value. Text that is not a number
     * throws NumberFormatException, which loadTestCase catches. The method always returns true
     * when parsing completes.
     */
    protected boolean readTaskConfig(FileInputStream is, XSPracticeTask vt) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String nodeName = parser.getName();
                    if (nodeName.equals("task_hand_mode")) {
                        vt.hand_mode = Integer.parseInt(parser.nextText());
                    }

                    if (nodeName.equals("has_selection")) {
                        int iv = Integer.parseInt(parser.nextText());

                        vt.has_selection = iv == 0 ? false : true;
                    }

                    if (nodeName.equals("start_index")) {
                        vt.start_index = Integer.parseInt(parser.nextText());
                    }

                    if (nodeName.equals("end_index")) {
                        vt.end_index = Integer.parseInt(parser.nextText());
                    }
                    if (nodeName.equals("practiced_count")) {
                        vt.practiced_count = Integer.parseInt(parser.nextText());
                    }
                    if (nodeName.equals("total_count")) {
                        vt.total_count = Integer.parseInt(parser.nextText());
                    }

                    if (nodeName.equals("task_id")) {
                        vt.task_id = Long.parseLong(parser.nextText());
                    }

                    break;
            }

            eventType = parser.next();
        }


        return true;
    }

    protected boolean readHandModeConfig(FileInputStream is) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        int eventType = parser.getEventType();

        // Despite its name, this holds the last hand_mode value read, or 0 when the tag is absent.
        int time_signature= 0;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String nodeName = parser.getName();
                    if (nodeName.equals("hand_mode")) {
                        time_signature  = Integer.parseInt(parser.nextText());
                    }

                    break;
            }

            eventType = parser.next();
        }

        // The mode changes only when the file's value differs from the solo piece's mode and is 1
        // or 2. For example, a piece in mode 3 with a file value of 1 switches to mode 1 and
        // rebuilds the score; a missing tag, read as 0, never changes anything.
        if(board.getSoloPiece().selectionMode != time_signature){
            if(time_signature == 1){
                handMode = 1;
                PracticeState.handMode = 1;
                rebuildScore();
            }else if(time_signature == 2){
                handMode = 2;
                PracticeState.handMode = 2;
                rebuildScore();
            }
        }

        return true;
    }

    /**
     * Applies only the values whose tags were present. A metronome value of 1 turns the metronome
     * on and any other value turns it off. A tempo value updates tempoLabel, which must exist, and
     * then updateSound reloads the sound if the tempo or sound file changed. For example, tempo 60
     * against a loaded sound at 80 makes updateSound return 1.
     */
    protected boolean readTempoConfig(FileInputStream is) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        int eventType = parser.getEventType();

        boolean metronomeUpdated = false;
        boolean tempoUpdated = false;
        boolean metronomeEnabled = false;
        int metronome = 0;
        int tempo = 0;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String nodeName = parser.getName();
                    if (nodeName.equals("metronome")) {
                        metronome = Integer.parseInt(parser.nextText());
                        metronomeUpdated = true;
                    }

                    if (nodeName.equals("tempo")) {
                        tempo = Integer.parseInt(parser.nextText());

                        tempoUpdated = true;
                    }

                    break;
            }
            eventType = parser.next();
        }

        if(metronomeUpdated) {
            if(metronome == 1) {
                XSRMService.setMetronome(true);

                metronomeEnabled = true;
            } else {
                XSRMService.setMetronome(false);

                metronomeEnabled = false;
            }

            metronomeOn = metronomeEnabled;
            refreshMetronome();
        }

        if(tempoUpdated) {
            currentTempo = tempo;
            tempoLabel.setText(String.valueOf(currentTempo));
            updateSound();
        }

        return true;
    }

    // 返回值：1 速度发生了变化，2 音频文件发生了变化
    protected int updateSound() {
        // The target path is the lesson folder, the lesson number, the file-name suffix and the
        // extension for the sound suffix. The bits combine, so a new tempo and a new file together
        // return 3; 0 means nothing was reloaded.
        String targetFile = (getLessonFolder() + "/" + pieceId + getSoundFileNameAppend() + "." + FileSuffixes.suffixOf(getSoundFileSuffix()));
        int changeStatus = 0;

        if(soundConfig.bpm != currentTempo) changeStatus |= 1;
        if(!targetFile.equals(soundConfig.path)) changeStatus |= 2;

        if(changeStatus != 0) {
            // The sound is reloaded at currentTempo and replaces soundConfig. Its play flags are
            // reset, and its tempoFactor goes to the board so board positions and sound time stay
            // in the same ratio.
            PieceConfig re = board.buildRawEvent(targetFile, false, currentTempo);

            soundConfig = re;
            soundConfig.loop = false;
            soundConfig.countIn = false;
            soundConfig.fromLesson = true;

            soundConfig.latency = 1000;

            board.setTempoFactor(soundConfig.tempoRatio);

            XSRMService.processEvent(soundConfig);

        }

        return changeStatus;
    }

    /**
     * Reads an optional beat range and applies it only when has_range is non-zero and both
     * start_beat and end_beat were seen; the cf bit mask records which of the two appeared. For
     * example, has_range 1 with only start_beat 4 leaves cf at 1, so no range is set.
     */
    protected boolean readRangeConfig(FileInputStream is) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        int eventType = parser.getEventType();

        final int START_MASK = 0x01;
        final int END_MASK = 0x02;

        boolean has_range = false;
        int start_beat = -1;
        int end_beat = -1;
        int cf = 0;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String nodeName = parser.getName();
                    if (nodeName.equals("has_range")) {
                        int iv  = Integer.parseInt(parser.nextText());

                        has_range = iv == 0 ? false : true;
                    }

                    if (nodeName.equals("start_beat")) {
                        cf |= START_MASK;
                        start_beat = Integer.parseInt(parser.nextText());
                    }

                    if (nodeName.equals("end_beat")) {
                        cf |= END_MASK;
                        end_beat = Integer.parseInt(parser.nextText());
                    }

                    break;
            }
            eventType = parser.next();
        }

        // 开始拍与结束拍都读到时才设置范围
        if(has_range && cf == (START_MASK | END_MASK)) {

            // The beats are selected on the board, then the screen moves to sub mode 2 and
            // selection mode 3 (range complete) before the range is applied, matching the state
            // after a manual pick.
            PracticeBoard cb2 = (PracticeBoard) board;
            cb2.setPracticeRangeByIndex(start_beat, end_beat);

            setSubMode(2);
            setSelectionMode(3);
            cb2.refreshMarkedRows();
        }

        return true;
    }

    /**
     * Resets the idle timer, pause and recognition state, then starts what practiceMode selects:
     * modes 0 and 2 start the hand option at indexOfHand, mode 1 starts the part at that index,
     * and other modes only reset. The index must be valid for the chosen list.
     */
    protected void startOption(int indexOfHand) {
        cancelIdleTimer();
        setTakePaused(false);
        resetRecogState(3);

        if(practiceMode == 0) {
            selectedIndex = indexOfHand;
            HandOption co = handOptions.get(indexOfHand);

            updateStartIndicator(true);
            beginOption(co);
        }
        else if(practiceMode == 1) {
            partIndex = indexOfHand;
            Batch cp = practiceParts.get(indexOfHand);

            updateStartIndicator(true);
            beginPart(cp);
        }
        else if(practiceMode == 2) {
            selectedIndex = indexOfHand;
            HandOption co = handOptions.get(indexOfHand);

            updateStartIndicator(true);
            beginOption(co);
        }
    }

    /**
     * Switches the start button to its stop state with tag 1, which checkRecogState reads, and
     * clears recordedFrames so that a saved case holds only this take.
     */
    protected void beginPart(Batch cp) {
        startButton.setText("结束弹奏");
        startButton.setTag(R.id.recog_state_key, new Integer(1));
        startButton.setBackgroundResource(stopBackground);
        recordedFrames.clear();
    }

    protected void beginOption(HandOption co) {
        startButton.setText("结束弹奏");
        startButton.setTag(R.id.recog_state_key, new Integer(1));
        startButton.setBackgroundResource(stopBackground);
        recordedFrames.clear();
    }

    /**
     * Saves the recorded frames as a test case. The XML and WAV names share one stem: "XSRM_", the
     * current epoch seconds, "_", and getTestCaseStem(). For example, at second 1000000 with stem
     * M2(12,20)_1_5_regr, the sample is XSRM_1000000_M2(12,20)_1_5_regr.wav. No toast appears once
     * the Activity is gone.
     */
    protected void onSaveClicked(View v) {
        if (null == recordedFrames || recordedFrames.size() == 0) { // 没有录音数据可以保存
            showHint("尚没有录音数据可以保存");
            return;
        }

        String ff = "XSRM_" + String.valueOf(System.currentTimeMillis()/1000) + "_" + getTestCaseStem();
        String testCase = ff + ".xml";
        String testSample = ff + ".wav";
        boolean saved = XSRMService.saveScore(testCase, testSample, recordedFrames);

        if(saved) {
            Activity c = getParentRef();
            if (c == null)return;
            Toast.makeText(c, testSample + " 已保存", Toast.LENGTH_SHORT).show();
        } else {
            Activity c = getParentRef();
            if (c == null)return;
            Toast.makeText(c, "无法保存 " + testSample, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * In mode 0, the sorted event lists are grouped into parts and each part gets its intervals,
     * range marker and events; with no parts, the option finishes. In mode 1, the current part's
     * play count goes up. On the first play of a part, a score not above 80 or any error note
     * repeats the part after 3000 ms; otherwise the screen moves on. For example, a score of 85
     * with one error repeats the part once, and any later play continues. refreshState runs in
     * both modes.
     */
    protected void handleResult(XSRMPracticeResult rcr_, List<BeatEvent> nexts) {
        if(practiceMode == 0) {
            buildParts();
            fillParts(nexts);

            double rcr = rcr_.total_score;
            int scoreLevel = rcr > 90.0 ? 1 : rcr == 90.0 ? 0 : -1;

            if(practiceParts.size() != 0) {
                showAnalysis();
                if(AppConfig.strictMode)
                    soundPool.play(soundIds.get("two_to_jc"), 1, 1, 0, 0, 1);
                // The grouped parts are practised one by one (mode 1), from the first, once the
                // analysis has shown for 3000 ms.
                practiceMode = 1;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(analysisPopup != null)
                            analysisPopup.a();
                        practicePart(0);
                    }
                }, 3000);
                refreshState();
                return;
            }
            finishOption();
        }
        else if(practiceMode == 1) {

            Batch cp = practiceParts.get(partIndex);
            cp.count += 1; // 演奏次数++

            double rcr = rcr_.total_score;

            boolean withLittleProgress = !(rcr > 80) || practiceNotes.size() != 0;
            if(cp.count == 1 && withLittleProgress) {
                if(AppConfig.strictMode)
                    soundPool.play(soundIds.get("two_jc_once"), 1, 1, 0, 0, 1);

                // Stores this take's events and a copy of the intervals, so that practicePart can
                // redraw them when the part is replayed.
                cp.items = new ArrayList<>(nexts);
                cp.pairs = new ArrayList<>(currentIntervals);
                showAnalysis();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(analysisPopup != null)
                            analysisPopup.a();
                        practicePart(partIndex);
                    }
                }, 3000);
            }
            else {
                nextPart();
            }

        }

        refreshState();
    }

    /**
     * Creates a new analysis popup on each call and keeps only the latest one, which the delayed
     * runnables later close.
     */
    private void showAnalysis() {
        analysisPopup = new ResultAnalysisPopup(getParentRef());
        analysisPopup.d(Gravity.CENTER);
        analysisPopup.a(false);

        analysisPopup.v();
    }

    protected void showRetryTip() {
        BasePopupWindow window = new SelectHandModeTipPopup(getParentRef(),
                "再来一遍吧，蛙蛙给你加油哦！",
                getResources().getDrawable(R.drawable.r_000000_r10_60, null));
        window.d(Gravity.CENTER);
        window.c(0);
        window.v();
    }

    protected void onNextOption() {

    }

    // 弹奏中 2 分钟没有进展时提醒，超过次数后弹出提示框
    protected void startIdleTimer() {
        // Does nothing while a countdown is pending, so repeated ticks from onRecognitionTick do
        // not push back the 120000 ms (two-minute) deadline.
        if(idleTimer != null)
            return;

        idleTimer = new Timer();
        idleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer is one-shot. Clearing it first lets startIdleTimer arm a new one, and
                // the work is moved to the UI thread because TimerTask runs on the timer's own
                // thread.
                cancelIdleTimer();
                Activity parentRef = getParentRef();
                if (parentRef != null) {
                    parentRef.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (XSRMService.isRecognizingState()) {
                                // With retryCount at 0, the first expiry raises it to 1, sets a
                                // 5000 ms wait time, plays a reminder and re-arms the timer. The
                                // second expiry reaches 2, resets the count and shows the timeout
                                // dialog, about four minutes with no progress in all.
                                if (++retryCount == maxRetries) {
                                    retryCount = 0;
                                    cancelIdleTimer();
                                    showTimeoutDialog();
                                } else {
                                    cancelIdleTimer();
                                    XSRMService.setSpeed(5000);
                                    soundPool.play(soundIds.get("wite_time_1"), 1, 1, 0, 0, 1);
                                    startIdleTimer();
                                }
                            }
                        }
                    });
                }
            }
        }, 120000L);
    }

    /**
     * Does nothing when no countdown is pending; afterwards startIdleTimer can arm a new one.
     */
    protected void cancelIdleTimer() {
        Timer timer = idleTimer;
        if (timer != null) {
            timer.cancel();
            idleTimer = null;
        }
    }

    /**
     * Two shakes are started on the start button: 300 ms with style 0 and 1000 ms with style 1.
     */
    protected void shakeStartButton() {
        Button button = startButton;
        if (button != null) {
            AnimUtil.shake(button, 300L, 300f, 0);
            AnimUtil.shake(startButton, 1000L, 300f, 1);
        }
    }

    /**
     * After the last part, the option finishes. Otherwise, with voice guidance on, a prompt plays
     * and the next part starts 3000 ms later; without it, the next part starts at once.
     */
    protected void nextPart() {
        if(partIndex == practiceParts.size()-1) {
            finishOption();
        }
        else if(AppConfig.strictMode) {
            soundPool.play(soundIds.get("two_jc_to_next_unfamiliar_part"), 1, 1, 0, 0, 1);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    practicePart(partIndex+1);
                }
            }, 3000);
        }
        else {
            practicePart(partIndex+1);
        }
    }

    /**
     * Calls the onOptionFinished hook, which is empty here. After the last option, the analysis is
     * shown and the finish dialog follows 3000 ms later; otherwise the onNextOption hook runs.
     */
    protected void finishOption() {
        onOptionFinished(0);
        if(selectedIndex == handOptions.size()-1) {

            showAnalysis();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(analysisPopup != null)
                        analysisPopup.a();
                    showFinishDialog();
                }
            }, 3000);
        }
        else {
            onNextOption();
        }
    }

    protected void onOptionFinished(int handIdx) {

    }

    protected boolean isBusy() {
        // Because && binds tighter than ||, the screen is busy while listening, or while
        // practicing and not paused.
        return XSRMService.isLooping() || XSRMService.isRecognizingState() && !takePaused;
    }

    public void onBeatSelected(int index, int beat) {
        // Only the beat is used; the board scrolls to it without animation.
        board.scrollToRow(board.intervals.get(beat).startIndex, false);
    }

    /**
     * Converts the picked times into board positions by multiplying by tempoFactor, so factor 2
     * turns 1.5..2.0 into 3.0..4.0. In selection mode 1, the pick sets the start and moves to mode
     * 2. In mode 2, a pick completes the range only when a start exists, and then returns true;
     * without a start it returns false. Both mode 2 outcomes check which hands the range holds.
     * Other modes ignore the pick and return true.
     */
    public boolean onRangePicked(double start, double end) {
        double factor = soundConfig.tempoRatio;
        double startPos = start * factor;
        double endPos = end * factor;
        if (selectionMode == 1) {
            ((PracticeBoard) board).setRangeStart(startPos, endPos);
            setSelectionMode(2);
            showToast("请选择结束音", 1000);
            return true;
        }
        if (selectionMode == 2) {
            PracticeBoard cb2 = (PracticeBoard) board;
            if (cb2.hasEndMark()) {
                cb2.updateRangeStart(startPos, endPos);
                setSubMode(2);
                setSelectionMode(3);
                checkRangeHands(true);
                return true;
            }
            checkRangeHands(false);
            return false;
        }
        return true;
    }

    /**
     * Selection modes: 0 is no range, 1 is picking the start, 2 is picking the end, 3 is range
     * set. The start indicator is refreshed only when the mode actually changes, and mode 0 and
     * mode 3 set or clear the service's end time.
     */
    protected void setSelectionMode(int newSelectMode) {
        int oldMode = selectionMode;

        PracticeBoard b2 = (PracticeBoard) board;
        switch(newSelectMode) {
            case 0: {
                setViewOff(rangeButton);

                b2.setIsSelectRange(false);
                selectionMode = newSelectMode;

                b2.setSelectRangeMode(newSelectMode);
                setSubMode(0);
                // Clearing the range resets the sub mode and the first option, and restores the
                // hand mask from the solo piece.
                selectedIndex = 0;
                Aligner ap = b2.getSoloPiece();
                if(ap != null) {
                    this.handMask = ap.selectionMode;
                }
                refreshHandMode();

                if(oldMode != selectionMode)
                    updateStartIndicator(true);

                XSRMService.setLoopRange(false, 0.0);
                break;
            }
            case 1:
            case 2: {
                if(rangeButton != null) {
                    rangeButton.setImageResource(rangeSelectingImage);
                    b2.setIsSelectRange(true);
                }
                selectionMode = newSelectMode;

                b2.setSelectRangeMode(newSelectMode);
                break;
            }
            case 3: {
                setViewOn(rangeButton);

                b2.setIsSelectRange(false);
                selectionMode = newSelectMode;

                b2.setSelectRangeMode(newSelectMode);

                if(oldMode != selectionMode)
                    updateStartIndicator(true);

                // Divides by tempoFactor to turn the board position back into sound time, the
                // inverse of the scaling in onRangePicked, so the service stops at the range end.
                XSRMService.setLoopRange(true, b2.getRangeEndTime() / soundConfig.tempoRatio);
                break;
            }
        }


    }

    /**
     * Replays one part. Marks are cleared on every interval, the part's intervals become the
     * current ones, and the board is limited to the part's beats. The stored events are then
     * re-sorted and drawn on the part's snapshot, the part's range marker is registered, and the
     * part starts. The part must hold at least one interval.
     */
    protected void practicePart(int partIndex) {
        setSubMode(1);
        PracticeBoard cb2 = (PracticeBoard) board;
        cb2.clearAllMarks();

        // 1.设置乐段
        Batch cp = practiceParts.get(partIndex);

        int m = allIntervals.size();
        for (int i = 0; i < m; i++) {
            Interval cnote = allIntervals.get(i);
            // Marks live on the shared Interval objects, so the previous part's marks must be
            // cleared across the whole score.
            cnote.findIndexInRange(false, 0, 3);
            cnote.addIdsTo(null);
        }

        resetScore();

        board.clearRowHighlight();

        currentIntervals = cp.intervals;

        Interval fs = currentIntervals.get(0);
        Interval ls = currentIntervals.get(currentIntervals.size()-1);

        int minBeat = board.indexOf(fs);
        int maxBeat = board.indexOf(ls);

        if(minBeat >= 0) setFirstBeat(minBeat, false);
        // One past the part's last beat is passed, so the final beat stays on the board. The first
        // beat is set whenever the part's first interval is found on the board.
        setLastBeat(maxBeat+1, false);

        applySelection(fs, ls, currentIntervals);

        sortEvents(cp.items);

        markResults(cp.items, cp.pairs, false);

        ArrayList<Context2> contexts = new ArrayList<>();
        contexts.add(cp.context);
        cb2.setPracticeRanges(contexts);

        refreshScore();

        board.scrollToRow(fs.startIndex, true);
        startOption(partIndex);
    }

    /**
     * Routes each event by type: 5 and 6 go to practiceNotes, 3 to markedNotes, 7 to skipNotes,
     * and any other type except 4 is dropped. Type 4 is routed by severity.
     */
    protected void sortEvents(List<BeatEvent> nexts) {
        practiceNotes.clear();
        skipNotes.clear();
        markedNotes.clear();

        int n = nexts.size();
        List<BeatEvent> lnx;
        for(int i=0; i<n; ++i) {
            lnx = null;
            BeatEvent nx = nexts.get(i);

            switch(nx.type) {
                case 5:
                case 6:
                    lnx = practiceNotes;
                    break;

                case 3:
                    lnx = markedNotes;
                    break;

                case 4: {
                    // The severity starts as level, but detail replaces it when level is 3 or less
                    // or detail is non-zero. For example, level 2 with detail 700 gives 700 and
                    // goes to skipNotes; level 5 with detail 0 stays 5 and goes to markedNotes.
                    int g = nx.span;
                    if (g <= 3 || nx.offset != 0) {
                        g = nx.offset;
                    }

                    if (g <= 500) {
                        lnx = markedNotes;
                    } else {
                        lnx = skipNotes;
                    }
                    break;
                }

                case 7:
                    lnx = skipNotes;
                    break;
            }

            if(lnx != null) lnx.add(nx);
        }
    }

    /**
     * For each bar in cl not yet claimed in clear: if bar-1 is unclaimed and has a segment, the
     * two bars form one part. Otherwise, if bar+1 is unclaimed and has a segment, the bar
     * pairs with bar+1; failing both, the bar becomes a one-bar part. Parts span at most two bars,
     * and the count of new parts is returned. For example, with cl {3,4} and segments at 3 and 4,
     * bar 3 pairs with 4, bar 4 is skipped as claimed, and the result is 1.
     */
    private int collectParts(SparseArray<Integer> cl, SparseArray<Integer> clear) {
        int partCount = 0;
        for (int i = 0, n = cl.size(); i < n; ++i) {
            int bar = cl.keyAt(i);
            int claimedIndex = clear.indexOfKey(bar);
            if (claimedIndex < 0) { // 尚未归入任何乐段
                ItemLists nextSegment = null;
                ItemLists previousSegment = null;
                boolean pairsWithPrevious = false;
                int previousKey = bar - 1;
                // For bar 0 there is no earlier bar to look up.
                if(previousKey >= 0) {
                    claimedIndex = clear.indexOfKey(previousKey);
                    if(claimedIndex < 0) {
                        previousSegment = segmentsByKey.get(previousKey, null);
                        if(previousSegment != null)
                            pairsWithPrevious = true;
                    }
                }
                if(pairsWithPrevious) {
                    Batch cp = new Batch();
                    cp.startFrame = previousSegment.total;
                    cp.endFrame = bar;
                    practiceParts.add(cp);
                    clear.put(previousSegment.total, ONE);
                    clear.put(bar, ONE);
                }
                else {
                    boolean pairsWithNext = false;
                    claimedIndex = clear.indexOfKey(bar+1);
                    if(claimedIndex < 0) {
                        nextSegment = segmentsByKey.get(bar+1, null);
                        if(nextSegment != null)
                            pairsWithNext = true;
                    }

                    if(pairsWithNext) {
                        Batch cp = new Batch();
                        cp.startFrame = bar;
                        cp.endFrame = nextSegment.total;
                        practiceParts.add(cp);
                        clear.put(bar, ONE);
                        clear.put(nextSegment.total, ONE);
                    }
                    else {
                        Batch cp = new Batch();
                        cp.startFrame = bar;
                        cp.endFrame = bar;
                        practiceParts.add(cp);
                        clear.put(bar, ONE);
                    }
                }
                ++partCount;
            }
        }
        return partCount;
    }

    /**
     * Returns the bucket for a bar, creating and registering an empty one on first use.
     */
    private ItemLists partFor(int noteIndex) {
        ItemLists parts = segmentsByKey.get(noteIndex, null);
        if(parts == null) {
            parts = new ItemLists();
            parts.total = noteIndex;
            segmentsByKey.put(noteIndex, parts);
        }
        return parts;
    }

    /**
     * Groups the bars holding events into parts, errors first. Each event's bar comes from the
     * current interval at the event's index, which must be valid. Error bars are paired first and
     * skip bars second. The method stops once every bar with any event is claimed, and marked bars
     * are used only when fewer than 3 parts exist. For example, errors in bars 2 and 7, a skip in
     * 8 and a mark in 12 give the parts [2], [7,8] and [12].
     */
    protected void buildParts() {
        practiceParts.clear();

        SparseArray<Integer> cl = new SparseArray<Integer>();
        SparseArray<Integer> clarify = new SparseArray<Integer>();


        SparseArray<Integer> marks = new SparseArray<Integer>();
        // Bars already placed in a part. This set is shared by all passes, so no bar lands in two
        // parts.
        SparseArray<Integer> clear = new SparseArray<Integer>();
        segmentsByKey.clear();

        int n = practiceNotes.size();
        for(int i=0; i<n; ++i) {
            BeatEvent nx = practiceNotes.get(i);
            int ii = nx.getPosition();
            Interval inv = currentIntervals.get(ii);
            partFor(inv.hitIndex).primary.add(nx);
            cl.put(inv.hitIndex, ONE);
        }
        n = skipNotes.size();
        for(int i=0; i<n; ++i) {
            BeatEvent nx = skipNotes.get(i);
            int ii = nx.getPosition();
            Interval inv = currentIntervals.get(ii);
            partFor(inv.hitIndex).secondary.add(nx);
            clarify.put(inv.hitIndex, ONE);
        }
        n = markedNotes.size();
        for(int i=0; i<n; ++i) {
            BeatEvent nx = markedNotes.get(i);
            int ii = nx.getPosition();
            Interval inv = currentIntervals.get(ii);
            partFor(inv.hitIndex).tertiary.add(nx);
            marks.put(inv.hitIndex, ONE);
        }

        int amx = collectParts(cl, clear);
        // Every claimed bar has a segment, so equal sizes mean nothing is left to group.
        boolean end = segmentsByKey.size() - clear.size() == 0;
        if(end) return;

        amx += collectParts(clarify, clear);
        end = segmentsByKey.size() - clear.size() == 0;
        if(end) return;

        if(amx < 3) {
            collectParts(marks, clear);
        }
    }

    /**
     * For each part, the current intervals whose bar lies in [start, end] are collected, and their
     * first and last positions are found from starting values count-1 and 0. For example, bars
     * [1,1,2,2,3] with part [2,2] give positions 2 to 3. A range with pale-yellow start and end
     * markers at those positions is laid out. Events other than types 1 and 2 whose index falls in
     * that span are attached, together with a copy of the intervals.
     */
    protected void fillParts(List<BeatEvent> nexts) {
        int n = practiceParts.size();
        for (int i = 0; i < n; i++) {
            Batch cp = practiceParts.get(i);
            int start = cp.startFrame;
            int end = cp.endFrame;
            if (cp.intervals == null) {
                cp.intervals = new ArrayList<>();
            }
            int count = currentIntervals.size();
            int first = count - 1;
            int last = 0;
            for (int k = 0; k < count; k++) {
                Interval iv = currentIntervals.get(k);
                int bar = iv.hitIndex;
                if (bar >= start && bar <= end) {
                    cp.intervals.add(iv);
                    if (k < first) {
                        first = k;
                    }
                    if (k > last) {
                        last = k;
                    }
                }
            }
            Context2 range = new Context2();
            PracticeMark startMarker = range.start;
            startMarker.index = first;
            startMarker.color = Color.rgb(251, 240, 176);
            // startMarker is the same object seen as an ItemMetrics, so laying it out fills in the
            // PracticeMark's position; the board places it by its row.
            ItemMetrics startAux = range.start;
            startAux.mode = 0;
            layoutMarker(startAux, currentIntervals);
            startMarker.row = startMarker.startIndex;
            PracticeMark endMarker = range.end;
            endMarker.index = last;
            endMarker.color = Color.rgb(251, 240, 176);
            ItemMetrics endAux = range.end;
            endAux.mode = 0;
            layoutMarker(endAux, currentIntervals);
            endMarker.row = endMarker.startIndex;
            cp.context = range;
            int ne = nexts.size();
            for (int k = 0; k < ne; k++) {
                BeatEvent nx = nexts.get(k);
                int type = nx.type;
                if (type != 1 && type != 2) {
                    int idx = nx.getPosition();
                    if (idx >= first && idx <= last) {
                        cp.items.add(nx);
                    }
                }
            }
            cp.pairs = new ArrayList<>(currentIntervals);
        }
    }

    @Override
    protected void refresh() {
        super.refresh();

        updateButtons();
    }

    protected void resetReplayButton() {
        if(replayButton != null) {
            setViewOff(replayButton);
            replayLabel.setText("回放");
        }
    }

    /**
     * Returns the button to its start state with tag 0, which checkRecogState reads as stopped.
     */
    protected void resetStartButton() {
        if(startButton != null) {
            startButton.setText("开始弹奏");
            startButton.setTag(R.id.recog_state_key, new Integer(0));
            startButton.setBackgroundResource(startBackground);
        }
    }


    @Override
    protected void onExitClicked(View v) {
        // The idle timer and pause are cleared and the range is reset before the base class exits,
        // so no reminder fires after leaving.
        cancelIdleTimer();
        setTakePaused(false);

        setSelectionMode(0);
        setRecogState(3);

        super.onExitClicked(v);
    }

    @Override
    protected void onMetronomeClicked() {
        // The metronome state cannot change during a take; a hint is shown instead.
        if(XSRMService.isRecognizingState()) {
            showHint("结束弹奏后，方可改变节拍器状态");
            return;
        }
        super.onMetronomeClicked();
    }

    /**
     * Tries each current interval in order and stops at the first one the board can place the
     * indicator for, meaning a result other than -1.
     */
    protected void setStartIndicatorInReport(boolean forceUpdate) {
        int n = currentIntervals.size();

        for(int i=0; i<n; ++i) {
            Interval ss = currentIntervals.get(i);
            double hh = board.seekToNote(ss.serial, ss.startIndex, forceUpdate);
            if(hh != -1)
                break;
        }
    }

    /**
     * In modes 0 and 1, the indicator goes to the first interval of the selected option or part,
     * whose list must be non-empty, and the returned position becomes startTime; an out-of-range
     * index returns early. Mode 2 scrolls to the range start, converted into seconds. Mode 3 uses
     * the report placement.
     */
    protected void updateStartIndicator(boolean force) {
        List<Interval> intervals;
        if (practiceMode == 0) {
            if (handOptions == null || selectedIndex >= handOptions.size()) {
                return;
            }
            intervals = handOptions.get(selectedIndex).note;
        } else if (practiceMode == 1) {
            if (practiceParts == null || partIndex >= practiceParts.size()) {
                return;
            }
            intervals = practiceParts.get(partIndex).intervals;
        } else if (practiceMode == 2) {
            double rangeStartTime = ((PracticeBoard) board).getRangeStartTime();
            startTime = rangeStartTime;
            if (rangeStartTime > 0.0) {
                board.scrollMargin = 0;
                scrollToTime(rangeStartTime / soundConfig.tempoRatio, 0L);
            }
            return;
        } else {
            if (practiceMode == 3) {
                setStartIndicatorInReport(force);
            }
            return;
        }
        Interval first = intervals.get(0);
        startTime = board.seekToNote(first.serial, first.startIndex, force);
    }

    protected void onListenClicked(View v) {
        if (XSRMService.isLooping()) {
            XSRMService.resetState();
            resetListenButton();
        } else {
            // The indicator is placed first, so startTime is current before the seek is computed.
            updateStartIndicator(true);
            board.setPlaying(false);
            if (!soundReady || !scoreReady) {
                showToast("数据尚未处理完毕", 2500);
                return;
            }
            if (XSRMService.isRecognizingState()) {
                showToast("请先退出演奏模式，再播放试听", 2500);
                return;
            }
            if (selectionMode == 1 || selectionMode == 2) {
                showToast("请先选择完成演奏范围，再播放试听", 2500);
                return;
            }
            if (tempoConfigEnabled) {
                updateSound();
            }
            // With startTime 20, tempoFactor 2 and speed 40, playback seeks to 10 seconds and
            // playStartRatio is 0.25. A startTime of 0 plays from the beginning.
            playStartRatio = 0.0;
            double st = startTime;
            if (st > 0.0) {
                PieceConfig re = soundConfig;
                double seconds = st / re.tempoRatio;
                playStartRatio = seconds / re.speed;
                XSRMService.advanceTo(seconds, true);
            }
            if (selectionMode == 3) {
                XSRMService.setLoopRange(true, ((PracticeBoard) board).getRangeEndTime() / soundConfig.tempoRatio);
            }
            XSRMService.setTrackingEnabled(false);
            XSRMService.setInputMonitor(true);
            XSRMService.isPaused();
            setViewOn(listenButton);
            listenLabel.setText("停止");
        }
    }

    protected void onRangeClicked(View v) {
        // Toggles range picking between modes 0 and 1. It is refused during practice or listening
        // and ignored in the report.
        if (XSRMService.isRecognizingState()) {
            showToast("请先退出演奏模式，再选择演奏范围", 2500);
            return;
        }
        if (practiceMode == 3) {
            return;
        }
        PracticeBoard cb2 = (PracticeBoard) board;
        if (selectionMode == 0) {
            if (XSRMService.isLooping()) {
                showToast("请先结束试听，再选择演奏范围", 2500);
                return;
            }
            setSelectionMode(1);
            showToast("请选择开始音", 1000);
        } else {
            if (XSRMService.isLooping()) {
                showToast("请先结束试听，再取消演奏范围", 2500);
                return;
            }
            setSelectionMode(0);
        }
    }

    @Override
    public void onDestroy() {
        XSRMService.removeListener(recognitionListener);
        if (board != null) {
            board.releaseBitmaps();
        }
        callback = null;
    }

    protected void restartOption(int index) {
        // Restarts an option from scratch: the retry count and marks are cleared, and the option's
        // hand mode and intervals are adopted. The service speed is the inverse of the speed
        // ratio, so a ratio of 2 gives 0.5.
        retryCount = 0;
        setSubMode(0);
        ((PracticeBoard) board).clearAllMarks();
        HandOption co = handOptions.get(index);
        handMode = co.handMode;
        currentIntervals = co.note;
        XSRMService.setVolume(1.0f / soundConfig.tempoRatio);
        showOption(index);
        startOption(index);
    }

    @Override
    public void onNoteEvent(Page page, boolean keepState) {
        pageEvents.add(page);
        // Any page score of at least 0.7 on a key held for at least 5000 ms counts as progress.
        // Progress resets the idle count and cancels the timer, and the next recognition tick arms
        // a fresh one.
        board.clearRowHighlight();
        if (!keepState) {
            setRecogState(1);
        }
        boolean matched = false;
        int n = page.scores.size();
        for (int i = 0; i < n; i++) {
            int key = page.scores.keyAt(i);
            if (page.scores.valueAt(i).doubleValue() >= 0.7 && page.durationOf(key) >= 5000.0) {
                matched = true;
                break;
            }
        }
        if (matched) {
            retryCount = 0;
            cancelIdleTimer();
        }
    }

    /**
     * Positions marker pm at the interval pm.index, which must be valid, from the combined bounds
     * of that interval's upper and lower note groups. Kinds 1 and 2 set left and top. Kind 5 also
     * sets right, and kind 4 additionally shifts left by MARK_OFFSET. Any other kind gets only its
     * beat.
     */
    private void layoutMarker(ItemMetrics pm, List<Interval> inte) {
        Interval iv = inte.get(pm.index);
        pm.startIndex = iv.startIndex;
        FrameBuffer bounds = new FrameBuffer();
        if (pm.type == 1) {
            bounds.reset();
            Fragment upper = iv.rightSide;
            if (upper != null) {
                upper.drawInto(bounds);
            }
            Fragment lower = iv.leftSide;
            if (lower != null) {
                lower.drawInto(bounds);
            }
            pm.x = bounds.getX();
            pm.y = bounds.getY();
        }
        if (pm.type == 2) {
            bounds.reset();
            Fragment upper = iv.rightSide;
            if (upper != null) {
                upper.drawInto(bounds);
            }
            Fragment lower = iv.leftSide;
            if (lower != null) {
                lower.drawInto(bounds);
            }
            pm.x = bounds.getX();
            pm.y = bounds.getY();
        }
        if (pm.type == 5) {
            bounds.reset();
            Fragment upper = iv.rightSide;
            if (upper != null) {
                upper.drawInto(bounds);
            }
            Fragment lower = iv.leftSide;
            if (lower != null) {
                lower.drawInto(bounds);
            }
            pm.x = bounds.getX();
            pm.width = bounds.width;
            pm.y = bounds.getY();
        }
        if (pm.type == 4) {
            bounds.reset();
            Fragment upper = iv.rightSide;
            if (upper != null) {
                upper.drawInto(bounds);
            }
            Fragment lower = iv.leftSide;
            if (lower != null) {
                lower.drawInto(bounds);
            }
            pm.x = bounds.getX() - ScoringConfig.startOffset;
            pm.width = bounds.width;
            pm.y = bounds.getY();
        }
    }

    /**
     * Stops the idle timer, clears pause and marks, sorts the events and draws them before
     * anything else. The debug prompt to save the take as a test case appears only for a take that
     * did not come from a loaded case; both of its buttons go on to handleResult, and Save writes
     * the case first.
     */
    @Override
    public void onPracticeFinished(XSRMPracticeResult rcr_, List<BeatEvent> nexts, List<Page> untils) {
        cancelIdleTimer();
        setTakePaused(false);

        setRecogState(3);

        ((PracticeBoard)board).clearAllMarks();

        sortEvents(nexts);

        showResultMarks(nexts);

        if(!caseLoaded && testSavingEnabled && AppConfig.debugMode) {
            if(messageDialog != null)
                dismissMessageDialog();
            showMessageDialog("保存测试", "是否把演奏保存为测试用例？", "继续", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissMessageDialog();
                    handleResult(rcr_, nexts);
                }
            }, "保存", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissMessageDialog();
                    onSaveClicked(null);
                    handleResult(rcr_, nexts);
                }
            });
        }
        else {
            // Only this path clears caseLoaded, so a loaded case skips the prompt exactly once.
            caseLoaded = false;
            handleResult(rcr_, nexts);
        }
    }

    public void onRecognitionTick(long time) {
        // Arms the idle countdown while practicing. startIdleTimer ignores ticks while a countdown
        // is pending, so the deadline counts from the first tick after the last cancel.
        if (XSRMService.isRecognizingState()) {
            startIdleTimer();
        }
    }

    /**
     * Draws the results, then refreshes every beat from the first current interval's beat to the
     * last one, inclusive; beats 4..9 give six refreshes.
     */
    protected void showResultMarks(List nexts) {
        markResults(nexts, currentIntervals, true);


        Interval ips = currentIntervals.get(0);
        Interval ipe = currentIntervals.get(currentIntervals.size()-1);
        int minBeat = board.indexOf(ips);
        int maxBeat = board.indexOf(ipe);

        for(int i=minBeat; i<=maxBeat; ++i) {
            board.invalidateRow(board.intervals.get(i).startIndex);
        }
    }

    /**
     * The type 1 and type 2 events give the range's start and end indices, with the end clamped to
     * the last interval; by default the range covers the whole list. The three sorted lists must
     * have come from the same events, since their indices are looked up in inte.
     */
    protected void markResults(List<BeatEvent> nexts, List<Interval> inte, boolean handMakePractice) {

        int minBarIndex = 0;
        int maxBarIndex = inte.size() - 1;

        for(int i=0; i< nexts.size(); ++i) {
            BeatEvent next = nexts.get(i);
            if(next.type == 1) {
                minBarIndex = next.getPosition();
            }
            else if(next.type == 2) {
                maxBarIndex = next.getPosition();
                if(maxBarIndex >= inte.size())
                    maxBarIndex = inte.size()-1;
            }
        }

        applySelection(inte.get(minBarIndex), inte.get(maxBarIndex), inte);

        // When handMakePractice is true, every interval in the range is given the range mark
        // before the error and marked notes are drawn over it.
        if(handMakePractice) {
            for(int i=minBarIndex; i<= maxBarIndex; ++i) {
                Interval iv = inte.get(i);
                iv.findIndexInRange(true, ScorePracticeView.STYLE_NORMAL, handMode);
                iv.addIdsTo(null);
            }
        }
        int n = practiceNotes.size();
        for(int i=0; i<n; ++i) {
            BeatEvent ds = practiceNotes.get(i);
            int iidd = ds.getPosition();
            Interval h = inte.get(iidd);
            if(ds.type == 5) {
                h.findIndexInRange(true, ScorePracticeView.STYLE_MARKED, handMode);
            }else {
                h.findIndexInSets(true, ScorePracticeView.STYLE_MARKED, ds.removedSet, ds.extraSet);
            }
            h.addIdsTo(null);
        }

        int s0 = markedNotes.size();
        for(int i=0; i<s0; ++i) {
            BeatEvent marks = markedNotes.get(i);
            if(marks.type == 4) {
                int bp2 = marks.getPosition();
                Interval i2 = inte.get(bp2);
                i2.findIndexFor(ScorePracticeView.STYLE_NORMAL, true, handMode);
            }
            else if(marks.type == 3) {
                int bp = marks.getPosition();
                Interval i1 = inte.get(bp);
                i1.findIndex(ScorePracticeView.STYLE_NORMAL, true, handMode);
            }
        }

        PracticeBoard cb2 = (PracticeBoard) board;
        int m = skipNotes.size();
        for(int i=0; i< m; ++i) {
            BeatEvent nx = skipNotes.get(i);
            int iidd = nx.getPosition();
            if(nx.type == 4) {
                ItemMetrics pm = new ItemMetrics(5);
                pm.mode = 1;
                pm.index = iidd;
                pm.level = nx.span;
                // A skip marker's level is kept only within 1..3; for example, 7 or 0 becomes 3
                // and 2 stays 2. Type 7 markers keep their raw level.
                if(nx.span > 3 || nx.span <= 0)
                    pm.level = 3;
                {
                    layoutMarker(pm, inte);
                    cb2.showPracticeMark(pm);
                }
            }
            else if(nx.type == 7) {
                ItemMetrics pm = new ItemMetrics(4);
                pm.mode = 1;
                pm.index = iidd;
                pm.level = nx.span;
                layoutMarker(pm, inte);
                cb2.showPracticeMark(pm);

            }
        }
    }

    protected void resetListenButton() {
        // In the report, the listen button keeps its current look.
        if (practiceMode != 3) {
            if (listenButton != null) {
                setViewOff(listenButton);
                listenLabel.setText("试听");
            }
        }
    }

    protected void retryCurrent() {
        // Mode 0 restarts the selected option and mode 1 replays the current part; other modes do
        // nothing.
        if (practiceMode == 0) {
            restartOption(selectedIndex);
        } else if (practiceMode == 1) {
            practicePart(partIndex);
        }
    }

    // 检查所选范围内有哪只手的音符，没有音符时取消选择
    protected void checkRangeHands(boolean rangeSet) {
        // Walks the picked beat indices inclusively over allIntervals, ORing hand 1 and hand 2
        // into a mask; a range with only hand 2 notes gives 2, and both hands give 3. With no
        // notes at all, the selection is cleared through a runnable posted 100 ms later, after the
        // current pick returns.
        if (rangeSet) {
            PracticeBoard cb2 = (PracticeBoard) board;
            int startBeatIndex = cb2.getStartBeatIndex();
            int endBeatIndex = cb2.getEndBeatIndex();
            allIntervals.size();
            int count = 0;
            int hands = 0;
            for (; startBeatIndex <= endBeatIndex; startBeatIndex++) {
                Interval iv = allIntervals.get(startBeatIndex);
                boolean hasNotes = false;
                if (iv.hasSide(1)) {
                    hands |= 1;
                    hasNotes = true;
                }
                if (iv.hasSide(2)) {
                    hands |= 2;
                    hasNotes = true;
                }
                if (hasNotes) {
                    count++;
                }
            }
            if (count == 0) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSelectionMode(0);
                    }
                }, 100);
                return;
            }
            handMask = hands;
            refreshHandMode();
        }
    }

    @Override
    protected String getTempoChangeHint() {
        // Which hint is shown depends only on whether a take is running and not paused.
        if (XSRMService.isRecognizingState() && !takePaused) {
            return "退出练习后才能改变速度";
        }
        return "停止播放后才能改变速度";
    }

    protected String getTestCaseStem() {
        // Builds M2, an optional "(from,to)" of board indices, then _book_lesson_regr. For
        // example, a part at board indices 12 to 20 in book 1, lesson 5 gives M2(12,20)_1_5_regr.
        // A whole-piece option, or mode 2 or 3, leaves the range empty.
        String range;
        if (practiceMode == 0) {
            HandOption co = handOptions.get(selectedIndex);
            if (co.span != null) {
                Interval first = co.note.get(0);
                int from = board.indexOf(first);
                Interval last = co.note.get(co.note.size() - 1);
                int to = board.indexOf(last);
                range = String.format("(%d,%d)", Integer.valueOf(from), Integer.valueOf(to));
            } else {
                range = "";
            }
        } else if (practiceMode == 1) {
            Batch cp = practiceParts.get(partIndex);
            Interval first = cp.intervals.get(0);
            int from = board.indexOf(first);
            Interval last = cp.intervals.get(cp.intervals.size() - 1);
            int to = board.indexOf(last);
            range = String.format("(%d,%d)", Integer.valueOf(from), Integer.valueOf(to));
        } else {
            range = "";
        }
        return String.format("M2%s_%d_%d_regr", range, Integer.valueOf(bookId), Integer.valueOf(pieceId));
    }

    protected void onPauseClicked(View v) {
        // Pausing cancels the idle timer, so paused time is not counted as idle.
        if (XSRMService.isRecognizingState()) {
            cancelIdleTimer();
            setTakePaused(true);
            setRecogState(3);
        }
    }

    @Override
    public void onPracticeResult(XSRMPracticeResult result) {
        if (result.error != 0) {
            showMessageDialog("演奏结果", result.message, "下一条", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissMessageDialog();
                    finishOption();
                }
            }, "重弹", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry restarts the selected option and starts playback at once.
                    dismissMessageDialog();
                    restartOption(selectedIndex);
                    beginRecognition();
                }
            });
        }
    }

    protected void showTimeoutDialog() {
        // Every action on the timeout dialog leaves the practice through onExitClicked.
        setTakePaused(false);
        BasePopupWindow window = new TipDialogPopup(getParentRef(), new TipDialogPopup.OnActionListener() {
            @Override
            public void onAction(int action) {
                onExitClicked(null);
            }
        });
        window.a(false);
        window.d(Gravity.CENTER);
        window.v();
    }

    protected void showFinishDialog() {
        // Retrain clears every event list and part and restarts from option 0; Exit leaves the
        // practice.
        showMessageDialog("提升练习", "你已完成全部分句练习", "重练", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMessageDialog();
                practiceNotes.clear();
                skipNotes.clear();
                markedNotes.clear();
                practiceParts.clear();
                restartOption(0);
            }
        }, "退出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMessageDialog();
                exitPractice();
            }
        });
    }

    // ---------------- 练习界面框架 (the members MusicPerformPractice and PhrasePromoteView build on) ----------------
    // The screen's layout (toolbar, board, start button and the overlay the subclasses add to), its
    // state (practiceMode, selectionMode, the chosen option) and the recognition session: start
    // scores the chosen option's intervals through XSRMService, the service's callbacks come back
    // through RecognitionListener, which turns a finished take into the events the result hooks
    // draw (type 1/2 the range, type 5 a note whose keys were not heard).

    /** Switches the screens set in their constructors before the layout is built. */
    protected boolean autoPlayEnabled = true;
    protected boolean autoStart, checkOnStart, recordEnabled, recordingFlag, showHeader;
    protected boolean showProgress, showHandMode, showPlayButton, showSpeed, showRetry, compactLayout;
    protected boolean showExit, showHelp, showAnalysis, tempoEnabled;
    protected boolean tempoConfigEnabled, rangeConfigEnabled, handModeConfigEnabled, testSavingEnabled;
    protected boolean stopRequested, selectorShown;
    /** Set once the board's score is built (scoreReady, phraseLoaded) and the prompts are loaded. */
    protected boolean scoreReady, soundReady, phraseLoaded, soundsLoaded;
    /** Set by loadTestCase; the next finished take skips the save-as-test prompt and clears it. */
    static boolean caseLoaded;

    /** 0 a hand option, 1 a part, 2 a picked range, 3 the report. */
    protected int practiceMode;
    /** 0 no range, 1 picking the start, 2 picking the end, 3 range set. */
    protected int selectionMode;
    protected int selectedIndex;
    protected int optionCount;
    protected int handMask = 3;
    protected int currentTempo = 60;
    protected int soloPieceId;
    protected int beatIndex;
    protected int resultMode;
    protected int recogState;
    protected long reportTime;
    protected double playStartRatio;
    protected double seekPosition;
    protected int rangeSelectingImage = R.mipmap.sdk_icon_st_dis;
    protected int startBackground = R.drawable.sdk_main_color_r90_90;
    protected int stopBackground = R.drawable.r_ff844d_90;

    protected PlayCountState theme;
    protected Settings normalIcons = new Settings();
    protected Settings pressedIcons = new Settings();
    protected PieceConfig soundConfig = new PieceConfig();
    protected PracticeListener callback;

    protected List<HandOption> handOptions = new ArrayList<HandOption>();
    protected List<BeatSpan> phrases = new ArrayList<BeatSpan>();
    protected List<Interval> allIntervals = new ArrayList<Interval>();
    protected List<Interval> currentIntervals = new ArrayList<Interval>();
    protected List<Interval> sourceBeats = new ArrayList<Interval>();
    protected List<AudioFrame> recordedFrames = new ArrayList<AudioFrame>();
    protected List<XSPracticeTask> tasks;
    /** Pages the service recognised during the current take. */
    protected List<Page> pageEvents = new ArrayList<Page>();

    protected Button startButton;
    protected ImageView listenButton, replayButton, rangeButton, playIcon, analysisIcon, arrowView;
    protected TextView listenLabel, replayLabel, tempoLabel, titleView, statusText;
    protected View speedButton, tempoAnchor, hintView, readyView;
    protected View reportButton, analysisButton, toolbarPrimary, toolbarSecondary;
    protected View selectorView, selectorAnchor, guideTarget, contentView;
    protected RelativeLayout titleContainer, contentLayout;
    protected SelectPhrasePopup phrasePopup;

    @Override
    protected BaseBoard createScoreBoard(Activity activity, RelativeLayout layout, int bookId, int pieceId,
            int orientation) {
        ScoreBaseView.defaultScoreWidth = (int) (metrics.width / 20);
        return super.createScoreBoard(activity, layout, bookId, pieceId, orientation);
    }

    /**
     * Builds the screen: a title bar (back, title, phrase selector, report and analysis buttons),
     * the board under it, an overlay layout for the subclasses' controls with the start button and
     * hint, then the sounds and the service settings.
     */
    @Override
    protected void createContainer(RelativeLayout parent) {
        super.createContainer(parent);
        Activity activity = getParentRef();
        if (activity == null) {
            return;
        }
        int bar = (int) Math.max(metrics.buttonSize, 48);

        titleContainer = new RelativeLayout(activity);
        layoutRoot.addView(titleContainer, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, bar));
        backButton = new ImageView(activity);
        backButton.setImageResource(R.mipmap.lx_icon_back_nor);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked(v);
            }
        });
        titleContainer.addView(backButton, new RelativeLayout.LayoutParams(bar, bar));
        titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, bar);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleContainer.addView(titleView, lp);

        TextView selector = new TextView(activity);
        selector.setText("选择乐句");
        selector.setGravity(Gravity.CENTER);
        selector.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelector();
            }
        });
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bar);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleContainer.addView(selector, lp);
        selectorView = selectorAnchor = guideTarget = selector;

        // hand mode: the icon in the title bar opens PracticeView's hand popup under it
        ivHandMode = new ImageView(activity);
        ivHandMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onModeClick(v);
            }
        });
        lp = new RelativeLayout.LayoutParams(bar, bar);
        lp.leftMargin = bar * 2;
        titleContainer.addView(ivHandMode, lp);
        tvHandMode = new TextView(activity);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bar);
        lp.leftMargin = bar * 3;
        titleContainer.addView(tvHandMode, lp);
        selector.setVisibility(View.GONE);
        arrowView = new ImageView(activity);

        LinearLayout reportBar = new LinearLayout(activity);
        playIcon = new ImageView(activity);
        playIcon.setImageResource(R.mipmap.sdk_icon_st);
        reportButton = playIcon;
        analysisIcon = new ImageView(activity);
        analysisIcon.setImageResource(R.mipmap.sdk_img_ts_h);
        analysisButton = analysisIcon;
        reportBar.addView(playIcon, new LinearLayout.LayoutParams(bar, bar));
        reportBar.addView(analysisIcon, new LinearLayout.LayoutParams(bar, bar));
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bar);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleContainer.addView(reportBar, lp);
        playIcon.setVisibility(View.GONE);
        analysisIcon.setVisibility(View.GONE);
        toolbarPrimary = selector;
        toolbarSecondary = reportBar;

        // speed: the tempo in use with an arrow, left of the report buttons; opens the tempo popup
        LinearLayout speed = new LinearLayout(activity);
        speed.setGravity(Gravity.CENTER_VERTICAL);
        speed.setBackgroundResource(R.drawable.xs_change_tempo_newbg);
        tempoLabel = tvTempoValue = new TextView(activity);
        tempoLabel.setText(String.valueOf(currentTempo));
        tempoLabel.setTextColor(theme.themeColor);
        tempoLabel.setPadding(bar / 4, 0, bar / 8, 0);
        speed.addView(tempoLabel);
        ivRotateArrow = new ImageView(activity);
        ivRotateArrow.setImageResource(R.mipmap.lianxi_btn_down);
        speed.addView(ivRotateArrow, new LinearLayout.LayoutParams(bar / 3, bar / 3));
        speed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTempoSelector();
            }
        });
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bar);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin = bar * 2;
        titleContainer.addView(speed, lp);
        speed.setVisibility(showSpeed ? View.VISIBLE : View.GONE);
        speedButton = tempoAnchor = speed;

        // The board takes its size from its container's layout params, so they are in pixels.
        boardContainer = new RelativeLayout(activity);
        lp = new RelativeLayout.LayoutParams((int) metrics.width, (int) Math.max(metrics.height - bar, bar));
        lp.topMargin = bar;
        layoutRoot.addView(boardContainer, lp);
        board = createScoreBoard(activity, boardContainer, bookId, pieceId, orientation);
        board.setOrientation(orientation);
        board.setIndicatorColorResId(R.drawable.xs_indicator_bar_21jan);
        board.setIndicatorSytle(2);
        boardContainer.addView(board, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        contentLayout = new RelativeLayout(activity);
        contentView = contentLayout;
        layoutRoot.addView(contentLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        startButton = new Button(activity);
        startButton.setText("开始弹奏");
        startButton.setTag(R.id.recog_state_key, Integer.valueOf(0));
        startButton.setBackgroundResource(startBackground);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordClick(v);
            }
        });
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayout.addView(startButton, lp);
        TextView hint = new TextView(activity);
        hint.setText("点击开始弹奏");
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayout.addView(hint, lp);
        hintView = hint;
        hintView.setVisibility(View.GONE);
        readyView = new View(activity);
        statusText = new TextView(activity);
        primaryViews.add(contentLayout);

        createHandPopup(activity, bar * 2.5, bar, bar, true);
        refreshHandMode();

        buildControls(metrics, bar);
        loadSounds();
        initSounds();
        soundsLoaded = soundPool != null;
        configureService();
        resetService();
        XSRMService.setListener(recognitionListener);
    }

    /** Receives the service's callbacks for this screen (registered in createContainer). */
    final RecognitionListener recognitionListener = new RecognitionListener();

    class RecognitionListener implements PracticeListener {
        @Override
        public void onNoteEvent(Page page, boolean modified) {
            PracticeScreen2.this.onNoteEvent(page, modified);
        }

        @Override
        public void onPitchEvent(AudioFrame frame, double time) {
            recordedFrames.add(frame);
        }

        @Override
        public void onRecordEnd(long time) {
            onRecognitionTick(time);
        }

        /** While the player plays (the report's recording too), the board's cursor follows its position. */
        @Override
        public void onSync(boolean active, double time, long frameMs) {
            if (active && XSRMService.isLooping()) {
                board.advanceTo(time + (frameMs > 0L ? (System.currentTimeMillis() - frameMs) / 1000.0 : 0.0), 0L);
            }
        }

        /** A take without the planner's events (none heard) goes to postPracticeResult. */
        @Override
        public void onPracticeResult(XSRMPracticeResult result) {
            onAnalysisStarted();
            postPracticeResult(result);
            onAnalysisFinished();
        }

        /** A take scored against the score goes on with the planner's events and the pages. */
        @Override
        public void onPracticeFinished(XSRMPracticeResult result, List<BeatEvent> events, List<Page> pages) {
            onAnalysisStarted();
            onPracticeResultWithEvents(result, events, pages);
            onAnalysisFinished();
        }

        /** The same take's result when the service's report is off (setActive(false)). */
        @Override
        public void onDetailResult(XSRMPracticeResult result) {
            onPracticeResult(result);
        }

        @Override
        public void writeTaskInfo(XmlSerializer serializer) throws IOException {
            PracticeScreen2.this.writeTaskInfo(serializer);
        }
    }

    /**
     * Once the board has built the score: its intervals are the screen's, the options are built
     * and the screen is ready.
     */
    @Override
    protected void onStateChanged(int state) {
        if (state != 2) {
            return;
        }
        allIntervals = intervals;
        buildHandOptions();
        phraseLoaded = optionCount > 0;
        scoreReady = soundReady = true;
        soloPieceId = System.identityHashCode(board.getSoloPiece());
        if (soundConfig.path == null && tempoLabel != null) {
            // until the lesson sound is loaded at a tempo, the tempo in use is the score's
            currentTempo = (int) board.getSoloPiece().tempo;
            tempoLabel.setText(String.valueOf(currentTempo));
        }
        if (titleView != null && handOptions.size() > 0) {
            titleView.setText(handOptions.get(Math.min(phraseIndex, handOptions.size() - 1)).title);
        }
        onPieceLoaded();
        onReady();
    }

    protected void onPieceLoaded() {
    }

    /** Default: board touches as the subclass wants them, then the phrase choice. */
    protected void onReady() {
        setupBoardTouch();
        showPhraseSelector();
    }

    protected void setupBoardTouch() {
    }

    protected void showPhraseSelector() {
    }

    protected void showGuide() {
        showPhraseSelector();
    }

    protected void buildControls(BoardMetrics metrics, double hintOffset) {
    }

    protected void loadSounds() {
    }

    protected void initSounds() {
    }

    protected void configureService() {
        XSRMService.setInputMonitor(true);
    }

    protected void resetService() {
    }

    // ---- start / stop ----

    /** The start button. */
    protected void onRecordClick(View v) {
        onStartClick(v);
    }

    protected void onStartClick(View v) {
        onStartClick();
    }

    protected void onStartClick() {
        onStartTriggered();
    }

    protected void onStartTriggered() {
        if (isRecording()) {
            stopRecognition();
        } else {
            beginRecognition();
        }
    }

    protected boolean isRecording() {
        return XSRMService.isRecognizing();
    }

    /** Starts the option at phraseIndex (or the selected one). */
    protected void beginRecognition() {
        if (handOptions.isEmpty()) {
            return;
        }
        int index = Math.max(0, Math.min(selectedIndex, handOptions.size() - 1));
        startOption(handOptions.get(index));
    }

    /** Clears the take's records and scores the option's intervals. */
    protected void startOption(HandOption option) {
        createPracticeResult();
        currentIntervals = option.note;
        handMode = option.handMode;
        clearTake();
        onPracticeStart();
    }

    protected void startBatch(Batch batch) {
        if (batch.intervals != null) {
            currentIntervals = batch.intervals;
        }
        clearTake();
    }

    /** Hand option: the recogniser follows the option's notes (beginPractice hook). */
    protected void beginPractice(HandOption option) {
        beginOption(option);
        currentIntervals = option.note;
        clearTake();
    }

    /** Drops what the last take recorded: its page events and frames. */
    protected void clearTake() {
        pageEvents.clear();
        recordedFrames.clear();
    }

    protected void onPracticeStart() {
    }

    /** Ends the take; the result comes back through RecognitionListener. */
    protected void stopRecognition() {
        cancelIdleTimer();
        XSRMService.stopRecognize();
    }

    // ---- result hooks ----

    public void postPracticeResult(final XSRMPracticeResult result) {
        practiceResult = result;
        onPracticeResult(result);
    }

    public void onPracticeResultWithEvents(XSRMPracticeResult result, List<BeatEvent> events, List<Page> pages) {
        handleResultWithEvents(result, events, pages);
    }

    public void handleResultWithEvents(XSRMPracticeResult result, List<BeatEvent> events, List<Page> pages) {
        practiceResult = result;
        showResult(result, events);
    }

    protected void showResult(XSRMPracticeResult result, List<BeatEvent> events) {
        onPracticeFinished(result, events, pageEvents);
    }

    public void onAnalysisStarted() {
    }

    public void onAnalysisFinished() {
    }

    public boolean hasReport() {
        return false;
    }

    public void onStatus(String message) {
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    public boolean onSeek(double from, double to) {
        seekPosition = from;
        return true;
    }

    public void onSystemChanged(int result, int system) {
    }

    public void writeTaskInfo(XmlSerializer serializer) throws IOException {
    }

    /** Reports action (6, 1) to the delegate when a take starts. */
    protected void notifyPracticeAction() {
        if (resultDelegate != null) {
            resultDelegate.onPracticeAction(6, 1);
        }
    }

    // ---- state ----

    protected void setSubMode(int mode) {
        practiceMode = mode;
        onModeChanged(mode);
    }

    /** 1 recognising, 2 idle with a result, 3 stopped. */
    protected void setRecogState(int state) {
        recogState = state;
        if (state == 3) {
            resetStartButton();
        }
    }

    protected void resetRecogState(int state) {
        setRecogState(state);
    }

    protected void setState(int state) {
        setRecogState(state);
    }

    /** 2 the report, 3 practice. */
    protected void setViewState(int state) {
        viewState = state;
        setReportVisible(state == 2);
    }

    protected int viewState;

    protected void refreshState() {
        refresh();
    }

    protected void updateButtons() {
        if (startButton != null) {
            startButton.setEnabled(scoreReady);
        }
    }

    protected void updateButtons(int state) {
        updateButtons();
    }

    protected void resetRecordButton() {
        resetStartButton();
    }

    protected void setRecordingUi(boolean idle) {
        if (hintView != null) {
            hintView.setVisibility(idle ? View.VISIBLE : View.GONE);
        }
    }

    protected void setControlsVisible(boolean visible) {
        setPrimaryViewsVisible(visible);
    }

    protected void setReportVisible(boolean visible) {
        setSecondaryViewsVisible(visible);
    }

    protected void hideOverlay() {
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
    }

    protected void hideReplayButton() {
        if (playIcon != null) {
            setViewOff(playIcon);
        }
    }

    protected void pulseRecordButton() {
        shakeStartButton();
    }

    protected void highlightButton(View v) {
        showPressedEffect(v);
    }

    protected void resetScore() {
        ((PracticeBoard) board).clearAllMarks();
        board.redrawRows();
    }

    protected void refreshScore() {
        board.redrawRows();
    }

    protected void rebuildScore() {
        startTask();
    }

    @Override
    protected void refreshMetronome() {
        XSRMService.setBeatHint(metronomeOn, currentTempo);
    }

    protected void restartPractice(View sender) {
        resetScore();
        setRecogState(3);
    }

    protected void resetToStart(View view) {
        restartPractice(view);
    }

    protected void resetSession() {
        pageEvents.clear();
    }

    protected void updateDisplay() {
        refreshScore();
    }

    /** Shows the option at index: its title and its first interval's row. */
    protected void showOption(int index) {
        if (index < 0 || index >= handOptions.size()) {
            return;
        }
        HandOption option = handOptions.get(index);
        if (titleView != null) {
            titleView.setText(option.title);
        }
        if (!option.note.isEmpty()) {
            board.scrollToRow(option.note.get(0).startIndex, true);
        }
    }

    protected void showPhrase(int index) {
        phraseIndex = index;
        selectedIndex = index;
        showOption(index);
    }

    protected void onPhraseChanged(int index) {
        showPhrase(index);
    }

    protected void resetPhraseView() {
        resetScore();
    }

    protected void setCursor(int index, boolean visible) {
        if (index >= 0 && index < currentIntervals.size()) {
            board.scrollToRow(currentIntervals.get(index).startIndex, true);
        }
    }

    protected void onIdleTimeout() {
        stopRecognition();
    }

    protected void onNextPart() {
        nextPart();
    }

    protected void showPracticeCompleteDialog() {
        showFinishDialog();
    }

    protected void showEncouragePopup() {
        showRetryTip();
    }

    protected void showNoNoteHint() {
        showHint("没有检测到弹奏，请再弹一遍");
    }

    protected void advancePart() {
        onNextPart();
    }

    protected void onModeClick(View view) {
        onHandModeClick();
    }

    protected void showSelector() {
        showGuide();
    }

    /** The device's back key: as the title bar's back button. */
    @Override
    public void onBackPressed() {
        onBackClicked(backButton);
    }

    /**
     * The board's phrases, reported just before onFinished: each becomes an option when the
     * score is ready (onStateChanged builds them).
     */
    @Override
    public void onRangesReady(List<BeatSpan> segments, List<Interval> all) {
        phrases = new ArrayList<BeatSpan>(segments);
    }

    protected void onHandModeChanged(int mode) {
    }

    protected double getPhraseSelectorWidth() {
        return 4;
    }

    protected boolean allowsRangeEdit() {
        return true;
    }

    protected boolean usesRecording() {
        return false;
    }

    protected boolean usesMetronome() {
        return true;
    }

    protected boolean usesCountIn() {
        return true;
    }

    protected void stopPlayback() {
        if (player.isPlaying()) {
            player.pause();
        }
    }

    protected void pausePlayback() {
        stopPlayback();
    }

    protected void showToast(String message, int duration) {
        showToast(message);
    }

    protected void showHint(String message) {
        showToast(message);
    }

    protected void showAlert(String title, String message) {
        showMessageDialog(title, message, "确定", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMessageDialog();
            }
        }, null, null);
    }

    /**
     * Gives each phrase the intervals from its first to its last beat index in all, then builds
     * the options again.
     */
    protected void applyPhrases(List<BeatSpan> spans, List<Interval> all) {
        for (int i = 0, n = spans.size(); i < n; i++) {
            BeatSpan span = spans.get(i);
            if (span.start >= 0 && span.end < all.size() && span.start <= span.end) {
                span.intervals = new ArrayList<Interval>(all.subList(span.start, span.end + 1));
            }
        }
        buildHandOptions();
    }

    /** The tempo can be changed unless a take runs unpaused or the reference plays (the hints). */
    @Override
    protected boolean isTempoChangeAllowed() {
        return !isBusy();
    }

    /** Whether the board can be touched now: not while a take is being recognised. */
    protected boolean isTouchEnabled() {
        return !XSRMService.isRecognizing();
    }

    /** Reloads the lesson sound when the tempo was changed in the tempo popup. */
    protected void applyTempoIfChanged() {
        currentTempo = tempo;
        if (updateSound() != 0) {
            refreshTempoLabel();
        }
    }

    /** Limits the board to the intervals from beat on (setLastBeat sets the end, exclusive). */
    protected void setFirstBeat(int beat, boolean refresh) {
        firstBeat = beat;
        board.selectedIntervals = new ArrayList<Interval>(board.intervals.subList(firstBeat, Math.max(firstBeat, lastBeat)));
        if (refresh) {
            board.redrawRows();
        }
    }

    protected void setLastBeat(int beat, boolean refresh) {
        lastBeat = Math.min(beat, board.intervals.size());
        setFirstBeat(Math.min(firstBeat, lastBeat), refresh);
    }

    protected int firstBeat;
    protected int lastBeat;

    /** Brings the row of the first interval at or after the time (in seconds) into view. */
    protected void scrollToTime(double seconds, long delay) {
        for (int i = 0, n = board.intervals.size(); i < n; i++) {
            Interval iv = board.intervals.get(i);
            if (board.timeOfNote(iv.serial) >= seconds) {
                board.scrollToRow(iv.startIndex, true);
                return;
            }
        }
    }

    /** The lesson and take details the delegate gets with a result. */
    protected void processResult(XSRMPracticeResult result) {
        result.book_id = bookId;
        result.piece_id = pieceId;
        result.play_mode = getPlayMode().ordinal();
        result.hand_mode = handMode;
        result.phrase_index = selectedIndex;
    }

    /** A take's result reaches the delegate with the lesson and take details. */
    @Override
    protected void submitResult() {
        if (practiceResult != null) {
            processResult(practiceResult);
        }
        super.submitResult();
    }

    /** Sorts a take's events into the error, skip and marked lists the marks are drawn from. */
    protected void applyReportNotes(List<BeatEvent> events) {
        sortEvents(events);
    }

    /** The piece on the board is the one practised, in the hands it is written for. */
    protected void applyPiece(Aligner piece) {
        if (piece == null) {
            return;
        }
        soloPieceId = System.identityHashCode(piece);
        handMode = piece.selectionMode;
        PracticeState.handMode = handMode;
    }

    /** Option index's notes: the board's intervals played by its hands. */
    protected void loadHandMode(int index) {
        handOptions.get(index).fillNotes(allIntervals);
    }

    /** Starts the option at index: the notes it scores and its practice. */
    protected void selectPart(int index) {
        initSelection(index);
        HandOption option = handOptions.get(index);
        sourceBeats = option.note;
        beginPractice(option);
    }

    protected void initSelection(int index) {
        selectedIndex = index;
    }

    protected void updateSelection(int index) {
        showOption(index);
    }

    protected void clearSelection() {
        board.clearRowHighlight();
    }

    protected void clearRange() {
        ((PracticeBoard) board).setSelectRangeMode(0);
    }

    /**
     * Whether the take is paused (onPauseClicked); kept here because XSRMService.isPaused starts
     * the service's player rather than answering this.
     */
    protected boolean takePaused;

    protected void setTakePaused(boolean paused) {
        takePaused = paused;
        XSRMService.setPaused(paused);
    }
}
