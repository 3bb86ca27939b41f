/*
 * File-name suffixes and beat timing for the audio side. The suffix names in the callers are
 * hidden strings (empty literals), so suffixOf/get hand back the key they are given: no table of
 * suffixes is kept here. createTiming/samplesPerBeat give AudioPlayer the count-in layout;
 * resample decimates PCM by an integer factor.
 */
package com.zennolia.xsrmservice.score;

import com.zennolia.xsrmservice.PieceConfig;

public class FileSuffixes {

    public static String suffixOf(String key) {
        return key;
    }

    public static String get(String key) {
        return key;
    }

    /**
     * Samples per counted beat: a quarter note at config.bpm, halved for eighths (format[1] 8)
     * and quartered for sixteenths (format[1] 16).
     */
    public static double samplesPerBeat(PieceConfig config, int sampleRate) {
        double beat = 60.0 / config.bpm;
        if (config.format[1] == 8) beat /= 2.0;
        else if (config.format[1] == 16) beat /= 4.0;
        return beat * sampleRate;
    }

    /**
     * One bar of format[0] beats as the body; the lead-in pads it to a whole number of frames.
     */
    public static Timing createTiming(PieceConfig config, int sampleRate, int frameSize) {
        Timing timing = new Timing();
        timing.bodyLength = (int) (samplesPerBeat(config, sampleRate) * config.format[0]);
        timing.leadIn = (frameSize - timing.bodyLength % frameSize) % frameSize;
        return timing;
    }

    /**
     * Averages each run of factor samples of the first n into one.
     */
    public static short[] resample(short[] samples, int n, int factor) {
        if (factor <= 1) {
            return java.util.Arrays.copyOf(samples, n);
        }
        short[] out = new short[n / factor];
        for (int i = 0; i < out.length; i++) {
            int sum = 0;
            for (int k = 0; k < factor; k++) sum += samples[i * factor + k];
            out[i] = (short) (sum / factor);
        }
        return out;
    }

    /**
     * Paint of a doodle stroke (DoodleLayout, DoodleRenderer): kind 0 the pen, round-capped;
     * kind 1 the highlighter, square-capped and multiplied over the score.
     */
    public static android.graphics.Paint createPaint(int kind) {
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        paint.setStrokeCap(kind == 1 ? android.graphics.Paint.Cap.SQUARE : android.graphics.Paint.Cap.ROUND);
        if (kind == 1) {
            paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.MULTIPLY));
        }
        return paint;
    }
}
