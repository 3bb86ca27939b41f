/*
 * Describes the accompaniment/metronome audio AudioPlayer.load prepares: path (asset name, file
 * path, "@empty" for silence of maxSeconds, or "@buffers" for the PCM frames given), time signature
 * format {beats per bar, note value}, bpm, tempo ratio (time-stretch), count-in beats, delay, gain
 * (pitch) and whether the piece length is published to PracticeView.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.score.AudioFrame;

import java.util.List;

public class PieceConfig {
    public String path;
    public boolean isAsset;
    public int[] format = {4, 4};
    public double bpm = 60.0;
    public float tempoRatio = 1.0f;
    public int mode;
    public boolean loop;
    public int frequency;
    public int channels;
    public List<AudioFrame> frames;
    public boolean hasDelay;
    public double delaySeconds;
    public double maxSeconds;
    public boolean updatePieceLength;
    public double leadBeats;
    public double pitch = 1.0;
}
