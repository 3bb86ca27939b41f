/*
 * Onsets per key of the phrase being practised, for the note-learning screen (PracticeScreen):
 * record() adds one NoteEvent for every key of a recognised batch, newest first; markEvent()
 * records that the onset at a time was used by the note at an index, so the same onset does not
 * complete a later note; clear() starts a new phrase.
 */
package com.zennolia.xsrmservice;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteHistory {
    /** 每个key的起音, 最新的在前 */
    private final SparseArray<List<NoteEvent>> events = new SparseArray<>();
    /** 每个key已使用的起音: 时间 -> 音符索引 */
    private final SparseArray<Map<Long, Integer>> marks = new SparseArray<>();

    public void clear() {
        events.clear();
        marks.clear();
    }

    public void record(BatchResult result) {
        if (result.keys == null) {
            return;
        }
        for (Integer key : result.keys) {
            List<NoteEvent> list = events.get(key);
            if (list == null) {
                list = new ArrayList<>();
                events.put(key, list);
            }
            list.add(0, new NoteEvent(result.timestamp));
        }
    }

    public List<NoteEvent> eventsFor(int key) {
        return events.get(key);
    }

    /** Whether an onset of this key was used by the note at index. */
    public boolean hasPeakAt(int key, int index) {
        Map<Long, Integer> used = marks.get(key);
        return used != null && used.containsValue(index);
    }

    /** Whether the onset of this key at time was used by a note. */
    public boolean hasEventAt(int key, long time) {
        Map<Long, Integer> used = marks.get(key);
        return used != null && used.containsKey(time);
    }

    public void markEvent(int key, long time, int index) {
        Map<Long, Integer> used = marks.get(key);
        if (used == null) {
            used = new HashMap<>();
            marks.put(key, used);
        }
        used.put(time, index);
    }
}
