/*
 * Click on a row's 双手 icon in SelectHandModePopup: selects hand mode 2 of that row's group
 * through selectHand, which reports it to the HandSelectListener and closes the popup.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.zennolia.xsrmservice.ui.handitem.HandModeItem;

class BothHandClickListener implements View.OnClickListener {

    private final SelectHandModePopup.HandModeAdapter adapter;
    private final BaseViewHolder helper;
    private final HandModeItem item;

    BothHandClickListener(SelectHandModePopup.HandModeAdapter adapter, BaseViewHolder helper, HandModeItem item) {
        this.adapter = adapter;
        this.helper = helper;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        adapter.popup().selectHand(helper.getAdapterPosition(), 2, item.title);
    }
}
