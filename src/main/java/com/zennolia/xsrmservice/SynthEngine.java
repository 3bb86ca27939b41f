/*
 * The Controller's playback engine: the AudioPlayer that plays the accompaniment and metronome,
 * plus the beat hint XSRMService.setBeatHint stores on it (held as Controller.engine and synth).
 */
package com.zennolia.xsrmservice;

import android.content.Context;

public class SynthEngine extends AudioPlayer {
    public boolean beatHintEnabled;
    public int beatHintValue;

    public SynthEngine(Context context) {
        super(context);
    }
}
