/*
 * In-place complex FFT with the calling convention of Ooura's cdft: n is twice the number of
 * complex points (a power of two), a holds them interleaved re/im, isgn = 1 gives
 * X[k] = sum x[j] exp(+2 pi i jk / N), isgn = -1 the opposite sign (unscaled). ip and w are the
 * caller's work areas (ip[0] = 0 asks for the tables to be made); this version keeps its twiddle
 * table in w. Used by PeakDetector, SpectrumBands and PitchDetector.
 */
package com.zennolia.xsrmservice.fft;

public class FourierTransform {

    public static void transform(int n, int isgn, double[] a, int[] ip, double[] w) {
        int points = n >> 1;
        if (points < 2) return;
        // twiddle table cos/sin of 2 pi k / points, k < points / 2, cached in w
        int half = points >> 1;
        if (ip[0] != points) {
            for (int k = 0; k < half; k++) {
                double angle = 2.0 * Math.PI * k / points;
                w[2 * k] = Math.cos(angle);
                w[2 * k + 1] = Math.sin(angle);
            }
            ip[0] = points;
        }
        // bit reversal
        for (int i = 1, j = 0; i < points; i++) {
            int bit = points >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double tr = a[2 * i], ti = a[2 * i + 1];
                a[2 * i] = a[2 * j];
                a[2 * i + 1] = a[2 * j + 1];
                a[2 * j] = tr;
                a[2 * j + 1] = ti;
            }
        }
        for (int len = 2; len <= points; len <<= 1) {
            int step = points / len;
            int m = len >> 1;
            for (int i = 0; i < points; i += len) {
                for (int k = 0; k < m; k++) {
                    double wr = w[2 * k * step];
                    double wi = isgn >= 0 ? w[2 * k * step + 1] : -w[2 * k * step + 1];
                    int p = 2 * (i + k), q = 2 * (i + k + m);
                    double xr = a[q] * wr - a[q + 1] * wi;
                    double xi = a[q] * wi + a[q + 1] * wr;
                    a[q] = a[p] - xr;
                    a[q + 1] = a[p + 1] - xi;
                    a[p] += xr;
                    a[p + 1] += xi;
                }
            }
        }
    }
}
