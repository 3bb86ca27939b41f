/*
 * Turns incoming PCM audio frames into timed note-onset events for 88 keys and hands them to the
 * thread's handler. processFrame scales samples to floats, averages 48 kHz input down by three
 * when the rate is 48000, optionally runs them through SoundTouch, and turns 2048-sample windows
 * into 229-value spectra. Each eight spectra are passed to the interpreter, and detectPeaks reads
 * the 8×88 crestBuffer it is paired with, keeping a per-bin state machine that emits Samples into
 * the Aggregator. startTime and frameCount form the shared timebase. setRecording must precede
 * setSampleRate, and setSampleRate must precede processing, since it creates the analyzer,
 * SoundTouch and detector.
 */
package com.zennolia.xsrmservice.pitch;

import android.util.SparseArray;

import com.zennolia.xsrmservice.BatchResult;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.interpreter.Interpreter;
import com.zennolia.xsrmservice.audio.AudioQueueThread;
import com.zennolia.xsrmservice.audio.SpectrumBands;
import com.zennolia.xsrmservice.pitch2.MatcherConfig;
import com.zennolia.xsrmservice.pitch2.PitchDetector;
import com.zennolia.xsrmservice.pitch2.RecogEngine;
import com.zennolia.xsrmservice.score.AudioFrame;
import com.zennolia.xsrmservice.score.Frame;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.buffer.FloatRingBuffer;
import com.zennolia.xsrmservice.buffer.ShortRingBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.surina.soundtouch.SoundTouch;

public class Recognizer extends AudioQueueThread {
    /**
     * Only 48000 turns on the divide-by-three path; isReady accepts 48000 or 16000.
     */
    private int sampleRate = 48000;
    private boolean useResampler = true;
    private volatile boolean firstFrame = true;
    private long startTime = 0;
    private SpectrumBands spectrumAnalyzer;
    /**
     * Scratch sample array reused for every frame; processFrame enlarges it when a PCM frame or a
     * decimation batch is longer.
     */
    private float[] samples = new float[2048];
    private FloatRingBuffer frameBuffer = new FloatRingBuffer(2000);
    private FloatRingBuffer inputBuffer = new FloatRingBuffer(4000);
    private FloatRingBuffer spectrumBuffer = new FloatRingBuffer(2000);
    /**
     * Holds eight 229-value spectra (8 × 229 = 1832) and is the single input argument handed to
     * the interpreter.
     */
    private float[] cachedSpectrum = new float[1832];
    private int frameCount = 0;
    /**
     * Eight rows of 88 key values, registered under key 0 of outputMap; detectPeaks only reads
     * rows 3 and 4 of each batch.
     */
    private float[][] crestBuffer = new float[8][88];
    private Object[] outputArgs;
    private Map<Integer, Object> outputMap = new HashMap<>();
    private Interpreter interpreter;
    private boolean boostHighBands;
    private long lastTime = 0;
    private double threshold = 0.1f;
    /**
     * Per-bin onset state, keyed by bin index 0..87, created lazily in detectPeaks.
     */
    private SparseArray<KeyStats> binStates = new SparseArray<>();
    private Aggregator eventBuffer = new Aggregator();
    private RecogEngine tuning;
    private XSServiceEnums.InstrumentType mode = XSServiceEnums.InstrumentType.XS_Acoustic_Piano_REAL;
    private boolean pitchShifting;
    private SoundTouch soundTouch;
    private long lastEventTime = 0;
    /**
     * Frame index of the latest onset, or -1 when no onset is waiting for its window to be
     * flushed.
     */
    private int pendingPos = -1;
    /**
     * Milliseconds that must pass after an onset before the aggregator window is checked; set by
     * setMode.
     */
    private long windowMs = 160;
    private boolean recording = false;
    /**
     * Holds raw 48 kHz shorts while recording so that blocks line up with each spectrum window.
     */
    private ShortRingBuffer recordRing = new ShortRingBuffer(20000);
    private List<short[]> recordedBlocks = new ArrayList<>();
    private SparseArray<Frame> tracks = new SparseArray<>();
    private PitchDetector spectrumDetector;
    private SparseArray<PitchDetector.AnalysisResult> matchResults = new SparseArray<>();
    private int[] scratch = new int[4096];
    private Set<Integer> activeBins = new HashSet<>();
    private int minBin = 0;
    private int maxBin = 87;
    private float pitchScale = 1.0f;
    private boolean peakDetectionEnabled = true;
    private long baseTime = 0;
    private int startOffset;
    private volatile boolean offsetPending;
    private long offsetTimestamp;
    /**
     * Per-frame gauge values for bins below 15, indexed by (timestamp - baseTime) / 32; read by
     * collectPeaks.
     */
    private SparseArray<FrameBins> frames = new SparseArray<FrameBins>();
    protected List<Sample> pendingPeaks = new ArrayList<Sample>();
    protected List<Sample> readyEvents = new ArrayList<Sample>();
    public AtomicBoolean flushing = new AtomicBoolean(false);

