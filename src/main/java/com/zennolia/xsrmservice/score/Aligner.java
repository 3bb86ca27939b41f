/*
 * The loaded piece a SegmentPlanner follows: its score source, the time scale of its spacing
 * values, the spacing scale and strictness of matching, the bands and label reported with each
 * plan, the host frame of an active plan and the flag bits (0x10: marked segments are not
 * chained). primary and secondary identify the parts a nested planner compares.
 */
package com.zennolia.xsrmservice.score;

public class Aligner {
    public Object source;
    public double timeScale = 1.0;
    public double scale = 1.0;
    public boolean strictMode;
    public int minBand;
    public int maxBand;
    public String label;
    public int hostIndex;
    public int flags;
    /** Hands the piece is written for (bit 1, bit 2; 3 both), as the practice screens read it. */
    public int handMode = 3;
    public Object primary;
    public Object secondary;

    // ---- 乐谱画板 (BaseBoard) 读取的部分: load 从一页的乐谱 JSON 填入 ----
    /** Stem of the page image files, "<scoreId>-<page>". */
    public String scoreId;
    public int pageCount;
    public int systemCount;
    public int measureCount;
    /** Rows by system index: where each sits on the page images. */
    public android.util.SparseArray<com.zennolia.xsrmservice.json.SystemPageMapJson> pageMaps
            = new android.util.SparseArray<>();
    /** Fixed row height in page pixels, 0 to take each row's own. */
    public double fixedWidth;
    /** Scroll offset of each row's image, or null. */
    public java.util.List<Float> pageOffsets;
    /** Row images cut from the pages, and the header cut from page 1; the board fills them. */
    public java.util.List<android.graphics.Bitmap> noteBitmaps;
    public java.util.List<android.graphics.Bitmap> headerBitmaps;
    public double tempo = 60;
    public int beatNumerator = 4;
    public int beatDenominator = 4;
    /** Beats per interval unit: intervals count quarter notes, so 1. */
    public double beatScale = 1.0;
    /** Beats of the pick-up (-1 until the board works it out) and whether there is one. */
    public double pickupBeats = -1;
    public boolean hasPickup;
    public int startPitch = 21;
    public int endPitch = 108;
    /** Hands whose notes are shown: bit 1 right, bit 2 left. */
    public int selectionMode = 3;
    /** Lowest service version (XSRMService.getVersionNumber) the score needs, and where playing starts in seconds. */
    public int minVersion;
    public double startOffset;
    public java.util.List<com.zennolia.xsrmservice.json.NoteJson> rightFragments = new java.util.ArrayList<>();
    public java.util.List<com.zennolia.xsrmservice.json.NoteJson> leftFragments = new java.util.ArrayList<>();
    public java.util.List<com.zennolia.xsrmservice.json.NoteJson> rightTails = new java.util.ArrayList<>();
    public java.util.List<com.zennolia.xsrmservice.json.NoteJson> leftTails = new java.util.ArrayList<>();
    /** Per-interval tempi when the piece changes tempo; null for one tempo. */
    public java.util.List<Double> tempoMap;
    /** The piece's phrases: first and last index in the board's intervals, hands; the board fills in their intervals. */
    public java.util.List<BeatSpan> phrases = new java.util.ArrayList<>();
    /** Custom practice ranges: codes as (kind, bar) pairs, bars to skip or mark, pending jumps. */
    public boolean hasCustomRanges;
    public boolean filterEnabled;
    public java.util.List<Integer> practiceCodes;
    public java.util.List<Integer> adjustCodes;
    public java.util.Set<Integer> skipIds;
    public java.util.Set<Integer> markIds;
    public java.util.LinkedList<Integer> pendingJumps;
    public com.zennolia.xsrmservice.json.SPG spgConfig;
    /** Key (tonic with octave, e.g. "C4"), mode ("major"/"minor"), difficulty and instrument. */
    public String keySignature = "C4";
    public String modeName = "major";
    public int difficulty;
    public String instrument = "piano";
    public int playMode;
    /** Whether the rows are practised in segments (the board then selects intervals itself). */
    public boolean segmented;
    /** Drawn elements of the score's SVG by kind (path data), listed by the SVG loader. */
    public java.util.List<String> noteList = new java.util.ArrayList<>();
    public java.util.List<String> barList = new java.util.ArrayList<>();
    public java.util.List<String> tieList = new java.util.ArrayList<>();
    public java.util.List<String> slurList = new java.util.ArrayList<>();
    public java.util.List<String> dynamicList = new java.util.ArrayList<>();
    public java.util.List<String> markList = new java.util.ArrayList<>();

