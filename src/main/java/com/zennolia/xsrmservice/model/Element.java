/*
 * One score element (note or mark) of a ScoreProfile list: its type (11 grouped note, 12 rated
 * target, 17 flaggable), state and tag, id, rating, the cluster group it belongs to, its
 * position, and the next element of its chain. ScoreProfile reads and updates these in bulk.
 * On the board an element is a note head: id its path on the row (SvgScoreDrawer), active
 * whether it is marked and state the mark style (ScorePracticeView.STYLE_NORMAL range,
 * STYLE_MARKED error).
 */
package com.zennolia.xsrmservice.model;

public class Element {
    public int type;
    public int state;
    public int tag;
    public int id;
    public Rating rating = new Rating();
    public Group group = new Group();
    public Position position = new Position();
    public Element next;
    public boolean excluded;
    public boolean rejected;
    private boolean active = true;

    public static class Rating {
        public double score;

        public double getScore() {
            return score;
        }
    }

    public static class Group {
        public Cluster cluster;
    }

    public static class Position {
        public double value;

        public double getValue() {
            return value;
        }
    }

    /** Marks the element rejected (or accepted again). */
    public void apply(boolean reject) {
        rejected = reject;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public boolean isRejected() {
        return rejected;
    }

    public Element getNext() {
        return next;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
