/*
 * Runs a recorded-performance practice screen. It sets up the recognition service to record with
 * no metronome and no count-in, starts scoring for the whole piece or a selected beat range, and
 * turns the service's results into a report. Results come in through postPracticeResult and
 * onPracticeResultWithEvents, move to the UI thread, are cloned into practiceResult and go to
 * resultDelegate through submitResult. handleResultWithEvents also trims and saves the recorded
 * audio, and builds the note highlight layouts in scoreNotes and the playback source in
 * recordingTask, which showReport later feeds to the board and service. startTimeMs, set in
 * onAnalysisStarted, holds result handling until the analysis popup has been up for two seconds.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.graphics.PointF;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.AppConfig;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.PieceConfig;
import com.zennolia.xsrmservice.XSPracticeTask;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.holy.popupdialog.AnaResultPopup;
import com.zennolia.xsrmservice.holy.popupdialog.BreakMaxScorePopup;
import com.zennolia.xsrmservice.holy.popupdialog.EvaluationPopup;
import com.zennolia.xsrmservice.holy.popupdialog.ResultAnalysisPopup;
import com.zennolia.xsrmservice.holy.popupdialog.ThreeCompleteFDPopup;
import com.zennolia.xsrmservice.common.PracticeState;
import com.zennolia.xsrmservice.model.ScoringConfig;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.AudioFrame;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.BeatSpan;
import com.zennolia.xsrmservice.score.Defaults;
import com.zennolia.xsrmservice.score.FileSuffixes;
import com.zennolia.xsrmservice.score.HandOption;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.NoteLayout;
import com.zennolia.xsrmservice.score.Page;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class MusicPerformPractice extends PracticeScreen2 {
    /**
     * Clone of the latest result from the service. It stays null until the first result arrives,
     * and submitResult does nothing while it is null.
     */
    protected XSRMPracticeResult practiceResult;
    /**
     * Playback source built from the trimmed recorded frames in handleResultWithEvents. It is null
     * when no frame fell inside the kept window, and showReport then disables the play icon
     * instead of handing it to the service.
     */
    protected PieceConfig recordingTask;
    /**
     * Set by a popup choice listener when the user picks a non-zero option, and read in that
     * popup's dismiss callback to decide whether to open the report. showScore clears it at the
     * start of each call.
     */
    boolean retryRequested = false;

    /**
     * One highlight layout per matched recognition event, in event order. handleResultWithEvents
     * rebuilds it, showReport passes it to the board, and setStartIndicatorInReport seeks to its
     * first entry.
     */
    protected List<NoteLayout> scoreNotes = new ArrayList<>();
    /**
     * Maps an index in pageEvents to a position in sourceBeats. Only events whose index is a key
     * here produce a note layout.
     */
    protected SparseArray<Integer> extraData;
    /**
     * Length in milliseconds of the kept recording window: the last event time plus 1000 minus the
     * first event time minus 1000. showReport divides it by 1000 before passing it to the board.
     */
    protected double reportDurationMs;
    private RelativeLayout reportTitleLayout;

    protected TextView reportTitleText;
    /**
     * Best score so far. showScore raises it when a score meets or beats it, and setMaxScore lets
     * a caller seed it.
     */
    protected int maxScore = 0;
    /**
     * True while the report is showing. Meanwhile stopPlayback does nothing, and onResume and
     * onBackClicked take their report branches.
     */
    protected boolean inReport = false;
    /**
     * Read only for the report title. showScore's own score parameter shadows this field, so
     * showScore does not update it.
     */
    protected int score = 0;
    /**
     * Copy of the beat events from the latest result. It is applied to the board again each time
     * the report opens.
     */
    protected List<BeatEvent> reportNotes; 
    /**
     * Lets the first startPractice that passes its checks hide readyView once.
     */
    protected boolean firstRun = true;
    protected int popupBackground = R.drawable.tip_pupop_bg;
    /**
     * Touch tracking for the score scroll view in onReady. touchIsClick turns false once vertical
     * movement from the down point is more than 3 pixels.
     */
    boolean touchIsClick = true;
    float touchDownX = 0, touchDownY = 0;
    /**
     * Wired to reportButton in buildControls. If the service is looping, it resets the service and
     * hides the replay button. Otherwise it shows the controls only when progress is at the start
     * (ratio at most 0.0001), resets the tempo factor to 1, redraws the rows, turns off the replay
     * loop, locks the service and switches the play icon on with an empty status text.
     */
    protected void togglePlayback() {
        if (XSRMService.isLooping()) {
            XSRMService.resetState();
            hideReplayButton();
        } else {
            if (XSRMService.getProgressRatio() <= 0.0001) {
                this.setControlsVisible(true);
            }

            board.setTempoFactor((float) 1);
            board.redrawRows();

            XSRMService.setReplayLoop(false);
            XSRMService.setLocked(true);
            XSRMService.isPaused();
            setViewOn(playIcon);
            statusText.setText("");
        }
    }

    /**
     * Non-null only between onAnalysisStarted and dismissAnalysisPopup, so a second start
     * notification cannot open another popup.
     */
    private ResultAnalysisPopup analysisPopup2;
    /**
     * Time the analysis popup opened. Both result paths wait until 2000 ms after it before going
     * on.
     */
    private long startTimeMs;
    @Override
    protected void onStartTriggered() {
        this.startPractice();
    }

    @Override
    protected void notifyPracticeAction() {
        XSRMPracticeResultDelegate delegate = resultDelegate;
        if (delegate != null) {
            delegate.onPracticeAction(6, 2);

        }
    }

    @Override
    protected void submitResult() {
        if (practiceResult == null) return;
        if (resultDelegate != null) {
            processResult(practiceResult);
            this.post(new Runnable() {
                @Override
                public void run() {
                    // soloPieceId holds an identity hash, so a different piece object on the board
                    // gives a different hash and the total score is sent as 0. showScore treats
                    // the same mismatch as separate-hands practice.
                    Aligner piece = board.getSoloPiece();
                    if (soloPieceId != System.identityHashCode(piece)) {
                        practiceResult.total_score = 0;
                    }
                    practiceResult.piece_len_ms = PracticeView.pieceLengthMs;
                    resultDelegate.onPracticeResult(practiceResult);
                }
            });
        }

    }

    @Override
    protected void confirmExitPractice() {
        if (player.isPlaying()) {
            pausePlayback();
        }

        recordPracticeTime(-1, false);
        showQueryDialog("是否确认退出练习？" + "", true,
                "", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissQueryDialog();
                    }
                },
                "", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissQueryDialog();
                        exitPractice();
                    }
                });

    }

    @Override
    public boolean hasReport() {
        return true;
    }

    private int lastScrollY;

    /**
     * Nulling the field lets the next onAnalysisStarted open a fresh popup. A repeated call does
     * nothing.
     */
    protected void dismissAnalysisPopup() {
        if (analysisPopup2 != null) {
            analysisPopup2.a();
            analysisPopup2 = null;
        }

    }

    @Override
    public void onAnalysisStarted() {
        if (analysisPopup2 == null) {
            ResultAnalysisPopup popup = new ResultAnalysisPopup(getParentRef());
            popup.d(Gravity.CENTER);
            popup.a(false);
            popup.v();
            analysisPopup2 = popup;
            startTimeMs = System.currentTimeMillis();
        }
    }

    @Override
    protected void stopPlayback() {
        if (!this.inReport) {
            super.stopPlayback();
        }
    }

    @Override
    protected void configureService() {
        XSRMService.setLogFlags(true, false, false);
        XSRMService.setLocked(true);
        XSRMService.setBeatHint(true, 100);
        XSRMService.setPlayAudio(false);
        super.configureService();

    }

    @Override
    protected void loadSounds() {
        Activity parentRef = getParentRef();

        if (Build.VERSION.SDK_INT >= 21) {
            SoundPool.Builder builder = new SoundPool.Builder();
            // With one stream, starting a clip stops whichever clip is playing, so the clips never
            // overlap.
            builder.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        soundIds.put(
                "three_come_in",
                this.soundPool.load(parentRef, R.raw.xs_3_5b, 0));
        soundIds.put(
                "three_complete",
                this.soundPool.load(parentRef, R.raw.xs_3_6, 0));
        soundIds.put(
                "three_no_note_again",
                this.soundPool.load(parentRef, R.raw.xs_3_7, 0));
        soundIds.put(
                "wite_time_1",
                this.soundPool.load(parentRef, R.raw.xs_5_2a, 0));
        soundIds.put(
                "wite_time_2",
                this.soundPool.load(parentRef, R.raw.xs_2_13, 0));
        soundIds.put("three_max_score", soundPool.load(parentRef, R.raw.xs_4_6a, 0));
        soundIds.put("four_six_one", soundPool.load(parentRef, R.raw.xs_4_6_1, 0));
        soundIds.put("four_six_two", soundPool.load(parentRef, R.raw.xs_4_6_2, 0));
        soundIds.put("four_six_three", soundPool.load(parentRef, R.raw.xs_4_6_3, 0));
        soundIds.put("four_six_four", soundPool.load(parentRef, R.raw.xs_4_6_4, 0));
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status == 0) {
                }
            }
        });

    }

    @Override
    protected boolean usesRecording() {
        return true;
    }

    @Override
    protected boolean usesMetronome() {
        return false;
    }

    @Override
    protected boolean usesCountIn() {
        return false;
    }

    @Override
    protected String recordPracticeTime(int evaluationType, boolean showError) {
        long duration = 0;
        if (practiceResult != null) {
            // Without a result the duration stays 0, which gives 0 seconds.
            duration = practiceResult.end_time - practiceResult.start_time;
        }

        int d = 60;

        if (duration > 1000) {
            d = (int) (duration / 1000);

        } else if (duration < 1000 && duration > 0) {
            d = 1;
        } else {
            d = 0;
        }

        if (evaluationType != -1) {
            this.totalPracticeTime += d;
        }

        String localPracticeTime;

        int minute;
        int second;
        if (evaluationType == -1 || evaluationType == 1) {
            if (this.totalPracticeTime > 60) {
                minute = this.totalPracticeTime / 60;
                second = this.totalPracticeTime % 60;

                localPracticeTime = "";
            } else {
                localPracticeTime = "";

            }
        } else {
            if (d > 60) {
                minute = (int) (duration / 60);
                second = (int) (duration % 60);

                localPracticeTime = "";
            } else {
                localPracticeTime = "";
            }
        }

        return localPracticeTime;
    }

    @Override
    public void postPracticeResult(final XSRMPracticeResult xsrmPracticeResult) {
        Activity parentRef = this.getParentRef();
        if (parentRef != null) {
            parentRef.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MusicPerformPractice.this.onPracticeResult(xsrmPracticeResult);
                }
            });
        }
    }

    @Override
    public void onPracticeResultWithEvents(final XSRMPracticeResult xsrmPracticeResult, final List<BeatEvent> beatEvents, final List<Page> pageEvents) {
        Activity parentRef = getParentRef();
        if (parentRef != null) {
            parentRef.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MusicPerformPractice.this.handleResultWithEvents(xsrmPracticeResult, beatEvents, pageEvents);
                }
            });
        }
    }

    @Override
    public void handleResultWithEvents(XSRMPracticeResult result, List<BeatEvent> beatEvents, List<Page> pageEvents) {
        cancelIdleTimer();
        // Undoes the mute that startPractice applies when it stops recognition.
        XSRMService.setMuted(false);
        setViewState(3);
        resetRecordButton();
        try {
            this.practiceResult = (XSRMPracticeResult) result.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportNotes = new ArrayList<>(beatEvents);
        long elapsed = System.currentTimeMillis() - startTimeMs;
        // Waits out the rest of the two seconds since the analysis popup opened. For example, 700
        // ms elapsed gives a 1300 ms delay, and 2500 ms elapsed gives 0.
        long t = (2000 - elapsed >= 0) ? (2000 - elapsed) : 0;
        this.postDelayed(new PracticeResultRunnable(this, practiceResult), t);

        // only keep the audio recorded from one second before the first event to one second after the last
        long rangeStart = pageEvents.get(0).timestamp - 1000L;
        // Example: events at 5000 and 12000 keep frames stamped from 4000 to 13000 inclusive, and
        // reportDurationMs becomes 9000.
        long rangeEnd = pageEvents.get(pageEvents.size() - 1).timestamp + 1000L;
        List<AudioFrame> frames = new ArrayList<>();
        for (int i = 0, count = recordedFrames.size(); i < count; i++) {
            AudioFrame frame = recordedFrames.get(i);
            long frameTime = frame.timestamp;
            if (frameTime >= rangeStart && frameTime <= rangeEnd) {
                frames.add(frame);
            }
        }
        reportDurationMs = rangeEnd - rangeStart;

        String recordingDir = XSRMService.getRecDir();
        File dir = new File(recordingDir);
        // The recording directory is created on demand before the background save writes into it.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The base name is the current time in seconds, which is also assigned to m_Id in the same
        // expression, followed by _bookId_pieceId.
        String basePath = recordingDir + "/" + String.valueOf(practiceResult.m_Id = System.currentTimeMillis() / 1000L)
                + "_" + bookId + "_" + pieceId + "";
        // The saver thread gets its own list copy, while frames itself is used further down for
        // the layouts and the playback source.
        ArrayList<AudioFrame> framesCopy = new ArrayList<>(frames);
        new Thread(new SaveFileRunnable(this, basePath, framesCopy)).start();
        String recordingPath = basePath.replace("", "." + FileSuffixes.suffixOf(""));
        this.practiceResult.recording_path = recordingPath;
        String imagePath = recordingPath.replace("." + FileSuffixes.suffixOf(""), "");
        // Report notes and result marks are set on the board ahead of the page image export and
        // the switch to display mode 2.
        applyReportNotes(reportNotes);
        markResults(reportNotes, sourceBeats, true);
        ((PracticeBoard) board).exportImages(imagePath);
        ((PracticeBoard) board).setDisplayMode(2);
        this.practiceResult.report_pics = new ArrayList<>();
        Aligner piece = board.getSoloPiece();
        int page = 0;
        // Adds one picture path per score page, numbered from 1. With pageCount 3, the suffixes
        // are -1, -2 and -3.
        while (page < piece.pageCount) {
            page++;
            String picPath = imagePath + "-" + page + "." + FileSuffixes.suffixOf("");
            this.practiceResult.report_pics.add(picPath);
        }
        // Called after recording_path and report_pics are filled in, so the delegate gets both.
        submitResult();

        this.extraData = (SparseArray<Integer>) result.extraData;
        if (this.extraData != null && this.extraData.size() > 0) {
            // Note start times are in seconds from the first kept frame. For example, an event at
            // 5200 with the first frame at 4010 gives timeStart 1.19.
            long firstFrameTime = frames.get(0).timestamp;
            this.scoreNotes.clear();
            double unit = ScoringConfig.noteWidth;
            Aligner soloPiece = board.getSoloPiece();
            // Beat length in quarter units. A 3/4 piece gives beatScale 1 and measureLength 3, and
            // a 6/8 piece gives 0.5 and 3.0.
            double beatScale = 4.0 / soloPiece.beatDenominator;
            double measureLength = soloPiece.beatNumerator * beatScale;
            List<Interval> matchedBeats = new ArrayList<>();
            int eventCount = pageEvents.size();
            Interval previousBeat;
            int firstKey;
            if (eventCount > 0) {
                // SparseArray keeps its keys in ascending order, so keyAt(0) is the earliest
                // matched event.
                firstKey = this.extraData.keyAt(0);
                Page event = pageEvents.get(firstKey);
                int beatPosition = this.extraData.get(firstKey).intValue();
                previousBeat = sourceBeats.get(beatPosition);
                matchedBeats.add(previousBeat);
                NoteLayout note = new NoteLayout();
                note.index = board.indexOf(previousBeat);
                note.id = previousBeat.serial;
                note.startIndex = previousBeat.startIndex;
                note.hitIndex = previousBeat.hitIndex;
                // Example with mid 100, length 130 and unit 10. A level match gives 100 - (130 -
                // 100 - 20) = 90, and the other case gives 100 - 5 = 95.
                if (previousBeat.matchesLevel(measureLength)) {
                    note.leftX = previousBeat.getMidIndex() - (previousBeat.getLength() - previousBeat.getMidIndex() - unit * 2.0);
                } else {
                    note.leftX = previousBeat.getMidIndex() - unit / 2.0;
                }
                // The first note's left bound sits half a unit left of leftX. Later notes use a
                // third of a unit.
                note.leftBound = note.leftX - unit * 0.5;
                note.timeStart = (event.timestamp - firstFrameTime) / 1000.0;
                this.scoreNotes.add(note);
            } else {
                previousBeat = null;
                firstKey = 0;
            }
            // Walks the rest of the event indices and builds a layout only for those present in
            // extraData. Keys at or beyond eventCount are never visited.
            for (int i = firstKey + 1; i < eventCount; i++) {
                if (this.extraData.indexOfKey(i) >= 0) {
                    Page event = pageEvents.get(i);
                    int beatPosition = this.extraData.get(i).intValue();
                    Interval beat = sourceBeats.get(beatPosition);
                    matchedBeats.add(beat);
                    NoteLayout note = new NoteLayout();
                    note.index = board.indexOf(beat);
                    note.id = beat.serial;
                    note.startIndex = beat.startIndex;
                    note.hitIndex = beat.hitIndex;
                    if (beat.matchesLevel(measureLength)) {
                        // a directly following beat in the same system starts right after the previous one
                        if (beat.startIndex == previousBeat.startIndex && beat.hitIndex - previousBeat.hitIndex == 1) {
                            // Example: a previous length of 130 with unit 10 places this note at
                            // 140.
                            note.leftX = previousBeat.getLength() + unit;
                        } else {
                            note.leftX = beat.getMidIndex() - (beat.getLength() - beat.getMidIndex() - unit * 2.0);
                        }
                    } else {
                        note.leftX = beat.getMidIndex() - unit / 2.0;
                    }
                    note.leftBound = note.leftX - unit * 0.3333333333333333;
                    note.timeStart = (event.timestamp - firstFrameTime) / 1000.0;
                    this.scoreNotes.add(note);
                    // previousBeat moves only on matched events, so the same-system check compares
                    // with the last matched beat.
                    previousBeat = beat;
                }
            }

            int lastIndex = this.scoreNotes.size() - 1;
            // Closes each note but the last against its successor. A next note on the same system,
            // further right and at most one hit later, ends this note at its own left edge.
            // Otherwise the note's beat length gives the end. Each timeEnd is the next note's
            // timeStart.
            for (int i = 0; i < lastIndex; i++) {
                NoteLayout note = this.scoreNotes.get(i);
                NoteLayout next = this.scoreNotes.get(i + 1);
                double highlightEnd;
                if (next.startIndex == note.startIndex && next.leftX > note.leftX && next.hitIndex - note.hitIndex < 2) {
                    note.rightX = next.leftX;
                    highlightEnd = next.leftBound;
                } else {
                    // matchedBeats and scoreNotes grow together, so index i refers to the same
                    // note in both.
                    int endX = matchedBeats.get(i).getLength();
                    // A length of -1 means no end position, so the note is given two units of
                    // width past its left edge.
                    if (endX == -1) {
                        double padding = unit * 2.0;
                        note.rightX = note.leftX + padding;
                        highlightEnd = note.leftBound + padding;
                    } else {
                        // Example: an end of 200 with unit 10 gives a right edge of 195.
                        highlightEnd = endX - unit / 2.0;
                        note.rightX = highlightEnd;
                    }
                }
                note.rightBound = highlightEnd;
                note.timeEnd = next.timeStart;
                note.computeBounds();
            }

            Interval lastBeat = matchedBeats.get(matchedBeats.size() - 1);
            NoteLayout lastNote = this.scoreNotes.get(this.scoreNotes.size() - 1);
            // The last note has no successor, so it lasts a fixed half second and ends at its beat
            // length without the half-unit inset.
            lastNote.timeEnd = lastNote.timeStart + 0.5;
            int lastEndX = lastBeat.getLength();
            double highlightEnd;
            if (lastEndX == -1) {
                double padding = unit * 2.0;
                lastNote.rightX = lastNote.leftX + padding;
                highlightEnd = lastNote.leftBound + padding;
            } else {
                highlightEnd = lastEndX;
                lastNote.rightX = highlightEnd;
            }
            lastNote.rightBound = highlightEnd;
            lastNote.computeBounds();
        }

        if (frames.size() > 0) {
            PieceConfig source = board.buildRawEvent("@buffers", false, 0.0);
            this.recordingTask = source;
            // The source starts non-looping, not streamed, at offset 0, with position -1.
            source.loop = false;
            source.streaming = false;
            source.offset = 0.0;
            source.position = -1.0;
            Date baseDate = new Date();
            // Scans every sample for the peak positive and negative values. Both start at 0.
            short maxSample = 0;
            short minSample = 0;
            for (int i = 0, count = frames.size(); i < count; i++) {
                AudioFrame frame = frames.get(i);
                for (int j = 0, length = frame.samples.length; j < length; j++) {
                    short sample = frame.samples[j];
                    if (sample > maxSample) {
                        maxSample = sample;
                    } else if (sample < minSample) {
                        minSample = sample;
                    }
                }
            }
            // quieter recordings get a higher playback gain
            source.pitch = maxSample <= 20000 && minSample >= -20000
                    ? (maxSample <= 10000 && minSample >= -10000 ? 3.0 : 2.0) : 1.0;
            // Playback format of the captured frames: 48000 Hz, mono, uncompressed, from a fresh
            // copy of the kept frames. The gain above works out to, for example, 3.0 for peaks
            // within ±8000 and 2.0 for a peak of 15000.
            this.recordingTask.frequency = 48000;
            this.recordingTask.channels = 1;
            this.recordingTask.frames = new ArrayList<>(frames);
            this.recordingTask.compressed = false;
        } else {
            this.recordingTask = null;
        }
        // Cleared once the result has been processed.
        AppConfig.recognizing = false;
    }

    @Override
    protected void buildControls(BoardMetrics noteSettings, double scale) {
        this.hintView.setVisibility(View.GONE);
        this.reportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) 
            {
                togglePlayback();
            }
        });

        this.analysisButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analysis popup opens only after a result exists, and shows its pitch, beat,
                // continuity and completeness values.
                if (practiceResult != null) {
                    highlightButton(analysisIcon);

                    BasePopupWindow mPupop = new AnaResultPopup(getParentRef(), practiceResult.pitch_accuracy, practiceResult.beat_accuracy, practiceResult.continuity, practiceResult.completeness);
                    mPupop.d(Gravity.CENTER);

                    mPupop.v();
                }
            }
        });

        this.reportTitleLayout = (RelativeLayout) this.getParentRef()
                .getLayoutInflater().inflate(R.layout.h_report_top_title, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // Places the title 250 pixels from the left and centres it vertically in titleContainer.
        // It stays hidden until showReport.
        params.setMargins(250, 0, 0, 0);
        this.titleContainer.addView(this.reportTitleLayout, params);
        this.reportTitleText = this.reportTitleLayout.findViewById(R.id.t_cen_tip);

        // The size is given in raw pixels, truncated from the label text size.
        this.reportTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) noteSettings.labelTextSize);
        this.reportTitleLayout.setVisibility(View.GONE);


        this.secondaryViews.add(this.reportButton);

        if (this.showAnalysis) {
            this.secondaryViews.add(this.analysisButton);
        }


        // compactLayout takes precedence over showHelp. When neither is set, no toolbar is added.
        if (compactLayout) {
            this.secondaryViews.add(this.toolbarPrimary);
        } else if (showHelp) {
            this.secondaryViews.add(this.toolbarSecondary);
        }
    }

    /**
     * The practice waits for an explicit start. Tempo is disabled, so writeTaskInfo leaves out the
     * tempo element and startPractice skips applyTempoIfChanged. The normal and pressed icon sets
     * use the same resources.
     */
    public MusicPerformPractice(Activity activity) {
        super(activity);
        this.autoStart = false;
        this.tempoEnabled = false;
        this.showProgress = true;
        this.showHandMode = true;
        this.showPlayButton = true;
        this.showSpeed = true;
        this.showRetry = true;
        this.compactLayout = false;
        this.showExit = true;
        this.showHelp = true;
        this.showAnalysis = true;
        this.normalIcons = new Settings();
        normalIcons.startIndex = R.mipmap.sdk_icon_st;
        normalIcons.endIndex = R.mipmap.sdk_icon_tz;
        normalIcons.selectedIndex = R.mipmap.sdk_icon_st_dis;

        pressedIcons = new Settings();
        pressedIcons.startIndex = R.mipmap.sdk_icon_st;
        pressedIcons.endIndex = R.mipmap.sdk_icon_tz;
        pressedIcons.selectedIndex = R.mipmap.sdk_icon_st_dis;

    }

    @Override
    protected void beginPractice(final HandOption handOption) {
        super.beginPractice(handOption);
        setViewState(3);
        


        XSRMService.startScoreTrack(false);
        XSRMService.setMetronome(false);

        XSRMService.setPaused(false);

        XSRMService.scoreRange(board.getSoloPiece(), this.sourceBeats, this.handMode, 0); 

        XSRMService.setVisibleSystems(this.board.getVisibleSystems());
        boolean started = XSRMService.hasScore();
        if (!started) {
            showErrorDialog("", "启动识别失败，可能是无法开启录音");
        }else{
            notifyStart();
        }

    }

    @Override
    public void onStatus(String message) {
        if (practiceMode == 3) {
            hideReplayButton();
        }

        super.onStatus(message);
    }

    @Override
    public boolean onSeek(double f, double f2) {
        boolean result = super.onSeek(f, f2);
        if (practiceMode == 3) {
            XSRMService.advanceTo(f, true);
        }

        return result;
    }

    @Override
    public void onPieceLoaded() {
        super.onPieceLoaded();
        applyPiece(this.board.getSoloPiece());
    }

    /**
     * 乐句不作选项: 选项 0 是整曲, 选项 1 留给选中的范围 (startPractice)
     */
    @Override
    public void onRangesReady(List<BeatSpan> segments, List<Interval> all) {
    }

    /**
     * Chooses the end-of-practice popup. Mode 2, or a board piece other than the one recorded,
     * gets a completion popup. A score at or above the best gets the new-best popup, and anything
     * else gets the evaluation popup. Any non-zero choice sets retryRequested, and the popup's
     * dismiss callback then opens the report.
     */
    protected void showScore(int index, double score) {
        this.retryRequested = false;
        hideOverlay();
        Activity parentRef = this.getParentRef();
        if (parentRef == null) {
            return;
        }

        Aligner piece = board.getSoloPiece();
        boolean isOtherPart = soloPieceId != System.identityHashCode(piece);
        if (this.practiceMode == 2 || isOtherPart) {
            this.playSound("three_complete");

            this.practiceResult.subsection = 1; 

            String title;
            // This branch is entered only in mode 2 or for a mismatched piece. Mode 2 gets the
            // segment-practice title, and a mismatch outside mode 2 gets the separate-hands title.
            if (this.practiceMode == 2 || !isOtherPart) {
                title = "分段练习已完成";
               
            } else {
                title = "分手练习已完成";
            }

            ThreeCompleteFDPopup tipWindow = new ThreeCompleteFDPopup(parentRef, title, new ThreeCompleteFDPopup.OnChooseListener() {
                @Override
                public void onChoose(int choose) {
                    if (choose != 0) {
                        retryRequested = true;
                    }
                }
            });
            tipWindow.d(Gravity.CENTER);
            tipWindow.a(parentRef.getDrawable(popupBackground));
            tipWindow.b(new BasePopupWindow.e() {
                @Override
                public void onDismiss() {
                    if (retryRequested) {
                        showReport();
                    }
                }
            });
            tipWindow.a(false);
            tipWindow.v();
            return;
        }

        practiceResult.subsection = 0; 

        // Because maxScore starts at 0, the first non-negative score always takes this branch. The
        // best is stored truncated to an int, and a score of 100 plays its own clip.
        if (score >= maxScore || score == 100) {
            this.maxScore = (int) score;
            String soundName = "three_max_score";
            if (score == 100)
                soundName = "four_six_four";
            this.playSound(soundName);

            recordPracticeTime(1, false);
           
            BasePopupWindow tipWindow = new BreakMaxScorePopup(parentRef, index, maxScore,
                    "", new BreakMaxScorePopup.OnChooseListener() {
                @Override
                public void onChoose(int choose) {
                    // Choice 0 goes back to the start. Any other choice marks a retry, which opens
                    // the report when the popup closes.
                    if (choose == 0) {
                        
                        resetToStart(null);
                    } else {
                        retryRequested = true;
                    }
                }
            });

            tipWindow.d(Gravity.CENTER);

            tipWindow.b(new BasePopupWindow.e() {
                @Override
                public void onDismiss() {
                    if (retryRequested) {
                        showReport();
                    }
                }
            });
            tipWindow.a(false);
            tipWindow.v();
        } else {
            // evaluation score
            String period = "";

            String soundName = null;
            // Clip by score band: above 79 gets the highest clip, above 59 the middle one, and 40
            // or more the lowest. Below 40, no clip plays. For example, 85 plays four_six_three,
            // 65 plays four_six_two and 39 plays nothing.
            if (score > 79) {
                soundName = "four_six_three";
            } else if (score > 59) {
                soundName = "four_six_two";
            } else if (score >= 40) {
                soundName = "four_six_one";
            }

            if (soundName != null) {
                playSound(soundName);
            }
            recordPracticeTime(1, false);
          
            BasePopupWindow tipWindow = new EvaluationPopup(parentRef, index, (int) score, maxScore, period,
                    new EvaluationPopup.OnChooseListener() {
                        @Override
                        public void onChoose(int choose) {
                            if (choose == 0) {
                                resetToStart(null);
                            } else {
                                retryRequested = true;
                            }
                        }
                    });
            tipWindow.d(Gravity.CENTER);
           
            tipWindow.b(new BasePopupWindow.e() {
                @Override
                public void onDismiss() {
                    if (retryRequested) {
                        showReport();
                    }
                }
            });

            tipWindow.a(false);
            tipWindow.v();
           
        }
    }

    @Override
    public void onAnalysisFinished() {
        if (System.currentTimeMillis() - startTimeMs >= 2000) {
            Activity parentRef = this.getParentRef();
            if (parentRef != null) {
                parentRef.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissAnalysisPopup();
                    }
                });
            }
        }
    }

    @Override
    protected void onReady() {
        this.readyView.setVisibility(View.VISIBLE);

        if (AppConfig.strictMode) {
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int soundId = soundIds.get("three_come_in");
                    soundPool.play(soundId, 1, 1, 0, 0, 1);
                }
            }, 500);
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hintView.setVisibility(View.VISIBLE);
                }
            }, 4000);
        } else {
            hintView.setVisibility(View.VISIBLE);
        }

        board.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // Checked against the down point on every move, so a finger that comes
                        // back within 3 pixels vertically counts as a tap again. Horizontal
                        // movement is ignored.
                        touchIsClick = !(Math.abs(event.getY() - new PointF(touchDownX, touchDownY).y) > 3);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap stops playback (blocked in the report). After 10 ms the visible
                        // systems are synced, once the scroll has had time to settle.
                        touchDownX = touchDownY = 0;
                        if (touchIsClick) {
                            stopPlayback();
                        }
                        touchIsClick = true;
                        board.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                syncVisibleSystems();
                            }
                        }, 10);
                        break;
                }

                // Handing the event back to the view keeps normal scrolling working.
                return v.onTouchEvent(event);
            }
        });

    }

    /**
     * Polls every 5 ms until two checks in a row see the same scroll offset. Then, if recognition
     * is running, it sends the visible systems. For example, offsets 0, 120, 120 send on the third
     * check.
     */
    protected void syncVisibleSystems() {
        if (lastScrollY == this.board.getScoreScrollY()) {
       

            if (XSRMService.isRecognizing()) {
                XSRMService.setVisibleSystems(board.getVisibleSystems());
            }
        } else {
            this.board.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncVisibleSystems();
                }
            }, 5);
            lastScrollY = this.board.getScoreScrollY();
        }
    }

    /**
     * Switches the screen into report mode. Playback is stopped before inReport is set, because
     * stopPlayback does nothing once that flag is true. The title is empty in mode 2, a
     * separate-hands report title for a mismatched piece, and otherwise built from the score
     * field.
     */
    protected void showReport() {
        if (!this.stopRequested) {
            this.stopPlayback();
        }
        this.hintView.setVisibility(View.GONE);
        this.inReport = true;

        this.contentView.setVisibility(View.GONE);
        this.reportTitleLayout.setVisibility(View.VISIBLE);
        if (this.reportTitleText != null) {
            String title;
            Aligner piece = this.board.getSoloPiece();
            if (practiceMode == 2) {
                title = "";
            } else if (soloPieceId != System.identityHashCode(piece)) {
                title = "分手练习报告";
            } else {
                title = "" + score + "";
            }
            this.reportTitleText.setText(title);
        }
        this.setPrimaryViewsVisible(false);
        this.setSecondaryViewsVisible(true);

        this.setSubMode(3);
        this.board.setShowingReport(true);
        XSRMService.setRepeatMode(false, 0);
        // The recording is handed to the service with position -1, without auto play and unpaused.
        // Without a recording, the play icon is disabled instead.
        if (this.recordingTask != null) {
            this.recordingTask.position = -1;
            this.recordingTask.autoPlay = false;
            this.recordingTask.paused = false;
            XSRMService.processEvent(this.recordingTask);
        } else {
            this.setViewDisabled(this.playIcon);
        }
        this.seekPosition = 0;
        this.board.setAlternateRanges(true, this.scoreNotes, this.reportDurationMs / (double) 1000);
        this.applyReportNotes(this.reportNotes);
        this.showResultMarks(this.reportNotes);

        setViewState(2);

        // 滚动到指定位置
        if (this.board != null) {
            // Scrolls to the system of the selected option's first note. If the index is out of
            // range it scrolls to row 0, and also when the option has no notes.
            if (handOptions.size() > 0 && selectedIndex >= 0 && selectedIndex < handOptions.size()) {
                HandOption handOption = handOptions.get(selectedIndex);
                this.board.scrollToRow(handOption.note.isEmpty() ? 0 : handOption.note.get(0).startIndex, true);
            } else {
                this.board.scrollToRow(0, true);
            }

        }


        this.setControlsVisible(true);
    }

    @Override
    protected void onBackClicked(View view) {
        if (practiceMode == 3) {
            if (this.recordingTask != null) {
                String path = this.recordingTask.path;
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
        super.onBackClicked(view);
        if (this.inReport) {
            this.inReport = false;
            this.contentView.setVisibility(View.VISIBLE);
            this.hintView.setVisibility(View.VISIBLE);
            this.reportTitleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Seeds the best score that showScore compares against.
     */
    public void setMaxScore(int score) {
        this.maxScore = score;
    }

    @Override
    protected void setStartIndicatorInReport(boolean visible) {
        if (scoreNotes.size() > 0) {
            NoteLayout firstNote = this.scoreNotes.get(0);
            this.board.seekToNote(firstNote.id, firstNote.startIndex, visible);
        } else {
            super.setStartIndicatorInReport(visible);
        }
    }

    /**
     * Plays the named clip at full volume on both channels, with priority 0, no loop and normal
     * rate.
     */
    protected void playSound(String soundName) {
        int soundId = soundIds.get(soundName);
        soundPool.play(soundId, 1, 1, 0, 0, 1);

    }

    @Override
    public void writeTaskInfo(XmlSerializer serializer) throws IOException {
        String lineSeparator = System.getProperty("line.separator");

        if (this.tasks != null && this.tasks.size() > 0) {
            XSPracticeTask task = tasks.get(0);

            serializer.startTag(null, "task_hand_mode");
            serializer.text(String.format("", task.hand_mode));
            serializer.endTag(null, "task_hand_mode");
            serializer.text(lineSeparator);

            serializer.startTag(null, "has_selection");
            serializer.text(String.format("", task.has_selection ? 1 : 0));
            serializer.endTag(null, "has_selection");
            serializer.text(lineSeparator);

            if (task.has_selection) {
                serializer.startTag(null, "start_index");
                serializer.text(String.format("", task.start_index));
                serializer.endTag(null, "start_index");
                serializer.text(lineSeparator);

                serializer.startTag(null, "end_index");
                serializer.text(String.format("", task.end_index));
                serializer.endTag(null, "end_index");
                serializer.text(lineSeparator);
            }

            serializer.startTag(null, "practiced_count");
            serializer.text(String.format("", task.practiced_count));
            serializer.endTag(null, "practiced_count");
            serializer.text(lineSeparator);

            serializer.startTag(null, "total_count");
            serializer.text(String.format("", task.total_count));
            serializer.endTag(null, "total_count");
            serializer.text(lineSeparator);

            serializer.startTag(null, "task_id");
            serializer.text(String.format("", task.task_id));
            serializer.endTag(null, "task_id");
            serializer.text(lineSeparator);
        }

        if (this.selectionMode == 3) {
            // selectedIndex must be a valid option index. When the option has a span, its note
            // list must not be empty.
            HandOption handOption = handOptions.get(selectedIndex);
            if (handOption.span != null) {
                serializer.startTag(null, "has_range");
                serializer.text("1");
                serializer.endTag(null, "has_range");
                serializer.text(lineSeparator);


                Interval firstBeat = handOption.note.get(0);
                int startBeat = this.board.indexOf(firstBeat);

                serializer.startTag(null, "start_beat");
                serializer.text(String.format("", startBeat));
                serializer.endTag(null, "start_beat");
                serializer.text(lineSeparator);

                Interval lastBeat = handOption.note.get(handOption.note.size() - 1);
                int endBeat = this.board.indexOf(lastBeat);

                serializer.startTag(null, "end_beat");
                serializer.text(String.format("", endBeat));
                serializer.endTag(null, "end_beat");
                serializer.text(lineSeparator);
            }
        }

        if (this.tempoEnabled) {
            serializer.startTag(null, "tempo");
            serializer.text(String.format("", tempo));
            serializer.endTag(null, "tempo");
            serializer.text(lineSeparator);
        }
    }

    @Override
    protected void onModeClick(View view) {
        if (XSRMService.isRecognizing()) {
            showToast("请先退出演奏模式", 2500);
            return;
        }
        if (XSRMService.isLooping()) {
            showToast("", 2500);
            return;
        }
        super.onModeClick(view);
    }

    @Override
    protected void resetToStart(View view) {
        if (this.tasks == null || this.tasks.size() == 0) {
            XSRMService.stopRecognize();
            this.clearSelection();
            resetRecordButton();

            this.setSelectionMode(0);
            ((PracticeBoard) this.board).setSelectRangeMode(0);
            this.initSelection(0);
            PracticeState.handMode = this.handMode;

            this.clearRange();
            this.refreshState();
            this.setSubMode(0);
            this.selectedIndex = 0;

            this.setControlsVisible(true);
            this.hideOverlay();


            BaseBoard board = this.board;

            if (board != null) {
                for (ScoreBaseView systemView : board.rows) {
                    systemView.setIsCurrentSystem(false);
                }
            }
        }

        super.resetToStart(view);
    }

    @Override
    protected boolean allowsRangeEdit() {
        return false;
    }

    @Override
    protected void showSelector() {
        if (XSRMService.isRecognizing()) {
            showToast("请先退出演奏模式", 2500);
            return;
        }
        if (XSRMService.isLooping()) {
            showToast("", 2500);
            return;
        }
        super.showSelector();
    }

    @Override
    protected void onHandModeChanged(int mode) {
        PracticeState.handMode = this.handMode;
    }

    @Override
    public void onResume() {
        if (this.inReport) {
            this.hideReplayButton();
            this.setControlsVisible(true);
        } else {
            this.setControlsVisible(true);
            // 转到起始位置

            if (this.board != null) {
                this.resetToStart(null);
            }
        }
    }

    @Override
    public void onPracticeResult(final XSRMPracticeResult result) {
        cancelIdleTimer();
        XSRMService.setMuted(false);

        hideOverlay();
        long elapsed = System.currentTimeMillis() - startTimeMs;
        long t = (2000 - elapsed >= 0) ? (2000 - elapsed) : 0;
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAnalysisPopup();

                try {
                    practiceResult = (XSRMPracticeResult) result.clone();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // end_time is set here, and recordPracticeTime measures the duration from it.
                practiceResult.end_time = System.currentTimeMillis();

                submitResult();
                recordPracticeTime(0, false);

                resetRecordButton();
                resetSession();
                updateDisplay();

                if (result.error != 0) {
                    soundPool.play(soundIds.get("three_no_note_again"), 1, 1, 0, 0, 1);
                    showNoNoteHint();
                }

            }
        }, t);
    }

    @Override
    protected void onStartClick(View view) {
        XSRMService.stopRecognize();
        this.startPractice();
    }

    /**
     * Works as a toggle. If the recognition check is true, it stops recognition and mutes the
     * service. Otherwise it refuses while looping ("finish listening first") or during range
     * selection modes 1 and 2. Mode 0 scores the whole piece with the current hand mode, and mode
     * 2 scores the beat range marked on the board. Finally it pulses the record button and shows
     * an error dialog if recognition is not running.
     */
    protected void startPractice() {
        if (this.checkRecogState()) {
            cancelIdleTimer();
            XSRMService.stopRecognize();
            XSRMService.setMuted(true);
        } else {
          
            if (XSRMService.isLooping()) {
                showToast("请完成试听，再开始练习", 2500);
                return;
            }

            if (this.selectionMode == 1 || this.selectionMode == 2) {
             
                showToast("请完成范围选择，再开始练习", 2500);
                return;
            }

            if (this.practiceMode == 0) {
                this.handOptions.get(0).handMode = this.handMode;
                this.loadHandMode(0);

                List<Interval> beats = this.handOptions.get(0).note;
                // A hand mode that leaves no notes in the whole piece gets a toast saying the
                // piece does not support it.
                if (beats != null && beats.size() != 0) {
                    this.selectPart(0);
                } else {
                    showToast("曲目不支持当前选择的手模式");
                }
            } else if (this.practiceMode == 2) {
                PracticeBoard dsBoard = (PracticeBoard) this.board;
                int startBeatIndex = dsBoard.getStartBeatIndex();
                int endBeatIndex = dsBoard.getEndBeatIndex();

                BeatSpan beatSpan = new BeatSpan();
                beatSpan.intervals = new ArrayList();
                beatSpan.start = startBeatIndex;
                beatSpan.end = endBeatIndex;
                // Both ends are inclusive: start 4 and end 7 collect four intervals. An end below
                // the start collects none.
                for (int index = startBeatIndex; index <= endBeatIndex; ++index) {
                    Interval beat = this.allIntervals.get(index);
                    beatSpan.intervals.add(beat);
                }
                if (beatSpan.intervals.size() > 0) {
                    Interval spanBeat;
                    spanBeat = beatSpan.intervals.get(0);
                    Interval lastSpanBeat = beatSpan.intervals.get(beatSpan.intervals.size() - 1);

                    int startSystem = spanBeat.startIndex;
                    int endSystem = lastSpanBeat.startIndex;
                }

                HandOption handOption = new HandOption();
                handOption.span = beatSpan;
                handOption.practiceType = 1;
                handOption.handMode = handMode;
                // startSystem and endSystem come from the filled notes and are left unset when no
                // notes result.
                handOption.fillNotes(beatSpan.intervals);

                if (handOption.note.size() > 0) {
                    handOption.startSystem = handOption.note.get(0).startIndex;
                    handOption.endSystem = handOption.note.get(handOption.note.size() - 1).startIndex;
                }

                // Option slot 1 is kept for the selected range. An existing entry there is
                // replaced, and otherwise the option is appended.
                if (this.handOptions.size() < 2) {
                    this.handOptions.add(handOption);
                } else {
                    this.handOptions.set(1, handOption);
                }

              

                this.beatIndex = 0;
                this.setSubMode(2);
                ((PracticeBoard) this.board).setDisplayMode(2);

                HandOption itemHandOption = this.handOptions.get(1);
                this.handMode = itemHandOption.handMode;
                this.sourceBeats = itemHandOption.note;

                // Volume is set to the reciprocal of the scoring scale factor. For example, a
                // factor of 2 gives 0.5.
                XSRMService.setVolume((float) (1 / ScoringConfig.scaleFactor));
                this.initSelection(1);
                this.updateSelection(1);
            }

            if (tempoEnabled) {
                applyTempoIfChanged();
            }

            if (stopRequested) {
                stopPlayback();
            }

            if (firstRun) {
                readyView.setVisibility(View.GONE);
                firstRun = false;
            }

            pulseRecordButton();


            boolean start = XSRMService.isRecognizing();
            if (!start) {
                showErrorDialog("", "启动识别失败");
            }
        }
    }

    @Override
    protected double getPhraseSelectorWidth() {
        return 4;
    }

    @Override
    public void onSystemChanged(int result, int partId) {
        this.board.scrollToRow(partId, false);
    }

    @Override
    protected XSServiceEnums.PerformMode getPlayMode() {
        return XSServiceEnums.PerformMode.MUSIC_PERFORM_AI;
    }

    @Override
    protected String getPlayModeName() {
        return "MusicPerformAI";
    }

    @Override
    public XSServiceEnums.PerformMode getRecogMode() {
        return XSServiceEnums.PerformMode.MUSIC_PERFORM_AI;
    }

    @Override
    protected String getTestCaseStem() {
        PracticeBoard ds = (PracticeBoard) board;
        String testCaseStem;
        if (ds.hasEndMark())
            testCaseStem = String.format("%sM3_%d_%d_regr", String.format("", ds.getStartBeatIndex(), ds.getEndBeatIndex()), bookId, pieceId);
        else
            testCaseStem = String.format("M3_%d_%d_regr", bookId, pieceId);
        return testCaseStem;
    }
}
