/*
 * Statistics of one generated plan, held by its BeatTracker (stats) and handed on in the
 * ScoreSegment (owner): buildPlan writes the percentages and scores, setTiming the band, window
 * and rate figures.
 */
package com.zennolia.xsrmservice.score;

public class PlanStats {
    public double score;
    public double coverage;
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
