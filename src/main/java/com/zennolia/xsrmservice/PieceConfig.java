/*
 * Describes the accompaniment/metronome audio AudioPlayer.load prepares: path (asset name, file
 * path, "@empty" for silence of maxSeconds, or "@buffers" for the PCM frames given), time signature
 * format {beats per bar, note value}, bpm, tempo ratio (time-stretch), count-in beats, delay, gain
 * (pitch) and whether the piece length is published to PracticeView. The practice views build it
 * (BaseBoard.buildRawEvent) and hand it to XSRMService.processEvent; the fields of the marked block
 * are the ones they set besides.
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

    // ---- 练习界面设置的播放参数 (the UI's event is this type) ----
    // 音域 {最低, 最高}
    public int[] pitches = new int[2];
    public int startFrame;
    public int endFrame;
    public int bufferSize;
    public boolean mute;
    public boolean fadeIn;
    public boolean fadeOut;
    public boolean compressed;
    public boolean streaming;
    public double offset;
    public double position;
    public boolean autoPlay;
    public boolean paused;
    public boolean fromLesson;
    public boolean fromStart;
    public boolean countIn;
    public boolean enabled = true;
    public boolean realtime;
    public int latency;
    public double speed = 1.0;
    public double pickupBeats;
    // ---- end ----
}
