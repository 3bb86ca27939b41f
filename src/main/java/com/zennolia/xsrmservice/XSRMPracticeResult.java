/*
 * Holds one evaluation result. ScoreReportActivity fills it from JSON by field name, so renaming a
 * public field changes which JSON key it takes. The report view reads its rm list and the book and
 * piece ids.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.json.RM;

import java.util.List;

public class XSRMPracticeResult implements Cloneable{
    // 书ID和曲目ID
    public int book_id;
    public int piece_id;
    public String message;
    public long start_time;
    public long end_time;
    public boolean all_finished;

    public long m_Id;
    public int play_mode;
    public int hand_mode;
    public int phrase_index;

    public long piece_len_ms;
    public int subsection;
    public int continuity;
    public int completeness;
    public List<RM> rm;
    public List<String> report_pics;
    public String recording_path;

    public Object extraData;

    public int error;
    public int pitch_accuracy = 0;  // 音准
    public int beat_accuracy = 0;  // 节拍
    public double total_score = 0;
    public int total_devi = 0;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so rm, report_pics and extraData stay shared with the copy.
        return super.clone();
    }
}
