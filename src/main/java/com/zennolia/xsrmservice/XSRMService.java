/*
 * Static facade over one shared Controller and a process-wide CodeTable. create builds both and
 * starts a background purge of old data and recordings, and destroy releases the controller.
 * Nearly every other method forwards to the controller or its engine, synth or output mixer,
 * returning false, 0 or null when create has not run. State also flows through AppConfig static
 * flags and the controller's public fields, so settings such as setOutputEnabled change what later
 * calls like advanceTo do. The view factories return a practice view at once but attach it to the
 * given layout only on a later UI-thread pass.
 */
package com.zennolia.xsrmservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.json.RM;
import com.zennolia.xsrmservice.pitch2.CodeTable;
import com.zennolia.xsrmservice.pitch2.RecogEngine;
import com.zennolia.xsrmservice.practice.MusicPerformPractice;
import com.zennolia.xsrmservice.practice.NoteLearningAIPractice;
import com.zennolia.xsrmservice.practice.NoteLearningRangeAiScreen;
import com.zennolia.xsrmservice.practice.PhrasePromoteView;
import com.zennolia.xsrmservice.practice.ScoreViewer;
import com.zennolia.xsrmservice.practice.TempoPracticeView;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.AudioFrame;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

public class XSRMService
{
    /**
     * The one controller behind every static call; it is null before create and after destroy,
     * which is why each method checks it and falls back to false, 0, null or a no-op.
     */
    private static Controller core;
    public static CodeTable getCodeTable() {
        return codeTable;
    }
    /**
     * Built once by create and kept across destroy and later create calls; getCodeValue reads it
     * with no null check, so create must run first.
     */
    private static CodeTable codeTable;

    public static String getVersion() {
        return "3.2.1-2" + " AIUA";
    }
    public static int getVersionNumber() {
        return 16;
    }

    /**
     * Writes AppConfig.strictMode directly, so it works before create and applies process-wide.
     */
    public static void setPlayAudio(boolean playAudio) {
        AppConfig.strictMode = playAudio;
    }
    /**
     * Returns true only when a controller existed to receive the flag.
     */
    public static boolean setActive(boolean active) {
        if (core != null) {
            core.setReportEnabled(active);
            return true;
        }
        return false;
    }

    public static void enableDebug(boolean enableDebug) {
        AppConfig.debugMode = enableDebug;
    }
    public static void setHidden(boolean setHidden) {
        if (core != null) {
            core.setMicrophoneMode(setHidden);
        }
    }
    /**
     * Same value as isRecognizingState: the controller's playing field, or false without a
     * controller.
     */
    public static boolean isRecognizing() {
        return isRecognizingState();
    }
    public static boolean isValidated() {
        return core != null && core.isReady();
    }
    public static boolean setLocked(boolean enable) {
        if (core != null) {
            core.setEnabled(enable);
            return true;
        }
        return false;
    }
    /**
     * Result is whatever core.resume() returns; false when there is no controller.
     */
    public static boolean isPlaying() {
        return core != null && core.resume();
    }
    /**
     * Result comes from core.startSession(); false without a controller.
     */
    public static boolean isPaused() {
        return core != null && core.startSession();
    }
    /**
     * Unlike its neighbours this reports true when no controller exists; otherwise it returns
     * core.stopPlayback(flush, false).
     */
    public static boolean stopAndFlush(boolean flush) {
        return core == null || core.stopPlayback(flush, false);
    }
    public static boolean stopRecognize() {
        return stopAndFlush(false);
    }
    public static boolean isCompleted() {
        return core != null && core.nextStep();
    }
    public static boolean hasScore() {
        return core != null && core.startPlayback();
    }

    /**
     * Held through a WeakReference so the controller does not keep the delegate alive; passing
     * null clears it, and nothing happens before create.
     */
    public static void setAppDelegate(XSRMServiceAppDelegate appDel) {
        if (core != null) {
            if (appDel != null) {
                core.delegateRef = new WeakReference<>(appDel);
            } else {
                core.delegateRef = null;
            }
        }
    }

