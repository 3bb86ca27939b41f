/*
 * Prepares and plays a practice piece as fixed-size blocks of 16-bit PCM on an Android AudioTrack.
 * configure must run before load and play, since the sample rate, block size, track and SoundTouch
 * instance come from it. load validates the piece config and starts a decode thread. On that
 * thread renderBlocks tiles three caller-supplied sample buffers to beat positions, then
 * decodeFile decodes the piece's audio into primaryBlocks while addBlock builds a parallel
 * mixedBlocks list against the background blocks. play starts a second thread that waits for those
 * blocks, writes them to the track one block per period and reports position through a Timer. The
 * two threads share the block lists, the currentBlock index and volatile flags such as eof,
 * blocksReady and running, and progress, completion and errors reach the caller as numbered
 * Handler messages.
 */
package com.zennolia.xsrmservice;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.zennolia.xsrmservice.decoder.Callback2;
import com.zennolia.xsrmservice.decoder.Decoder;
import com.zennolia.xsrmservice.decoder.Mp3Decoder;
import com.zennolia.xsrmservice.decoder.PcmDecoder;
import com.zennolia.xsrmservice.decoder.SampleSource;
import com.zennolia.xsrmservice.practice.PracticeView;
import com.zennolia.xsrmservice.score.AudioFrame;
import com.zennolia.xsrmservice.score.Defaults;
import com.zennolia.xsrmservice.score.FileSuffixes;
import com.zennolia.xsrmservice.score.ProgressInfo;
import com.zennolia.xsrmservice.score.SampleBuffer;
import com.zennolia.xsrmservice.score.Timing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.surina.soundtouch.SoundTouch;

/**
 * Implements Callback2 and SampleSource; within this class the decode thread stores blocks through
 * addBlock while the play thread reads them through getBlock, and both methods synchronize on this
 * instance.
 */
public class AudioPlayer implements Callback2, SampleSource {
    /**
     * Lead-in and body lengths in frames for the loaded piece, built by FileSuffixes.createTiming
     * in load; it is null after loading a null config, and play returns false while it is null.
     */
    Timing timing = null;
    int sampleRate;
    int channelCount;
    /**
     * Frames per block; together with sampleRate it sets bufferPeriodMs and every conversion
     * between block index and time.
     */
    int frameSize;
    PieceConfig config = null;
    /**
     * Shared all-zero block, rebuilt by each decodeFile call; addBlock compares against this exact
     * reference and passes the other side through without blending, and getBlock returns it for
     * out-of-range indices.
     */
    AudioFrame silenceBlock = null;
    SoundTouch soundTouch;
    float[] floatBuffer;
    short[] shortBuffer;
    /**
     * Partial-block state for splitSoundTouchOutput, kept in fields so soundTouch output that does
     * not fill a whole block carries over into the next call.
     */
    int fillCount = 0;
    double sumAbs = 0.0;
    /**
     * Key of the last decode (path, source kind, tempo, rate, mode, loop, file time); renderBlocks
     * compares it with the new config to reuse the existing blocks instead of decoding again.
     */
    String cachedPath = "";
    boolean cachedFromAssets;
    double cachedTempo;
    float cachedRate;
    int cachedMode;
    boolean cachedLoop;
    long cachedFileTime;
    boolean cacheValid;
    Context context;
    AudioTrack audioTrack = null;
    /**
     * Wall-clock length of one block in milliseconds, recomputed by configure; the write loops
     * sleep up to this long between writes to pace output.
     */
    long bufferPeriodMs = 85L;
    Handler handler = null;
    /**
     * Target delay from starting the track to the first music block; play subtracts the lead-in's
     * duration from it to get the pre-roll sleep.
     */
    int startLeadMs = 1000;
    /**
     * Largest absolute sample value still treated as silence when rawBlocks is built.
     */
    int silenceThreshold = 5;
    /**
     * Music length in frames; decodeFile first stores the untrimmed count, then the count trimmed
     * to whole blocks.
     */
    long totalSamples = 0L;
    Decoder decoder;
    int backgroundLength = 0;
    /**
     * Tiled background samples from renderBlocks, interleaved, so backgroundLength counts samples
     * rather than frames; decodeFile reads them cyclically to fill rawBlocks.
     */
    short[] backgroundSamples = null;
    /**
     * Scale applied to background samples in addBlock and mixBackground; decodeFile raises it to
     * 1.0 when resampling is on, and no code in this class lowers it again.
     */
    double backgroundGain = 0.4;
    /**
     * Background blocks aligned index for index with primaryBlocks, followed by trailing silence;
     * addBlock reads the entry at the index of the block being added.
     */
    List<AudioFrame> rawBlocks = new ArrayList<>();
    List<AudioFrame> backgroundBlocks = new ArrayList<>();
    /**
     * Each stored block blended with its rawBlocks partner; it grows in step with primaryBlocks,
     * so the two lists stay the same length.
     */
    List<AudioFrame> mixedBlocks = new ArrayList<>();
    /**
     * Decoded music blocks in play order; its size is the count addBlock returns and the end test
     * the streaming loop uses.
     */
    List<AudioFrame> primaryBlocks = new ArrayList<>();
    /**
     * Lead-in blocks cut by renderBlocks; within this class only playLeadIn reads them.
     */
    List<AudioFrame> decodedBlocks = new ArrayList<>();
    boolean mixed = false;
    /**
     * The list that getBlock and the streaming loop read from; setMixed swaps it between
     * primaryBlocks and mixedBlocks.
     */
    List<AudioFrame> activeBlocks = this.primaryBlocks;
    /**
     * Block index at which buffered-mode streaming wraps back to block 0.
     */
    int loopEndIndex;
    volatile int writeIndex = 0;
    /**
     * Set by pause while playing; the write loops rewind currentBlock to 0 and clear it once they
     * stop.
     */
    volatile boolean seekPending;
    /**
     * Index of the block last written by streamAudio; seekTo and pause change it from other
     * threads, hence volatile.
     */
    volatile int currentBlock = 0;
    int totalBlocks;
    volatile boolean running = false;
    Thread decodeThread = null;
    boolean notifyProgress;
    /**
     * Set once the decode thread will add no more blocks, whether it finished or failed; the play
     * thread stops waiting for new blocks when it sees it.
     */
    volatile boolean eof;
    boolean trackProgress;
    Timer progressTimer;
    long elapsedMs;
    long lastTickMs;
    long startMs;
    boolean playingNow;
    double positionBaseSec;
    /**
     * Set by renderBlocks after the lead-in and background buffers are cut but before the main
     * decode; both playback entry points wait for it.
     */
    volatile boolean blocksReady;
    Thread playThread;
    boolean reportBlocks = false;
    int progressMax = 100;
    boolean stopAtEnd = false;
    int endBlock = 0;
    /**
     * Last position sent by reportPosition while playing; positions at or below it are not resent,
     * and seekTo resets it to 0.
     */
    double lastPosition = -1.0d;
    int progressScale = 100;
    volatile boolean decodeFailed;
    /**
     * When set, getBlock reads rawBlocks directly and streamAudio loops between block 0 and
     * loopEndIndex without waiting for the decoder.
     */
    volatile boolean bufferedMode;
    /**
     * Index of the last block emitted by the decode loops; it starts at -1 so the first block
     * counts as 0, and it decides which blocks get background blended in.
     */
    int blockCounter = -1;
    /**
     * Decode progress on the progressScale scale; renderBlocks treats a value within one step of
     * progressScale as a finished decode.
     */
    int decodePercent = 0;
    /**
     * Like AppConfig.traceEnabled, turns on integer resampling and full background gain in
     * decodeFile.
     */
    protected boolean useResampler;

