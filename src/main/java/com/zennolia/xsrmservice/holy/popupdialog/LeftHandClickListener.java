/*
 * Click on a row's 左手 icon in SelectHandModePopup: selects hand mode 1 of that row's group
 * through selectHand, which reports it to the HandSelectListener and closes the popup.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.zennolia.xsrmservice.ui.handitem.HandModeItem;

class LeftHandClickListener implements View.OnClickListener {

    private final SelectHandModePopup.HandModeAdapter adapter;
    private final BaseViewHolder helper;
    private final HandModeItem item;

    LeftHandClickListener(SelectHandModePopup.HandModeAdapter adapter, BaseViewHolder helper, HandModeItem item) {
        this.adapter = adapter;
        this.helper = helper;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        adapter.popup().selectHand(helper.getAdapterPosition(), 1, item.title);
    }
}
