/*
 * The 88-key table: note name (e.g. "C4", "F#3", "Bb5") <-> key index (A0 = 0, C4 = 39, C8 = 87)
 * <-> equal-tempered frequency (A4 = 440 Hz). XSRMService keeps one (getCodeValue), Aggregator
 * uses lookup to estimate a key's frequency.
 */
package com.zennolia.xsrmservice.pitch2;

import java.util.HashMap;
import java.util.Map;

public class CodeTable {
    private static final String[] NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    private static final int[] LETTER_SEMITONES = {9, 11, 0, 2, 4, 5, 7}; // A..G

    private final Map<String, Integer> codes = new HashMap<>();
    private final double[] frequencies = new double[88];

    public void init() {
        codes.clear();
        for (int key = 0; key < 88; key++) {
            frequencies[key] = 440.0 * Math.pow(2.0, (key - 48) / 12.0);
            codes.put(getName(key), key);
        }
    }

    /**
     * Note name of a key index, the one getCode reads back: 39 gives "C4".
     */
    public String getName(int key) {
        return NAMES[(key + 9) % 12] + (key + 9) / 12;
    }

    /**
     * Key index of a note name, or -1 when it is not a piano key.
     */
    public int getCode(String code) {
        if (code == null) return -1;
        String name = code.trim();
        Integer known = codes.get(name);
        if (known != null) return known;
        if (name.isEmpty()) return -1;
        char letter = Character.toUpperCase(name.charAt(0));
        if (letter < 'A' || letter > 'G') return -1;
        int semitone = LETTER_SEMITONES[letter - 'A'];
        int i = 1;
        while (i < name.length() && (name.charAt(i) == '#' || name.charAt(i) == 'b')) {
            semitone += name.charAt(i) == '#' ? 1 : -1;
            i++;
        }
        int octave;
        try {
            octave = Integer.parseInt(name.substring(i));
        } catch (NumberFormatException e) {
            return -1;
        }
        int key = octave * 12 + semitone - 9;
        return key >= 0 && key < 88 ? key : -1;
    }

    /**
     * Frequency in Hz of a key index.
     */
    public double lookup(int key) {
        if (key >= 0 && key < 88 && frequencies[key] > 0) return frequencies[key];
        return 440.0 * Math.pow(2.0, (key - 48) / 12.0);
    }
}
