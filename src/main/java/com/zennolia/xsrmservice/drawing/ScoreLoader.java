/*
 * Reads what PracticeBoard draws a score from. build() gives the
 * notation code table: the eight note values (whole to 128th) with their glyph outlines, or the
 * 21 strings of a guzheng. load(svgPath) reads a score's SVG: one <g> per score row, in row
 * order, with width and height attributes (its size in score units) and a page attribute; a <g>
 * with class "header" is the title block. Its <path> elements (d attribute) are drawn; paths with
 * class note, bar, tie, slur, dynamic or mark are also listed on the aligner set before loading.
 * getNotePaths gives, for each score row, the indices among its paths of its note heads (class
 * note), in path order.
 */
package com.zennolia.xsrmservice.drawing;

import android.content.res.AssetManager;
import android.util.Xml;

import com.zennolia.xsrmservice.score.Aligner;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ScoreLoader {
    private static final String HEAD = "M0 5 C0 0 14 0 14 5 C14 10 0 10 0 5 Z";
    private static final String STEM = " M13 5 V-30";
    private static final String FLAG = " M13 -30 C18 -24 22 -20 18 -12";

    protected boolean guzheng;
    protected boolean compact;
    protected Aligner aligner;

    protected List<List<String>> svgPaths = new ArrayList<List<String>>();
    protected List<Double> widths = new ArrayList<Double>();
    protected List<Double> heights = new ArrayList<Double>();
    /** Page of each group, -1 for the header. */
    protected List<Integer> offsets = new ArrayList<Integer>();
    protected List<List<Integer>> notePaths = new ArrayList<List<Integer>>();

    public void setGuzheng(boolean guzheng) {
        this.guzheng = guzheng;
    }

    public void setAligner(Aligner aligner) {
        this.aligner = aligner;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /** The code table is built in code (build); the app ships no notation asset to read. */
    public void load(AssetManager assets, String folder) {
    }

    public List<Code> build() {
        List<Code> codes = new ArrayList<Code>();
        if (guzheng) {
            for (int i = 1; i <= 21; i++) {
                codes.add(new Code(String.valueOf(i), HEAD));
            }
        } else {
            String outline = HEAD;
            for (int value = 1; value <= 128; value *= 2) {
                if (value == 2) {
                    outline = outline + STEM;
                } else if (value >= 8) {
                    outline = outline + FLAG;
                }
                codes.add(new Code(String.valueOf(value), outline));
            }
        }
        return codes;
    }

    public boolean load(String svgPath) {
        svgPaths.clear();
        widths.clear();
        heights.clear();
        offsets.clear();
        notePaths.clear();
        try {
            InputStream in = new FileInputStream(svgPath);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                List<String> group = null;
                List<Integer> notes = null;
                int event;
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG && parser.getName().equals("g")) {
                        group = new ArrayList<String>();
                        svgPaths.add(group);
                        widths.add(number(parser.getAttributeValue(null, "width"), 1500));
                        heights.add(number(parser.getAttributeValue(null, "height"), 200));
                        boolean header = "header".equals(parser.getAttributeValue(null, "class"));
                        offsets.add(header ? -1 : (int) number(parser.getAttributeValue(null, "page"), 0));
                        notes = new ArrayList<Integer>();
                        if (!header) notePaths.add(notes);
                    } else if (event == XmlPullParser.START_TAG && parser.getName().equals("path") && group != null) {
                        String d = parser.getAttributeValue(null, "d");
                        if (d != null) {
                            group.add(d);
                            String kind = parser.getAttributeValue(null, "class");
                            if ("note".equals(kind)) notes.add(group.size() - 1);
                            listOnAligner(kind, d);
                        }
                    } else if (event == XmlPullParser.END_TAG && parser.getName().equals("g")) {
                        group = null;
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return !svgPaths.isEmpty();
    }

    private void listOnAligner(String kind, String d) {
        if (aligner == null || kind == null) {
            return;
        }
        if (kind.equals("note")) aligner.noteList.add(d);
        else if (kind.equals("bar")) aligner.barList.add(d);
        else if (kind.equals("tie")) aligner.tieList.add(d);
        else if (kind.equals("slur")) aligner.slurList.add(d);
        else if (kind.equals("dynamic")) aligner.dynamicList.add(d);
        else if (kind.equals("mark")) aligner.markList.add(d);
    }

    private static double number(String text, double fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public List<List<String>> getSvgPaths() {
        return svgPaths;
    }

    public List<Double> getWidths() {
        return widths;
    }

    public List<Double> getHeights() {
        return heights;
    }

    public List<Integer> getOffsets() {
        return offsets;
    }

    public List<List<Integer>> getNotePaths() {
        return notePaths;
    }
}
