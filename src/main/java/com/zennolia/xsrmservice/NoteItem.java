/*
 * One note of a score as a BeatTracker lists it (noteItems): the interval index it belongs to,
 * its key, and its time in ms.
 */
package com.zennolia.xsrmservice;

public class NoteItem {
    public int index;
    public int key;
    public long time;
}