    /**
     * Adds to r every key of s whose gauge is a local maximum at time t, and returns false only
     * when peak detection is off.
     */
    public boolean collectPeaks(long t, Set<Integer> s, Set<Integer> r) {
        if (!peakDetectionEnabled) return false;
        for (Iterator<Integer> keys = s.iterator(); keys.hasNext(); ) {
            int key = keys.next();
            // Frames are 32 ms apart, so t = baseTime + 100 maps to frame 3.
            int fi = (int) ((t - baseTime) / 32);
            FrameBins prev = frames.get(fi - 1);
            FrameBins curr = frames.get(fi);
            FrameBins next = frames.get(fi + 1);
            Gauge p = null, c = null, n = null;
            if ((prev != null) && (curr != null) && (next != null)) {
                p = prev.gauges[key];
                c = curr.gauges[key];
                n = next.gauges[key];
            }
            boolean found = false;
            // Primary test: the value at frame fi must be strictly above both neighbours, fi-1 and
            // fi+1.
            if ((p != null) && (c != null) && (n != null) && (c.value > p.value) && (c.value > n.value))
                found = true;
            if (!found) {
                // otherwise look one frame later: the level must fall off over the next two frames
                FrameBins later = frames.get(fi + 2);
                Gauge c2 = null, n2 = null, l2 = null;
                if ((curr != null) && (next != null) && (later != null)) {
                    c2 = curr.gauges[key];
                    n2 = next.gauges[key];
                    l2 = later.gauges[key];
                }
                // Keys lacking a gauge in any of the three later frames are skipped without being
                // added.
                if ((c2 == null) || (n2 == null) || (l2 == null)) continue;
                // Accepts a steady two-step fall, or a frame-fi value above both later frames even
                // if the level rises again at fi+2.
                if ((c2.value > n2.value) && (n2.value > l2.value) || (c2.value > n2.value) && (c2.value > l2.value)) {
                    found = true;
                }
            }
            if (found) {
                r.add(key);
            }
        }
        return true;
    }

