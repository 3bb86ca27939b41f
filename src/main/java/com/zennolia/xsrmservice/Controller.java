/*
 * The recognition service's orchestrator behind the static XSRMService facade; create builds one.
 * It owns the capture pipeline (AudioRecord -> audio/PeakDetector -> pitch/Recognizer, its
 * outputMixer; the Recognizer's POST path runs through PitchDetector), the AudioPlayer that plays
 * the accompaniment and metronome (synth, also held as engine), recorder/ConvertThread as the
 * recording dispatcher, score following through NoteMatcher (and SegmentPlanner through the
 * members below), the model Interpreter, the licence check over network/RequestTask, and test-case
 * XML read and write. Every handler message of the pipeline reaches the UI listener on the UI
 * thread through uiHandler; the upload request (28) goes to the app delegate.
 */
package com.zennolia.xsrmservice;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.alibaba.fastjson.JSON;
import com.zennolia.xsrmservice.audio.PeakDetector;
import com.zennolia.xsrmservice.audio.ProcessingHandler;
import com.zennolia.xsrmservice.audio.WaveReader;
import com.zennolia.xsrmservice.interpreter.Interpreter;
import com.zennolia.xsrmservice.network.ApiRequest;
import com.zennolia.xsrmservice.network.HttpUtil;
import com.zennolia.xsrmservice.network.RequestTask;
import com.zennolia.xsrmservice.network.ResultListener;
import com.zennolia.xsrmservice.network.ValidateResult;
import com.zennolia.xsrmservice.pitch.Recognizer;
import com.zennolia.xsrmservice.pitch2.RecogEngine;
import com.zennolia.xsrmservice.recorder.ConvertThread;
import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.AudioFrame;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.ProgressInfo;
import com.zennolia.xsrmservice.score.SampleBuffer;
import com.zennolia.xsrmservice.score.ScoreSegment;
import com.zennolia.xsrmservice.util.PathUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Controller {
    private static final String TAG = "XSRMService";
    // 麦克风采样率 (单声道16位, 每次读取 AudioConfig.blockSize 字节)
    public static final int CAPTURE_RATE = 48000;
    // 伴奏播放的采样率和块大小
    static final int PLAY_RATE = 44100;
    static final int PLAY_FRAME = 1024;
    // LiveGmHelper 复制到 <外部文件目录>/zenlevex/ 的模型
    static final String MODEL_FILE = "piano-model.tflite";

    /**
     * Host (and port) of the licence server validate asks: the system property
     * xsrm.validate.host, by default this machine, where the stand-in server listens.
     */
    public static String validateHost() {
        return System.getProperty("xsrm.validate.host", "localhost:8090");
    }

    public Context context;
    public WeakReference<XSRMServiceAppDelegate> delegateRef;
    public float pitchFactor = 1.0f;
    public Recognizer outputMixer;
    public AudioPlayer synth;
    public Object engine;
    public boolean fileMode;
    public boolean started;
    public boolean autoStop;
    public boolean playing;
    public boolean countdownEnabled;
    public boolean holdMode;
    public boolean trimSilence;
    public boolean beatHintEnabled;
    public int beatHintValue;
    public RecogEngine detectionConfig = new RecogEngine();
    public Aligner piece;
    public Object pieceSource;
    public String userCode = "unknown";
    public ConvertThread dispatcher;

    // ---- score following (SegmentPlanner.emitPath, NoteMatcher.resetWindow) ----
    public PracticeListener uiListener;
    // NoteMatcher 上次报告的位置
    public int lastKey = -1;
    public Scorer scorer = new Scorer();
    // 锁定重试的次数, 也是重试后的播放索引
    public int retryCount;
    // 当前乐句(页)列表, 锁定时按提示拆分
    public List<Page> phrases = new ArrayList<>();
    // 待应用的事件列表, 每个段一组
    public List<List<BeatEvent>> pendingEvents = new ArrayList<>();
    public List<ScoreSegment> segments = new ArrayList<>();
    // 每个乐句的对齐窗口
    public List<SegmentPlanner.Span> spans;

    /** Keeps the per-phrase windows emitPath corrected, for the next planner run. */
    public void applyScores(List<SegmentPlanner.Span> spans) {
        this.spans = spans;
    }

    /** Takes an emitted segment: its events are queued and the segment is kept. */
    public static void applySegment(Controller controller, ScoreSegment segment) {
        controller.pendingEvents.add(segment.items);
        controller.segments.add(segment);
    }

    /** Whether the score follower is locked, and the play index it resumes from. */
    public static class Scorer {
        public boolean locked;
        public int playIndex;

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public void setPlayIndex(int playIndex) {
            this.playIndex = playIndex;
        }
    }
    // ---- end score following ----

    protected Interpreter interpreter;
    protected Handler uiHandler;
    protected ProcessingHandler processingHandler;
    protected PeakDetector detector;
    protected AudioRecord recorder;
    protected Thread captureThread;
    protected volatile boolean capturing;
    protected volatile boolean inputRunning = true;
    protected AudioFrame lastFrame;

    protected boolean reportEnabled = true;
    protected boolean voiceSource;
    protected boolean validated;
    protected volatile boolean pipelineMuted;
    protected volatile boolean inputMonitor = true;
    protected String label;
    // 预备拍的拍数 (setCountIn), 播放结束后是否从头再放 (setReplayLoop)
    protected double countInBeats;
    protected boolean replayLoop;
    protected XSServiceEnums.PerformMode performMode = XSServiceEnums.PerformMode.UNKNOWN_MODE;
    protected XSServiceEnums.PerformMode timingMode = XSServiceEnums.PerformMode.UNKNOWN_MODE;
    protected XSServiceEnums.InstrumentType instrument = XSServiceEnums.InstrumentType.XS_Acoustic_Piano_REAL;
    protected List<Integer> activeKeys;
    // 测试用例读入的录音, 非空时识别用它代替麦克风
    protected List<AudioFrame> caseFrames;

    // 评分范围及其期望的按键, 命中和错误计数
    protected NoteMatcher matcher;
    // 跟随评分范围的计划器, 练习结束时给出评分
    protected SegmentPlanner planner;
    // 本次识别的模式: 按乐谱评分时为 POST
    protected XSServiceEnums.InstrumentType takeMode = XSServiceEnums.InstrumentType.XS_Acoustic_Piano_REAL;
    protected List<Interval> range;
    protected int rangeHands = 3;
    protected Set<Integer> expectedKeys = new HashSet<>();
    protected Set<Integer> matchedKeys = new HashSet<>();
    protected int hitCount;
    protected int missCount;
    protected long sessionStart;

    public Controller(Context context) {
        this.context = context;
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dispatch(msg);
            }
        };
        // PeakDetector's blocks pass through this handler (on the creating, UI thread) into the
        // Recognizer's queue
        processingHandler = new ProcessingHandler();
        SynthEngine player = new SynthEngine(context);
        player.handler = uiHandler;
        player.configure(PLAY_RATE, 1, PLAY_FRAME);
        player.trackProgress = true;
        synth = player;
        engine = player;
        dispatcher = new ConvertThread(context);
        dispatcher.setHandler(uiHandler);
        dispatcher.start();
        interpreter = loadModel(context);
        fileMode = interpreter != null;
    }

    /**
     * The model LiveGmHelper copied to the external files folder; before that copy has run, the
     * same bytes are read from the bundled asset. LiveGmHelper's live detection loads it here too.
     */
    public static Interpreter loadModel(Context context) {
        try {
            File dir = context.getExternalFilesDir(null);
            File file = dir != null ? new File(dir, "zenlevex/" + MODEL_FILE) : null;
            InputStream in = file != null && file.exists() ? new FileInputStream(file) : context.getAssets().open(MODEL_FILE);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
            in.close();
            ByteBuffer model = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
            model.put(bytes.toByteArray());
            model.rewind();
            return new Interpreter(model, null);
        } catch (Exception e) {
            Log.e(TAG, "model: " + e.getMessage());
            return null;
        }
    }

    // ---- 消息分发: 流水线 -> UI ----
    protected void dispatch(Message msg) {
        final PracticeListener l = uiListener;
        switch (msg.what) {
            case 0:
                if (l != null && inputMonitor) l.onPitchEvent((AudioFrame) msg.obj, ((AudioFrame) msg.obj).timestamp);
                break;
            case 2:
                finishSession();
                break;
            case 3: {
                ProgressInfo p = (ProgressInfo) msg.obj;
                if (l != null) l.onTimeUpdate(p.percent, p.samplePos);
                break;
            }
            case 6:
                if (l != null) l.onRecordStart((Long) msg.obj);
                break;
            case 10:
                if (l != null) l.onBackgroundLoaded((Boolean) msg.obj);
                break;
            case 11:
                if (l != null) l.onPlayTime((Long) msg.obj);
                break;
            case 12:
                // null: the piece played to its end, which a replay loop starts again
                if (msg.obj == null && replayLoop) synth.play();
                else if (l != null) l.onPlayError((String) msg.obj);
                break;
            case 19: {
                ProgressInfo p = (ProgressInfo) msg.obj;
                if (l != null) l.onSync(p.ready, p.seconds, p.timeMs);
                break;
            }
            case 20:
                if (l != null) l.onAudioProgress(((ProgressInfo) msg.obj).percent);
                break;
            case 24: {
                BatchResult r = (BatchResult) msg.obj;
                follow(r.keys);
                if (l != null) l.onBatchResult(r);
                break;
            }
            case 25:
            case 27: {
                Page page = (Page) msg.obj;
                follow(page.keys);
                if (matcher != null) {
                    phrases.add(page);
                    matcher.addFrame(page);
                }
                if (l != null) l.onNoteEvent(page, msg.what == 27);
                break;
            }
            case 26:
                if (l != null) l.onRecordEnd((Long) msg.obj);
                break;
            case 28: {
                Object[] p = (Object[]) msg.obj;
                XSRMServiceAppDelegate d = delegateRef != null ? delegateRef.get() : null;
                if (d != null) d.onUploadRecording((Long) p[0], (Long) p[1], (String) p[2], (String) p[3]);
                break;
            }
            default:
                break;
        }
    }

    /** 按评分范围统计识别出的按键 */
    protected void follow(Collection<Integer> keys) {
        if (keys == null || range == null) return;
        for (Integer key : keys) {
            if (expectedKeys.contains(key)) {
                hitCount++;
                matchedKeys.add(key);
            } else {
                missCount++;
            }
        }
    }

    // ---- 识别会话 ----
    /**
     * Starts a recognition take: a new PeakDetector and Recognizer on the model, fed from the
     * microphone (or from a loaded test case). False when the model is missing, score following
     * is locked, or the microphone cannot be opened.
     */
    public boolean startPlayback() {
        if (!fileMode || scorer.locked) return false;
        if (capturing) return true;
        Recognizer mixer = new Recognizer(interpreter, detectionConfig);
        mixer.setHandler(uiHandler);
        // 按乐谱评分的练习 (演奏评测, 分句提升) 以页 (POST) 识别
        takeMode = followsScore() ? XSServiceEnums.InstrumentType.XS_Acoustic_Piano_POST : instrument;
        mixer.setMode(takeMode);
        // POST 模式的 PitchDetector 和录音块都要在 setSampleRate 之前打开
        mixer.setRecording(trimSilence || takeMode == XSServiceEnums.InstrumentType.XS_Acoustic_Piano_POST);
        mixer.setSampleRate(CAPTURE_RATE);
        mixer.setPitchScale(pitchFactor);
        outputMixer = mixer;
        if (activeKeys != null && !activeKeys.isEmpty()) setActiveKeys(activeKeys);
        detector = detectorFor(mixer, processingHandler);
        if (caseFrames == null) {
            recorder = openMicrophone(voiceSource ? 6 : 1);
            if (recorder == null) return false;
        }
        hitCount = missCount = 0;
        matchedKeys.clear();
        sessionStart = System.currentTimeMillis();
        lastFrame = null;
        capturing = true;
        playing = true;
        mixer.start();
        detector.start();
        final List<AudioFrame> source = caseFrames;
        caseFrames = null; // 加载的用例只回放这一次, 之后的录音又听麦克风
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture(source);
            }
        }, TAG);
        captureThread.start();
        return true;
    }

    /**
     * A PeakDetector for blocks captured at CAPTURE_RATE, whose onsets reach the recognizer
     * through blocks (LiveGmHelper's live detection builds its pipeline with it too).
     */
    public static PeakDetector detectorFor(Recognizer recognizer, ProcessingHandler blocks) {
        PeakDetector detector = new PeakDetector(1000.0);
        detector.setSampleRate(AudioConfig.blockSize, CAPTURE_RATE);
        blocks.setCallback(recognizer);
        detector.setResultHandler(blocks);
        return detector;
    }

    /**
     * The microphone (audio source 1, or 6 for voice recognition) recording 16-bit mono at
     * CAPTURE_RATE; null when it cannot be opened.
     */
    public static AudioRecord openMicrophone(int source) {
        int size = Math.max(AudioRecord.getMinBufferSize(CAPTURE_RATE, 16, 2), AudioConfig.blockSize * 4);
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(source, CAPTURE_RATE, 16, 2, size);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("AudioRecord");
            recorder.startRecording();
            return recorder;
        } catch (Exception e) {
            Log.e(TAG, "record: " + e.getMessage());
            if (recorder != null) recorder.release();
            return null;
        }
    }

    protected void capture(List<AudioFrame> source) {
        final int count = AudioConfig.blockSize / 2;
        long samples = 0;
        int next = 0;
        while (capturing) {
            AudioFrame frame;
            if (source != null) {
                if (next >= source.size()) break;
                frame = new AudioFrame(source.get(next++).samples.clone(), sessionStart + samples * 1000 / CAPTURE_RATE);
            } else {
                short[] buf = new short[count];
                int n = recorder.read(buf, 0, count);
                if (n <= 0) continue;
                frame = new AudioFrame(buf, sessionStart + samples * 1000 / CAPTURE_RATE);
            }
            samples += frame.samples.length;
            if (!inputRunning || pipelineMuted) continue;
            lastFrame = frame;
            detector.enqueue(frame);
            uiHandler.sendMessage(uiHandler.obtainMessage(0, frame));
        }
        // 用例放完即结束本次识别
        if (source != null && capturing) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopPlayback(false, false);
                }
            });
        }
    }

    /**
     * Ends the take. With flush the queued audio is dropped and no result follows; otherwise the
     * detector and recogniser finish what was captured, and the result reaches the listener
     * (message 2). wait blocks until the recogniser has finished.
     */
    public boolean stopPlayback(boolean flush, boolean wait) {
        if (!capturing) return true;
        capturing = false;
        try {
            captureThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        final Recognizer mixer = outputMixer;
        final PeakDetector peaks = detector;
        if (flush || lastFrame == null) {
            peaks.requestStop();
            mixer.requestStop();
            playing = false;
            started = false;
            if (!flush) uiHandler.sendMessage(uiHandler.obtainMessage(2, null));
            return true;
        }
        // a silent frame marked before it is queued, so the detector cannot have passed it
        final AudioFrame last = new AudioFrame(new short[AudioConfig.blockSize / 2], lastFrame.timestamp + 40);
        peaks.setEndFrame(last);
        peaks.enqueue(last);
        Thread finisher = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    peaks.join();
                } catch (InterruptedException e) {
                    return;
                }
                // queued after PeakDetector's last blocks (and its what 2, whose frame the
                // Recognizer never sees), an empty marker ends the Recognizer, which then sends
                // what 2 to uiHandler
                processingHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AudioFrame end = new AudioFrame(new short[AudioConfig.blockSize / 2], last.timestamp);
                        mixer.setEndFrame(end);
                        mixer.enqueue(end);
                    }
                });
            }
        });
        finisher.start();
        if (wait) {
            try {
                finisher.join();
                mixer.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /** Performance evaluation and phrase improvement takes are followed by the range's planner. */
    protected boolean followsScore() {
        return planner != null && (performMode == XSServiceEnums.PerformMode.MUSIC_PERFORM_AI
                || performMode == XSServiceEnums.PerformMode.PHRASE_PROMOTE_AI);
    }

    /**
     * Recognizer 结束 (what 2): 取出未发出的一页, 报告本次练习结果. A take followed against the
     * score ends with the planner's last segment: its figures as setTiming names them, its events
     * (also as the result's rm), its page-to-interval map (extraData) and the pages, to
     * onPracticeFinished.
     */
    protected void finishSession() {
        playing = false;
        started = false;
        if (outputMixer != null && takeMode == XSServiceEnums.InstrumentType.XS_Acoustic_Piano_POST) {
            Page page = outputMixer.takeEvent();
            if (page != null) dispatch(uiHandler.obtainMessage(25, page));
        }
        if (uiListener == null) return;
        XSRMPracticeResult result = new XSRMPracticeResult();
        result.start_time = sessionStart;
        result.end_time = System.currentTimeMillis();
        result.piece_len_ms = result.end_time - result.start_time;
        result.play_mode = performMode.ordinal();
        result.message = label;
        int played = hitCount + missCount;
        result.error = played == 0 ? 1 : 0;
        if (result.error == 0 && followsScore() && !phrases.isEmpty()) {
            int planned = pendingEvents.size();
            planner.emitSegment(-1, true);
            // a take that drifted from its windows gives no segment: emitPath moved the windows
            // from the first drifting page on (applyScores), in which a planner of the range
            // plans the pages again, once for each page at most
            for (int n = phrases.size(); n > 0 && pendingEvents.size() == planned; n--) {
                SegmentPlanner again = new NoteTrack(piece, range, 0, 0, rangeHands, 2).planner;
                again.host = planner.host;
                again.setSpans(spans);
                again.setStrict(true);
                for (Page page : new ArrayList<>(phrases)) again.pushMeasure(page);
                again.emitSegment(-1, true);
            }
            List<BeatEvent> events = new ArrayList<>();
            if (!segments.isEmpty()) {
                ScoreSegment segment = segments.get(segments.size() - 1);
                result.completeness = segment.owner.newPlanIndex;
                result.pitch_accuracy = segment.owner.point;
                result.beat_accuracy = segment.owner.slowIndex;
                result.continuity = segment.owner.fastIndex;
                result.total_score = segment.owner.totalScore;
                // page index (of the pages below) to the matched interval, from which the report
                // follows the recording
                result.extraData = segment.indexMap;
                events = segment.items;
            }
            result.rm = PracticePractice.marksOf(events);
            uiListener.onPracticeFinished(result, events, new ArrayList<>(phrases));
            return;
        }
        // with the report off a take the planner did not judge ends with its detail result
        if (reportEnabled) uiListener.onPracticeResult(result);
        else uiListener.onDetailResult(result);
    }

    // ---- 伴奏/节拍器 ----
    /** Loads the piece to play; a config without a sound file (a screen that loaded none) empties the player. */
    public boolean setPiece(PieceConfig config) {
        if (config == null || config.path == null) return synth.load(null, null, null, null);
        if (countdownEnabled && countInBeats > 0) config.leadBeats = countInBeats;
        return synth.load(config, click(1760.0), click(880.0), click(880.0));
    }

    /** A 30 ms decaying tick at the synth's rate, the metronome sample the player repeats per beat. */
    protected SampleBuffer click(double freq) {
        int n = PLAY_RATE * 30 / 1000;
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = (short) (12000 * Math.exp(-6.0 * i / n) * Math.sin(2 * Math.PI * freq * i / PLAY_RATE));
        }
        return new SampleBuffer(s, 0, n, 1);
    }

    /** Starts the loaded piece; the player reports its position (what 19) while it plays. */
    public boolean startSession() {
        synth.trackProgress = true;
        return synth.play();
    }

    public boolean resume() {
        return synth.running;
    }

    public void pause() {
        synth.pause();
    }

    // ---- 评分范围 ----
    /**
     * Scores the intervals from startIndex on for the hands of handMode (bit 1 the right hand,
     * bit 2 the left, 3 both, as HandOption): their keys are expected, and one track follows them.
     */
    public boolean scoreRange(Aligner events, List<Interval> ranges, int handMode, int startIndex) {
        piece = events;
        pieceSource = events != null ? events.source : null;
        range = null;
        matcher = null;
        planner = null;
        phrases.clear();
        segments.clear();
        pendingEvents.clear();
        expectedKeys.clear();
        matchedKeys.clear();
        if (ranges == null || ranges.isEmpty()) return false;
        int from = Math.max(0, startIndex);
        if (from >= ranges.size()) return false;
        range = new ArrayList<>(ranges.subList(from, ranges.size()));
        rangeHands = handMode;
        for (Interval interval : range) interval.collectInto(handMode, expectedKeys);
        lastKey = -1;
        if (events == null) return true;
        // one track of the range's hands, searched two intervals around each page
        int radius = 2;
        NoteTrack track = new NoteTrack(events, range, 0, from, handMode, radius);
        // the track's planner hands its segments and phrases to this controller; it reads the
        // take's pages, searches each in that window (spans, copied on for later pages) and plans
        planner = track.planner;
        planner.host = new Host(this, null);
        SegmentPlanner.Span window = new SegmentPlanner.Span();
        window.endIndex = radius;
        spans = new ArrayList<>();
        spans.add(window);
        planner.setSpans(spans);
        planner.setPages(phrases);
        planner.setStrict(true);
        matcher = new NoteMatcher();
        matcher.listener = new ControllerListener(this);
        matcher.slots.put(0, track);
        matcher.lastIndex = 0;
        List<Integer> indices = new ArrayList<>();
        indices.add(0);
        matcher.setIndices(indices);
        return true;
    }

    /** 只识别这些按键附近的音域 */
    public void setActiveKeys(List<Integer> keys) {
        activeKeys = keys;
        if (outputMixer == null || keys == null || keys.isEmpty()) return;
        int lo = 87, hi = 0;
        for (int k : keys) {
            lo = Math.min(lo, k);
            hi = Math.max(hi, k);
        }
        outputMixer.setPitchRange(lo, hi);
    }

    /** 只跟随这些(谱行)轨 */
    public void setVisibleTracks(List<Integer> tracks) {
        if (matcher != null && tracks != null) matcher.setIndices(tracks);
    }

    /** Clears what the last take matched, so the next one is scored afresh. */
    public void resetFollow() {
        hitCount = missCount = 0;
        matchedKeys.clear();
        if (range != null) scoreRange(piece, range, rangeHands, 0);
    }

    public boolean nextStep() {
        return !expectedKeys.isEmpty() && matchedKeys.containsAll(expectedKeys);
    }

    // ---- 设置 ----
    public void setReportEnabled(boolean enabled) {
        reportEnabled = enabled;
    }

    /** Takes the microphone through the voice-recognition source instead of the plain one. */
    public void setMicrophoneMode(boolean voice) {
        voiceSource = voice;
    }

    public boolean isReady() {
        return validated;
    }

    /** Score following is locked while disabled, and no take starts. */
    public void setEnabled(boolean enabled) {
        scorer.setLocked(!enabled);
    }

    public void setMode(XSServiceEnums.PerformMode mode, XSServiceEnums.PerformMode timing) {
        performMode = mode;
        timingMode = timing;
    }

    public boolean configureInput(boolean flushing, boolean running) {
        inputRunning = running;
        if (outputMixer == null) return false;
        outputMixer.flushing.set(flushing);
        return true;
    }

    public void handleCommand(String label) {
        this.label = label;
    }

    public int getInstrumentIndex() {
        return instrument.ordinal();
    }

    public void setInstrument(int index) {
        instrument = XSServiceEnums.InstrumentType.values()[index];
        if (outputMixer != null) outputMixer.setMode(instrument);
    }

    /** Muted, captured audio stops going into the pipeline. */
    public void setPipelineEnabled(boolean muted) {
        pipelineMuted = muted;
    }

    /** Whether each captured frame is also handed to the listener (what 0). */
    public void setInputMonitor(boolean enabled) {
        inputMonitor = enabled;
    }

    /** Stores the user code and makes its folder under the storage root. */
    public boolean ensureFolder(String code) {
        userCode = code;
        File dir = new File(PathUtils.getRootDir(), code);
        return dir.exists() || dir.mkdirs();
    }

    /** Writes the recogniser's debug frames (kept in debug mode) to a WAV in the data folder. */
    public void undo() {
        if (outputMixer == null || outputMixer.getRecordedFrames().isEmpty()) return;
        File dir = new File(XSRMService.getDataDir());
        dir.mkdirs();
        try {
            OutputStream out = new FileOutputStream(new File(dir, "log_" + System.currentTimeMillis() + ".wav"));
            writeWave(out, outputMixer.getRecordedFrames());
            out.close();
            outputMixer.getRecordedFrames().clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- 授权验证 ----
    /**
     * Asks the licence server whether userCode may use the service; the answer (ValidateResult
     * JSON) reaches the listener on the UI thread: onSuccess only for error 0 with resultData
     * true, onFailure with the server's message otherwise, or a local one without an answer.
     */
    public void validate(final String code, final XSValidateListener listener) {
        RequestTask task = new RequestTask(new ResultListener() {
            @Override
            public void onResult(ApiRequest request, String result) {
                ValidateResult r = null;
                try {
                    r = JSON.parseObject(result, ValidateResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (r == null) {
                    validated = false;
                    if (listener != null) listener.onFailure("\u65e0\u6cd5\u8fde\u63a5\u6388\u6743\u670d\u52a1\u5668");
                } else if (r.error == HttpUtil.CODE_OK && r.resultData) {
                    validated = true;
                    userCode = code;
                    if (listener != null) listener.onSuccess(code);
                } else {
                    validated = false;
                    if (listener != null) listener.onFailure(r.message);
                }
            }
        });
        task.setHost(validateHost());
        task.putParam("user_code", code);
        task.executeOnExecutor(RequestTask.THREAD_POOL_EXECUTOR, "validate", null, "POST");
    }

    // ---- 测试用例 ----
    /**
     * Writes the test case: an XML of the service's settings, the task tags the listener adds,
     * and the name of the WAV beside it (sampleName, in the same folder as the XML) that holds
     * the frames.
     */
    public boolean writeTestcaseXml(OutputStream out, String sampleName, List<AudioFrame> frames) {
        try {
            String nl = System.getProperty("line.separator");
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", true);
            xml.text(nl);
            xml.startTag(null, "testcase");
            xml.text(nl);
            tag(xml, "sample", sampleName, nl);
            tag(xml, "sample_rate", String.valueOf(CAPTURE_RATE), nl);
            tag(xml, "instrument", String.valueOf(instrument.ordinal()), nl);
            tag(xml, "perform_mode", String.valueOf(performMode.ordinal()), nl);
            tag(xml, "pitch_factor", String.valueOf(pitchFactor), nl);
            if (uiListener != null) uiListener.writeTaskInfo(xml);
            xml.endTag(null, "testcase");
            xml.endDocument();
            out.close();
            OutputStream wav = new FileOutputStream(new File(PathUtils.getRootDir(), sampleName));
            writeWave(wav, frames);
            wav.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void tag(XmlSerializer xml, String name, String value, String nl) throws IOException {
        xml.startTag(null, name);
        xml.text(value);
        xml.endTag(null, name);
        xml.text(nl);
    }

    /** 16-bit mono PCM WAV (WaveReader's header) of the frames' samples. */
    protected static void writeWave(OutputStream out, List<AudioFrame> frames) throws IOException {
        long count = 0;
        for (AudioFrame f : frames) count += f.samples.length;
        WaveReader.writeHeader(out, count * 2, count * 2 + 36, CAPTURE_RATE, 1, CAPTURE_RATE * 2);
        ByteBuffer buf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        for (AudioFrame f : frames) {
            for (short s : f.samples) {
                if (buf.remaining() < 2) {
                    out.write(buf.array(), 0, buf.position());
                    buf.clear();
                }
                buf.putShort(s);
            }
        }
        out.write(buf.array(), 0, buf.position());
    }

    /**
     * Reads a test case written by writeTestcaseXml: restores the settings and loads the WAV it
     * names as frames of one capture block each, which the next take plays instead of the
     * microphone.
     */
    public boolean loadTestcaseXml(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            String sample = null;
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev != XmlPullParser.START_TAG) continue;
                String name = parser.getName();
                if (name.equals("sample")) sample = parser.nextText().trim();
                else if (name.equals("instrument")) setInstrument(Integer.parseInt(parser.nextText().trim()));
                else if (name.equals("perform_mode")) performMode = XSServiceEnums.PerformMode.values()[Integer.parseInt(parser.nextText().trim())];
                else if (name.equals("pitch_factor")) pitchFactor = Float.parseFloat(parser.nextText().trim());
            }
            in.close();
            if (sample == null) return false;
            WaveReader wave = new WaveReader(new File(PathUtils.getRootDir(), sample).getAbsolutePath());
            if (!wave.isLoaded()) return false;
            short[] all = wave.getSamples();
            int block = AudioConfig.blockSize / 2;
            List<AudioFrame> frames = new ArrayList<>();
            for (int i = 0; i < all.length; i += block) {
                short[] s = new short[Math.min(block, all.length - i)];
                System.arraycopy(all, i, s, 0, s.length);
                frames.add(new AudioFrame(s, (long) i * 1000 / CAPTURE_RATE));
            }
            caseFrames = frames;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void release() {
        stopPlayback(true, false);
        synth.release();
        dispatcher.quit();
        if (interpreter != null) interpreter.close();
        interpreter = null;
        fileMode = false;
    }

}
