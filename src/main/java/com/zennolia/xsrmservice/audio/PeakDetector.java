/*
 * Worker thread that drains AudioFrames from a queue, applies gain, clips each sample to ±32760
 * and packs the samples into 2048-sample AudioBlocks. In normal mode the recent blocks are scanned
 * twice. A hop-spaced FFT feeds spectralFlux and detectPeak, which write strengths into
 * peakLevels, and a rectified filter chain drives a rise/fall state machine that adds positions to
 * peakPositions. Blocks leaving the cache go to resultHandler as what 0, and after the end frame
 * the remaining blocks and a what 2 follow. Offline mode only assembles and forwards.
 */
package com.zennolia.xsrmservice.audio;

import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.zennolia.xsrmservice.AppConfig;
import com.zennolia.xsrmservice.AudioConfig;
import com.zennolia.xsrmservice.FrameListener;
import com.zennolia.xsrmservice.fft.FourierTransform;
import com.zennolia.xsrmservice.filter.DoubleSlidingFilter;
import com.zennolia.xsrmservice.filter.IntSlidingFilter;
import com.zennolia.xsrmservice.score.AudioFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PeakDetector extends Thread implements FrameListener {

    // ================== 配置参数 ==================
    private Handler resultHandler = null;
    /**
     * enqueue fills this from any thread, and run drains it in arrival order.
     */
    private BlockingQueue<AudioFrame> inputQueue = new LinkedBlockingQueue<>();
    /**
     * Volatile because requestStop and run execute on different threads.
     */
    private volatile boolean stopped = false;
    /**
     * Set by finish or setEndFrame; run stops after handling the frame that is the same object as
     * lastMessage.
     */
    private boolean finishing = false;
    private int sampleRate = 48000;
    private long frameCount = 0;
    private long baseTime = 0;
    /**
     * Milliseconds added to the regenerated timestamp for each received frame; setSampleRate
     * recomputes it from the block size and rate.
     */
    private double blockDuration = AudioConfig.blockSize * 500. / 48000.0;
    private int writePos = 0;
    private AudioBlock currentBlock = null;
    /**
     * Cache of blocks, oldest first, capped at three by processFrame. Index arithmetic on it
     * relies on consecutive blockIndex values.
     */
    private LinkedList<AudioBlock> blocks = new LinkedList<>();
    /**
     * This detector's own block numbering: AudioBlock's shared counter interleaves when two
     * detectors run at once (a finishing take beside the next one), which broke the arithmetic.
     */
    private long lastBlockIndex = -1;
    private long blockCounter = 0;
    private long blockTimeBase = 0;
    /**
     * Milliseconds spanned by 2048 samples, which is 2.048e6 / sampleRate, giving 42.666… at 48
     * kHz.
     */
    private double blockInterval = 42.666666666666664;

    /**
     * Length of the range and drop filters and the minimum plateauCount for state changes, which
     * is sampleRate / 100 samples.
     */
    private int peakWindow = 480;

    /**
     * Static, so setSampleRate on any instance changes the FFT hop for every instance.
     */
    private static int hopLength = 480;// 1/100 s at 48 kHz

    public static int frameSpan = 1920;// 40 ms at 48 kHz

    // 连续峰值过滤器
    private IntSlidingFilter levelFilter = new IntSlidingFilter(480);
    private IntSlidingFilter rangeFilter = new IntSlidingFilter(peakWindow);
    private IntSlidingFilter dropFilter = new IntSlidingFilter(peakWindow);

    // 峰值状态追踪
    private int peakState = 0; // 0=none, 1=rising, 2=falling
    /**
     * Counts envelope outputs since the last zero level; falls and confirmations need at least
     * peakWindow of them.
     */
    private int plateauCount = 0;
    private int lastLevel = 0;
    private int maxLevel = 0;
    /**
     * Holds the blockIndex of the block that was current when the highest rising level was seen,
     * not a clock time.
     */
    private long peakTime = 0;
    private int peakSample = 0;

    // ================== FFT接口相关 ==================
    // FFT锚点，标志上一次FFT位置
    private long anchorId = -1;
    private int anchorOffset = -1;

    /**
     * Highest FFT bin fed to spectralFlux; it depends on windowSeconds and the rate.
     */
    private int maxBin = 0;

    private double[] hannWindow = new double[2048];
    private double[] fftBuffer = new double[4098];
    private double[] scratch = new double[4098];
    /**
     * Holds the previous window's bin magnitudes, which spectralFlux overwrites in place, so
     * windows must be analysed in time order.
     */
    private double[] prevMagnitude = new double[2048];
    private double prevTime = 0.0;
    private int[] bitReverse = new int[100];
    private double[] fftWork = new double[81920];

    /**
     * Smooths the frame-to-frame change of the spectral novelty value over five pushes before
     * detectPeak judges it.
     */
    DoubleSlidingFilter levelTracker = new DoubleSlidingFilter(5);

    // ================== 输出参数 ==================
    private int threshold = 100;       // 激活阈值
    private int phase = 0;             // 当前状态
    private int prevLevel = 0;

    private short peakValue = 0;
    private long peakId = -1;
    private int peakPos = 0;
    private AudioBlock peakBlock = null;
    private int peakIndex = -1;
    /**
     * Up to three recent confirmed peak strengths whose average sets the adaptive peakThreshold.
     */
    private LinkedList<Short> recentPeaks = new LinkedList<>();
    private long peakSum = 0;

    /**
     * Initial values scaled from audio.AudioConfig.ratio. detectPeak later replaces peakThreshold
     * adaptively, and updateThresholds restores all three.
     */
    private double peakThreshold = com.zennolia.xsrmservice.audio.AudioConfig.ratio * 100;
    private double riseThreshold = com.zennolia.xsrmservice.audio.AudioConfig.ratio * 1000;
    private double dropThreshold = riseThreshold/2;

    private List<AudioFrame> recordedMessages = new ArrayList<>();

    /**
     * Volatile so setGain from another thread takes effect on the next sample.
     */
    private volatile double gain = 1.0;
    private boolean offline = false;
    private double windowSeconds;
    private boolean paused = false;

    /**
     * 单峰检测，达到阈值的条件为：
     * 1、相邻1/100秒内无更大峰值;
     * 2、对于相邻1/100秒的较大峰值，按照2致这一级的过滤条件，能够剔除;
     * 3、上升期同样满足按照2这一级的过滤条件;
     * 4、下降期峰值最大的返回，否则剔除;
     *
     * 针对同一峰返回数量的处理，暂时采用临近采样点缓存最大值，可能遇到包络平稳的实际情况，选取位置可能偏差
     */
    private void detectPeak(double currentTime, long blockId, int peakSample){


        // currentTime is the novelty value of the current window, so peakTmp is its change since
        // the previous window.
        double peakTmp = currentTime - prevTime;
        if(levelTracker.push(peakTmp)) {
            double peakVal = levelTracker.value;
            if (peakVal < 0) peakVal = 0;
            if (peakVal > 32760) peakVal = 32760;
            short level = (short)peakVal;
            // Moves the window start back two hops and forward to the window centre, so with start
            // 480 and hop 480 the position is 480 − 960 + 1024 = 544; the result can be negative
            // or reach past 2047.
            int targetSample = peakSample - 2 * hopLength + 1024;
            // At or below threshold the candidate is dropped, and phase, prevLevel and threshold
            // return to their start values.
            if(level <= threshold){
                peakValue = 0;
                peakId = -1;
                peakPos = -1;
                peakBlock = null;
                peakIndex = -1;
                phase = 0;
                prevLevel = 0;
                threshold = 100;
            }else {
                // Equal consecutive levels change nothing, and prevLevel moves only when the level
                // rises or falls.
                if (level > prevLevel) {
                    if (phase == 0) {
                        phase = 1;
                        if (level > peakValue) {
                            peakValue = level;
                            peakId = blockId;
                            peakPos = targetSample;
                        }
                    } else if (phase == 1) {
                        if (level > peakValue) {
                            peakValue = level;
                            peakId = blockId;
                            peakPos = targetSample;
                        }
                    } else if (phase == 2){
                        if (level > peakValue) {
                            peakValue = level;
                            if(peakId != -1 && peakPos != -1 && peakBlock != null && peakIndex != -1) {
                                if (peakBlock.peakLevels == null)
                                    peakBlock.peakLevels = new SparseArray<>();
                                peakBlock.peakLevels.put(peakIndex, level);
                            }
                        }
                    }
                    prevLevel = level;
                } else if (level < prevLevel) {
                    // The first fall after a rise confirms the candidate when its strength exceeds
                    // peakThreshold.
                    if (phase == 1 && peakValue > peakThreshold) {

                        phase = 2;

                        long pid = peakId;
                        int pos = peakPos;
                        // find the block.
                        int rawId = 0;
                        // rawId ends at the list position of the block whose blockIndex equals
                        // peakId, or at blocks.size() if none matches.
                        Iterator<AudioBlock> iter = blocks.iterator();

                        while(iter.hasNext()){
                            AudioBlock blockElem = iter.next();
                            if(blockElem.blockIndex == pid){
                                break;
                            }
                            rawId++;
                        }
                        if(rawId == blocks.size()){
                            Log.e("XSRMService", "Cannot locate peak Id");
                        }else {

                            // Wraps the position into 0 to 2047 by stepping to earlier or later
                            // blocks, so −100 becomes 1948 in the block before.
                            if (pos < 0) {
                                while (pos < 0) {
                                    pos += 2048;
                                    rawId--;
                                }
                            }

                            if (rawId >= 0) {
                                if (pos >= 2048) {
                                    while (pos >= 2048) {
                                        pos -= 2048;
                                        rawId++;
                                    }
                                }

                                if (pos < 0 || pos >= 2048) {
                                    String.valueOf(pos);
                                }
                                AudioBlock rawData = blocks.get(rawId);
                                if (rawData != null) {
                                    peakBlock = rawData;
                                    peakIndex = pos;
                                    if (rawData.peakLevels == null)
                                        rawData.peakLevels = new SparseArray<>();
                                    rawData.peakLevels.put(pos, peakValue);
                                } else {
                                    Log.e("XSRMService", "rawData is null");
                                }
                            } else {
                                Log.e("XSRMService", "peakId and peakSample is before the cache.");
                            }
                        }


                        // A peak a hundred times above the current threshold discards the history,
                        // so the average restarts from it.
                        if (peakValue > peakThreshold * 100) {
                            recentPeaks.clear();
                            peakSum = 0;
                        }
                        recentPeaks.add(peakValue);

                        peakSum += (long)peakValue;
                        if (recentPeaks.size() == 4) {
                            peakSum -= (long)recentPeaks.removeFirst();
                        }

                        // For peaks 300, 600 and 900 the sum is 1800, the average is 600 and
                        // peakThreshold becomes 60.
                        long average = peakSum / recentPeaks.size();
                        if (average > 32760) average = 32760;
                        peakThreshold = (short)average / 10;
                        // With threshold 0, only a smoothed level of 0 resets the phase after a
                        // confirmation.
                        threshold = 0;
                    }

                    prevLevel = level;
                }
            }
        }
        // Updated on every call, including when the tracker has no output yet, so the next
        // difference is always taken from the latest window.
        prevTime = currentTime;
    }

    private void processFrame(AudioFrame message){

        // Timestamps are rebuilt as baseTime plus frameCount × blockDuration. On the first frame
        // the generated value equals the incoming one, so the count restarts at 0 and ends at 1.
        if(frameCount == 0)
            baseTime = message.timestamp;
        // 1) 处理时间戳
        long generatedTime = (long)(baseTime + frameCount * blockDuration);
        // Whenever the generated value lands exactly on the incoming timestamp, the clock rebases
        // there to stop drift from accumulating.
        if( generatedTime== message.timestamp){
            frameCount = 0;
            baseTime = message.timestamp;
        }

        message.timestamp = generatedTime;
        frameCount++;

        // An empty cache, at start or after reset, opens a first block stamped with the current
        // frame time.
        if(blocks.size() == 0){
            blockTimeBase = message.timestamp;
            currentBlock = new AudioBlock(2048, blockTimeBase);
            currentBlock.blockIndex = ++lastBlockIndex;
            blocks.add(currentBlock);
        }

        for(int seg = 0; seg < message.samples.length; seg++) {


            // 2) 采样点处理
            int sampleValue = (int) (message.samples[seg] * gain);
            if (sampleValue > 32760)
                sampleValue = 32760;
            else if (sampleValue < -32760)
                sampleValue = -32760;

            currentBlock.samples[writePos] = (short) sampleValue;
            writePos++;


            AudioBlock rawData = null;
            // A full block triggers all FFT windows that can now be completed, then the timestamp
            // update, and then a new block is started.
            if (writePos == 2048) {

                {
                    // FFT 加窗
                    if (anchorId == -1) {
                        anchorId = currentBlock.blockIndex;
                        anchorOffset = 0;
                    }

                    AudioBlock firstBlock = blocks.getFirst();
                    // The anchor's list position is found from the index difference to the oldest
                    // cached block.
                    int anchorRawId = (int) (anchorId - firstBlock.blockIndex);
                    AudioBlock anchorBlock = blocks.get(anchorRawId);
                    while (anchorBlock != null) {
                        int thisBlockEndPos = 0;
                        // This loop runs only while anchorOffset ≤ 0, when a whole window fits
                        // inside anchorBlock.
                        while ((thisBlockEndPos = 2048 - anchorOffset) >= 2048) {

                            for (int fftInd = 0; fftInd < 2048; fftInd++) {
                                fftBuffer[fftInd * 2] = anchorBlock.samples[fftInd + anchorOffset] * hannWindow[fftInd];
                                fftBuffer[fftInd * 2 + 1] = 0;
                            }
                            FourierTransform.transform(4096, 1, fftBuffer, bitReverse, fftWork);
                            double timeIndex = spectralFlux(2048, fftBuffer, prevMagnitude, maxBin);

                            detectPeak(timeIndex, anchorBlock.blockIndex, anchorOffset);//detect at the border to abort the same peak.

                            anchorOffset += hopLength;
                        }

                        anchorRawId = anchorRawId + 1;
                        // Without a following cached block, the straddling windows wait until the
                        // next block fills.
                        AudioBlock nextBlock = (thisBlockEndPos > 0) && (anchorRawId < blocks.size()) ? blocks.get(anchorRawId) : null;
                        if (nextBlock == null)
                            break;
                        // Each window takes the tail of anchorBlock from anchorOffset and the head
                        // of nextBlock. At 48 kHz after a first window at 0, the next block adds
                        // windows at 480, 960, 1440 and 1920, and the anchor moves to offset 352
                        // of the new block.
                        while (thisBlockEndPos > 0) {

                            int nextBlockStartPos = thisBlockEndPos;

                            for (int fftInd = 0; fftInd < thisBlockEndPos; fftInd++) {
                                fftBuffer[fftInd * 2] = anchorBlock.samples[fftInd + anchorOffset] * hannWindow[fftInd];
                                fftBuffer[fftInd * 2 + 1] = 0;
                            }
                            for (int fftInd = nextBlockStartPos; fftInd < 2048; fftInd++) {
                                fftBuffer[fftInd * 2] = nextBlock.samples[fftInd - nextBlockStartPos] * hannWindow[fftInd];
                                fftBuffer[fftInd * 2 + 1] = 0;
                            }
                            FourierTransform.transform(4096, 1, fftBuffer, bitReverse, fftWork);
                            double timeIndex = spectralFlux(2048, fftBuffer, prevMagnitude, maxBin);

                            detectPeak(timeIndex, anchorBlock.blockIndex, anchorOffset);

                            anchorOffset += hopLength;
                            thisBlockEndPos = 2048 - anchorOffset;
                        }
                        // thisBlockEndPos is now ≤ 0, so its negation is the next window's start
                        // inside nextBlock.
                        anchorOffset = -thisBlockEndPos;
                        anchorId = nextBlock.blockIndex;
                        anchorBlock = nextBlock;
                    }
                }

                // 更新时间戳
                blockCounter++;
                double blockTime = blockCounter * blockInterval;
                long timeMs = (long)(blockTimeBase + blockTime);
                // When blockCounter × blockInterval is a whole number of milliseconds, the base
                // moves there; at 48 kHz, 3 × 42.666… evaluates to 128.0, so the base advances by
                // 128 every third block.
                if ((long)blockTime == blockTime) {
                    blockCounter = 0;
                    blockTimeBase = timeMs;
                }

                currentBlock = new AudioBlock(2048, timeMs);
                currentBlock.blockIndex = ++lastBlockIndex;
                blocks.add(currentBlock);
                // Three cached blocks leave room for windows that straddle a boundary and for peak
                // positions that point before the current block. The evicted block is sent once
                // this sample is processed.
                if (blocks.size() > 3){
                    rawData = blocks.removeFirst();
                }
                writePos = 0;
            }



            // The envelope chain works on magnitudes.
            if (sampleValue < 0)
                sampleValue = -sampleValue;

            if (levelFilter.push(sampleValue)) {
                int filteredValue = levelFilter.value;

                if (rangeFilter.pushRange(filteredValue)) {
                    int rangeFiltered = rangeFilter.value;

                    // 降级过滤器
                    if (dropFilter.push(rangeFiltered)) {
                        short level = (short) dropFilter.value;
                        long time = currentBlock.blockIndex;
                        // Shifts back one and a half peakWindow lengths to account for filter
                        // delay. At 48 kHz with writePos 100 it gives −620, which maps to position
                        // 1428 of the previous block.
                        int sampleIndex = writePos - peakWindow - peakWindow/2;

                        if (level > 0) {
                            if (level > lastLevel){
                                // The first rise only enters the rising state; the maximum and its
                                // location are tracked from the second rising output on.
                                if (peakState == 0){
                                    peakState = 1; // rising
                                } else if (peakState == 1) {
                                    if (level > maxLevel) {
                                        maxLevel = level;
                                        peakTime = time;
                                        peakSample = sampleIndex;
                                    }
                                } else if (peakState == 2) {
                                    if (level > maxLevel)
                                        maxLevel = level;
                                }

                                plateauCount ++;
                                lastLevel = level;
                            } else if (level < lastLevel) {

                                // A rise turns into a fall only after peakWindow outputs, above
                                // dropThreshold, and once the level drops below 90 % of the
                                // maximum.
                                if (peakState == 1 && plateauCount >= peakWindow) {
                                    if (maxLevel > dropThreshold && level < (double)maxLevel * 0.9 )
                                        peakState = 2;
                                }

                                plateauCount ++;
                                lastLevel = level;
                            } else {
                                plateauCount++;
                            }
                        } else {
                            // The envelope must return to zero after a fall, with the maximum
                            // above riseThreshold, for the position to be recorded.
                            if (peakState == 2 && plateauCount >= peakWindow && maxLevel > riseThreshold) {
                                // 峰找到了
                                long pid = peakTime;
                                int pos = peakSample;
                                // find the block.
                                int rawId = 0;
                                Iterator<AudioBlock> iter = blocks.iterator();

                                while(iter.hasNext()){
                                    AudioBlock blockElem = iter.next();
                                    if(blockElem.blockIndex == pid){
                                        break;
                                    }
                                    rawId++;
                                }
                                if(rawId == blocks.size()){
                                    Log.e("XSRMService", "Cannot locate peak Id");
                                }else {
                                    // Negative positions are moved into earlier blocks, and a
                                    // position older than the cache is logged and discarded.
                                    if (pos < 0) {
                                        while (pos < 0) {
                                            pos += 2048;
                                            rawId--;
                                        }
                                    }

                                    if (rawId >= 0) {
                                        AudioBlock peakData = blocks.get(rawId);
                                        if (peakData != null) {
                                            if (peakData.peakPositions == null)
                                                peakData.peakPositions = new ArrayList<>();
                                            peakData.peakPositions.add(pos);
                                        } else {
                                            Log.e("XSRMService", "rawData is null");
                                        }
                                    } else {
                                        Log.e("XSRMService", "peakId and peakSample is before the cache.");
                                    }
                                }
                            }


                            // Any zero level ends the current shape, whether or not a peak was
                            // recorded.
                            lastLevel = maxLevel = 0;
                            peakTime = -1;
                            peakSample = 0;
                            peakState = 0;
                            lastLevel = 0;
                            plateauCount = 0;
                        }
                    }
                }
            }

            // Positions are sorted before the evicted block, no longer in the cache, is handed to
            // resultHandler.
            if (rawData != null) {
                if (rawData.peakPositions != null) {
                    Collections.sort(rawData.peakPositions);
                }
                resultHandler.sendMessage(resultHandler.obtainMessage(0, rawData));
            }

        }
    }

    /**
     * Marks message as the last frame; run stops after processing it and flushes the cached
     * blocks.
     */
    public void finish(AudioFrame message) {
        finishing = true;
        lastMessage = message;
    }

    private AudioFrame lastMessage;

    /**
     * Offline path: it uses the same timestamp rebuilding, gain and clipping, but sends each full
     * block straight away and never fills blocks or runs detection.
     */
    private void appendSamples(AudioFrame dt)
    {
        // 1) 处理时间戳
        if(frameCount == 0)
            baseTime = dt.timestamp;
        long generatedTime = (long)(baseTime + frameCount * blockDuration);
        if( generatedTime== dt.timestamp) {
            frameCount = 0;
            baseTime = dt.timestamp;
        }

        dt.timestamp = generatedTime;
        frameCount++;

        if(currentBlock == null) {
            blockTimeBase = dt.timestamp;
            currentBlock = new AudioBlock(2048, blockTimeBase);
        }

        for(int seg=0; seg<dt.samples.length; seg++) {
            int val = (int) (dt.samples[seg] * gain);
            if (val > 32760)
                val = 32760;
            else if (val < -32760)
                val = -32760;

            currentBlock.samples[writePos] = (short) val;
            writePos++;

            if (writePos == 2048) {
                // 更新时间戳
                blockCounter++;
                double nextFrameTime = blockCounter * blockInterval;
                long timeMs = (long) (blockTimeBase + nextFrameTime);
                // The same whole-millisecond rebasing as processFrame.
                if ((long) nextFrameTime == nextFrameTime) {
                    blockCounter = 0;
                    blockTimeBase = timeMs;
                }


                resultHandler.sendMessage(resultHandler.obtainMessage(0, currentBlock));

                currentBlock = new AudioBlock(2048, timeMs);
                writePos = 0;
            }

        }
    }

    public LinkedList<AudioBlock> getBlocks() {
        return blocks;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    /**
     * Recomputes every rate-dependent value and replaces the three envelope filters, discarding
     * their state, so it belongs before processing starts. At 44100 Hz peakWindow and hopLength
     * are 441 and blockInterval is about 46.44.
     */
    public void setSampleRate(int blockSize, int sampleRate) {
        this.sampleRate = sampleRate;

        this.blockDuration = blockSize * 500. / sampleRate; // Block duration in millisecond

        peakWindow = sampleRate/100;

        frameSpan = sampleRate/25;

        hopLength = sampleRate / 100;//interval is 10ms

        // Bin width is sampleRate / 2048, so windowSeconds = 1000 at 48 kHz gives (int)(1000 /
        // 23.4375) + 1 = 43.
        maxBin = (int)(windowSeconds / (sampleRate / 2048.0)) + 1;

        blockInterval = 2.048E06 / sampleRate;

        levelFilter = new IntSlidingFilter(hopLength);
        rangeFilter = new IntSlidingFilter(peakWindow);
        dropFilter = new IntSlidingFilter(peakWindow);
    }

    public void setResultHandler(Handler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public PeakDetector(double windowSeconds) {
        // windowSeconds must be set before setSampleRate, because maxBin is derived from it there.
        this.windowSeconds = windowSeconds;
        setSampleRate(AudioConfig.blockSize, 48000);

        // 初始化FFT窗口和缓冲区
        for (int i = 0; i < 2048; i++) {
            double arg = 2.0 * Math.PI * i / 2048;
            // Raised-cosine weights with ends of 0.54 − 0.46 = 0.08 and a centre of 1.0.
            hannWindow[i] = 0.54 - 0.46 * Math.cos(arg);
        }
        fftBuffer[0] = 0;
        scratch[0] = 0;
        bitReverse[0] = 0;
    }

    @Override
    public void run() {
        super.run();

        try {
            if(offline) {

                while (!stopped) {
                    AudioFrame msg;
                    // poll waits at most 100 ms, so a stop request is noticed within that time
                    // even when no frames arrive.
                    while ((msg = inputQueue.poll(100, TimeUnit.MILLISECONDS)) != null && !stopped) {

                        appendSamples(msg);

                        // The end frame is matched by object identity, not by content.
                        if (finishing && msg == lastMessage) {
                            stopped = true;
                        }
                    }
                }

            }else {
                while (!stopped) {
                    // 等待一段时间，收集数据，模式切换会有各自的功能响应
                    AudioFrame msg;
                    while ((msg = inputQueue.poll(100, TimeUnit.MILLISECONDS)) != null && !stopped) {

                        processFrame(msg);

                        if (finishing && msg == lastMessage) {
                            stopped = true;
                        }
                    }
                }
            }


            // A finishing run sends every still-cached block and then the end frame as what 2.
            // Offline mode caches no blocks, so only its partly filled block and the what 2 go
            // out, and a call to requestStop without finishing sends nothing.
            if (finishing) {
                if (offline && writePos > 0) {
                    resultHandler.sendMessage(resultHandler.obtainMessage(0, currentBlock));
                }

                for(AudioBlock blk:blocks) {
                    if (blk.peakPositions != null) {
                        Collections.sort(blk.peakPositions);
                    }

                    resultHandler.sendMessage(resultHandler.obtainMessage(0, blk));
                }

                resultHandler.sendMessage(resultHandler.obtainMessage(2, lastMessage));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a per-window novelty value from bins 1 to maxBin, skipping bin 0. maxBin must stay
     * below 2048 to fit both arrays.
     */
    private static double spectralFlux(int frameLength, double[] fftBuffer, double[] prevMagnitude, int maxBin) {
        double flux = 0.0;
        double centerSum = 0;
        for (int i = 1; i < maxBin + 1; i++) {
            double re = fftBuffer[i * 2];
            double im = fftBuffer[i * 2 + 1];
            // Magnitudes are scaled by 2 / frameLength so the values do not grow with the window
            // size.
            double magnitude = Math.sqrt(re * re + im * im) * 2.0 / frameLength;


            centerSum += i*magnitude;
            double diff = magnitude - prevMagnitude[i];
            if (diff < 0) {
                diff = 0;
            }
            // Only increases over the previous window count, squared, so falling bins add nothing.
            flux += diff * diff;
            prevMagnitude[i] = magnitude;
        }

        // Combines the bin-weighted magnitude sum with the scaled flux and divides by maxBin; a
        // maxBin of 0 yields NaN.
        return (centerSum * 6.0 + flux / 200) / maxBin;
    }

    /**
     * Clears the cache, the frame clock and the FFT anchor, so the next frame opens a new block,
     * fills it from its start and rebases timestamps; it also lifts pause.
     */
    public void reset() {
        paused = false;
        frameCount = 0;
        blocks.clear();
        currentBlock = null;
        writePos = 0;
        anchorId = -1;
    }

    /**
     * While paused, enqueue drops new frames, but frames already queued are still processed.
     */
    public void pause(){
        paused = true;
    }

    public void requestStop() {
        stopped = true;
    }

    /**
     * Serial processing interface. Continuous peaks will be processed by received order.
     * The frame comes into the peak detector queue, tested and stored in the block that
     * includes 2048 frame sample data.
     * @param message input data for continuous detection
     */
    @Override
    public void enqueue(AudioFrame message) {

        // In debug mode without logging, every frame is kept, even while paused.
        if (AppConfig.debugMode && ! AppConfig.logEnabled)
            recordedMessages.add(message);

        if(!paused)
            inputQueue.add(message);
    }

    // When true, frames are only assembled into blocks and forwarded without peak detection.
    public void setOffline(boolean offline){

        this.offline = offline;

    }

    // Marks the frame after which the worker stops and flushes its cached blocks.
    @Override
    public void setEndFrame(AudioFrame endMessage){

        finishing = true;
        lastMessage = endMessage;

    }

    /**
     * Restores all three thresholds from audio.AudioConfig.ratio, overwriting the adaptive value
     * detectPeak computed.
     */
    public void updateThresholds(){
        peakThreshold = com.zennolia.xsrmservice.audio.AudioConfig.ratio * 100;
        riseThreshold = com.zennolia.xsrmservice.audio.AudioConfig.ratio * 1000;
        dropThreshold = riseThreshold/2;
    }

}
