/*
 * Stand-in for the SoundTouch native library's Java binding (libsoundtouch, not available here),
 * keeping its obfuscated method names as the app calls them:
 *   a(rate, channels) set the format, b(tempo) and a(tempo) set the tempo ratio, a(samples, frames)
 *   put interleaved float samples, b(out, maxFrames) receive them (returns the frames written),
 *   b() flush the rest, a() clear.
 * Tempo is changed by WSOLA (overlap-add of 40 ms windows at a shifted hop, each aligned to the
 * best-matching offset); pitch is kept. At tempo 1 the samples pass through unchanged. After a
 * flush the output holds input length / tempo frames. Used by AudioPlayer (b: the lesson sound at
 * the set tempo) and pitch.Recognizer (a: the practice screens pass 1 / the set tempo's ratio, so
 * the microphone's take reaches the recogniser at the score's tempo, its keys unchanged).
 */
package net.surina.soundtouch;

public class SoundTouch {
    private int sampleRate = 44100;
    private int channels = 1;
    private float tempo = 1.0f;

    private final Fifo input = new Fifo();
    private final Fifo output = new Fifo();
    private long inputFrames;
    private long outputFrames;

    // WSOLA state
    private int window;
    private int hop;
    private int search;
    private double[] hann;
    private float[] overlap;
    private double analysisPos;
    // start of the last window, relative to input (negative once its input is dropped); MIN_VALUE: none yet
    private int lastStart = Integer.MIN_VALUE;

    /** Sets the sample rate and channel count. */
    public void a(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = Math.max(1, channels);
        a();
    }

    /** Sets the tempo ratio (2 plays twice as fast, pitch kept). */
    public void b(float tempo) {
        this.tempo = tempo > 0 ? tempo : 1.0f;
    }

    /** Sets the tempo ratio, as b(float) does. */
    public void a(float tempo) {
        b(tempo);
    }

    /** Clears all buffered samples. */
    public void a() {
        input.clear();
        output.clear();
        inputFrames = 0;
        outputFrames = 0;
        window = Math.max(64, (int) (sampleRate * 0.04) & ~1);
        hop = window / 2;
        search = window / 8;
        hann = new double[window];
        for (int i = 0; i < window; i++) hann[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / window);
        overlap = new float[window * channels];
        analysisPos = 0;
        lastStart = Integer.MIN_VALUE;
    }

    /** Puts frames interleaved samples. */
    public void a(float[] samples, int frames) {
        if (hann == null) a();
        input.write(samples, 0, frames * channels);
        inputFrames += frames;
        process(false);
    }

    /** Receives up to maxFrames frames; returns the number written. */
    public int b(float[] out, int maxFrames) {
        int frames = Math.min(maxFrames, output.size() / channels);
        output.read(out, frames * channels);
        outputFrames += frames;
        return frames;
    }

    /** Flushes the samples still inside the processing stages to the output. */
    public void b() {
        if (hann == null) a();
        process(true);
        long expected = Math.round(inputFrames / (double) tempo);
        long have = outputFrames + output.size() / channels;
        if (have > expected) output.truncate((int) (output.size() - (have - expected) * channels));
        else if (have < expected) output.write(new float[(int) (expected - have) * channels], 0, (int) (expected - have) * channels);
        input.clear();
        java.util.Arrays.fill(overlap, 0f);
        analysisPos = 0;
        lastStart = Integer.MIN_VALUE;
        inputFrames = 0;
        outputFrames = 0;
    }

    private void process(boolean flush) {
        if (Math.abs(tempo - 1.0) < 1e-6) {
            output.write(input.data, input.head, input.size());
            input.clear();
        } else {
            if (flush) {
                int pad = (window + 2 * search + hop * 2) * channels;
                input.write(new float[pad], 0, pad);
            }
            stretch(tempo, output);
        }
    }

    private float mono(int frame) {
        float sum = 0;
        for (int c = 0; c < channels; c++) sum += input.data[input.head + frame * channels + c];
        return sum;
    }

    private void stretch(double speed, Fifo target) {
        int frames = input.size() / channels;
        double analysisHop = hop * speed;
        while (analysisPos + search + window + hop < frames) {
            int nominal = (int) analysisPos;
            int start = nominal;
            if (lastStart != Integer.MIN_VALUE) {
                // align with the natural continuation of the previous window
                int natural = lastStart + hop;
                double best = -Double.MAX_VALUE;
                int from = Math.max(0, nominal - search);
                for (int cand = from; cand <= nominal + search; cand++) {
                    double corr = 0;
                    for (int i = 0; i < hop; i += 4) corr += mono(cand + i) * mono(natural + i);
                    if (corr > best) {
                        best = corr;
                        start = cand;
                    }
                }
            }
            for (int i = 0; i < window; i++) {
                for (int c = 0; c < channels; c++) {
                    overlap[i * channels + c] += (float) (input.data[input.head + (start + i) * channels + c] * hann[i]);
                }
            }
            target.write(overlap, 0, hop * channels);
            System.arraycopy(overlap, hop * channels, overlap, 0, (window - hop) * channels);
            java.util.Arrays.fill(overlap, (window - hop) * channels, window * channels, 0f);
            lastStart = start;
            analysisPos += analysisHop;
            // drop input no later window can reach
            int drop = Math.min((int) analysisPos - search, lastStart + hop) - 1;
            if (drop > 0) {
                input.skip(drop * channels);
                analysisPos -= drop;
                lastStart -= drop;
                frames -= drop;
            }
        }
    }

    /** Growable float FIFO; data[head .. head + size) holds the queued values. */
    private static class Fifo {
        float[] data = new float[4096];
        int head;
        int size;

        int size() {
            return size;
        }

        void write(float[] src, int offset, int length) {
            if (head + size + length > data.length) {
                float[] grown = data.length >= 2 * (size + length) ? data : new float[2 * (size + length)];
                System.arraycopy(data, head, grown, 0, size);
                data = grown;
                head = 0;
            }
            System.arraycopy(src, offset, data, head + size, length);
            size += length;
        }

        void read(float[] dst, int length) {
            System.arraycopy(data, head, dst, 0, length);
            skip(length);
        }

        void skip(int length) {
            head += length;
            size -= length;
            if (size == 0) head = 0;
        }

        void truncate(int newSize) {
            size = Math.max(0, newSize);
        }

        void clear() {
            head = 0;
            size = 0;
        }
    }
}