    @Override
    protected void processFrame(AudioFrame audioFrame) {
        // The first frame after construction or reset anchors startTime, the base for every
        // timestamp computed later.
        if (firstFrame) {
            startTime = audioFrame.timestamp;
            firstFrame = false;
            lastEventTime = lastTime = startTime;
        }
        // After 15 s with no onset, message 26 carries the current timestamp; lastEventTime then
        // restarts the 15 s count.
        if ((lastEventTime > 0) && (audioFrame.timestamp - lastEventTime > 15000)) {
            if (handler != null) handler.sendMessage(handler.obtainMessage(26, new Long(audioFrame.timestamp)));
            lastEventTime = audioFrame.timestamp;
        }
        // The offset set from another thread is applied here against this frame's clock;
        // detectPeaks emits no Sample at or before offsetTimestamp.
        if (offsetPending) {
            offsetTimestamp = audioFrame.timestamp + startOffset;
            offsetPending = false;
        }
        short[] shorts = audioFrame.samples;
        if (shorts.length > samples.length) samples = new float[shorts.length];
        int len = shorts.length;
        short[] recordShorts = null;
        // Scales 16-bit PCM into about -1..1.
        for (int i = 0; i < len; i++) samples[i] = (float) (audioFrame.samples[i] / 32767.0);
        if (useResampler) {
            if (recording) recordRing.write(audioFrame.samples, 0, len);
            inputBuffer.write(samples, 0, len);
            // average every three samples to go from 48 kHz down to 16 kHz
            int ready = inputBuffer.available() / 3;
            if (ready > 0) {
                int take = ready * 3;
                if (take > samples.length) samples = new float[take];
                inputBuffer.read(samples, 0, take, false);
                for (int i = 0; i < ready; i++) {
                    // Writing in place is possible because output index i never passes input index
                    // 3i.
                    samples[i] = (samples[i * 3] + samples[i * 3 + 1] + samples[i * 3 + 2]) / 3.0f;
                }
                // With pitch shifting on, only the count returned by soundTouch.b is written,
                // which may be zero.
                if (pitchShifting) {
                    soundTouch.a(samples, ready);
                    int fetched = soundTouch.b(samples, ready);
                    if (fetched > 0) frameBuffer.write(samples, 0, fetched);
                } else frameBuffer.write(samples, 0, ready);
            }
        } else if (pitchShifting) {
            soundTouch.a(samples, len);
            int fetched = soundTouch.b(samples, len);
            if (fetched > 0) frameBuffer.write(samples, 0, fetched);
        } else frameBuffer.write(samples, 0, len);
        int available = frameBuffer.available();
        boolean processed = false;
        // Slides a 2048-sample window forward by 512 samples per spectrum; each spectrum adds 229
        // values to spectrumBuffer.
        while (available >= 2048) {
            frameBuffer.read(samples, 0, 2048, true);
            spectrumAnalyzer.analyze(samples, cachedSpectrum);
            spectrumBuffer.write(cachedSpectrum, 0, 229);
            frameBuffer.skip(512);
            // Each spectrum gets a 6144-short recorded block, three times the 2048 window,
            // advanced by 1536 (3 × 512), matching the 48 kHz to 16 kHz ratio.
            if (useResampler && recording) {
                recordShorts = new short[6144];
                recordRing.read(recordShorts, 0, 6144);
                recordRing.skip(1536);
                recordedBlocks.add(recordShorts);
            }
            available = frameBuffer.available();
            processed = true;
            if (stopped) break;
        }
        // Batches are only consumed on calls that produced at least one spectrum.
        if (processed) do {
            // A batch is eight spectra (8 × 229 = 1832); skipping 458 values (2 × 229) advances it
            // by two spectra, matching frameCount += 2.
            int batch = 1832;
            if ((spectrumBuffer.available() >= batch) && (batch == spectrumBuffer.read(cachedSpectrum, 0, batch, true))) {
                spectrumBuffer.skip(458);
            } else batch = 0;
            if (batch <= 0) break;
            if (pendingPos != -1) {
                int frameDiff = frameCount - pendingPos;
                // With windowMs 160, six frames must pass (6 × 32 = 192 > 160; five give exactly
                // 160 and do not). With 1200, thirty-eight frames are needed.
                if (frameDiff * 32 > windowMs) {
                    long now = startTime + (frameCount * 32) + 64;
                    if (mode == XSServiceEnums.InstrumentType.XS_Acoustic_Piano_REAL) {
                        Aggregator agg = eventBuffer;
                        BatchResult result = null;
                        // Flushes only a started, non-empty aggregator whose own window has
                        // elapsed; REAL mode sends message 24 with a non-empty BatchResult.
                        if ((agg.windowStart > 0) && !agg.pending.isEmpty() && (now - agg.windowStart >= agg.windowMillis)) result = agg.flush();
                        if ((result != null) && (result.notes.size() > 0) && (handler != null)) handler.sendMessage(handler.obtainMessage(24, result));
                    } else if (mode == XSServiceEnums.InstrumentType.XS_Acoustic_Piano_POST) {
                        Aggregator agg = eventBuffer;
                        Page page = null;
                        // POST mode flushes a windowed Page and sends it as message 27.
                        if ((agg.windowStart > 0) && !agg.pending.isEmpty() && (now - agg.windowStart >= agg.windowMillis)) page = agg.flushWindowed();
                        if ((page != null) && (handler != null)) handler.sendMessage(handler.obtainMessage(27, page));
                    }
                    pendingPos = -1;
                }
            }
            // The interpreter receives cachedSpectrum; detectPeaks then reads crestBuffer, the
            // array registered under key 0 of outputMap.
            interpreter.run(outputArgs, outputMap);
            detectPeaks(crestBuffer);
            frameCount += 2;
            // Drops the two oldest recorded blocks so that recordedBlocks advances in step with
            // the two spectra the batch moved forward.
            if (useResampler && recording) {
                recordedBlocks.remove(0);
                recordedBlocks.remove(0);
            }
        } while (!stopped);
    }

