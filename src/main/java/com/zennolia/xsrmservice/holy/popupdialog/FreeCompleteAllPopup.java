/*
 * Declares a popup that can only be built through a protected no-argument constructor passing null
 * and two zeros to the superclass; g returns a(...) for free_complete_one_layout.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.view.View;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;

public class FreeCompleteAllPopup extends BasePopupWindow {



    protected FreeCompleteAllPopup() {
        super((Object) null, 0, 0);
    }

    @Override
    public View g() {
        return a(R.layout.free_complete_one_layout);
    }

}
