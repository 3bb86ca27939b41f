/*
 * Stand-in for the native runtime of the piano transcription model (a TensorFlow-Lite style JNI
 * library, not available here); it reads no model weights. Interpreter wraps it. run takes
 * inputs[0] = float[8 * 229], eight frames of 229 log-mel band energies in dB (audio.SpectrumBands:
 * 16 kHz, 2048-sample window, 32.7..8000 Hz on the 1125 ln(1 + f / 700) scale), and writes
 * outputs.get(0) = float[8][88], an onset strength per frame and piano key (A0 = 0):
 *  - a key's band is the one whose centre is nearest its fundamental, the centre being the FFT bin
 *    SpectrumBands puts under its triangle's top (the mean of its two floored bin tables; where
 *    several keys share a band, the key nearest the band's centre);
 *  - its onset is the rise (dB) of that band over the two frames before (levels under -40 dB, or
 *    more than 50 dB under the frame's loudest band, count as that floor), 3..15 dB mapped to 0..1,
 *    counted only for a band that two frames later (the last frame at most), with the note settled
 *    in the window, is within 20 dB of that frame's loudest, a spectral peak (not below the bands
 *    beside it) and not below the bands of the keys up to a whole tone away; it is scaled by that
 *    later level, -40 dB .. 40 dB (a full-scale sine) to 0..1, so a softer note gives less;
 *  - a key lying on a partial (2nd..8th) of a lower key whose onset fires at least as loud is left
 *    out, so a note's overtones are not reported as notes;
 *  - every other value is a small floor (0.001), like a model's sigmoid output at rest.
 */
package com.zennolia.xsrmservice.interpreter;

import java.nio.ByteBuffer;
import java.util.Map;

public class NativeInterpreter {
    private static final int BANDS = 229;
    private static final int KEYS = 88;
    private static final int[] PARTIAL_OFFSETS = {12, 19, 24, 28, 31, 34, 36};
    private static final float FLOOR = 0.001f;
    private static final float SILENCE = -40f;
    private static final float FULL = 40f;

    private final int[] keyBand = new int[KEYS];
    private final int[] bandKey = new int[BANDS];

    public NativeInterpreter(ByteBuffer model, Object options) {
        // band centres as audio.SpectrumBands computes them: the mean of its two floored bin tables
        double lowMel = 1125.0 * Math.log(1.0 + 32.7 / 700.0);
        double highMel = 1125.0 * Math.log(1.0 + 8000.0 / 700.0);
        double[] centre = new double[BANDS];
        for (int b = 0; b < BANDS; b++) {
            double hz = 700.0 * (Math.exp((lowMel + (b + 1) * (highMel - lowMel) / (BANDS + 1)) / 1125.0) - 1.0);
            centre[b] = (Math.floor(hz * 2047.0 / 16000.0) + Math.floor(hz * 2048.0 / 16000.0)) / 2;
        }
        java.util.Arrays.fill(bandKey, -1);
        double[] distance = new double[BANDS];
        for (int k = 0; k < KEYS; k++) {
            double bin = 440.0 * Math.pow(2.0, (k - 48) / 12.0) * 2048.0 / 16000.0;
            for (int b = 1; b < BANDS; b++) {
                if (Math.abs(centre[b] - bin) < Math.abs(centre[keyBand[k]] - bin)) keyBand[k] = b;
            }
            double d = Math.abs(centre[keyBand[k]] - bin);
            if (bandKey[keyBand[k]] < 0 || d < distance[keyBand[k]]) {
                bandKey[keyBand[k]] = k;
                distance[keyBand[k]] = d;
            }
        }
    }

    public void run(Object[] inputs, Map<Integer, Object> outputs) {
        float[] in = (float[]) inputs[0];
        float[][] out = (float[][]) outputs.get(0);
        int frames = Math.min(out.length, in.length / BANDS);
        float[] loudest = new float[frames];
        for (int t = 0; t < frames; t++) {
            loudest[t] = -Float.MAX_VALUE;
            for (int b = 0; b < BANDS; b++) loudest[t] = Math.max(loudest[t], in[t * BANDS + b]);
        }
        for (int t = 0; t < frames; t++) {
            float[] row = out[t];
            int base = t * BANDS;
            int at = Math.min(t + 2, frames - 1) * BANDS;
            double[] onset = new double[KEYS];
            for (int k = 0; k < KEYS; k++) {
                int band = keyBand[k];
                float level = in[at + band];
                if (t == 0 || bandKey[band] != k || level < loudest[at / BANDS] - 20 || level < SILENCE) continue;
                if (band > 0 && in[at + band - 1] > level) continue;
                if (band < BANDS - 1 && in[at + band + 1] > level) continue;
                boolean peak = true;
                for (int n = Math.max(0, k - 2); n <= Math.min(KEYS - 1, k + 2); n++) {
                    if (keyBand[n] != band && in[at + keyBand[n]] > level) peak = false;
                }
                if (!peak) continue;
                float before = in[base - BANDS + band];
                if (t >= 2) before = Math.max(before, in[base - 2 * BANDS + band]);
                before = Math.max(before, Math.max(SILENCE, loudest[t] - 50));
                double rise = in[base + band] - before;
                onset[k] = Math.max(0.0, Math.min(1.0, (rise - 3.0) / 12.0)) * Math.min(1.0, (level - SILENCE) / (FULL - SILENCE));
            }
            for (int k = 0; k < KEYS; k++) {
                double value = onset[k];
                for (int offset : PARTIAL_OFFSETS) {
                    int lower = k - offset;
                    if (lower >= 0 && onset[lower] > 0 && in[base + keyBand[lower]] >= in[base + keyBand[k]] - 3) {
                        value = 0;
                        break;
                    }
                }
                row[k] = (float) Math.max(FLOOR, value);
            }
        }
    }

    public void close() {
    }
}
