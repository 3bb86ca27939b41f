/*
 * Lists practice groups in a RecyclerView where tapping a row expands only that row, and each row
 * offers right-hand, left-hand and both-hands options. The adapter draws each HandModeItem from
 * its visible, selected and showHand flags. selectHand rewrites the selected flags across
 * handItems and looks up the HandOption list for the given result text. It reports the group,
 * pickMode and label to the HandSelectListener, then calls a(). The same handItems reference is
 * stored in the field and passed to the adapter, so flag changes here are what the adapter draws
 * on the next refresh.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.ui.handitem.HandModeItem;
import com.zennolia.xsrmservice.score.HandOption;

import java.util.List;
import java.util.Map;

public class SelectHandModePopup extends BasePopupWindow {

    RecyclerView recyclerView;
    HandModeAdapter adapter;
    List<HandModeItem> handItems;
    HandSelectListener listener;

    /**
     * Keyed by the result text passed to selectHand; each list is indexed by hand mode 0, 1 or 2.
     */
    Map<String, List<HandOption>> optionMap;


    public SelectHandModePopup(Context context, Map<String, List<HandOption>> optionMap, List<HandModeItem> handItems, HandSelectListener listener) {
        super(context);

        this.listener = listener;

        recyclerView = (RecyclerView) b(R.id.rec_hands_mode);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        this.handItems = handItems;
        this.optionMap = optionMap;
        adapter = new HandModeAdapter(handItems);
        recyclerView.setAdapter(adapter);
        //item点击了 只展开点击的这一项
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // Reads the field because the adapter parameter shadows the outer one; exactly one
                // item ends with showHand true, so the tapped row opens and every other row
                // closes.
                List<HandModeItem> items = SelectHandModePopup.this.handItems;
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).showHand = position == i;
                }
                // A full refresh is used because two rows can change at once: the one closing and
                // the one opening.
                adapter.notifyDataSetChanged();

            }
        });

    }

    //选中某一项的练习模式 并回调给上层
    public void selectHand(int position, int mode, String highegstResult) {
        // Example: position 1, mode 2 and result "A" mark item 1 as both-hands only, clear every
        // other item, and build the label "A/双手练习". A mode outside 0..2 leaves the chosen item's
        // flags unchanged and the label empty.
        String label = "";
        int selectedGroup = 0;

        for (int i = 0; i < handItems.size(); i++) {
            if (i == position) {
                switch (mode) {
                    case 0://右手
                        handItems.get(position).rightSelected = true;
                        handItems.get(position).leftSelected = false;
                        handItems.get(position).bothSelected = false;
                        label = "右手练习";
                        break;

                    case 1://左手
                        handItems.get(position).rightSelected = false;
                        handItems.get(position).leftSelected = true;
                        handItems.get(position).bothSelected = false;
                        label = "左手练习";
                        break;

                    case 2://双手
                        handItems.get(position).rightSelected = false;
                        handItems.get(position).leftSelected = false;
                        handItems.get(position).bothSelected = true;
                        label = "双手练习";
                        break;
                }
            } else {
                handItems.get(i).rightSelected = false;
                handItems.get(i).leftSelected = false;
                handItems.get(i).bothSelected = false;
            }
        }

        // Null for an unknown key; then no callback fires, but a() is still called.
        List<HandOption> dataBean = optionMap.get(highegstResult);
        StringBuilder currentLabel = new StringBuilder();
        currentLabel.append(highegstResult);
        currentLabel.append("/");
        currentLabel.append(label);


        //参与pickmodels的选择
        for (int i = 0; i < handItems.size(); i++) {
            HandModeItem item = handItems.get(i);
            if (item.showHand) {
                selectedGroup = i;
                break;
            }
        }

        //处理后传给上层
        if (dataBean != null) {
            // dataBean.get(mode) needs at least mode + 1 entries, with the list in the same 0/1/2
            // order as the switch above.
            String label2 = currentLabel.toString();
            if (label2.contains("整曲")){
                //整曲不管什么选择都是用整曲的pickmode
                listener.onSelect(-1, dataBean.get(mode).index, label2);
            }else {
                listener.onSelect(selectedGroup, dataBean.get(mode).index, label2);
            }

        }
        a();
    }

    //整理完成后返回字符串给上层 具体怎么用 上层做
    public String buildModeCode() {
        // Example: three items whose first shows only the left option give "1.2"; a single item
        // showing the right option gives "-11". If the first item shows no option only the prefix
        // is returned, and an empty list throws on get(0).
        StringBuilder builder = new StringBuilder();
        int size = handItems.size();
        //如果只有一个数据 -1
        String pre = size == 1 ? "-1" : "1.";
        builder.append(pre);
        //根据第一项可用的练习模式决定后面的值
        if (handItems.get(0).rightVisible) {//右手
            builder.append("1");
        } else if (handItems.get(0).leftVisible) {
            builder.append("2");
        } else if (handItems.get(0).bothVisible) {
            builder.append("3");
        }

        return builder.toString();
    }


    @Override
    public View g() {
        return a(R.layout.select_handmode_layout);
    }


    public interface HandSelectListener {
        //position: 选中的分组下标 整曲时为-1
        //mode: 对应选项的pickmode
        //highestResult: 显示用的文字
        void onSelect(int position, int mode, String highestResult);
    }


    //刷新适配器
    public void refreshAdapter(){
        // Redraws every row from the current flags in handItems.
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An inner class, so it can reach the popup's fields; every bind rebuilds the row entirely
     * from the item's flags.
     */
    class HandModeAdapter extends BaseQuickAdapter<HandModeItem, BaseViewHolder> {

        public HandModeAdapter(List<HandModeItem> data) {
            super(R.layout.select_hand_item, data);
        }

        SelectHandModePopup popup() {
            return SelectHandModePopup.this;
        }

        @Override
        protected void convert(BaseViewHolder helper, HandModeItem item) {
            //标题栏
            RelativeLayout rlTitle = helper.getView(R.id.rl_title);
            //不同练习模式 区分出来
            RelativeLayout rlRight = helper.getView(R.id.rl_right);
            RelativeLayout rlLeft = helper.getView(R.id.rl_left);

            //双手练习
            RelativeLayout rlBoth = helper.getView(R.id.rl_both);
            //展开后显示的区域
            LinearLayout llShow = helper.getView(R.id.ll_show);

            //三个按钮
            ImageView imgRight = helper.getView(R.id.img_right);
            //箭头
            ImageView imgIndex = helper.getView(R.id.img_index);

            ImageView imgLeft = helper.getView(R.id.img_left);
            ImageView imgBoth = helper.getView(R.id.img_both);

            helper.setText(R.id.title, item.title);

            // GONE rather than INVISIBLE, so options that are not available take no space in the
            // row.
            rlRight.setVisibility(item.rightVisible ? View.VISIBLE : View.GONE);
            rlLeft.setVisibility(item.leftVisible ? View.VISIBLE : View.GONE);
            rlBoth.setVisibility(item.bothVisible ? View.VISIBLE : View.GONE);

            imgRight.setImageResource(item.rightSelected ? R.mipmap.lx_icon_ys_sel : R.mipmap.lx_icon_ys_nor);
            imgLeft.setImageResource(item.leftSelected ? R.mipmap.lx_icon_zs_sel : R.mipmap.lx_icon_zs_nor);
            imgBoth.setImageResource(item.bothSelected ? R.mipmap.lx_icon_ss_sel : R.mipmap.lx_icon_ss_nor);
            llShow.setVisibility(item.showHand ? View.VISIBLE : View.GONE);


            imgIndex.setImageResource(item.showHand ? R.mipmap.lx_icon_up_x : R.mipmap.lx_icon_down_x);

            //三种练习模式的点击
            imgRight.setOnClickListener(new RightHandClickListener(this, helper, item));
            imgLeft.setOnClickListener(new LeftHandClickListener(this, helper, item));
            imgBoth.setOnClickListener(new BothHandClickListener(this, helper, item));
        }
    }

}
