/*
 * Turns a block of 2048 samples into 229 decibel band energies. The samples are multiplied by a
 * fixed raised-cosine window, transformed in place by FourierTransform and reduced to power per
 * bin. They are then summed under overlapping triangular weights whose edges initBands computes
 * once. analyze reuses the same member buffers on every call, so one instance must not be used by
 * two threads at the same time.
 */
package com.zennolia.xsrmservice.audio;

import com.zennolia.xsrmservice.fft.FourierTransform;

/**
 * 将时域片段加窗后转换为 log-mel 频带能量。
 */
public class SpectrumBands {
    double[] window;
    int[] bitReverse = new int[100];
    double[] fftWork;
    double[] complexBuffer; // FFT complex interleaved (2048+1)*2
    double[] power;       // |X|^2
    int[] lowBins;
    int[] highBins;
    double[] bandEnergy;  // Mel 能量

    public SpectrumBands(int sampleRate, int windowSize, double lowFrequency,
                           double highFrequency, int binCount) {
        // Only the first 2048 entries are written below, so windowSize must be at least 2048 or
        // the loop throws ArrayIndexOutOfBoundsException.
        this.window = new double[windowSize];
        this.fftWork = new double[5122];
        for (int i = 0; i < 2048; i++) {
            // position runs from 1 at i = 0 to 2047 at i = 2047, so neither end weight is exactly
            // zero; the first is 0.5 − 0.5·cos(2π/2048).
            double position = i * 2046.0 / 2047.0 + 1.0;
            double hann = 0.5 - 0.5 * Math.cos(position * (2.0 * Math.PI) / 2048);
            window[i] = hann;
        }
        this.complexBuffer = new double[4098];
        bitReverse[0] = 0;
        this.power = new double[2048];
        this.bandEnergy = new double[231];
        initBands();
    }

    private void initBands() {
        // Edges are spaced evenly on the same 1125·ln scale that melToHz inverts, so
        // melToHz(lowMel) and melToHz(highMel) are the outermost edges in Hz, with 229 triangles
        // needing 231 edges.
        double lowMel = 1125.0 * Math.log(1.0467142857142857);
        double highMel = 1125.0 * Math.log(12.428571428571429);
        double span = highMel - lowMel;
        lowBins = new int[229 + 2];
        highBins = new int[229 + 2];
        for (int i = 0; i < 229 + 2; i++) {
            double mel = lowMel + i * (span / (229 + 1));
            double hz = melToHz(mel);
            // Each edge frequency is turned into a bin index twice, once with 2047 and once with
            // 2048 bins over 16000 Hz. analyze averages the two triangle sums, which smooths the
            // floor rounding of nearby edges.
            lowBins[i] = (int) Math.floor(hz * 2047.0 / 16000.0);
            highBins[i] = (int) Math.floor(hz * 2048.0 / 16000.0);
        }
    }

    /**
     * 输入时域片段，输出 229 个 log-mel 频带能量（单位：相对量）。
     */
    public void analyze(float[] windowedPcm, float[] out80) {

        // windowedPcm must hold at least 2048 samples; the real parts go to even slots and the
        // imaginary parts are zeroed in odd slots.
        for (int i = 0; i < 2048; i++) {
            double re = windowedPcm[i] * window[i];
            complexBuffer[i * 2] = re;
            complexBuffer[i * 2 + 1] = 0.0;
        }

        FourierTransform.transform(4096, 1, complexBuffer, bitReverse, fftWork);

        // 功率
        for (int i = 0; i < 231; i++) {
            bandEnergy[i] = 0.0;
        }
        int maxBin = highBins[230];
        // Power is only refreshed for bins below the last upper-table edge, which is the upper
        // bound of the last triangle summed from highBins and is never below the lowBins one.
        for (int i = 0; i < maxBin; i++) {
            double re = complexBuffer[i * 2];
            double im = complexBuffer[i * 2 + 1];
            power[i] = (re * re + im * im) / 30.0 / 0.8619528383577527;
        }

        // Mel 带内插
        for (int i = 1; i <= 229; i++) {
            int lowC = lowBins[i - 1];
            int centerC = lowBins[i];
            int highC = lowBins[i + 1];

            double energy = 0.0;
            // With edges 10, 14, 16 the weights are 0 at bin 10, then 0.25, 0.5 and 0.75 for bins
            // 11 to 13, 1 at bin 14 and 0.5 at bin 15; bin 16 belongs to the next triangle.
            for (int binIndex = lowC; binIndex < highC; binIndex++) {
                double weight;
                if (binIndex == centerC) {
                    weight = 1.0;
                } else if (binIndex > lowC && binIndex < centerC) {
                    weight = (binIndex - lowC) / (double) (centerC - lowC);
                } else if (binIndex > centerC && binIndex < highC) {
                    weight = (highC - binIndex) / (double) (highC - centerC);
                } else {
                    weight = 0.0;
                }
                energy += power[binIndex] * weight;
            }
            int lowHC = highBins[i - 1];
            int centerHC = highBins[i];
            int highHC = highBins[i + 1];

            double energyHC = 0.0;
            // When both tables give identical edges the second sum would repeat the first, so it
            // is reused instead of recomputed.
            if (lowC == lowHC && centerC == centerHC && highC == highHC)
                energyHC = energy;
            else
            {
                for (int binIndex = lowHC; binIndex < highHC; binIndex++) {
                    double weight;
                    if (binIndex == centerHC) {
                        weight = 1.0;
                    } else if (binIndex > lowHC && binIndex < centerHC) {
                        weight = (binIndex - lowHC) / (double) (centerHC - lowHC);
                    } else if (binIndex > centerHC && binIndex < highHC) {
                        weight = (highHC - binIndex) / (double) (highHC - centerHC);
                    } else {
                        weight = 0.0;
                    }
                    energyHC += power[binIndex] * weight;
                }
            }


            bandEnergy[i - 1] = (energy + energyHC) / 2;
        }

        // dB：log10 * 10
        for (int i = 0; i < 229; i++) {
            double e = bandEnergy[i];
            // The floor turns a silent band into −100 dB instead of the −Infinity that log10(0)
            // would give; out80 must hold at least 229 entries.
            if (e < 1e-10) e = 1e-10;
            out80[i] = (float) (10.0 * Math.log10(e));
        }
    }

    private static double melToHz(double mel) {

        return 700 * (Math.exp(mel/1125) - 1);

    }

}