    public AudioPlayer(Context context) {
        this.context = context;
        this.eof = false;
    }

    /**
     * Creates a stream-mode track with the platform minimum buffer for 16-bit PCM and a mono or
     * stereo mask, and derives the block period: 4096 frames at 48000 Hz give 4096000 / 48000 = 85
     * ms after truncation. The SoundTouch instance is created once and kept across reconfigure
     * calls, with a(...) called on it each time.
     */
    public void configure(int sampleRate, int channelCount, int frameSize) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.frameSize = frameSize;
        int channelMask = channelCount == 1 ? 4 : 12;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, 2);
        this.audioTrack = new AudioTrack(3, this.sampleRate, channelMask, 2, bufferSize, 1);
        this.bufferPeriodMs = (long) ((((double) this.frameSize) * 1000.0d) / ((double) this.sampleRate));
        if (this.soundTouch == null) {
            this.soundTouch = new SoundTouch();
        }
        this.soundTouch.a(this.sampleRate, channelCount);
    }

    /**
     * Returns before decoding is done: it validates the config, builds timing and hands the three
     * buffers to a new decode thread, whose outcome arrives later as Handler message 10 or 20. Any
     * earlier decode thread is interrupted and joined first, so two threads never fill the block
     * lists at once. Returns false when the file or asset is missing or the path has no accepted
     * form.
     */
    public boolean load(PieceConfig config, final SampleBuffer leadIn,
            final SampleBuffer backgroundTrack, final SampleBuffer primaryTrack) {
        if (this.decodeThread != null) {
            try {
                this.decodeThread.interrupt();
                this.decodeThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.config = config;
        // A null config clears timing, which makes play return false, and points playback back at
        // primaryBlocks.
        if (config == null) {
            this.timing = null;
            setMixed(false);
            return true;
        }
        // Here valid means the existence check below is skipped: "@empty" skips it, "@buffers" is
        // excluded at the check itself, and another path is checked only if its lower-cased name
        // ends with a suffix from FileSuffixes.suffixOf; any other name is rejected at once.
        boolean valid = false;
        if (this.config.path == null || this.config.path.isEmpty()) {
            valid = false;
        } else if (this.config.path.equals("@empty")) {
            valid = true;
        } else if (this.config.path.equals("@buffers")) {
            valid = false;
        } else {
            String lower = this.config.path.toLowerCase();
            if (lower.endsWith("." + FileSuffixes.suffixOf("")) || lower.endsWith("." + FileSuffixes.suffixOf(""))) {
                valid = false;
            } else {
                return false;
            }
        }
        if (!valid && !this.config.path.equals("@buffers")) {
            if (this.config.isAsset) {
                String target = this.config.path;
                AssetManager assets = this.context.getAssets();
                boolean exists = false;
                try {
                    // Only the asset root is listed and names are compared against the trimmed
                    // target, so an asset inside a subfolder does not match.
                    String[] fileNames = assets.list("");
                    int index = 0;
                    while (true) {
                        if (index < fileNames.length) {
                            if (fileNames[index].equals(target.trim())) {
                                exists = true;
                                break;
                            }
                            index++;
                        } else {
                            break;
                        }
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                if (!exists) {
                    if (AppConfig.debugMode) {
                        String str = this.config.path;
                    }
                    return false;
                }
            } else if (!new File(this.config.path).exists()) {
                if (AppConfig.debugMode) {
                    String str2 = this.config.path;
                }
                return false;
            }
        }
        // Timing and flags are reset before the thread starts, so a play call made right after
        // load waits in runPlayback for the new blocks.
        this.timing = FileSuffixes.createTiming(this.config, this.sampleRate, this.frameSize);
        this.blocksReady = false;
        this.decodeFailed = false;
        this.decodeThread = new Thread(new Runnable() {
            public void run() {
                AudioPlayer.this.renderBlocks(leadIn, backgroundTrack, primaryTrack);
            }
        });
        this.decodeThread.start();
        return true;
    }

    /**
     * Runs on the decode thread. Each of the three tiling stages is skipped once the thread is
     * interrupted, yet blocksReady is set regardless, so a play thread waiting on it can move on.
     */
    void renderBlocks(SampleBuffer leadIn, SampleBuffer backgroundTrack, SampleBuffer primaryTrack) {
        this.decodedBlocks.clear();
        if (!this.decodeThread.isInterrupted()) {
            short[] data = leadIn.samples;
            int end = leadIn.end;
            int channels = leadIn.channels;
            int start = leadIn.start;
            // format[0] copies of the buffer's slice are placed one beat apart.
            int repeats = this.config.format[0];
            double samplesPerBeat = (double) FileSuffixes.samplesPerBeat(this.config, this.sampleRate);
            int leadInLength = this.timing.leadIn;
            int totalLength = this.timing.bodyLength + leadInLength;
            short[] expanded = new short[totalLength * channels];
            // Each copy is clipped to one beat or the slice length, whichever is smaller: with
            // 24000.5 frames per beat and a 5000-frame slice, 5000 frames go to offsets leadIn,
            // leadIn + 24000 and leadIn + 48001, since each row's offset is truncated separately
            // and the fractions do not accumulate.
            int rowsPerBeat = (int) samplesPerBeat;
            int available = end - start;
            if (rowsPerBeat >= available) {
                rowsPerBeat = available;
            }
            for (int row = 0; row < repeats; row++) {
                System.arraycopy(data, start * channels, expanded, ((int) (leadInLength + row * samplesPerBeat)) * channels, rowsPerBeat * channels);
            }
            // splitIntoBlocks receives a frame count and drops a trailing partial block.
            splitIntoBlocks(expanded, totalLength, channels, this.decodedBlocks);
        }
        if (!this.decodeThread.isInterrupted()) {
            // Tiles backgroundTrack the same way but without the lead-in offset; it is kept as one
            // flat array because decodeFile reads it sample by sample.
            short[] data2 = backgroundTrack.samples;
            int end2 = backgroundTrack.end;
            int channels2 = backgroundTrack.channels;
            int start2 = backgroundTrack.start;
            int repeats2 = this.config.format[0];
            double samplesPerBeat2 = (double) FileSuffixes.samplesPerBeat(this.config, this.sampleRate);
            int totalSamples2 = this.timing.bodyLength * channels2;
            short[] expanded2 = new short[totalSamples2];
            int rowsPerBeat2 = (int) samplesPerBeat2;
            int available2 = end2 - start2;
            if (rowsPerBeat2 >= available2) {
                rowsPerBeat2 = available2;
            }
            for (int row2 = 0; row2 < repeats2; row2++) {
                System.arraycopy(data2, start2 * channels2, expanded2, ((int) (0 + row2 * samplesPerBeat2)) * channels2, rowsPerBeat2 * channels2);
            }
            this.backgroundSamples = expanded2;
            this.backgroundLength = totalSamples2;
        }
        if (!this.decodeThread.isInterrupted()) {
            // Tiles primaryTrack over the body length and cuts it into backgroundBlocks, the
            // blocks mixBackground later blends into the start of the decoded music.
            short[] data3 = primaryTrack.samples;
            int end3 = primaryTrack.end;
            int channels3 = primaryTrack.channels;
            int start3 = primaryTrack.start;
            int repeats3 = this.config.format[0];
            double samplesPerBeat3 = (double) FileSuffixes.samplesPerBeat(this.config, this.sampleRate);
            int bodyLength = this.timing.bodyLength;
            short[] expanded3 = new short[bodyLength * channels3];
            int rowsPerBeat3 = (int) samplesPerBeat3;
            int available3 = end3 - start3;
            if (rowsPerBeat3 >= available3) {
                rowsPerBeat3 = available3;
            }
            for (int row3 = 0; row3 < repeats3; row3++) {
                System.arraycopy(data3, start3 * channels3, expanded3, ((int) (0 + row3 * samplesPerBeat3)) * channels3, rowsPerBeat3 * channels3);
            }
            this.backgroundBlocks.clear();
            splitIntoBlocks(expanded3, bodyLength, channels3, this.backgroundBlocks);
        }
        // Set before the main decode, so playback can begin while decodeFile is still adding
        // blocks.
        this.blocksReady = true;
        if (!this.decodeThread.isInterrupted()) {
            String path = this.config.path;
            if (path != null && !path.equals("")) {
                boolean isEmptyPath = this.config.path.equals("@empty");
                boolean shouldDecode = true;
                // Reuse needs a path other than the two special ones, the same source kind and
                // cached config values, and a cache marked valid by a clean decode.
                if (!isEmptyPath && !this.config.path.equals("@buffers") && this.cacheValid
                        && this.config.isAsset == this.cachedFromAssets && this.config.path.equals(this.cachedPath)
                        && this.config.bpm == this.cachedTempo && this.config.tempoRatio == this.cachedRate
                        && this.config.mode == this.cachedMode && this.config.loop == this.cachedLoop) {
                    boolean fileChanged = false;
                    if (this.config.path.equals(this.cachedPath)) {
                        try {
                            File file = new File(this.config.path);
                            // A stored time of 0 means no file time was recorded (an asset or a
                            // missing file), so only a real file whose modification time changed
                            // forces a new decode; an exception while checking forces one as well.
                            if (this.cachedFileTime != 0L && file.lastModified() != this.cachedFileTime) {
                                fileChanged = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            fileChanged = true;
                        }
                    }
                    // the cached blocks are reused only if the previous decode ran to completion
                    if (!fileChanged && this.decodePercent + 1 >= this.progressScale) {
                        shouldDecode = false;
                    }
                }
                if (shouldDecode) {
                    // A fresh decode empties the three per-block lists and rewinds playback before
                    // recording the new cache key.
                    this.primaryBlocks.clear();
                    this.rawBlocks.clear();
                    this.mixedBlocks.clear();
                    this.currentBlock = 0;
                    this.eof = false;
                    this.cachedFromAssets = this.config.isAsset;
                    this.cachedPath = this.config.path;
                    this.cachedTempo = this.config.bpm;
                    this.cachedRate = this.config.tempoRatio;
                    this.cachedMode = this.config.mode;
                    this.cachedLoop = this.config.loop;
                    File file = new File(this.config.path);
                    if (!file.exists() || file.isDirectory()) {
                        this.cachedFileTime = 0L;
                    } else {
                        this.cachedFileTime = file.lastModified();
                    }
                    // cacheValid stays false until decodeFile ends cleanly, so an interrupted
                    // decode is not reused later.
                    this.cacheValid = false;
                    decodeFile(this.config.path, this.config.isAsset);
                } else {
                    // With reused blocks, eof is raised at once and message 20 reports full
                    // progress, using blockCounter from the earlier decode times frameSize as the
                    // sample position.
                    this.eof = true;
                    Handler handler = this.handler;
                    handler.sendMessage(handler.obtainMessage(20, new ProgressInfo(this.progressScale, this.blockCounter * this.frameSize)));
                }
            }
        }
    }

    /**
     * Builds rawBlocks first, then decodes into primaryBlocks through addBlock, then appends
     * trailing silence; a true second argument opens the name from the asset manager, false from
     * the file system. Any exception marks the decode failed with eof set, and unless the thread
     * was interrupted the result goes out as message 10.
     */
    private boolean decodeFile(String fileName, boolean shouldDecode) {
        boolean success;
        try {
            this.decodePercent = 0;
            if (this.notifyProgress) {
                Handler handler = this.handler;
                handler.sendMessage(handler.obtainMessage(20, new ProgressInfo(0, 0L)));
            }
            InputStream stream = null;
            boolean useTimePadding = fileName.equals("@empty");
            double timeMs;
            int resampleFactor;
            if (!useTimePadding) {
                long sizeOfFile;
                // "@buffers" decodes from the frequency, channels and frames held in the config,
                // with a size of 0 passed to getTimeAt.
                if (this.config.path.equals("@buffers")) {
                    PieceConfig source = this.config;
                    this.decoder = new PcmDecoder(source.frequency, source.channels, source.frames);
                    sizeOfFile = 0L;
                } else {
                    if (shouldDecode) {
                        stream = this.context.getAssets().open(fileName);
                        // For an asset, available() is taken as the byte size handed to getTimeAt.
                        sizeOfFile = (long) stream.available();
                    } else {
                        File sourceFile = new File(fileName);
                        sizeOfFile = sourceFile.length();
                        stream = new FileInputStream(sourceFile);
                    }
                    this.decoder = new Mp3Decoder(stream);
                }
                timeMs = this.decoder.getTimeAt(sizeOfFile);
                if (this.config.hasDelay) {
                    timeMs += this.config.delaySeconds * 1000.0d;
                }
                if (AppConfig.traceEnabled || this.useResampler) {
                    // The rate ratio is divided before the channel ratio is applied: 44100 Hz
                    // stereo into 22050 Hz stereo gives 2 * 2 / 2 = 2, and 48000 Hz stereo into
                    // 48000 Hz mono gives 1 * 2 / 1 = 2.
                    int frequency = this.decoder.getFrequency();
                    int channels = this.decoder.getChannels();
                    // Only whole downsampling factors exist; a source at or below the output rate
                    // passes through at 1.
                    resampleFactor = Math.max(1, frequency / this.sampleRate * channels / this.channelCount);
                } else {
                    resampleFactor = 1;
                }
            } else {
                timeMs = 0.0d;
                resampleFactor = 1;
            }
            PieceConfig pieceConfig = this.config;
            // The tempo ratio rescales the length: 60000 ms at 1.5 becomes 40000 ms. A positive
            // maxSeconds caps the result, and for "@empty", whose decoded time is 0, it sets the
            // length outright.
            double musicDuration = timeMs / pieceConfig.tempoRatio;
            double maxSeconds = pieceConfig.maxSeconds;
            if (maxSeconds > 0.0d) {
                double maxTimeMs = maxSeconds * 1000.0d;
                if (useTimePadding || maxTimeMs < musicDuration) {
                    musicDuration = maxTimeMs;
                }
            }
            double rate = this.sampleRate;
            long sampleCount = this.totalSamples = (long) (musicDuration * rate / 1000.0d);
            int blockSize = this.frameSize;
            // One block is dropped after truncation: 40000 ms at 44100 Hz is 1764000 frames, 1722
            // whole blocks of 1024, so 1721 music blocks and a trimmed totalSamples of 1762304.
            int musicBlocks = (int) (sampleCount / (long) blockSize - 1L);
            long trimmedSamples = this.totalSamples = musicBlocks * blockSize;
            if (pieceConfig.updatePieceLength) {
                PracticeView.pieceLengthMs = (long) (trimmedSamples * 1000.0d / rate);
            }
            // two beats of silence after the music
            int extraFrames = (int) ((long) (60.0d / pieceConfig.bpm * 2.0d * rate) / (long) blockSize);
            // At 120 bpm and 44100 Hz two beats are 44100 frames, 43 blocks of 1024, so
            // totalBlocks becomes 1721 + 43 = 1764.
            this.totalBlocks = musicBlocks + extraFrames;
            int samplesPerBlock = blockSize * this.channelCount;
            this.silenceBlock = new AudioFrame(new short[samplesPerBlock], 0L);
            this.silenceBlock.level = 0.0d;
            short[] outChunk = new short[samplesPerBlock];
            int backgroundIndex = 0;
            double sumOfAmplitudes = 0.0d;
            boolean hasAudibleSignal = true;
            // rawBlocks is filled before any addBlock call because addBlock pairs each new block
            // with the rawBlocks entry at the same index; the background is read cyclically,
            // wrapping at backgroundLength.
            for (int count = 0; count < musicBlocks && !this.decodeThread.isInterrupted(); count++) {
                // A buffer that turned out silent is reused for the next block, since the shared
                // silenceBlock was stored in its place.
                if (hasAudibleSignal) {
                    outChunk = new short[samplesPerBlock];
                }
                sumOfAmplitudes = 0.0d;
                hasAudibleSignal = false;
                for (int i = 0; i < samplesPerBlock; i++) {
                    int sample = this.backgroundSamples[backgroundIndex];
                    outChunk[i] = (short) sample;
                    if (sample < 0) {
                        sample = -sample;
                    }
                    if (sample > this.silenceThreshold) {
                        hasAudibleSignal = true;
                    }
                    sumOfAmplitudes += (double) sample;
                    backgroundIndex++;
                    if (backgroundIndex == this.backgroundLength) {
                        backgroundIndex = 0;
                    }
                }
                if (hasAudibleSignal) {
                    // Level is 20 * log10(mean absolute sample / 32767) + 100, truncated: a mean
                    // of 3277 gives about -20 + 100 = 80, and a mean below 1 gives 0.
                    int blockIntensity = (int) (sumOfAmplitudes / samplesPerBlock);
                    double blockLevel = blockIntensity != 0 ? (int) (Math.log10(blockIntensity / 32767.0d) * 20.0d + 100.0d) : 0.0d;
                    AudioFrame frame = new AudioFrame(outChunk, 0L);
                    frame.level = blockLevel;
                    this.rawBlocks.add(frame);
                } else {
                    this.rawBlocks.add(this.silenceBlock);
                }
            }
            // For 1721 blocks of 1024 at 120 bpm and 44100 Hz (22050 frames per beat) that is 79
            // whole beats, so loopEndIndex = 79 * 22050 / 1024 = 1701.
            int count2 = this.rawBlocks.size();
            int i2 = this.frameSize;
            double d = this.config.bpm;
            double rate2 = this.sampleRate;
            // last block index that ends on a whole beat
            this.loopEndIndex = (int) ((int) (count2 * i2 / (60.0d / d * rate2)) * 60.0d / d * rate2 / i2);
            // The trailing silence makes rawBlocks as long as totalBlocks.
            for (int i = 0; i < extraFrames; i++) {
                this.rawBlocks.add(this.silenceBlock);
            }
            pieceConfig = this.config;
            double leadBeats = pieceConfig.leadBeats;
            int mixWithTotal;
            // Number of leading blocks that receive backgroundBlocks: the lead beats converted to
            // blocks, with the beat halved when format[1] is 8 and quartered when it is 16. At 120
            // bpm, format[1] of 4 and 4 lead beats at 44100 Hz with 1024-frame blocks, this is 0.5
            // * 4 * 44100 / 1024 = 86.
            if (leadBeats > 0.0d) {
                double beatInterval = 60.0d / pieceConfig.bpm;
                int[] iArr = pieceConfig.format;
                if (iArr[1] == 8) {
                    beatInterval /= 2.0d;
                }
                mixWithTotal = (int) ((iArr[1] == 16 ? beatInterval / 4.0d : beatInterval) * leadBeats * this.sampleRate / this.frameSize);
            } else {
                mixWithTotal = 0;
            }
            if (!useTimePadding) {
                this.blockCounter = -1;
                if (AppConfig.traceEnabled || this.useResampler) {
                    this.backgroundGain = 1.0d;
                }
                boolean pitchShiftActive = false;
                // Samples go through soundTouch only when tempoRatio differs from 1; otherwise
                // each filled PCM block goes straight to addBlock.
                if (pieceConfig.tempoRatio != 1.0d) {
                    pitchShiftActive = true;
                }
                List<AudioFrame> stretchedBlocks = new ArrayList<>();
                float[] inputSamples = new float[samplesPerBlock];
                // floatBuffer takes up to two blocks per read from soundTouch; shortBuffer,
                // fillCount and sumAbs carry the partial block between splitSoundTouchOutput
                // calls, so they are reset for each piece.
                this.floatBuffer = new float[(samplesPerBlock + samplesPerBlock)];
                this.shortBuffer = new short[samplesPerBlock];
                this.fillCount = 0;
                this.sumAbs = 0.0d;
                this.soundTouch.b();
                // drain whatever is left from the previous piece
                while (this.soundTouch.b(this.floatBuffer, this.frameSize * 2) != 0) {
                }
                this.soundTouch.b(this.config.tempoRatio);
                short[] pcmBuffer = new short[samplesPerBlock];
                PieceConfig delayConfig = this.config;
                int blockFill;
                int mixOffset;
                // Silence for the configured delay runs through the same path as decoded audio, so
                // it is stretched and mixed like music. The count is in decoder samples: 0.5 s of
                // 44100 Hz stereo is 44100 samples, or 22050 after a resample factor of 2.
                if (delayConfig.hasDelay) {
                    double delaySamples = delayConfig.delaySeconds * this.decoder.getFrequency() * this.decoder.getChannels();
                    int delaySampleCount = (int) delaySamples;
                    if (AppConfig.traceEnabled || this.useResampler) {
                        delaySampleCount = (int) (delaySamples / resampleFactor);
                    }
                    blockFill = 0;
                    mixOffset = 0;
                    for (int i4 = 0; i4 < delaySampleCount && !this.decodeThread.isInterrupted(); i4++) {
                        pcmBuffer[blockFill] = 0;
                        if (pitchShiftActive) {
                            inputSamples[blockFill] = 0.0f;
                        }
                        if (++blockFill == samplesPerBlock) {
                            stretchedBlocks.clear();
                            if (pitchShiftActive) {
                                this.soundTouch.a(inputSamples, this.frameSize);
                                splitSoundTouchOutput(this.frameSize, stretchedBlocks, samplesPerBlock, false);
                            } else {
                                AudioFrame frame2 = new AudioFrame(pcmBuffer, 0L);
                                frame2.level = 0.0d;
                                stretchedBlocks.add(frame2);
                            }
                            int chunkCount = stretchedBlocks.size();
                            for (int c = 0; c < chunkCount; c++) {
                                this.blockCounter++;
                                AudioFrame frame3 = stretchedBlocks.get(c);
                                // While loop is set, the first mixWithTotal emitted blocks each
                                // get the next backgroundBlocks entry blended in, in order.
                                if (this.config.loop && this.blockCounter < mixWithTotal) {
                                    mixBackground(frame3, this.backgroundBlocks.get(mixOffset));
                                    mixOffset++;
                                }
                                addBlock(frame3);
                            }
                            // A new array is needed because the filled one now belongs to a stored
                            // AudioFrame.
                            pcmBuffer = new short[samplesPerBlock];
                            blockFill = 0;
                        }
                    }
                } else {
                    blockFill = 0;
                    mixOffset = 0;
                }
                boolean finishDecoding = false;
                int lastProgress = 0;
                // Ends when the decoder runs dry, the thread is interrupted, or addBlock reports
                // musicBlocks stored blocks, so stretched output beyond the planned length is
                // discarded.
                while (this.decoder.hasNext() && !finishDecoding && !this.decodeThread.isInterrupted()) {
                    short[] readSamples = this.decoder.readSamples();
                    int remaining = readSamples.length;
                    if (AppConfig.traceEnabled || this.useResampler) {
                        readSamples = FileSuffixes.resample(readSamples, remaining, resampleFactor);
                        remaining = readSamples.length;
                    }
                    for (int i6 = 0; i6 < remaining; i6++) {
                        short adjustedSample = readSamples[i6];
                        // When pitch is not 1 the sample is scaled by it, clamped, and combined
                        // with an equal copy of itself as a + b - a * b / 32767 (plus when both
                        // are negative): 10000 at pitch 1.2 gives 12000, then 24000 - 4394.6 =
                        // 19605 after truncation.
                        double pitch = this.config.pitch;
                        if (pitch != 1.0d) {
                            double sampleValue = adjustedSample;
                            double pitchedLeft = Defaults.clampToShort(pitch * sampleValue);
                            double pitchedRight = Defaults.clampToShort(sampleValue * this.config.pitch);
                            double sampleSum = pitchedLeft + pitchedRight;
                            double crossTerm = pitchedLeft * pitchedRight / 32767.0d;
                            adjustedSample = (short) (int) Defaults.clampToShort(pitchedLeft < 0.0d && pitchedRight < 0.0d ? sampleSum + crossTerm : sampleSum - crossTerm);
                        }
                        pcmBuffer[blockFill] = adjustedSample;
                        if (pitchShiftActive) {
                            // Samples for soundTouch are scaled into the -1..1 float range.
                            inputSamples[blockFill] = adjustedSample / 32767.0f;
                        }
                        blockFill++;
                        sumOfAmplitudes += adjustedSample >= 0 ? (double) adjustedSample : -adjustedSample;
                        if (blockFill != samplesPerBlock) {
                            continue;
                        }
                        // mixedBlockLength holds the level from the same formula as rawBlocks and
                        // is used only for blocks that bypass soundTouch.
                        int blockIntensity2 = (int) (sumOfAmplitudes / samplesPerBlock);
                        double mixedBlockLength = blockIntensity2 != 0 ? (int) (Math.log10(blockIntensity2 / 32767.0d) * 20.0d + 100.0d) : 0.0d;
                        stretchedBlocks.clear();
                        if (pitchShiftActive) {
                            // One input block may yield zero, one or several stretched blocks, so
                            // emission loops over whatever splitSoundTouchOutput collected.
                            this.soundTouch.a(inputSamples, this.frameSize);
                            splitSoundTouchOutput(this.frameSize, stretchedBlocks, samplesPerBlock, false);
                        } else {
                            AudioFrame frame4 = new AudioFrame(pcmBuffer, 0L);
                            frame4.level = mixedBlockLength;
                            stretchedBlocks.add(frame4);
                        }
                        int chunkCount2 = stretchedBlocks.size();
                        for (int c2 = 0; c2 < chunkCount2; c2++) {
                            this.blockCounter++;
                            AudioFrame frame5 = stretchedBlocks.get(c2);
                            if (this.config.loop && this.blockCounter < mixWithTotal) {
                                mixBackground(frame5, this.backgroundBlocks.get(mixOffset));
                                mixOffset++;
                            }
                            if (this.notifyProgress) {
                                this.decodePercent = 0;
                                int decodePercent2 = this.blockCounter;
                                // 860 of 1721 music blocks with progressScale 100 gives 49;
                                // message 20 goes out only when this value changes.
                                if (decodePercent2 > 0 && musicBlocks > 0) {
                                    this.decodePercent = (int) ((double) decodePercent2 / musicBlocks * this.progressScale);
                                }
                                int progressStep = this.decodePercent;
                                if (progressStep != lastProgress) {
                                    Handler handler2 = this.handler;
                                    handler2.sendMessage(handler2.obtainMessage(20, new ProgressInfo(progressStep, decodePercent2 * this.frameSize)));
                                }
                                lastProgress = this.decodePercent;
                            }
                            // addBlock returns the stored count, and reaching musicBlocks ends the
                            // decode.
                            if (addBlock(frame5) == musicBlocks) {
                                finishDecoding = true;
                                break;
                            }
                        }
                        if (finishDecoding) {
                            blockFill = 0;
                            sumOfAmplitudes = 0.0d;
                            break;
                        }
                        pcmBuffer = new short[samplesPerBlock];
                        sumOfAmplitudes = 0.0d;
                        blockFill = 0;
                    }
                }
                // If the decoder ran dry first, soundTouch is finished with b() and its remainder,
                // including a final zero-padded partial block, is emitted the same way.
                if (!finishDecoding && !this.decodeThread.isInterrupted() && pitchShiftActive) {
                    stretchedBlocks.clear();
                    this.soundTouch.b();
                    splitSoundTouchOutput(this.frameSize, stretchedBlocks, samplesPerBlock, true);
                    int chunkCount3 = stretchedBlocks.size();
                    for (int c3 = 0; c3 < chunkCount3; c3++) {
                        this.blockCounter++;
                        AudioFrame frame6 = stretchedBlocks.get(c3);
                        if (!this.config.loop && this.blockCounter < mixWithTotal) {
                            mixBackground(frame6, this.backgroundBlocks.get(mixOffset));
                            mixOffset++;
                        }
                        if (this.notifyProgress) {
                            this.decodePercent = 0;
                            int decodePercent3 = this.blockCounter;
                            if (decodePercent3 > 0 && musicBlocks > 0) {
                                this.decodePercent = (int) ((double) decodePercent3 / musicBlocks * this.progressScale);
                            }
                            int progressStep2 = this.decodePercent;
                            if (progressStep2 != lastProgress) {
                                Handler handler3 = this.handler;
                                handler3.sendMessage(handler3.obtainMessage(20, new ProgressInfo(progressStep2, this.frameSize * decodePercent3)));
                            }
                            lastProgress = this.decodePercent;
                        }
                        if (addBlock(frame6) == musicBlocks) {
                            finishDecoding = true;
                            break;
                        }
                    }
                }
                this.decoder.close();
                if (stream != null) {
                    stream.close();
                }
                this.eof = true;
                String temp = "The length of mp3 is not expected: " + String.valueOf(this.primaryBlocks.size() * this.frameSize);
                if (finishDecoding) {
                    temp = "Check m_BackgroundMusicTotalSampleCount: " + String.valueOf(this.primaryBlocks.size() * this.frameSize);
                }
                temp.toString();
                // Trailing silence extends primaryBlocks and mixedBlocks by the two beats planned
                // after the music.
                for (int i = 0; i < extraFrames; i++) {
                    addBlock(this.silenceBlock);
                }
            } else {
                // "@empty" stores the first mixWithTotal backgroundBlocks unchanged, then silence
                // up to totalBlocks, with no decoder involved.
                int fillIndex;
                for (fillIndex = 0; fillIndex < mixWithTotal; fillIndex++) {
                    addBlock(this.backgroundBlocks.get(fillIndex));
                }
                for (; fillIndex < this.totalBlocks; fillIndex++) {
                    addBlock(this.silenceBlock);
                }
                String temp2 = String.valueOf(this.primaryBlocks.size() * this.frameSize);
                this.eof = true;
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            this.decodeFailed = true;
            this.eof = true;
            success = false;
        }
        boolean reachedEOF;
        // The cache counts as valid only when the decode was neither interrupted nor failed.
        if (this.decodeThread.isInterrupted() || this.decodeFailed) {
            reachedEOF = false;
        } else {
            reachedEOF = true;
        }
        this.cacheValid = reachedEOF;
        // An interrupted decode sends no completion message.
        if (!this.decodeThread.isInterrupted()) {
            Handler handler4 = this.handler;
            handler4.sendMessage(handler4.obtainMessage(10, new Boolean(success)));
        }
        return success;
    }

    /**
     * Pairs the block with rawBlocks at index primaryBlocks.size(), so rawBlocks must already hold
     * an entry there. If either side is the shared silenceBlock the other side is stored in
     * mixedBlocks as the same object; otherwise a copy of the block is blended with the background
     * scaled by backgroundGain. Returns the new primaryBlocks size.
     */
    public synchronized int addBlock(AudioFrame block) {
        int mixIndex = this.primaryBlocks.size();
        AudioFrame background = this.rawBlocks.get(mixIndex);
        if (background == this.silenceBlock) {
            this.mixedBlocks.add(block);
        } else if (block == this.silenceBlock) {
            this.mixedBlocks.add(background);
        } else {
            short[] mixedSamples = new short[block.samples.length];
            System.arraycopy(block.samples, 0, mixedSamples, 0, mixedSamples.length);
            AudioFrame blended = new AudioFrame(mixedSamples, block.timestamp);
            int j = 0;
            while (j < background.samples.length) {
                short primary = blended.samples[j];
                // Blend example: primary 16000 with background 20000 at gain 0.4 (8000) gives
                // 24000 - 16000 * 8000 / 32767, about 20093; both negative gives about -20093, so
                // the blend mirrors for negative pairs.
                int backgroundSample = (int) (background.samples[j] * this.backgroundGain);
                int combined = primary + backgroundSample;
                double interaction = primary * backgroundSample / 32767.0d;
                blended.samples[j] = (short) (int) (primary < 0 && backgroundSample < 0 ? combined + interaction : combined - interaction);
                j++;
            }
            // The stored level is the sum of the two blocks' levels.
            blended.level = block.level + background.level;
            this.mixedBlocks.add(blended);
        }
        this.primaryBlocks.add(block);
        return this.primaryBlocks.size();
    }

    /**
     * In buffered mode rawBlocks is read with no range check; otherwise an index outside
     * activeBlocks returns silenceBlock, which is null before the first decodeFile call, so
     * callers test for null.
     */
    public synchronized AudioFrame getBlock(int blockIndex) {
        if (this.bufferedMode) {
            return this.rawBlocks.get(blockIndex);
        }
        if (blockIndex >= 0 && blockIndex < this.activeBlocks.size()) {
            return this.activeBlocks.get(blockIndex);
        }
        return this.silenceBlock;
    }

    /**
     * Synchronized so the swap cannot land in the middle of getBlock or addBlock; since both lists
     * are aligned, switching mid-play changes only which version of the next block is written.
     */
    public synchronized boolean setMixed(boolean enabled) {
        this.mixed = enabled;
        this.activeBlocks = this.mixed ? this.mixedBlocks : this.primaryBlocks;
        return this.mixed;
    }

    /**
     * Converts seconds to a block index: 10 s at 44100 Hz with 1024-frame blocks is 430, and
     * currentBlock becomes 429, clamped at 0, because streamAudio increments before each write in
     * its loop. The immediate form accepts any index and lets the streaming loop wait for it; the
     * other refuses indices not yet in primaryBlocks. Resetting lastPosition lets reportPosition
     * send a smaller position after a backward seek.
     */
    public boolean seekTo(double position, boolean immediate) {
        int target = (int) ((position * ((double) this.sampleRate)) / ((double) this.frameSize));
        if (immediate) {
            this.currentBlock = target - 1;
            if (this.currentBlock < 0) {
                this.currentBlock = 0;
            }
            this.lastPosition = 0.0d;
            return true;
        } else if (target >= this.primaryBlocks.size()) {
            return false;
        } else {
            this.currentBlock = target - 1;
            if (this.currentBlock < 0) {
                this.currentBlock = 0;
            }
            this.lastPosition = 0.0d;
            return true;
        }
    }

    /**
     * Does nothing when all three values match; otherwise stops and releases the current track
     * before configure builds a new one.
     */
    public void reconfigure(int sampleRate, int channelCount, int frameSize) {
        if (!(sampleRate == this.sampleRate && channelCount == this.channelCount && frameSize == this.frameSize)) {
            stopTrack();
            if (this.audioTrack != null) {
                this.audioTrack.release();
            }
            configure(sampleRate, channelCount, frameSize);
        }
    }

    /**
     * Starts the position timer, firing every 20 ms on the Timer thread, and the playback thread,
     * then returns at once. The pre-roll is startLeadMs minus the lead-in duration: 22050 lead-in
     * frames at 44100 Hz are 500 ms, so the thread sleeps 500 ms after starting the track, and a
     * negative result means no sleep.
     */
    public boolean play() {
        if (this.config == null || this.timing == null) {
            return false;
        }
        // Cleared here so reportPosition sends not-ready positions until streamAudio has written
        // its first block.
        this.playingNow = false;
        if (this.trackProgress) {
            this.progressTimer = new Timer();
            this.progressTimer.schedule(new TimerTask() {
                public void run() {
                    AudioPlayer.this.reportPosition();
                }
            }, 0L, 20L);
        }
        final int i = this.startLeadMs - ((this.timing.leadIn * 1000) / this.sampleRate);
        this.running = true;
        this.playThread = new Thread(new Runnable() {
            public void run() {
                AudioPlayer.this.runPlayback(i);
            }
        });
        this.playThread.start();
        return true;
    }

    /**
     * In both branches the position ends at block 0: directly when nothing plays, or through
     * seekPending, which the write loops honour once they see running cleared. pause does not wait
     * for the thread to finish.
     */
    public void pause() {
        if (this.running) {
            this.seekPending = true;
        } else {
            this.currentBlock = 0;
            this.seekPending = false;
        }
        this.running = false;
    }

    /**
     * Waits for blocksReady, then, unless stopped, at eof or failed, for the block at currentBlock
     * to be decoded before starting the track. The blocksReady wait does not look at running. A
     * caught exception is sent as message 12 with its text; after a return or a caught exception
     * the timer is cancelled and the track stopped and flushed.
     */
    void runPlayback(int prerollIntervalMs) {
        try {
            while (!this.blocksReady) {
                Thread.sleep(10L);
            }
            while (this.running && this.currentBlock >= this.activeBlocks.size()) {
                Thread.sleep(10L);
                if (this.eof || this.decodeFailed) {
                    break;
                }
            }
            this.audioTrack.play();
            if (prerollIntervalMs > 0) {
                Thread.sleep((long) prerollIntervalMs);
            }
            if (this.running && !this.decodeFailed) {
                streamAudio();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.handler.sendMessage(this.handler.obtainMessage(12, e.getLocalizedMessage()));
        }
        if (this.trackProgress) {
            this.progressTimer.cancel();
        }
        stopTrack();
        if (this.audioTrack != null) {
            this.audioTrack.flush();
        }
    }

    /**
     * Unlike runPlayback it does not wait for the first music block; when loop is set it plays the
     * lead-in blocks before streaming from currentBlock.
     */
    void runPlaybackWithLeadIn(int prerollIntervalMs) {
        try {
            while (!this.blocksReady) {
                Thread.sleep(10L);
            }
            this.audioTrack.play();
            if (prerollIntervalMs > 0) {
                Thread.sleep((long) prerollIntervalMs);
            }
            if (this.running && this.config.loop) {
                playLeadIn();
            }
            if (this.running && !this.decodeFailed) {
                streamAudio();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.handler.sendMessage(this.handler.obtainMessage(12, e.getLocalizedMessage()));
        }
        if (this.trackProgress) {
            this.progressTimer.cancel();
        }
        stopTrack();
        if (this.audioTrack != null) {
            this.audioTrack.flush();
        }
    }

    /**
     * Writes decodedBlocks from index 0 after sending message 11 with the start time; the count is
     * the expanded lead-in length in blocks, e.g. (22050 + 88200) / 1024 = 107. Stops early when
     * running is cleared or a block is missing.
     */
    private void playLeadIn() throws InterruptedException {
        long lastWriteMs = System.currentTimeMillis();
        Timing leadInTiming = this.timing;
        int leadInBlocks = (leadInTiming.leadIn + leadInTiming.bodyLength) / this.frameSize;
        Handler handler = this.handler;
        handler.sendMessage(handler.obtainMessage(11, new Long(lastWriteMs)));
        this.writeIndex = 0;
        while (this.writeIndex < leadInBlocks && this.running) {
            int index = this.writeIndex;
            AudioFrame block;
            synchronized (this) {
                if (index >= 0 && index < this.decodedBlocks.size()) {
                    block = this.decodedBlocks.get(index);
                } else {
                    block = null;
                }
            }
            if (block == null) {
                break;
            }
            this.audioTrack.write(block.samples, 0, block.samples.length);
            long now = System.currentTimeMillis();
            long elapsed = now - lastWriteMs;
            // Sleeps the rest of bufferPeriodMs measured from the previous write: 5 ms since then
            // with an 85 ms period sleeps 80 ms, and a slower iteration does not sleep.
            if (elapsed < this.bufferPeriodMs) {
                Thread.sleep(this.bufferPeriodMs - elapsed);
            }
            this.writeIndex++;
            lastWriteMs = now;
        }
        if (this.seekPending) {
            this.currentBlock = 0;
            this.seekPending = false;
        }
    }

    /**
     * Writes from currentBlock onward, one block per period, until stopped, past endBlock under
     * stopAtEnd, or out of data at eof. The position base is reset after every write so
     * reportPosition extrapolates only within the current block. Ending by data or stopAtEnd
     * rewinds to 0 and sends full progress as message 3 plus message 12 with null; clearing
     * running does not, unless an earlier wait had already hit eof.
     */
    private void streamAudio() throws InterruptedException {
        double rate = this.sampleRate;
        AudioFrame firstBlock = getBlock(this.currentBlock);
        if (firstBlock != null) {
            this.audioTrack.write(firstBlock.samples, 0, firstBlock.samples.length);
        }
        long playbackStartMs;
        synchronized (this) {
            playbackStartMs = System.currentTimeMillis();
            this.lastTickMs = playbackStartMs;
            this.startMs = playbackStartMs;
            this.elapsedMs = 0L;
            // Block 430 of 1024 frames at 44100 Hz gives a base of about 9.98 s.
            this.positionBaseSec = this.currentBlock * this.frameSize / rate;
        }
        boolean normalCompletion = true;
        this.playingNow = true;
        this.handler.sendMessage(this.handler.obtainMessage(6, new Long(playbackStartMs)));
        if (this.trackProgress) {
            synchronized (this) {
                this.lastTickMs = System.currentTimeMillis();
                this.startMs = this.lastTickMs;
                this.elapsedMs = 0L;
                this.positionBaseSec = this.currentBlock * this.frameSize / rate;
            }
        }
        int lastReportedProgress;
        if (this.reportBlocks) {
            // Block progress is currentBlock over totalBlocks on the progressMax scale, sent as
            // message 3 only when it changes.
            lastReportedProgress = (int) ((double) this.currentBlock / this.totalBlocks * this.progressMax);
            if (lastReportedProgress != 0) {
                this.handler.sendMessage(this.handler.obtainMessage(3, new ProgressInfo(lastReportedProgress, this.currentBlock * this.frameSize)));
            }
        } else {
            lastReportedProgress = 0;
        }
        long lastSleepMs = System.currentTimeMillis();
        boolean dataExhausted = false;
        while (true) {
            if (!this.running) {
                normalCompletion = dataExhausted;
                break;
            }
            this.currentBlock++;
            if (!this.bufferedMode) {
                if (this.stopAtEnd && this.currentBlock >= this.endBlock) {
                    break;
                }
                // wait until the decoder has produced the next block
                while (this.currentBlock >= this.activeBlocks.size()) {
                    if (this.eof || this.decodeFailed) {
                        dataExhausted = true;
                        break;
                    }
                    Thread.sleep(10L);
                }
                // primaryBlocks and activeBlocks grow together through addBlock, so this end test
                // holds for either list.
                if ((this.eof || this.decodeFailed) && this.currentBlock >= this.primaryBlocks.size()) {
                    break;
                }
            } else if (this.currentBlock >= this.loopEndIndex) {
                this.currentBlock = 0;
            }
            AudioFrame block = getBlock(this.currentBlock);
            if (block != null) {
                this.audioTrack.write(block.samples, 0, block.samples.length);
            }
            if (this.trackProgress) {
                synchronized (this) {
                    this.lastTickMs = System.currentTimeMillis();
                    this.startMs = this.lastTickMs;
                    this.elapsedMs = 0L;
                    this.positionBaseSec = this.currentBlock * this.frameSize / rate;
                }
            }
            if (this.reportBlocks) {
                int percent2 = 0;
                if (this.currentBlock > 0 && this.totalBlocks > 0) {
                    percent2 = (int) ((double) this.currentBlock / this.totalBlocks * this.progressMax);
                }
                if (percent2 != lastReportedProgress) {
                    this.handler.sendMessage(this.handler.obtainMessage(3, new ProgressInfo(percent2, this.currentBlock * this.frameSize)));
                }
                lastReportedProgress = percent2;
            }
            long sleepStartMs = System.currentTimeMillis();
            long elapsedSleep = sleepStartMs - lastSleepMs;
            // Clamped at 0 so a wall clock stepping backwards cannot produce a sleep longer than
            // one period.
            if (elapsedSleep < 0L) {
                elapsedSleep = 0L;
            }
            if (elapsedSleep < this.bufferPeriodMs) {
                Thread.sleep(this.bufferPeriodMs - elapsedSleep);
            }
            lastSleepMs = sleepStartMs;
        }
        String.valueOf(normalCompletion);
        if (this.seekPending) {
            this.currentBlock = 0;
            this.seekPending = false;
        }
        if (normalCompletion) {
            this.currentBlock = 0;
            this.handler.sendMessage(this.handler.obtainMessage(3, new ProgressInfo(this.progressMax, this.totalBlocks * this.frameSize)));
            this.handler.sendMessage(this.handler.obtainMessage(12, null));
        }
    }

    /**
     * Clears running and joins; the write loops see the flag between blocks, but a thread still
     * waiting for blocksReady keeps waiting until renderBlocks sets it.
     */
    public void stopPlayThread() {
        if (this.playThread != null && this.playThread.isAlive()) {
            try {
                this.running = false;
                this.playThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Interrupts and joins the decode thread first so no more blocks are added, then stops
     * playback, stops and releases the track and cancels the timer before a() is called on
     * soundTouch.
     */
    public void release() {
        if (this.decodeThread != null) {
            try {
                this.decodeThread.interrupt();
                this.decodeThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stopPlayThread();
        stopTrack();
        if (this.audioTrack != null) {
            this.audioTrack.release();
        }
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
        }
        this.soundTouch.a();
    }

    /**
     * Stops only a track whose state is 1, the platform's initialized state; if stop throws, the
     * reference is dropped so later null checks skip the track.
     */
    private void stopTrack() {
        if (this.audioTrack != null && this.audioTrack.getState() == 1) {
            try {
                this.audioTrack.stop();
            } catch (Exception e) {
                this.audioTrack = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Called every 20 ms from the Timer thread and synchronized against streamAudio's updates.
     * Position is positionBaseSec plus the time since the last reset: a 9.98 s base and 40 ms
     * later gives 10.02 s. While playing, message 19 is sent only for a position beyond
     * lastPosition, stamped startMs + elapsedMs; otherwise one is sent every tick marked not ready
     * with a 0 stamp.
     */
    void reportPosition() {
        synchronized (this) {
            boolean isReady = this.playingNow && this.running;
            long currentMs = System.currentTimeMillis();
            this.elapsedMs += currentMs - this.lastTickMs;
            double positionSeconds = (((double) this.elapsedMs) / 1000.0d) + this.positionBaseSec;
            this.lastTickMs = currentMs;
            if (isReady) {
                if (positionSeconds > this.lastPosition) {
                    Handler handler = this.handler;
                    handler.sendMessage(handler.obtainMessage(19, new ProgressInfo(isReady, positionSeconds, this.startMs + this.elapsedMs)));
                    this.lastPosition = positionSeconds;
                }
            } else {
                Handler handler2 = this.handler;
                handler2.sendMessage(handler2.obtainMessage(19, new ProgressInfo(isReady, positionSeconds, 0L)));
            }
        }
    }

    /**
     * totalBlocksToRead counts frames, not blocks, and is multiplied by channelCount to get
     * samples. Each stored frame takes ownership of its filled chunk; a trailing partial block is
     * dropped, e.g. 100000 frames at 1024 per block give 97 blocks and lose 672 frames.
     * Interruption is checked after every sample.
     */
    private void splitIntoBlocks(short[] rawSamples, int totalBlocksToRead, int channelCount, List<AudioFrame> outputBlocks) {
        int samplesPerBlock = this.frameSize * channelCount;
        short[] chunk = new short[samplesPerBlock];
        double sumOfAmplitudes = 0.0d;
        int totalSamplesToRead = totalBlocksToRead * channelCount;
        int writeIndex2 = 0;
        for (int i = 0; i < totalSamplesToRead; i++) {
            int sample = rawSamples[i];
            chunk[writeIndex2] = (short) sample;
            writeIndex2++;
            if (sample < 0) {
                sample = -sample;
            }
            double sumOfAmplitudes2 = sumOfAmplitudes + ((double) sample);
            if (writeIndex2 == samplesPerBlock) {
                int blockIntensity = (int) (sumOfAmplitudes2 / ((double) samplesPerBlock));
                double blockLevel = 0.0d;
                if (blockIntensity != 0) {
                    blockLevel = (double) ((int) ((Math.log10(((double) blockIntensity) / 32767.0d) * 20.0d) + 100.0d));
                }
                AudioFrame frame = new AudioFrame(chunk, 0L);
                frame.level = blockLevel;
                outputBlocks.add(frame);
                chunk = new short[samplesPerBlock];
                writeIndex2 = 0;
                sumOfAmplitudes = 0.0d;
            } else {
                sumOfAmplitudes = sumOfAmplitudes2;
            }
            if (this.decodeThread.isInterrupted()) {
                return;
            }
        }
    }

    /**
     * Reads from soundTouch.b until it returns 0, treating the return value as a per-channel count
     * multiplied by channelCount. Floats are scaled by 32767 to shorts and gathered into
     * shortBuffer; full blocks are stored with the usual level, and a partial one stays in the
     * fields for the next call.
     */
    private void splitSoundTouchOutput(int availableSamplesPerChannel, List<AudioFrame> outputBlocks, int samplesPerBlock, boolean flushRemainder) {
        int availableValues;
        double blockLevel;
        do {
            availableValues = this.soundTouch.b(this.floatBuffer, availableSamplesPerChannel * 2);
            int totalValues = this.channelCount * availableValues;
            for (int i = 0; i < totalValues; i++) {
                int sampleValue = (short) (this.floatBuffer[i] * 32767.0f);
                double d = this.sumAbs;
                this.sumAbs = d + ((double) (sampleValue >= 0 ? sampleValue : -sampleValue));
                this.shortBuffer[this.fillCount] = (short) sampleValue;
                this.fillCount++;
                if (this.fillCount == samplesPerBlock) {
                    int blockIntensity = (int) (this.sumAbs / ((double) samplesPerBlock));
                    double blockLevel2 = 0.0d;
                    if (blockIntensity != 0) {
                        blockLevel2 = (double) ((int) ((Math.log10(((double) blockIntensity) / 32767.0d) * 20.0d) + 100.0d));
                    }
                    AudioFrame frame = new AudioFrame(this.shortBuffer, 0L);
                    frame.level = blockLevel2;
                    outputBlocks.add(frame);
                    this.shortBuffer = new short[samplesPerBlock];
                    this.fillCount = 0;
                    this.sumAbs = 0.0d;
                }
            }
        } while (availableValues != 0);
        // With flushRemainder the partial block is stored as well, zero-padded because shortBuffer
        // starts as a fresh zeroed array.
        if (flushRemainder && this.fillCount > 0) {
            int blockIntensity2 = (int) (this.sumAbs / ((double) samplesPerBlock));
            if (blockIntensity2 != 0) {
                blockLevel = (double) ((int) ((Math.log10(((double) blockIntensity2) / 32767.0d) * 20.0d) + 100.0d));
            } else {
                blockLevel = 0.0d;
            }
            AudioFrame frame2 = new AudioFrame(this.shortBuffer, 0L);
            frame2.level = blockLevel;
            outputBlocks.add(frame2);
            this.shortBuffer = new short[samplesPerBlock];
            this.fillCount = 0;
            this.sumAbs = 0.0d;
        }
    }

    /**
     * In-place form of addBlock's blend, applied to blocks before they are stored; it walks the
     * target's length, so the background block must be at least as long.
     */
    private void mixBackground(AudioFrame targetBlock, AudioFrame backgroundBlock) {
        int i = 0;
        while (i < targetBlock.samples.length) {
            short originalSample = targetBlock.samples[i];
            int backgroundSample = (int) (backgroundBlock.samples[i] * this.backgroundGain);
            int combined = originalSample + backgroundSample;
            double interaction = originalSample * backgroundSample / 32767.0d;
            targetBlock.samples[i] = (short) (int) (originalSample < 0 && backgroundSample < 0 ? combined + interaction : combined - interaction);
            i++;
        }
    }
}
