/*
 * Frequency-range and bin settings of PitchDetector's harmonic search: how many notes to keep,
 * the analysed band (min/max note frequency, highest partial), and per key the partial count to
 * follow and the vote count a note needs.
 */
package com.zennolia.xsrmservice.pitch2;

public interface Tuning {
    int getMaxNotes();

    double getTotalLength();

    double getMaxFreq();

    double getMinFreq();

    int getNoteBinCount(int key);

    int getHarmonicLimit(int key);
}
