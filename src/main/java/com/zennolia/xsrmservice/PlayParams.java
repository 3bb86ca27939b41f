/*
 * Playback parameters of a score that a board builds for its piece (BaseBoard.buildRawEvent):
 * the time signature, the sound file and whether plain notes are played instead, the start and
 * length in frames, the tempo and its ratio to the score's, the duration and pick-up in seconds
 * at that tempo, the buffer size, the weak beats before the first full bar and whether it plays
 * in real time.
 */
package com.zennolia.xsrmservice;

public class PlayParams {
    public int[] timeSignature = new int[2];
    public String wavFile;
    public boolean plainNotes;
    public int start;
    public int length;
    public double tempo;
    public float tempoRatio = 1;
    public double duration;
    public double pickupTime;
    public int bufferSize;
    public double weakBeats;
    public boolean hasPickup;
    public double pickupBeats;
    public boolean realtime;
}