    /**
     * Flushes any pending windowed samples into a Page on demand, or returns null when nothing is
     * pending.
     */
    public Page takeEvent() {
        Aggregator agg = eventBuffer;
        return ((agg != null) && (agg.pending != null) && (agg.pending.size() > 0)) ? agg.flushWindowed() : null;
    }

    /**
     * Restores the timebase and onset state; the next processFrame re-anchors startTime from its
     * frame timestamp.
     */
    public void reset() {
        frameCount = 0;
        firstFrame = true;
        startTime = 0;
        lastTime = 0;
        pendingPos = -1;
        binStates.clear();
        eventBuffer.windowStart = 0;
        eventBuffer.pending.clear();
        activeBins.clear();
        tracks.clear();
        matchResults.clear();
    }

    /**
     * Runs rows 3 and 4 of the crest buffer, one 32 ms frame each, through a per-bin onset test.
     * It sets pendingPos and returns true when any bin fires. Samples gathered in readyEvents are
     * passed to the aggregator at the end.
     */
    boolean detectPeaks(float[][] buffer) {
        boolean found = false;
        for (int i = 3, len = buffer.length - 3; i < len; i++) {
            float[] result = buffer[i];
            activeBins.clear();
            pendingPeaks.clear();
            int flag = 0;
            // Row i corresponds to frame frameCount + (i - 3). For example, startTime 1000,
            // frameCount 10 and i = 4 give 1000 + 11 × 32 + 64 = 1416.
            long timestamp = startTime + (frameCount + (i - 3)) * 32 + 64;
            for (int j = 0, lj = result.length; j < lj; j++) {
                float value = result[j];
                double real = value;
                // Only bins below 15 are recorded as gauges for collectPeaks, and their unboosted
                // value is stored.
                if (peakDetectionEnabled && (j < 15) && (real >= 0.0001)) {
                    // The first gauge written makes this timestamp frame 0 of the frames map.
                    if (frames.size() == 0) baseTime = timestamp;
                    int fi = (int) ((timestamp - baseTime) / 32);
                    FrameBins frameBins = frames.get(fi);
                    if (frameBins == null) {
                        frameBins = new FrameBins();
                        frames.put(fi, frameBins);
                    }
                    Gauge g = frameBins.gauges[j];
                    if (g == null) {
                        g = new Gauge(j);
                        frameBins.gauges[j] = g;
                    }
                    g.value = real;
                }
                if (boostHighBands && (j >= 79)) {
                    // Pulls high-bin values toward 1. For example, 0.5 becomes 1 - 0.5 × 0.9 /
                    // 0.9999 ≈ 0.55. 0.8999999761581421 is 0.9f widened to double.
                    if (real > 0.0001) value = (float) (1.0 - (1.0 - real) * 0.8999999761581421 / 0.9999);
                }
                int n = 0;
                if (value > 0f) {
                    double m = value;
                    KeyStats states;
                    long points;
                    double min, max, threshold, tuningHi;
                    int nest, cnt;
                    long ts;
                    // A frame's time is only kept when it passes the global threshold; otherwise
                    // the 0 it records later fails the ts > 0 onset condition.
                    if (m > this.threshold) {
                        points = startTime + (frameCount + (i - 3)) * 32 + 64;
                    } else {
                        points = 0;
                    }
                    states = binStates.get(j, null);
                    if (states == null) {
                        states = new KeyStats();
                        binStates.put(j, states);
                    }
                    // Count 0 starts a new run. If the secondary tracker (sum as its minimum,
                    // sumSquares as its maximum, lastTimestamp as its time) holds values, the run
                    // continues from it; otherwise it starts fresh at m.
                    if (states.count == 0) {
                        min = states.sum;
                        max = states.sumSquares;
                        ts = states.lastTimestamp;
                        if ((min > 0) && (max > 0)) {
                            if (m < min) min = m;
                            if (m >= max) {
                                max = m;
                                ts = points;
                                nest = 1;
                            } else {
                                nest = 0;
                            }
                            states.sum = 0;
                            states.sumSquares = 0;
                            states.lastTimestamp = 0;
                        } else {
                            min = m;
                            max = min;
                            ts = points;
                            nest = 1;
                        }
                        cnt = 1;
                    } else {
                        max = states.maxValue;
                        // Just after an onset, a value falling below the run maximum restarts the
                        // run at m. The continue also skips the activeBins and flag steps for this
                        // bin.
                        if (m < max && states.hasData) {
                            states.count = 1;
                            states.minValue = m;
                            states.maxValue = m;
                            states.firstTimestamp = points;
                            continue;
                        }
                        cnt = states.count + 1;
                        states.hasData = false;
                        min = states.minValue;
                        ts = states.firstTimestamp;
                        if (m < min) min = m;
                        if (m > max) {
                            ts = points;
                            max = m;
                            nest = 1;
                        } else {
                            nest = 0;
                        }
                        // From the sixth value on, a second min/max/time tracker runs in parallel,
                        // so a run reset at count 10 can resume from it.
                        if (cnt > 5.0) {
                            double u1 = states.sum;
                            double u2 = states.sumSquares;
                            long u3 = states.lastTimestamp;
                            if ((u1 > 0) && (u2 > 0)) {
                                if (m < u1) u1 = m;
                                if (m >= u2) {
                                    u3 = points;
                                    u2 = m;
                                }
                            } else {
                                u3 = points;
                                u1 = m;
                                u2 = u1;
                            }
                            states.sum = u1;
                            states.sumSquares = u2;
                            states.lastTimestamp = u3;
                        }
                    }
                    states.count = cnt;
                    states.minValue = min;
                    states.maxValue = max;
                    states.firstTimestamp = ts;
                    Sample ls = states.lastSample;
                    if (ls != null) {
                        // A larger maximum within 80 ms of the bin's last emitted Sample raises
                        // that Sample's ratio and queues it in pendingPeaks for the spectral pass.
                        // An older or smaller one unlinks it.
                        if ((ts - ls.timestamp < 80) && (max > ls.ratio)) {
                            ls.ratio = max;
                            this.pendingPeaks.add(ls);
                        } else states.lastSample = null;
                    }
                    threshold = tuning.keyThreshold(j) + 0.8999999761581421;
                    // Required max/min ratio per bin range: 50 below bin 67, 44.4 up to 78, and
                    // 38.8 above. Runs shorter than five values lower it by 20.
                    if (j < 67) tuningHi = 50.0;
                    else if (j < 79) tuningHi = 44.4;
                    else tuningHi = 38.8;
                    if (cnt < 5) tuningHi = tuningHi - 20.0;
                    // An onset needs a new maximum or one at the per-key threshold, a
                    // peak-to-floor ratio above tuningHi, and a peak at the global threshold. For
                    // example, bin 40 at count 3 with min 0.005 needs max above 0.15.
                    if (((nest != 0) || (max >= threshold)) && (min * tuningHi < max) && (max >= this.threshold) && (ts > 0.0)) {
                        // Onsets on one bin closer than 57.6 ms to its previous one are
                        // suppressed, but the run is still reset below.
                        if (ts - states.windowEnd >= 57.6) {
                            states.windowEnd = ts;
                            // Emitted timestamps never go backwards across bins; an earlier ts is
                            // raised to lastTime.
                            if (lastTime > ts) ts = lastTime;
                            else lastTime = ts;
                            // A Sample is emitted only inside the configured pitch range and after
                            // the start offset. n becomes 3 (both bits); outside the range n is 1
                            // and only marks the onset.
                            if ((j >= minBin) && (j <= maxBin) && (ts > offsetTimestamp)) {
                                Sample sample = new Sample();
                                sample.key = j;
                                sample.ratio = max;
                                sample.timestamp = ts;
                                sample.groupId = frameCount + (i - 3);
                                states.lastSample = sample;
                                // While flushing is set, the Sample is linked in states but is not
                                // queued for the aggregator.
                                if (!flushing.get()) readyEvents.add(sample);
                                n = 2;
                            }
                            lastEventTime = ts;
                            n++;
                        }
                        // After any qualifying peak, the run restarts at the current value and
                        // hasData arms the post-onset check.
                        states.count = 1;
                        states.minValue = m;
                        states.maxValue = m;
                        states.firstTimestamp = points;
                        states.sum = 0;
                        states.sumSquares = 0;
                        states.lastTimestamp = 0;
                        states.hasData = true;
                    } else if (cnt >= 10.0) states.count = 0;
                }
                // Bit 0 marks any onset, including one outside the range; bit 1 marks an emitted
                // Sample.
                if ((n & 1) != 0) {
                    pendingPos = frameCount + (i - 3);
                    activeBins.add(j);
                    found = true;
                }
                if ((n & 2) != 0) flag = 1;
            }
            // At most one spectral analysis per onset frame: skipped when tracks already holds
            // pendingPos.
            if ((flag != 0) && (activeBins.size() > 0) && useResampler && recording && (tracks.indexOfKey(pendingPos) < 0)) {
                // Indices 6 and 7 pick the recorded block for rows 3 and 4; only its first 4096
                // shorts are analysed.
                short[] currentSamples = recordedBlocks.get(i + 3);
                int pos = pendingPos;
                Set<Integer> keys = activeBins;
                for (int k = 0, k2 = scratch.length; k < k2; k++) scratch[k] = currentSamples[k];
                spectrumDetector.loadSamples(scratch);
                if (spectrumDetector.detect(keys) > 0) {
                    Frame frame = new Frame();
                    ArrayList<Integer> bins = (ArrayList<Integer>) (frame.keyList = new ArrayList<>());
                    SparseArray<PitchDetector.PitchNote> ps = spectrumDetector.collectNotes(10, bins);
                    frame.keySet = new HashSet<>(frame.keyList);
                    frame.notes = ps;
                    frame.amplitudeSum = spectrumDetector.getAmplitudeSum();
                    tracks.put(pos, frame);
                    if (mode == XSServiceEnums.InstrumentType.XS_Acoustic_Piano_REAL) {
                        PitchDetector.AnalysisResult analysisResult = spectrumDetector.snapshot(1046.5);
                        // REAL mode also stores a snapshot, but only when it has more than two
                        // peaks and more than two strong peaks.
                        if ((analysisResult.peaks.size() > 2) && (analysisResult.strongPeaks.size() > 2)) matchResults.put(pos, analysisResult);
                    }
                }
            }
            // Re-analyses audio for Samples whose peak grew, updating the Frame stored for each
            // Sample's group.
            if ((pendingPeaks.size() > 0) && useResampler && recording) {
                short[] currentSamples = recordedBlocks.get(i + 3);
                List<Sample> peakList = pendingPeaks;
                Set<Integer> keys = new HashSet<>();
                int j1, j2;
                for (j1 = 0, j2 = peakList.size(); j1 < j2; j1++) keys.add(peakList.get(j1).key);
                for (j1 = 0, j2 = scratch.length; j1 < j2; j1++) scratch[j1] = currentSamples[j1];
                spectrumDetector.loadSamples(scratch);
                if (spectrumDetector.detect(keys) > 0) {
                    Frame frame = new Frame();
                    ArrayList<Integer> bins = (ArrayList<Integer>) (frame.keyList = new ArrayList<>());
                    SparseArray<PitchDetector.PitchNote> ps = spectrumDetector.collectNotes(10, bins);
                    frame.keySet = new HashSet<>(frame.keyList);
                    frame.notes = ps;
                    frame.amplitudeSum = spectrumDetector.getAmplitudeSum();
                    for (j1 = 0, j2 = peakList.size(); j1 < j2; j1++) {
                        Sample peakSample = peakList.get(j1);
                        int groupId = peakSample.groupId;
                        Frame trackFrame = tracks.get(groupId, null);
                        if (trackFrame == null) continue;
                        int index = trackFrame.notes.indexOfKey(peakSample.key);
                        if (index >= 0) {
                            PitchDetector.PitchNote ponte = trackFrame.notes.get(peakSample.key);
                            PitchDetector.PitchNote finte = frame.notes.get(peakSample.key);
                            // An existing note is replaced only by a strictly stronger detection.
                            if ((finte != null) && (finte.strength > ponte.strength)) {
                                trackFrame.notes.put(peakSample.key, finte);
                            }
                            continue;
                        }
                        PitchDetector.PitchNote finte = frame.notes.get(peakSample.key);
                        // A key missing from the group's Frame is added only when its strength
                        // reaches the Sample's scaled ratio; keyList and keySet are updated
                        // together.
                        if ((finte != null) && (finte.strength >= peakSample.getScaledRatio())) {
                            trackFrame.notes.put(peakSample.key, finte);
                            trackFrame.keyList.add(Integer.valueOf(peakSample.key));
                            trackFrame.keySet.add(peakSample.key);
                        }
                    }
                }
            }
        }
        // REAL mode sends a non-empty BatchResult as message 24 and POST mode sends a Page as
        // message 25; the timed flushes in processFrame use 24 and 27.
        for (int i = 0, len = readyEvents.size(); i < len; i++) {
            Sample sample = readyEvents.get(i);
            if (mode == XSServiceEnums.InstrumentType.XS_Acoustic_Piano_REAL) {
                BatchResult result = eventBuffer.add(sample);
                if ((result != null) && (result.notes.size() > 0) && (handler != null)) handler.sendMessage(handler.obtainMessage(24, result));
            } else if (mode == XSServiceEnums.InstrumentType.XS_Acoustic_Piano_POST) {
                Page page = eventBuffer.addWindowed(sample);
                if ((page != null) && (handler != null)) handler.sendMessage(handler.obtainMessage(25, page));
            }
        }
        readyEvents.clear();
        return found;
    }

