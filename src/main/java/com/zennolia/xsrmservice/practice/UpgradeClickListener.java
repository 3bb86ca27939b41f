/*
 * "升级软件" button of PracticeView's version warning (confirmExit): closes the message dialog and
 * tells the result delegate that the user chose to upgrade (action 3, XS_ACT_UPGRAGEAPP, which the
 * activities compare against).
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;

class UpgradeClickListener implements View.OnClickListener {
    final PracticeView owner;

    UpgradeClickListener(PracticeView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.dismissMessageDialog();
        XSRMPracticeResultDelegate delegate = owner.resultDelegate;
        if (delegate != null) {
            delegate.onPracticeAction(3, 0);
        }
    }
}
