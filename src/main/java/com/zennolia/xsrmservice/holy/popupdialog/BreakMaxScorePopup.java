/*
 * The score popup when a performance evaluation reaches or beats the best score
 * (MusicPerformPractice.showScore): the new best score and the period text, then "再练一次"
 * (choice 0) or "查看报告" (choice 1) to the OnChooseListener.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;

public class BreakMaxScorePopup extends ChoicePopup {

    public final int index;

    public BreakMaxScorePopup(Activity activity, int index, int maxScore, String period, OnChooseListener listener) {
        super(activity, new String[]{"打破最高分", "最高分 " + maxScore, period}, listener);
        this.index = index;
    }

    public interface OnChooseListener extends OnChoose {
    }
}
