/*
 * Stand-in for the native runtime of the piano transcription model (a TensorFlow-Lite style JNI
 * library, not available here); it reads no model weights. Interpreter wraps it. run takes
 * inputs[0] = float[8 * 229], eight frames of 229 log-mel band energies in dB (audio.SpectrumBands:
 * 16 kHz, 2048-sample window, 32.7..8000 Hz on the 1125 ln(1 + f / 700) scale), and writes
 * outputs.get(0) = float[8][88], an onset strength per frame and piano key (A0 = 0):
 *  - a key's band is the one whose centre is nearest its fundamental (where several keys share a
 *    band, the key nearest the band's centre);
 *  - its onset is the rise (dB) of that band over the two frames before (levels under -40 dB, or
 *    more than 50 dB under the frame's loudest band, count as that floor), 3..15 dB mapped to 0..1,
 *    counted only for a band within 20 dB of the loudest that is a spectral peak (not below the
 *    bands beside it) and not below the bands of the keys up to a whole tone away;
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

    private final int[] keyBand = new int[KEYS];
    private final int[] bandKey = new int[BANDS];

    public NativeInterpreter(ByteBuffer model, Object options) {
        double lowMel = 1125.0 * Math.log(1.0 + 32.7 / 700.0);
        double highMel = 1125.0 * Math.log(1.0 + 8000.0 / 700.0);
        double step = (highMel - lowMel) / (BANDS + 1);
        for (int k = 0; k < KEYS; k++) {
            double f = 440.0 * Math.pow(2.0, (k - 48) / 12.0);
            double mel = 1125.0 * Math.log(1.0 + f / 700.0);
            int band = (int) Math.round((mel - lowMel) / step) - 1;
            keyBand[k] = Math.max(0, Math.min(BANDS - 1, band));
        }
        java.util.Arrays.fill(bandKey, -1);
        double[] distance = new double[BANDS];
        for (int k = 0; k < KEYS; k++) {
            double f = 440.0 * Math.pow(2.0, (k - 48) / 12.0);
            double centre = 700.0 * (Math.exp((lowMel + (keyBand[k] + 1) * step) / 1125.0) - 1.0);
            double d = Math.abs(Math.log(f / centre));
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
        for (int t = 0; t < frames; t++) {
            float[] row = out[t];
            int base = t * BANDS;
            float loudest = -Float.MAX_VALUE;
            for (int b = 0; b < BANDS; b++) loudest = Math.max(loudest, in[base + b]);
            double[] onset = new double[KEYS];
            for (int k = 0; k < KEYS; k++) {
                int band = keyBand[k];
                float level = in[base + band];
                if (t == 0 || bandKey[band] != k || level < loudest - 20 || level < SILENCE) continue;
                if (band > 0 && in[base + band - 1] > level) continue;
                if (band < BANDS - 1 && in[base + band + 1] > level) continue;
                boolean peak = true;
                for (int n = Math.max(0, k - 2); n <= Math.min(KEYS - 1, k + 2); n++) {
                    if (keyBand[n] != band && in[base + keyBand[n]] > level) peak = false;
                }
                if (!peak) continue;
                float before = in[base - BANDS + band];
                if (t >= 2) before = Math.max(before, in[base - 2 * BANDS + band]);
                before = Math.max(before, Math.max(SILENCE, loudest - 50));
                double rise = level - before;
                onset[k] = Math.max(0.0, Math.min(1.0, (rise - 3.0) / 12.0));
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