    public static boolean setCacheDir(String cacheDir) {
        if (core == null) return false;
        // AppConfig.deviceId holds the absolute documents path chosen in create, so a cacheDir of
        // "logs" becomes "<that path>/logs".
        String dir = AppConfig.deviceId + "/" + cacheDir;
        File file = new File(dir);
        boolean rc = file.exists();
        // mkdirs also creates missing parents; rc ends false only if the directory is absent and
        // could not be made.
        if (!rc) {
            rc = file.mkdirs();
            boolean debug = AppConfig.debugMode;
        }
        // AppConfig.logTag is updated only when the directory exists afterwards.
        if (rc) {
            AppConfig.logTag = cacheDir;
        }
        return rc;
    }

    public static boolean resetState() {
        if (core != null) {
            core.pause();
            return true;
        }
        return false;
    }

    public static boolean setUserCode(String userCode) {
        if (core != null) {
            return core.ensureFolder(userCode);
        }
        return false;
    }

    public static void validate(String userCode, XSValidateListener listener) {
        if (core != null) {
            core.validate(userCode, listener);
        } else {
            // With no controller the listener is told at once, with a fixed failure message,
            // instead of being left waiting.
            listener.onFailure("\u670d\u52a1\u5c1a\u672a\u521d\u59cb\u5316");
        }
    }

    /**
     * Both ints index PerformMode.values() by ordinal, so each must lie in 0..10; anything else
     * throws ArrayIndexOutOfBoundsException before the controller sees it.
     */
    public static boolean setModes(int mode, int timingType) {
        if (core != null) {
            core.setMode(XSServiceEnums.PerformMode.values()[mode], XSServiceEnums.PerformMode.values()[timingType]);
            return true;
        }
        return false;
    }

    public static void setHighlightNotes(List<Integer> notes) {
        if (core != null) {
            core.setActiveKeys(notes);
        }
    }
    public static void create(Context ctx) {
        // Prefers the app-specific external documents directory and falls back to internal files
        // storage when that returns null.
        File file = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (file == null) {
            file = ctx.getFilesDir();
        }
        AppConfig.deviceId = file.getAbsolutePath();
        // Maximum heap in MiB; for example 256 gives lowMemory true and turns tracing on, while
        // 512 or more leaves AppConfig.traceEnabled as it was.
        int largeHeap = (int)(Runtime.getRuntime().maxMemory()/1024/1024);
        boolean lowMemory = largeHeap < 512;
        if (lowMemory) {
            AppConfig.traceEnabled = true;
        }
        // The code table is initialised only on the first create.
        if (codeTable == null) {
            codeTable = new CodeTable();
            codeTable.init();
        }
        // Calling create again releases the previous controller first, so only one is live at a
        // time.
        if (core != null) {
            destroy();
        }
        core = new Controller(ctx);
        // purges old cached data and recordings in the background
        Thread cleaner = new Thread(new Runnable() {
            @Override
            public void run() {
                // Data files and recordings get separate retention windows; the recordings pass
                // uses 7 days, 604,800,000 ms. Both passes set the same PathUtils static fields,
                // so they run one after the other on this single thread.
                PathUtils.retentionDays = 30;
                PathUtils.retentionMillis = PathUtils.retentionDays * 24L * 60 * 60 * 1000;
                PathUtils.cleanupDir(getDataDir());
                PathUtils.retentionMillis = 7 * 24 * 60 * 60 * 1000;
                PathUtils.cleanupDir(getRecDir());
            }
        });
        // Runs alongside the caller; create returns without waiting for the purge.
        cleaner.setPriority(Thread.MAX_PRIORITY);
        cleaner.start();
    }

    /**
     * The value is kept on the controller and also pushed to the mixer when one exists.
     */
    public static void setVolume(float volume) {
        if (core != null) {
            core.pitchFactor = volume;
            if (core.outputMixer != null) {
                core.outputMixer.setPitchScale(volume);
            }
        }
    }
    public static boolean setSpeed(int speed) {
        if (core != null &&
            core.outputMixer != null) {
            core.outputMixer.setStartOffset(speed);
            return true;
        }
        return false;
    }

