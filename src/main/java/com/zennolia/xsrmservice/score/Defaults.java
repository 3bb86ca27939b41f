/*
 * Shared numeric helpers: clampToShort keeps a mixed sample inside the 16-bit range (AudioPlayer's
 * gain stage); averageWithin averages the window values that lie within [min, max] (TempoAnalyzer's
 * outlier-free tempo smoothing).
 */
package com.zennolia.xsrmservice.score;

import java.util.LinkedList;
import java.util.Set;

public class Defaults {
    // 与一个音同时出现也算命中的泛音距离(半音): 八度, 八度加五度, 两个八度
    public static int[] neighborOffsets = {12, 19, 24};

    /**
     * Cross-hand scoring: 1 when the page holds note and it was not counted yet (it is then
     * counted), else 0.
     */
    public static int scoreMatches(int note, Set<Integer> counted, Page page) {
        if (!page.ids.contains(note) || !counted.add(note)) return 0;
        return 1;
    }

    /** Starts a sub page at a boundary frame. */
    public static void initPage(Page page, Frame frame) {
        page.timestamp = frame.firstTimestamp;
        page.frames.add(frame);
    }

    public static void appendFrame(Page page, Frame frame) {
        page.frames.add(frame);
    }

    public static double clampToShort(double value) {
        if (value > 32767.0) return 32767.0;
        if (value < -32768.0) return -32768.0;
        return value;
    }

    /**
     * Mean of the values within [min, max]; the plain mean when none lies inside.
     */
    public static double averageWithin(LinkedList<Double> window, double max, double min) {
        double sum = 0, all = 0;
        int count = 0;
        for (Double v : window) {
            all += v;
            if (v >= min && v <= max) {
                sum += v;
                count++;
            }
        }
        if (count > 0) return sum / count;
        return window.isEmpty() ? 0 : all / window.size();
    }

    // ---- 乐谱画板: 由乐谱 JSON 的音符组构造 Interval (BaseBoard.collectRanges / collectIntervalsWithMap) ----

    /**
     * Adds one hand's notes to the timeline, keyed by onset in 1/480 beats: notes that start
     * together on the same row share one Interval, the hand's notes becoming its left or right
     * side. Keys the code table does not know (limit -1: any key) make the score unreadable, and
     * false is returned. ordered keeps the board's row order for simultaneous notes.
     */
    public static boolean collectIntervals(Aligner score, java.util.List<com.zennolia.xsrmservice.json.NoteJson> notes,
            android.util.SparseArray<Interval> timeline, boolean left, com.zennolia.xsrmservice.pitch2.CodeTable codes,
            int limit, boolean ordered) {
        for (com.zennolia.xsrmservice.json.NoteJson n : notes) {
            if (!validKeys(n, limit)) return false;
            int key = (int) Math.round(n.offset * 480);
            Interval interval = timeline.get(key);
            if (interval == null) {
                interval = newInterval(n);
                timeline.put(key, interval);
            }
            addSide(interval, n, left);
        }
        return true;
    }

    public static boolean collectIntervals(Aligner score, java.util.List<com.zennolia.xsrmservice.json.NoteJson> notes,
            android.util.SparseArray<Interval> timeline, boolean left, com.zennolia.xsrmservice.pitch2.CodeTable codes) {
        return collectIntervals(score, notes, timeline, left, codes, -1, true);
    }

    /**
     * List form: duplicate maps "row:onset" to the Interval's index in output; output stays
     * sorted by onset (then row), and duplicate is rebuilt after each hand.
     */
    public static boolean collectIntervals(Aligner score, java.util.List<com.zennolia.xsrmservice.json.NoteJson> notes,
            java.util.List<Interval> output, boolean left, com.zennolia.xsrmservice.pitch2.CodeTable codes,
            int limit, boolean ordered, java.util.HashMap<String, Integer> duplicate) {
        for (com.zennolia.xsrmservice.json.NoteJson n : notes) {
            if (!validKeys(n, limit)) return false;
            String key = n.s + ":" + Math.round(n.offset * 480);
            Integer index = duplicate.get(key);
            Interval interval;
            if (index == null) {
                interval = newInterval(n);
                output.add(interval);
                duplicate.put(key, output.size() - 1);
            } else {
                interval = output.get(index);
            }
            addSide(interval, n, left);
        }
        java.util.Collections.sort(output, new java.util.Comparator<Interval>() {
            @Override
            public int compare(Interval a, Interval b) {
                int c = Double.compare(a.ratio, b.ratio);
                return c != 0 ? c : Integer.compare(a.startIndex, b.startIndex);
            }
        });
        duplicate.clear();
        for (int i = 0; i < output.size(); i++) {
            Interval e = output.get(i);
            duplicate.put(e.startIndex + ":" + Math.round(e.ratio * 480), i);
        }
        return true;
    }

    public static boolean collectIntervals(Aligner score, java.util.List<com.zennolia.xsrmservice.json.NoteJson> notes,
            java.util.List<Interval> output, boolean left, com.zennolia.xsrmservice.pitch2.CodeTable codes,
            java.util.HashMap<String, Integer> duplicate) {
        return collectIntervals(score, notes, output, left, codes, -1, true, duplicate);
    }

    private static boolean validKeys(com.zennolia.xsrmservice.json.NoteJson n, int limit) {
        if (n.k == null) return true;
        for (int k : n.k) {
            if (k < 0 || k > 87 || (limit >= 0 && k > limit)) return false;
        }
        return true;
    }

    private static Interval newInterval(com.zennolia.xsrmservice.json.NoteJson n) {
        Interval interval = new Interval(true);
        interval.startIndex = n.s;
        interval.hitIndex = n.m;
        interval.ratio = n.offset;
        return interval;
    }

    /**
     * The hand's side: its keys, and a profile with the note head x (level), the right end
     * (rank), the length in beats (threshold) and the keys as its tags.
     */
    private static void addSide(Interval interval, com.zennolia.xsrmservice.json.NoteJson n, boolean left) {
        Fragment side = new Fragment();
        if (n.k != null) side.ids.addAll(n.k);
        ScoreProfile profile = new ScoreProfile();
        profile.level = (int) Math.round(n.x);
        profile.rank = n.r < 0 ? -1 : (int) Math.round(n.r);
        profile.threshold = n.d;
        profile.tags = String.valueOf(side.ids);
        side.profile = profile;
        // Hand bit 1 (right hand) is Interval's first side, leftSide: hasSide(1), the sides masks
        // of Interval's queries and the practice screens' handMode & 1 all read that field.
        Fragment old = !left ? interval.leftSide : interval.rightSide;
        if (old != null) {
            old.merge(side);
        } else if (!left) {
            interval.leftSide = side;
            interval.leftIds = side.ids;
        } else {
            interval.rightSide = side;
            interval.rightIds = side.ids;
        }
    }
    /**
     * Debug line of a recognised batch: its time, then each key with its frequency in the code
     * table and its onset ratio (PracticeScreen's debug log).
     */
    public static String describe(com.zennolia.xsrmservice.BatchResult result, com.zennolia.xsrmservice.pitch2.CodeTable codes) {
        StringBuilder sb = new StringBuilder();
        sb.append(result.timestamp);
        for (com.zennolia.xsrmservice.KeyResult key : result.results) {
            sb.append(' ').append(key.key).append('/').append(Math.round(codes.lookup(key.key)))
                    .append('/').append(String.format(java.util.Locale.ROOT, "%.2f", key.ratio));
        }
        return sb.toString();
    }
}
