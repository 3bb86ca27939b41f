/*
 * Click on a row's 右手 icon in SelectHandModePopup: selects hand mode 0 of that row's group
 * through selectHand, which reports it to the HandSelectListener and closes the popup.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.zennolia.xsrmservice.ui.handitem.HandModeItem;

class RightHandClickListener implements View.OnClickListener {

    private final SelectHandModePopup.HandModeAdapter adapter;
    private final BaseViewHolder helper;
    private final HandModeItem item;

    RightHandClickListener(SelectHandModePopup.HandModeAdapter adapter, BaseViewHolder helper, HandModeItem item) {
        this.adapter = adapter;
        this.helper = helper;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        adapter.popup().selectHand(helper.getAdapterPosition(), 0, item.title);
    }
}