    /**
     * Returns the result of core.setPiece for the given PieceConfig.
     */
    public static boolean processEvent(PieceConfig mode) {
        if (core != null) {
            return core.setPiece(mode);
        }
        return false;
    }
    public static boolean scoreRange(Aligner events,
                                     List<Interval> ranges,
                                     int startBeat,
                                     int endBeat) {
        if (core != null) {
            return core.scoreRange(events, ranges, startBeat, endBeat);
        }
        return false;
    }
    /**
     * The name is resolved against PathUtils.getRootDir(); a missing file or any other exception
     * is printed and yields false.
     */
    public static boolean loadScore(String testcaseName) {
        if (core != null) {
            try {
                File rootDir = new File(PathUtils.getRootDir());
                File file = new File(rootDir, testcaseName);
                try (FileInputStream fileStream = new FileInputStream(file)) {
                    return core.loadTestcaseXml(fileStream);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    public static boolean saveScore(String path,
                                    String groupTitle,
                                    List<AudioFrame> frames) {
        if (core != null) {
            try {
                File rootDir = new File(PathUtils.getRootDir());
                // mkdir creates only the last path element, so the root's parent must already
                // exist.
                if (!rootDir.exists()) {
                    rootDir.mkdir();
                }
                File file = new File(rootDir, path);
                // createNewFile leaves an existing file in place; the FileOutputStream then
                // truncates it before writeTestcaseXml writes.
                file.createNewFile();
                FileOutputStream fileOutput = new FileOutputStream(file);
                return core.writeTestcaseXml(fileOutput, groupTitle, frames);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean setRunFlags(boolean flushing, boolean running) {
        if (core != null) {
            return core.configureInput(flushing, running);
        }
        return false;
    }
    /**
     * Throws NullPointerException if create has never run, since codeTable is set only there.
     */
    public static int getCodeValue(String code) {
        return codeTable.getCode(code);
    }
    public static void setLabel(String label) {
        if (core != null) {
            core.handleCommand(label);
        }
    }

    /**
     * Also the first directory purged by the background thread started in create.
     */
    public static String getDataDir() {
        return PathUtils.getRootDir()+"/data";
    }
    /**
     * Can be called repeatedly: release runs only when a controller exists, and the field is
     * cleared so later calls take their fallback paths.
     */
    public static void destroy() {
        if (core != null) {
            core.release();
        }
        core = null;
    }
    /**
     * Reads the controller's started flag, which advanceTo(double, boolean) also sets when
     * autoStop is on.
     */
    public static boolean isValidating() {
        if (core != null) {
            return core.started;
        }
        return false;
    }
    /**
     * Takes effect only when the controller is in file mode and has an output mixer; otherwise
     * returns false without change.
     */
    public static boolean setAudioMuted(boolean muted) {
        if (core != null &&
            core.fileMode &&
            core.outputMixer != null) {
            core.outputMixer.flushing.set(muted);
            return true;
        }
        return false;
    }
    public static boolean startScoreTrack(boolean track) {
        if (core != null &&
            core.synth != null) {
            return core.synth.setMixed(track);
        }
        return false;
    }
    /**
     * Casts core.engine to SynthEngine without a null check, so the engine must exist and be of
     * that type.
     */
    public static boolean isLooping() {
        if (core != null) {
            return ((SynthEngine) core.engine).running;
        }
        return false;
    }
    public static boolean clearLooping() {
        if (core != null) {
            ((SynthEngine) core.engine).running = false;
            return true;
        }
        return false;
    }

    /**
     * Stored on the controller and forwarded to the mixer's setRecording when a mixer exists.
     */
    public static void setTrackingEnabled(boolean enabled) {
        if (core != null) {
            core.trimSilence = enabled;
            if (core.outputMixer != null) {
                core.outputMixer.setRecording(enabled);
            }
        }
    }
    /**
     * Clears the listener only if it is the one currently registered, so removing a stale listener
     * leaves a newer one in place.
     */
    public static void removeListener(PracticeListener listener) {
        if (core != null) {
            if (listener == core.uiListener) {
                core.uiListener = null;
            }
        }
    }
    public static void setMuted(boolean muted) {
        if (core != null) {
            core.setPipelineEnabled(muted);
        }
    }
    public static void setListener(PracticeListener listener) {
        if (core != null) {
            core.uiListener = listener;
        }
    }
    public static void setSkipMode(boolean bufferedMode) {
        if (core != null) {
            if (core.synth != null) {
                core.synth.bufferedMode = bufferedMode;
            }
        }
    }
    /**
     * Sets the controller's autoStop flag, which advanceTo(double, boolean) consults after a
     * successful seek.
     */
    public static boolean setOutputEnabled(boolean enabled) {
        if (core != null) {
            core.autoStop = enabled;
            return true;
        }
        return false;
    }
    /**
     * On a successful seek, and only when setOutputEnabled(true) has set autoStop, also marks the
     * controller as playing and started, which isRecognizingState and isValidating then report.
     */
    public static boolean advanceTo(double timeBegin, boolean flush) {
        if (core != null &&
            core.engine != null) {
            if (((SynthEngine) core.engine).seekTo(timeBegin, flush)) {
                if (core.autoStop) {
                    core.playing = true;
                    core.started = true;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Does nothing unless enableDebug(true) was called.
     */
    public static void flushLog() {
        if (AppConfig.debugMode) {
            if (core != null) {
                core.undo();
            }
        }
    }
    /**
     * Seeks with flush fixed to true and never touches the playing or started flags.
     */
    public static boolean advanceTo(double timeBegin) {
        if (core != null &&
            core.engine != null) {
            if (((SynthEngine) core.engine).seekTo(timeBegin, true)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Requires a synth; stores both values on it and reports whether it could.
     */
    public static boolean setRepeatMode(boolean report, int progressMax) {
        if (core != null &&
            core.synth != null) {
            core.synth.reportBlocks = report;
            core.synth.progressMax = progressMax;
            return true;
        }
        return false;
    }
    /**
     * The loop time in seconds becomes a one-based block index at which the player stops; with
     * sampleRate 44100 and frameSize 1024, loopTime 2.0 gives (int)86.13 + 1 = 87.
     */
    public static boolean setLoopRange(boolean stopAtEnd, double loopTime) {
        if (core != null &&
            core.synth != null) {
            core.synth.stopAtEnd = stopAtEnd;
            if (stopAtEnd) {
                // converts the time into a block index
                core.synth.endBlock = (int) (loopTime * core.synth.sampleRate / core.synth.frameSize) + 1;
            }
            // Disabling the end, or a negative result such as one from a negative loop time,
            // leaves endBlock at 0.
            if (!stopAtEnd || core.synth.endBlock < 0) {
                core.synth.endBlock = 0;
            }
            return true;
        }
        return false;
    }
    /**
     * Whether the player reports its decoding progress (onAudioProgress), scaled to the given
     * width of the view's progress bar (ScorePracticeView2.setTotalPlayCount).
     */
    public static boolean setProgressWidth(boolean notifyProgress, int width) {
        if (core != null && core.synth != null) {
            core.synth.notifyProgress = notifyProgress;
            if (notifyProgress && width > 0) {
                core.synth.progressScale = width;
            }
            return true;
        }
        return false;
    }
    /**
     * Turns the engine's one-based current block back into seconds; currentBlock 87 with frameSize
     * 1024 and sampleRate 44100 gives 86 * 1024 / 44100 ≈ 1.997. Returns 0.0 without an engine.
     */
    public static double getProgressRatio() {
        double progressRatio = 0.0;
        if (core != null &&
            core.engine != null) {
            SynthEngine e = (SynthEngine) core.engine;
            progressRatio = (e.currentBlock - 1.0)*e.frameSize / e.sampleRate;
        }
        return progressRatio;
    }
    public static boolean setPaused(boolean paused) {
        if (core != null) {
            core.countdownEnabled = paused;
            return true;
        }
        return false;
    }
    public static boolean setHoldMode(boolean holdMode) {
        if (core != null) {
            core.holdMode = holdMode;
            return true;
        }
        return false;
    }
    public static boolean isRecognizingState() {
        if (core != null) {
            return core.playing;
        }
        return false;
    }
    /**
     * Returns the engine's totalSamples, or 0 without an engine.
     */
    public static long getLastPosition() {
        long endBlock = 0;
        if (core != null &&
            core.engine != null) {
            endBlock = ((SynthEngine) core.engine).totalSamples;
        }
        return endBlock;
    }
    public static boolean checkRecognize(long timeStamp,
                                         Set<Integer> inputScores,
                                         Set<Integer> relatedScores) {
        if (core != null &&
            core.outputMixer != null) {
            return core.outputMixer.collectPeaks(timeStamp, inputScores, relatedScores);
        }
        return false;
    }
    public static int getInstrumentMode() {
        if (core != null) {
            return core.getInstrumentIndex();
        }
        return 0;
    }
    public static RecogEngine getScoreSettings() {
        if (core != null) {
            return core.detectionConfig;
        }
        return null;
    }
    /**
     * A null piece is rejected; otherwise its source is copied into the controller alongside it.
     */
    public static boolean setScoreSource(Aligner piece) {
        if (core != null && piece != null) {
            core.piece = piece;
            core.pieceSource = piece.source;
            return true;
        }
        return false;
    }
    /**
     * Falls back to the literal "unknown" when no controller exists.
     */
    public static String getUserCode() {
        if (core != null) {
            return core.userCode;
        }
        return "unknown";
    }
    /**
     * Returns the engine's sampleRate, or 0 without an engine.
     */
    public static int getTempoValue() {
        if (core != null &&
            core.engine != null) {
            return ((SynthEngine) core.engine).sampleRate;
        }
        return 0;
    }
    public static boolean setInstrumentMode(int instrument) {
        if (core != null) {
            core.setInstrument(instrument);
            return true;
        }
        return false;
    }
    /**
     * Mode 0 is Context.MODE_PRIVATE. With recordId 5 and reportId 9 this writes res_9 = 5 and
     * rem_5 = 0; apply commits in the background, and the dispatcher is then refreshed.
     */
    public static void setRecordingIds(long recordId, long reportId) {
        if (core != null) {
            SharedPreferences recMap = core.context.getSharedPreferences("rec_map", 0);
            SharedPreferences.Editor prefs = recMap.edit();
            prefs.putLong("res_"+reportId, recordId).putInt("rem_"+recordId, 0);
            prefs.apply();
            core.dispatcher.requestScan();
        }
    }
    public static void triggerWaitingRecordingReady() {
        if (core != null) {
            core.dispatcher.setPaused(true);
            core.dispatcher.requestScan();
        }
    }
    /**
     * Sets the same rem_<recordId> key written by setRecordingIds to 2, then refreshes the
     * dispatcher.
     */
    public static void setRecordingUploaded(long recordId) {
        if (core != null) {
            SharedPreferences recMap = core.context.getSharedPreferences("rec_map", 0);
            SharedPreferences.Editor prefs = recMap.edit();
            prefs.putInt("rem_"+recordId, 2);
            prefs.apply();
            core.dispatcher.requestScan();
        }
    }
    public static boolean isReady() {
        if (core != null) {
            return core.fileMode;
        }
        return false;
    }
    public static String getRecDir() {
        return PathUtils.getRootDir()+"/rec";
    }

    public static void setInputMonitor(boolean enabled) {
        if (core != null) {
            core.setInputMonitor(enabled);
        }
    }

    /**
     * Kept on the controller and copied to the engine if one exists, so both hold the same pair
     * after this call.
     */
    public static boolean setBeatHint(boolean enabled, int value) {
        if (core != null) {
            core.beatHintEnabled = enabled;
            core.beatHintValue = value;
            if (core.engine != null) {
                SynthEngine engine = (SynthEngine) core.engine;
                engine.beatHintEnabled = enabled;
                engine.beatHintValue = value;
            }
            return true;
        }
        return false;
    }

    public static void setLogFlags(boolean logAudio, boolean logEvents, boolean logScores) {
        AppConfig.logAudio = logAudio;
        AppConfig.logEvents = logEvents;
        AppConfig.logScores = logScores;
    }

    /**
     * Count-in before the piece: setPaused's flag plus the number of beats the next processEvent
     * gives the player.
     */
    public static boolean setCountIn(boolean enabled, double beats) {
        if (core != null) {
            core.countdownEnabled = enabled;
            core.countInBeats = beats;
            return true;
        }
        return false;
    }

    /**
     * The beat hint switched on or off with the value it already has.
     */
    public static boolean setMetronome(boolean enabled) {
        return core != null && setBeatHint(enabled, core.beatHintValue);
    }

    /**
     * Starts the loaded piece (as isPaused does) or pauses it (as resetState does).
     */
    public static boolean setPlaying(boolean play) {
        if (core == null) return false;
        if (play) return core.startSession();
        core.pause();
        return true;
    }

    /**
     * When set, a piece that has played to its end starts again.
     */
    public static void setReplayLoop(boolean loop) {
        if (core != null) {
            core.replayLoop = loop;
        }
    }

    /**
     * Whether the player reports its position every 20 ms (onSync), which the views scroll by.
     */
    public static void setAutoScroll(boolean enabled) {
        if (core != null && core.synth != null) {
            core.synth.trackProgress = enabled;
        }
    }

    /**
     * Limits score following to these tracks of the score.
     */
    public static void setVisibleSystems(List<Integer> systems) {
        if (core != null) {
            core.setVisibleTracks(systems);
        }
    }

    /**
     * Clears the matches of the last take before a new one; a take in progress keeps its matches
     * (PhrasePromoteView calls this on its start button's stop press too).
     */
    public static void prepare() {
        if (core != null && !core.playing) {
            core.resetFollow();
        }
    }

    /**
     * Returns null without a controller. Otherwise the view is built now but configured and added
     * only when the posted runnable runs on the UI thread, so the caller gets it before it is
     * attached.
     */
    public static XSRMPracticeViewInterface createScoreView(Activity activity, RelativeLayout layout, int width,
            int height, List<RM> marks, int markMode, boolean noMenu, String bgmUrl) {
        if (core == null) {
            return null;
        }
        final ScoreViewer view = new ScoreViewer(activity);
        layout.post(new Runnable() {
            @Override
            public void run() {
                view.setLessonIds(width, height);
                view.setNoMenu(noMenu);
                view.setBgmURL(bgmUrl);
                view.loadScore(marks, markMode);
                view.initMetrics(layout);
                view.setPracticeTask(null);
                // -1 is MATCH_PARENT, so the view fills the layout in both directions whatever
                // width and height were passed.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                layout.addView(view, params);
            }
        });
        return view;
    }

    public static XSRMPracticeViewInterface createMusicPerformAIView(Activity activity, RelativeLayout layout,
            int width, int height, int maxScore) {
        if (core == null) {
            return null;
        }
        final MusicPerformPractice view = new MusicPerformPractice(activity);
        layout.post(new Runnable() {
            @Override
            public void run() {
                view.setMaxScore(maxScore);
                view.setLessonIds(width, height);
                view.initMetrics(layout);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                layout.addView(view, params);
            }
        });
        return view;
    }

    public static XSRMPracticeViewInterface createNoteLearningAIView(Activity activity, RelativeLayout layout,
            int width, int height, int startIndex) {
        if (core == null) {
            return null;
        }
        // The view is declared as NoteLearningAIPractice but built as NoteLearningRangeAiScreen.
        final NoteLearningAIPractice view = new NoteLearningRangeAiScreen(activity);
        layout.post(new Runnable() {
            @Override
            public void run() {
                view.setLessonIds(width, height);
                view.initMetrics(layout);
                view.setStartIndex(startIndex);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                layout.addView(view, params);
            }
        });
        return view;
    }

    public static XSRMPracticeViewInterface createPhrasePromoteAIView(Activity activity, RelativeLayout layout,
            int width, int height, int startIndex) {
        if (core == null) {
            return null;
        }
        final PhrasePromoteView view = new PhrasePromoteView(activity);
        layout.post(new Runnable() {
            @Override
            public void run() {
                view.setLessonIds(width, height);
                view.initMetrics(layout);
                view.setStartIndex(startIndex);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                layout.addView(view, params);
            }
        });
        return view;
    }

    /**
     * Same as a menu-less score view with no marks, mark mode 3 and no background music URL.
     */
    public static XSRMPracticeViewInterface createScoreBackground(Activity activity, RelativeLayout layout, int width,
            int height) {
        return createScoreView(activity, layout, width, height, null, 3, true, null);
    }

    public static XSRMPracticeViewInterface createScorePlaySvg21JanView(Activity activity, RelativeLayout layout,
            int width, int height) {
        if (core == null) {
            return null;
        }
        final TempoPracticeView view = new TempoPracticeView(activity);
        layout.post(new Runnable() {
            @Override
            public void run() {
                view.setLessonIds(width, height);
                view.initMetrics(layout);
                view.setImageTag(0);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                layout.addView(view, params);
            }
        });
        return view;
    }

    /**
     * Same as createScoreView with the menu shown.
     */
    public static XSRMPracticeViewInterface createScoreReport(Activity activity, RelativeLayout layout, int width,
            int height, List<RM> marks, int markMode, String bgmUrl) {
        return createScoreView(activity, layout, width, height, marks, markMode, false, bgmUrl);
    }

    /**
     * Variant that fixes markMode at 3 and shows the menu.
     */
    public static XSRMPracticeViewInterface createScoreReport(Activity activity, RelativeLayout layout, int width,
            int height, List<RM> marks, String bgmUrl) {
        return createScoreView(activity, layout, width, height, marks, 3, false, bgmUrl);
    }

}
