/*
 * Primary chords (I, IV, V) of each key, by "<tonic>|<mode>" as PracticeBoard builds it from
 * the score's key signature (the tonic without its octave digit) and mode name; defaultChords
 * is C major's, used for any other key.
 */
package com.zennolia.xsrmservice.drawing;

import java.util.HashMap;
import java.util.Map;

public class KeyTable {
    public static final String[] defaultChords = {"C", "F", "G"};
    public static final Map<String, String[]> chordMap = new HashMap<String, String[]>();

    static {
        String[] names = {"C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B"};
        for (int i = 0; i < 12; i++) {
            chordMap.put(names[i] + "|major", new String[]{names[i], names[(i + 5) % 12], names[(i + 7) % 12]});
            chordMap.put(names[i] + "|minor", new String[]{names[i] + "m", names[(i + 5) % 12] + "m", names[(i + 7) % 12]});
        }
    }
}
