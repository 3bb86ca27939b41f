/*
 * Offers a two-way choice between a stand row and a diff row, reported as 1 and 2 to a
 * StandDiffListener, and places a triangular arrow beside its anchor. Clicking a row swaps the
 * icon pair so only that row looks selected, notifies the listener, then calls a(). updateIcons
 * applies the same icon pair for a mode chosen elsewhere. The overridden a(Rect, Rect) positions
 * the arrow from the gravity GravityUtil returns, handling the vertical bits first and the
 * horizontal bits second.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.ui.popup.layoututil.GravityUtil;

public class NoteAIViewStandOrDiffPopup extends BasePopupWindow {



    RelativeLayout standLayout;
    RelativeLayout diffLayout;
    ImageView standImage;
    ImageView diffImage;
    ImageView arrowImage;
    public NoteAIViewStandOrDiffPopup(Context context, StandDiffListener listener) {
        super(context);
        standLayout = (RelativeLayout) b(R.id.rl_stand);
        diffLayout = (RelativeLayout) b(R.id.rl_diff);
        standImage = (ImageView) b(R.id.img_stand);
        diffImage = (ImageView) b(R.id.img_diff);

        arrowImage = (ImageView) b(R.id.iv_arrow);


        TextView standText = (TextView) b(R.id.t_stand);
        TextView diffText = (TextView) b(R.id.t_diff);

        standLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                standImage.setImageResource(R.mipmap.lx_icon_biaozhun_sel);
                diffImage.setImageResource(R.mipmap.lx_icon_yange_nor);
                // 1 stands for the stand row here and in updateIcons, and 2 for the diff row.
                listener.onChoice(1);
                a();
            }
        });
        diffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                standImage.setImageResource(R.mipmap.lx_icon_biaozhun_nor);
                diffImage.setImageResource(R.mipmap.lx_icon_yange);
                listener.onChoice(2);
                a();
            }
        });
    }

    /**
     * A mode other than 1 or 2 leaves both icons as they are.
     */
    public void updateIcons(int mode) {
        switch (mode) {
            case 1:
                standImage.setImageResource(R.mipmap.lx_icon_biaozhun_sel);
                diffImage.setImageResource(R.mipmap.lx_icon_yange_nor);
                break;

            case 2:
                standImage.setImageResource(R.mipmap.lx_icon_biaozhun_nor);
                diffImage.setImageResource(R.mipmap.lx_icon_yange);
                break;

        }
    }


    @Override
    public View g() {
        return a(R.layout.change_stand_diff_popup);
    }

    @Override
    public void a(Rect rect, Rect rect1) {
        // Because the horizontal switch runs after the vertical one, LEFT or RIGHT overrides any
        // TOP or BOTTOM translation and rotation.
        int gravity = GravityUtil.computeGravity(rect, rect1);
        boolean offseY = false;
        //y轴方向的偏移处理
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {

            case Gravity.BOTTOM:
                arrowImage.setVisibility(View.VISIBLE);
                //让三角形水平居中   适当的偏移
                arrowImage.setTranslationX(((rect.width() - arrowImage.getWidth()) >> 1));
                arrowImage.setTranslationY(0);
                //上下翻转
                arrowImage.setRotation(180);
                break;
            case Gravity.TOP:
                arrowImage.setVisibility(View.VISIBLE);
                //让三角形水平居中   适当的偏移
                arrowImage.setTranslationX(((rect.width() - arrowImage.getWidth()) >> 1));
                // Places the arrow at the bottom edge: a rect 120 high and an arrow 24 high give a
                // shift of 96.
                arrowImage.setTranslationY(rect.height() - arrowImage.getHeight());
                arrowImage.setRotation(0);
                break;
            case Gravity.CENTER_VERTICAL:

                //y方向重叠
                offseY = true;

                break;
        }

        // If neither switch matches a case, the arrow keeps the visibility, position and rotation
        // from the previous call.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {

            case Gravity.LEFT:

                arrowImage.setVisibility(View.VISIBLE);
                // Pinned to the right edge and centred vertically: for rect 240×120 and a 24×24
                // arrow that is x 216, y 48.
                arrowImage.setTranslationX(rect.width() - arrowImage.getWidth());
                arrowImage.setTranslationY((rect.height() - arrowImage.getHeight()) >> 1);
                arrowImage.setRotation(270);
                break;
            case Gravity.RIGHT:

                arrowImage.setVisibility(View.VISIBLE);
                // Mirror of the LEFT case: x is 0 and the rotation is 90 instead of 270.
                arrowImage.setTranslationX(0);
                arrowImage.setTranslationY((rect.height() - arrowImage.getHeight()) >> 1);
                arrowImage.setRotation(90);

                break;

            case Gravity.CENTER_HORIZONTAL:

                //x、y方向都居中重叠时 把三角形隐藏
                if (offseY) {
                    // INVISIBLE keeps the arrow laid out, so its measured size is still available
                    // the next time this runs.
                    arrowImage.setVisibility(View.INVISIBLE);
                } else {
                    arrowImage.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    public interface StandDiffListener{
        void onChoice(int choice);
    }

}
