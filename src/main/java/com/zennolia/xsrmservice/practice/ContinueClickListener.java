/*
 * "继续使用" button of PracticeView's version warning (confirmExit): closes the message dialog and
 * lets the practice go on.
 */
package com.zennolia.xsrmservice.practice;

import android.view.View;

class ContinueClickListener implements View.OnClickListener {
    final PracticeView owner;

    ContinueClickListener(PracticeView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.dismissMessageDialog();
    }
}
