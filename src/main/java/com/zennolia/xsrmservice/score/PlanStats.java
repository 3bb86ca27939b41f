/*
 * Statistics of one generated plan, held by its BeatTracker (stats) and handed on in the
 * ScoreSegment (owner): buildPlan writes the progress and the total score, setTiming the band,
 * window and rate figures and the three score percentages (the last, fastIndex, the coverage).
 */
package com.zennolia.xsrmservice.score;

public class PlanStats {
    public int progressPercent;
    public int totalScore;
    public int position;
    public int planIndex;
    public int noteIndex;
    public int newPlanIndex;
    public int point;
    public int slowIndex;
    public int fastIndex;
}
