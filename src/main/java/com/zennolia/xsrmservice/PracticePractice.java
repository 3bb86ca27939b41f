/*
 * Exports a generated plan for review: when a SegmentPlanner's host names an output folder, each
 * plan's active events are written there as a JSON list of report marks (json.RM), one file per
 * plan named after its first and last page indices. marksOf gives the same marks for a practice
 * result's rm (Controller.finishSession).
 */
package com.zennolia.xsrmservice;

import com.alibaba.fastjson.JSON;
import com.zennolia.xsrmservice.json.RM;
import com.zennolia.xsrmservice.score.BeatEvent;
import com.zennolia.xsrmservice.score.BeatTracker;
import com.zennolia.xsrmservice.score.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PracticePractice {

    public static boolean exportPlan(String outputFolder, BeatTracker plan, List<Page> pages) {
        if (outputFolder == null || pages.isEmpty()) return false;
        List<RM> marks = marksOf(plan.getActiveEvents());
        File file = new File(outputFolder, pages.get(0).timestamp + "-" + pages.get(pages.size() - 1).timestamp + ".json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(JSON.toJSONString(marks).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The events as report marks, in the fields ScoreViewer.loadScore reads back. */
    public static List<RM> marksOf(List<BeatEvent> events) {
        List<RM> marks = new ArrayList<>();
        for (BeatEvent e : events) {
            RM m = new RM();
            m.t = e.type;
            m.b1 = e.position;
            m.b2 = e.altPosition;
            m.d1 = e.span;
            m.d2 = e.offset;
            if (e.removedSet != null) m.rm = new ArrayList<>(e.removedSet);
            if (e.extraSet != null) m.lm = new ArrayList<>(e.extraSet);
            marks.add(m);
        }
        return marks;
    }
}
