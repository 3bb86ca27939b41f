/*
 * The popup after a range or one-hand evaluation (MusicPerformPractice.showScore), which gets no
 * score: the title ("分段练习已完成" ...), then "再练一次" (choice 0) or "查看报告" (choice 1) to the
 * OnChooseListener.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;

public class ThreeCompleteFDPopup extends ChoicePopup {

    public ThreeCompleteFDPopup(Activity activity, String title, OnChooseListener listener) {
        super(activity, new String[]{title}, listener);
    }

    public interface OnChooseListener extends OnChoose {
    }
}