    /**
     * Pairs cachedSpectrum as the interpreter's input with crestBuffer as its key-0 output. This
     * pairing is what detectPeaks relies on.
     */
    public Recognizer(Interpreter interpreter, RecogEngine tuning) {
        this.interpreter = interpreter;
        outputMap.put(Integer.valueOf(0), crestBuffer);
        outputArgs = new Object[]{cachedSpectrum};
        this.tuning = tuning;
        eventBuffer.setEngine(tuning);
    }

    public void setPitchScale(float scale) {
        // A scale within 0.001 of 1 turns shifting off. A repeat of the current scale is ignored,
        // so SoundTouch is reconfigured only on a real change. soundTouch exists only after
        // setSampleRate.
        if (Math.abs(scale - 1.0f) < 0.001) {
            pitchShifting = false;
            pitchScale = 1.0f;
        } else if (Math.abs(scale - pitchScale) < 0.001) return;
        else {
            pitchShifting = true;
            soundTouch.a(scale);
            pitchScale = scale;
        }
    }

    public void setStartOffset(int from) {
        // Applied lazily: the next processFrame sets offsetTimestamp to that frame's timestamp
        // plus from.
        offsetPending = true;
        startOffset = from;
    }

    public void setPitchRange(int from, int to) {
        if (to < from) {
            int t = from;
            from = to;
            to = t;
        }
        minBin = from;
        maxBin = to;
        // Spans under 12 are widened by 12 on each side, then clamped to 0..87. For example, (40,
        // 45) becomes 28..57 and (5, 8) becomes 0..20.
        if (Math.abs(to - from) < 12) {
            minBin = from - 12;
            maxBin = to + 12;
        }
        if (minBin < 0) minBin = 0;
        if (maxBin > 87) maxBin = 87;
    }

