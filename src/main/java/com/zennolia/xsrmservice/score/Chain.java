/*
 * An ordered chain of Tracks that selectChain builds for one frame window: tracks in page order,
 * with the summed track score and the summed intercept count, which selectChain divides to rank
 * candidate chains, and getSpan, the number of segments covered from first to last intercept.
 */
package com.zennolia.xsrmservice.score;

import java.util.LinkedList;
import java.util.List;

public class Chain {
    public LinkedList<Track> tracks = new LinkedList<>();
    public int totalScore;
    public int length;

    public void add(Track track) {
        append(track);
    }

    public void addAll(List<Track> list) {
        for (Track t : list) append(t);
    }

    public void append(Track track) {
        tracks.addLast(track);
        count(track);
    }

    public void prepend(Track track) {
        tracks.addFirst(track);
        count(track);
    }

    private void count(Track track) {
        totalScore += track.getScore();
        length += track.intercepts != null ? track.intercepts.size() : 0;
    }

    public int getSpan() {
        if (tracks.isEmpty()) return 0;
        Intercept first = tracks.getFirst().getFirstIntercept();
        Intercept last = tracks.getLast().getLastIntercept();
        return first == null || last == null ? 0 : last.endFrame - first.endFrame + 1;
    }
}
