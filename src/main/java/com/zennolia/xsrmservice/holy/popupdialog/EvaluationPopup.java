/*
 * The score popup after a performance evaluation below the best score (MusicPerformPractice.
 * showScore): this score, the best score and the period text, then "再练一次" (choice 0) or
 * "查看报告" (choice 1) to the OnChooseListener. index is the evaluation's number in the session.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;

public class EvaluationPopup extends ChoicePopup {

    public final int index;

    public EvaluationPopup(Activity activity, int index, int score, int maxScore, String period, OnChooseListener listener) {
        super(activity, new String[]{"本次得分 " + score, "最高分 " + maxScore, period}, listener);
        this.index = index;
    }

    public interface OnChooseListener extends OnChoose {
    }
}