    public void setMode(XSServiceEnums.InstrumentType t) {
        mode = t;
        // POST mode waits 1200 ms after the last onset before checking its window; REAL waits 160
        // ms.
        if (mode == XSServiceEnums.InstrumentType.XS_Acoustic_Piano_REAL) windowMs = 160;
        else if (mode == XSServiceEnums.InstrumentType.XS_Acoustic_Piano_POST) windowMs = 1200;
    }

    public void setRecording(boolean record) {
        recording = record;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        useResampler = (sampleRate == 48000);
        // The detector and the aggregator's stores are created only if setRecording(true) was
        // already called and the rate is 48000.
        if (useResampler && recording) {
            MatcherConfig config = new MatcherConfig();
            spectrumDetector = new PitchDetector(this.sampleRate, config);
            spectrumDetector.setFftSize(4096);
            spectrumDetector.setSampleRate(this.sampleRate);
            eventBuffer.setStores(tracks, matchResults);
        }
        // The analyzer always works at 16 kHz with 2048-sample windows and 229 bands, matching
        // what processFrame writes to spectrumBuffer.
        spectrumAnalyzer = new SpectrumBands(16000, 2048, 32.7, 8000.0, 229);
        if (soundTouch == null) soundTouch = new SoundTouch();
        else soundTouch.a();
        soundTouch.a(16000, 1);
    }

    public void setBoostHighBands(boolean boost) {
        boostHighBands = boost;
    }

    public void setPeakDetection(boolean flag) {
        peakDetectionEnabled = flag;
    }

    public boolean isReady() {
        // Ready requires an interpreter and one of the two rates processFrame handles.
        if (interpreter == null) return false;
        else if ((sampleRate == 48000) || (sampleRate == 16000)) return true;
        return false;
    }
}
