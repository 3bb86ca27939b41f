/*
 * Collects scoring events for a bounded range of positions, framed by a start note and an end
 * note. Note events are kept one per position in eventMap, and every other mark is appended to the
 * events list. Callers must first set the range with setRangeStart and setRangeEnd, because every
 * add method ignores positions outside that inclusive range. missingBeats and extraBeats
 * deduplicate positions, and usedPositions tracks event values. trimEvents counts active events by
 * type, drops events that sit on missing positions, and pulls the end back past trailing missing
 * beats; remapPositions then rewrites event values through remap.
 */
package com.zennolia.xsrmservice.score;

import android.util.SparseArray;

import com.zennolia.xsrmservice.NoteItem;
import com.zennolia.xsrmservice.XSServiceEnums;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeatTracker {
    protected BeatEvent startNote;
    protected BeatEvent endNote;
    public PlanStats stats = new PlanStats();
    /**
     * Holds at most one note event per position; a later addNoteEvent at the same position
     * overwrites that object in place instead of adding another.
     */
    public SparseArray<BeatEvent> eventMap = new SparseArray<>();
    /**
     * Holds every event made by createEvent in insertion order, including the start and end notes,
     * so one position can appear more than once.
     */
    private List<BeatEvent> events = new ArrayList<>();
    private Set<Integer> missingBeats;
    private Set<Integer> extraBeats;
    public XSServiceEnums.PerformMode mode;
    private int rangeStart = -1;
    private int rangeEnd = -1;
    private int extraInputCount = 0;
    private int noteCount = 0;
    private int beatCount = 0;
    private int otherCount = 0;
    public int startMarker = -1;
    public int endMarker = -1;
    public List<NoteItem> noteItems = null;
    /**
     * Holds event values rather than positions; clearTransientEvents rebuilds it from the values
     * in eventMap.
     */
    private Set<Integer> usedPositions = new HashSet<>();
    public Hints listener;
    public List<Intercept> marks = null;
    public SparseArray<Intercept> marksByIndex = null;
    public SparseArray<Integer> remap = null;
    public int offsetA = 0;
    public int offsetB = 0;
    public boolean locked;
    public int gapThreshold = 2;

    public BeatTracker() {
        missingBeats = new HashSet<>();
        extraBeats = new HashSet<>();
    }

    /**
     * Each call appends a new START_NOTE event with span 3 to events, so calling it twice leaves
     * two start events, and startNote points at the newer one.
     */
    public void setRangeStart(int idx, int v) {
        rangeStart = idx;
        startNote = createEvent(XSServiceEnums.ReportMarkType.START_NOTE, idx, 0, v,
                3, 0);
    }

    public void setRangeEnd(int idx, int v) {
        rangeEnd = idx;
        endNote = createEvent(XSServiceEnums.ReportMarkType.END_NOTE, idx, 0, v,
                3, 0);
    }

    public BeatEvent getStartNote() { return startNote; }
    public BeatEvent getEndNote() { return endNote; }
    /**
     * Both ends are inclusive. With the defaults of -1 and -1, only position -1 is in range, so
     * the add methods drop everything until the range is set.
     */
    public boolean isInRange(int position) {
        return position >= rangeStart && position <= rangeEnd;
    }

    public int getRangeStart() { return rangeStart; }

    public int getRangeEnd() { return rangeEnd; }

    /**
     * The type is forced to 6 even if an earlier entry at this position had another type, and the
     * entry keeps its original position.
     */
    public void addNoteEvent(int idx, int v, int rt, Set<Integer> removedSet, Set<Integer> extraSet) {
        if (idx >= rangeStart && idx <= rangeEnd) {
            BeatEvent evt = eventMap.get(idx);
            if (evt == null) {
                evt = new BeatEvent();
                evt.type = 6;
                evt.position = idx;
                evt.altPosition = 0;
                evt.value = v;
                evt.span = rt;
                evt.offset = 0;
                evt.removedSet = removedSet;
                evt.extraSet = extraSet;
                // SparseArray.append is fastest when keys arrive in ascending order but still
                // places out-of-order keys correctly.
                eventMap.append(idx, evt);
            } else {
                evt.type = 6;
                evt.altPosition = 0;
                evt.value = v;
                evt.span = rt;
                evt.offset = 0;
                evt.removedSet = removedSet;
                evt.extraSet = extraSet;
            }
            usedPositions.add(v);
        }
    }

    public void addMissingBeat(int idx, int v, int rt) {
        // Only positions before the end note are recorded in missingBeats. A position at or after
        // it still gets an event on every call, but it is never counted by getMissingCount.
        if (idx >= rangeStart && idx <= rangeEnd && !missingBeats.contains(idx)) {
            createEvent(XSServiceEnums.ReportMarkType.MISSING_BEAT, idx, 0, v, rt, 0);
            if (endNote == null || idx < endNote.getPosition()) {
                missingBeats.add(idx);
            }
        }
    }

    public void addExtraInput(int idx, int v, int rt) {
        if (idx >= rangeStart && idx <= rangeEnd) {
            // Only one event is made per position, but the value is recorded in usedPositions on
            // every call.
            if (!extraBeats.contains(idx)) {
                createEvent(XSServiceEnums.ReportMarkType.EXTRA_INPUT, idx, 0, v, rt, 0);
                extraBeats.add(idx);
            }
            usedPositions.add(v);
        }
    }

    public void addSlowerThanBeat(int idx, int v, int rt, int delay) {
        if (idx >= rangeStart && idx <= rangeEnd) {
            // The delay is stored as the event's offset, which collectLongEvents later reads as a
            // duration.
            createEvent(XSServiceEnums.ReportMarkType.SLOWER_THAN_BEAT, idx, 0, v, rt, delay);
            usedPositions.add(v);
        }
    }

    public void addFasterThanBeat(int idx, int v, int rt) {
        if (idx >= rangeStart && idx <= rangeEnd) {
            createEvent(XSServiceEnums.ReportMarkType.FASTER_THAN_BEAT, idx, 0, v, rt, 0);
            usedPositions.add(v);
        }
    }

    public int getMissingCount() {
        return missingBeats.size();
    }

    /**
     * This is only recomputed by trimEvents, so it reads 0 until trimEvents has run.
     */
    public int getExtraInputCount() {
        return extraInputCount;
    }

    public void setTiming(long timeStart, long timeEnd, int pos,
                          int planIdx, int noteIdx, int misIdx,
                          int extraIdx, int slowIdx, int fastIdx, String prefix) {
        // 计算结果未被使用
        String.valueOf(timeStart / 1000L);
        String.valueOf(timeEnd / 1000L);
        // Overwrites the shared stats fields on every call; misIdx is stored in newPlanIndex and
        // extraIdx in point.
        stats.position = pos;
        stats.planIndex = planIdx;
        stats.noteIndex = noteIdx;
        stats.newPlanIndex = misIdx;
        stats.point = extraIdx;
        stats.slowIndex = slowIdx;
        stats.fastIndex = fastIdx;
        mode.ordinal();
    }

    public int getNoteCount() { return noteCount; }
    public int getBeatCount() { return beatCount; }

    /**
     * The note in eventMap at this position is cleared before the list search, so it is gone even
     * when the method later returns early for a type 7 event with alsoExtra false.
     */
    public void removeEvent(int position, boolean alsoExtra) {
        clearEvent(position);
        int matchIdx = -1;
        BeatEvent match = null;
        for (int i = 0, n = events.size(); i < n; i++) {
            BeatEvent ev = events.get(i);
            if (ev.getPosition() == position &&
                    (ev.type != 1 && ev.type != 2)) {
                matchIdx = i;
                match = ev;
                break;
            }
        }
        if (match != null) {
            if (match.type == 7) {
                if (!alsoExtra) return;
                extraBeats.remove(match.position);
                usedPositions.remove(match.value);
            } else if (match.type == 5) {
                missingBeats.remove(position);
            }
            events.remove(matchIdx);
        }
    }

    public void removeEventAt(int position) {
        BeatEvent ev = eventMap.get(position);
        eventMap.remove(position);
        if (ev != null) usedPositions.remove(ev.value);
    }

    /**
     * Matches by value, not by position, and removes only the first type 7 event found; returns
     * false when none matches.
     */
    public boolean removeExtraInput(int inputValue) {
        int idx = -1;
        for (int i = 0, n = events.size(); i < n; i++) {
            BeatEvent ev = events.get(i);
            if (ev.type == 7 && ev.value == inputValue) {
                extraBeats.remove(ev.position);
                usedPositions.remove(ev.value);
                idx = i;
                break;
            }
        }
        if (idx != -1) {
            events.remove(idx);
            return true;
        }
        return false;
    }

    public void collectLongEvents(Set<Integer> result) {
        for (int i = 0, n = events.size(); i < n; i++) {
            BeatEvent ev = events.get(i);
            if (ev.state != BeatEvent.STATE_REMOVED && ev.type == 4) {
                // For example, span 600 with offset 0 gives a duration of 600, which is collected;
                // span 600 with offset 200 gives 200, which is not.
                int dur = ev.span > 3 && ev.offset == 0 ? ev.span : ev.offset;
                if (dur > 500) {
                    result.add(ev.getPosition());
                }
            }
        }
    }

    /**
     * Returns the size of missingBeats, not the number of positions newly added to result.
     */
    public int copyMissingBeats(Set<Integer> result) {
        result.addAll(missingBeats);
        return missingBeats.size();
    }

    /**
     * Only ever widens the range. startNote and endNote are dereferenced, so both range setters
     * must have run first.
     */
    public void extendRange(int idx, int v) {
        if (idx < rangeStart) {
            startNote.position = idx;
            startNote.value = v;
            rangeStart = idx;
        }
        if (idx > rangeEnd) {
            endNote.position = idx;
            endNote.value = v;
            // A position that becomes the new end can no longer count as a missing beat.
            missingBeats.remove(idx);
            rangeEnd = idx;
        }
    }

    public void collectExtraInputs(Set<Integer> result) {
        for (int i = 0, n = events.size(); i < n; i++) {
            BeatEvent ev = events.get(i);
            if (ev.state != BeatEvent.STATE_REMOVED && ev.type == 7) {
                result.add(ev.getPosition());
            }
        }
    }

    /**
     * The interval is half-open: start is counted, end is not.
     */
    public int countMissingBeats(int start, int end) {
        int cnt = 0;
        for (int i = start; i < end; i++) {
            if (missingBeats.contains(i)) cnt++;
        }
        return cnt;
    }

    /**
     * SparseArray iterates keys in ascending order, so the result is sorted by position.
     */
    public List<Integer> getNotePositions() {
        List<Integer> result = new ArrayList<>();
        for (int i = 0, n = eventMap.size(); i < n; i++) {
            BeatEvent ev = eventMap.valueAt(i);
            if (ev.state != BeatEvent.STATE_REMOVED && ev.type == 6) {
                result.add(ev.getPosition());
            }
        }
        return result;
    }

    /**
     * Drops type 5 and 7 events from the list and empties both position sets. usedPositions is
     * then refilled from every eventMap entry, including removed ones.
     */
    public void clearTransientEvents() {
        List<BeatEvent> kept = new ArrayList<>();
        for (int i = 0, n = events.size(); i < n; i++) {
            BeatEvent ev = events.get(i);
            if (ev.type != 5 && ev.type != 7) {
                kept.add(ev);
            }
        }
        events.clear();
        events.addAll(kept);
        missingBeats.clear();
        extraBeats.clear();
        usedPositions.clear();
        for (int i = 0, n = eventMap.size(); i < n; i++) {
            BeatEvent ev = eventMap.valueAt(i);
            usedPositions.add(ev.value);
        }
    }

    public void clearEvent(int idx) {
        BeatEvent ev = eventMap.get(idx);
        // Only types 5 and 6 release their value, but the entry is removed whatever its type.
        if (ev != null && (ev.type == 5 || ev.type == 6)) {
            usedPositions.remove(ev.value);
        }
        eventMap.remove(idx);
    }

    /**
     * Adds only to events, never to eventMap, and stores the type as the enum ordinal.
     */
    private BeatEvent createEvent(XSServiceEnums.ReportMarkType type, int pos, int altPos,
                             int v, int rt, int offset) {
        BeatEvent e = new BeatEvent();
        e.type = type.ordinal();
        e.position = pos;
        e.altPosition = altPos;
        e.value = v;
        e.span = rt;
        e.offset = offset;
        events.add(e);
        return e;
    }

    /**
     * 修剪事件列表：统计各类型数量，裁剪超出结束标记的事件
     */
    public void trimEvents(boolean alreadyTrimmed) {
        extraInputCount = 0;
        noteCount = 0;
        beatCount = 0;
        otherCount = 0;

        // Works on a snapshot of events that are active and inside the range at this moment.
        List<BeatEvent> active = getActiveEvents();
        for (int i = 0, n = active.size(); i < n; i++) {
            BeatEvent ev = active.get(i);
            if (ev.state == BeatEvent.STATE_REMOVED) continue;
            // Type 5 events are skipped so they are not removed by their own missing-position
            // check.
            if (ev.type == 5) continue;
            if (missingBeats.contains(ev.position) ||
                    (ev.altPosition > 0 && missingBeats.contains(ev.altPosition))) {
                ev.state = BeatEvent.STATE_REMOVED;
                continue;
            }
            if (ev.type == 7) {
                extraInputCount++;
            } else if (ev.type == 6) {
                noteCount++;
            } else if (ev.type == 4 || ev.type == 3) {
                beatCount++;
            } else if (ev.type == 12 ||
                    ev.type == 11) {
                otherCount++;
            }
        }

        // With alreadyTrimmed set, only the counts are refreshed, and the range and event states
        // stay as they are.
        if (alreadyTrimmed) return;

        List<Integer> missing = new ArrayList<>(missingBeats);
        // 从大到小排列
        missing.sort(new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return b.compareTo(a);
            }
        });
        int endPos = endNote.getPosition();
        // Beats missed before a played end are left-out notes, not trailing ones: only an end
        // that holds a missing beat itself is pulled back.
        boolean endMissed = false;
        for (BeatEvent ev : events) endMissed |= ev.type == 5 && ev.position == endPos;
        boolean modified = false;
        // 去掉紧贴结束位置的连续漏拍
        for (int m : missing) {
            if (!endMissed || endPos - m >= 4) {
                break;
            }
            missingBeats.remove(m);
            modified = true;
            endPos = m;
        }
        if (modified) endPos--;
        // The end is never allowed to move before the start note.
        if (endPos < startNote.position) endPos = startNote.position;
        endNote.position = endPos;
        rangeEnd = endPos;

        for (int i = 0, n = events.size(); i < n; i++) {
            BeatEvent ev = events.get(i);
            // An event exactly at endPos, such as the end note itself, stays active.
            if (ev.getPosition() > endPos) {
                ev.state = BeatEvent.STATE_REMOVED;
            }
        }
        for (int i = 0, n = eventMap.size(); i < n; i++) {
            BeatEvent ev = eventMap.valueAt(i);
            if (ev.getPosition() > endPos) {
                ev.state = BeatEvent.STATE_REMOVED;
            }
        }
    }

    /**
     * Entries from eventMap come first in position order, followed by list events in insertion
     * order.
     */
    public List<BeatEvent> getActiveEvents() {
        List<BeatEvent> result = new ArrayList<BeatEvent>();
        for (int i = 0, n = eventMap.size(); i < n; i++) {
            BeatEvent ev = eventMap.valueAt(i);
            if (ev.state == BeatEvent.STATE_ACTIVE && isInRange(ev.getPosition())) {
                result.add(ev);
            }
        }
        for (int i = 0, n = events.size(); i < n; i++) {
            BeatEvent ev = events.get(i);
            if (ev.state == BeatEvent.STATE_ACTIVE && isInRange(ev.getPosition())) {
                result.add(ev);
            }
        }
        return result;
    }

    /**
     * 按 remap 表替换有效事件的 value，映射结果不大于 0 时保持原值。
     */
    public void remapPositions() {
        for (int i = 0, n = eventMap.size(); i < n; i++) {
            BeatEvent ev = eventMap.valueAt(i);
            if (ev.state != BeatEvent.STATE_ACTIVE) continue;
            // remap must be set before this call. A missing key yields -1, so the value is kept.
            // For example, value 5 mapped to 12 becomes 12.
            int mapped = remap.get(ev.value, -1);
            if (mapped > 0) ev.value = mapped;
        }
        for (int i = 0, n = events.size(); i < n; i++) {
            BeatEvent ev = events.get(i);
            if (ev.state != BeatEvent.STATE_ACTIVE) continue;
            int mapped = remap.get(ev.value, -1);
            if (mapped > 0) ev.value = mapped;
        }
    }

}
