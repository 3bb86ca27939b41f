/*
 * Closes the analysis popup, stores the total score on the activity and shows the score popup with
 * a level from 0 to 3.
 */
package com.zennolia.xsrmservice.practice;

import com.zennolia.xsrmservice.XSRMPracticeResult;

class PracticeResultRunnable implements Runnable {
    final XSRMPracticeResult result;
    final MusicPerformPractice activity;

    @Override
    public void run() {
        activity.dismissAnalysisPopup();

        // Above 79 gives 3, above 59 gives 2, and 55 to 59 gives 1. Below 55 keeps the starting 0.
        // For example, 57.5 gives 1.
        int level = 0;
        // The cast truncates, so 79.9 is stored as 79, while the popup still receives the
        // unrounded value.
        activity.score = (int) result.total_score;
        if (result.total_score > 79D) {
            level = 3;
        } else if (result.total_score > 59D) {
            level = 2;
        } else if (result.total_score >= 55D) {
            level = 1;
        }
        activity.showScore(level, result.total_score);
    }

    PracticeResultRunnable(MusicPerformPractice activity, XSRMPracticeResult result) {
        this.activity = activity;
        this.result = result;
    }
}
