/*
 * One practice task as the app hands it to a practice screen: the piece range to practise
 * (has_selection with start_index and end_index into the score's intervals), the hand mode
 * (1 right, 2 left, 3 both) and the played and total counts. ScoreViewer.setPracticeTask,
 * TempoPracticeView.setTasks and MusicPerformPractice read it; test cases write its fields.
 */
package com.zennolia.xsrmservice;

public class XSPracticeTask {
    public long task_id;
    public boolean has_selection;
    public int start_index;
    public int end_index;
    public int hand_mode = 3;
    public int practiced_count;
    public int total_count;
}