    /** Rows on the page of row system (the row itself included). */
    public int rowCount(int system, int page) {
        int count = 0;
        for (int i = 0; i < pageMaps.size(); i++) {
            if (pageMaps.valueAt(i).p == page) count++;
        }
        return count;
    }

    /** Both hands are shown and both have notes. */
    public boolean isTwoHanded() {
        return selectionMode == 3 && !rightFragments.isEmpty() && !leftFragments.isEmpty();
    }

    /** Drops the drawn elements once the board no longer needs them. */
    public void release() {
        noteList.clear();
        barList.clear();
        tieList.clear();
        slurList.clear();
        dynamicList.clear();
        markList.clear();
    }

    /** The pick-up is worked out again by the board. */
    public void reset() {
        pickupBeats = -1;
        hasPickup = false;
    }

    public boolean hasTempoMap() {
        return tempoMap != null && !tempoMap.isEmpty();
    }

    /**
     * Reads a page's score JSON: an object with scoreId, pageCount, tempo, beatNumerator,
     * beatDenominator, "pages" (one SystemPageMapJson per row), "right" and "left" (NoteJson
     * lists) and optionally tempoMap, phrases, spg, keySignature, modeName and instrument. False when the file is missing or unreadable, or
     * has no rows.
     */
    public boolean load(String path) {
        try {
            java.io.File file = new java.io.File(path);
            if (!file.isFile()) {
                return false;
            }
            String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
            com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSON.parseObject(text);
            if (json == null) {
                return false;
            }
            scoreId = json.getString("scoreId");
            pageCount = json.getIntValue("pageCount");
            if (json.containsKey("tempo")) tempo = json.getDoubleValue("tempo");
            if (json.containsKey("beatNumerator")) beatNumerator = json.getIntValue("beatNumerator");
            if (json.containsKey("beatDenominator")) beatDenominator = json.getIntValue("beatDenominator");
            java.util.List<com.zennolia.xsrmservice.json.SystemPageMapJson> rows =
                    json.getJSONArray("pages") == null ? null
                    : json.getJSONArray("pages").toJavaList(com.zennolia.xsrmservice.json.SystemPageMapJson.class);
            if (rows == null || rows.isEmpty()) {
                return false;
            }
            pageMaps.clear();
            for (com.zennolia.xsrmservice.json.SystemPageMapJson row : rows) {
                pageMaps.put(row.s, row);
            }
            systemCount = pageMaps.size();
            rightFragments = notes(json, "right");
            leftFragments = notes(json, "left");
            measureCount = 0;
            for (com.zennolia.xsrmservice.json.NoteJson n : rightFragments) measureCount = Math.max(measureCount, n.m + 1);
            for (com.zennolia.xsrmservice.json.NoteJson n : leftFragments) measureCount = Math.max(measureCount, n.m + 1);
            if (json.getJSONArray("tempoMap") != null) {
                tempoMap = json.getJSONArray("tempoMap").toJavaList(Double.class);
            }
            if (json.getJSONArray("phrases") != null) {
                phrases = json.getJSONArray("phrases").toJavaList(BeatSpan.class);
            }
            if (json.getString("keySignature") != null) keySignature = json.getString("keySignature");
            if (json.getString("modeName") != null) modeName = json.getString("modeName");
            if (json.getString("instrument") != null) instrument = json.getString("instrument");
            if (json.getJSONObject("spg") != null) {
                spgConfig = json.getJSONObject("spg").toJavaObject(com.zennolia.xsrmservice.json.SPG.class);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static java.util.List<com.zennolia.xsrmservice.json.NoteJson> notes(com.alibaba.fastjson.JSONObject json, String key) {
        com.alibaba.fastjson.JSONArray array = json.getJSONArray(key);
        if (array == null) {
            return new java.util.ArrayList<>();
        }
        return new java.util.ArrayList<>(array.toJavaList(com.zennolia.xsrmservice.json.NoteJson.class));
    }
    /**
     * The system (row) a measure of the piece is on, from its first note group; -1 when no note
     * group is in that measure.
     */
    public int toPiece(int measure) {
        for (com.zennolia.xsrmservice.json.NoteJson n : rightFragments) {
            if (n.m == measure) return n.s;
        }
        for (com.zennolia.xsrmservice.json.NoteJson n : leftFragments) {
            if (n.m == measure) return n.s;
        }
        return -1;
    }
}
