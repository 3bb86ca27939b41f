/*
 * The capture sample rate, for views that size time windows in sample-based timestamps
 * (PracticeScreen's note match window).
 */
package com.zennolia.xsrmservice;

public class AudioConstants {
    public static int sampleRate() {
        return Controller.CAPTURE_RATE;
    }
}
