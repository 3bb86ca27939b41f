/*
 * Shows a three-row picker that switches a practice view between play modes 1, 2 and 3, and places
 * a triangular arrow next to its anchor. The constructor binds the rows and icons and wires the
 * clicks. Each click swaps the icons so only the tapped row shows its highlighted image from
 * modeIcons, passes the mode number to the callback, then calls a(). updateIcons sets the same
 * icon state without a click. The overridden a(Rect, Rect) moves and rotates the arrow from the
 * gravity GravityUtil computes.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.ui.popup.layoututil.GravityUtil;
import com.zennolia.xsrmservice.practice.ScorePracticeView;

public class ChangeHandModePopup extends BasePopupWindow {

    RelativeLayout ysLayout;
    RelativeLayout zsLayout;
    RelativeLayout ssLayout;
    ImageView ysImage;
    ImageView zsImage;
    ImageView ssImage;
    ImageView arrowImage;
    /**
     * Highlighted icons indexed by mode minus one: 0 for the first row, 1 for the second and 2 for
     * the third, so the array needs at least three entries.
     */
    int[] modeIcons;



    public ChangeHandModePopup(Context context, int[] modeIcons, ModeCallback callback) {
        super(context);
        this.modeIcons = modeIcons;
        ysLayout = (RelativeLayout) b(R.id.rl_ys);
        zsLayout = (RelativeLayout) b(R.id.rl_zs);
        ssLayout = (RelativeLayout) b(R.id.rl_ss);

        ysImage = (ImageView) b(R.id.img_ys);
        zsImage = (ImageView) b(R.id.img_zs);
        ssImage = (ImageView) b(R.id.img_ss);

        arrowImage = (ImageView) b(R.id.iv_arrow);

        // Only the third icon is set here; the other two keep what the layout declares until
        // updateIcons or a click changes them.
        ssImage.setImageResource(modeIcons[2]);

        ysLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ysImage.setImageResource(modeIcons[0]);
                zsImage.setImageResource(R.mipmap.lx_icon_zs_nor);
                ssImage.setImageResource(R.mipmap.lx_icon_ss_nor);
                ((ScorePracticeView)callback).setHandMode(1);
                a();
            }
        });
        zsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ysImage.setImageResource(R.mipmap.lx_icon_ys_nor);
                zsImage.setImageResource(modeIcons[1]);
                ssImage.setImageResource(R.mipmap.lx_icon_ss_nor);
                ((ScorePracticeView)callback).setHandMode(2);
                a();
            }
        });
        ssLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ysImage.setImageResource(R.mipmap.lx_icon_ys_nor);
                zsImage.setImageResource(R.mipmap.lx_icon_zs_nor);
                ssImage.setImageResource(modeIcons[2]);
                ((ScorePracticeView)callback).setHandMode(3);
                a();
            }
        });
    }

    /**
     * Uses the same 1/2/3 numbering as the click handlers; any other value leaves all three icons
     * unchanged.
     */
    public void updateIcons(int mode) {
        switch (mode) {
            case 1:
                ysImage.setImageResource(modeIcons[0]);
                zsImage.setImageResource(R.mipmap.lx_icon_zs_nor);
                ssImage.setImageResource(R.mipmap.lx_icon_ss_nor);
                break;

            case 2:
                ysImage.setImageResource(R.mipmap.lx_icon_ys_nor);
                zsImage.setImageResource(modeIcons[1]);
                ssImage.setImageResource(R.mipmap.lx_icon_ss_nor);
                break;

            case 3:
                ysImage.setImageResource(R.mipmap.lx_icon_ys_nor);
                zsImage.setImageResource(R.mipmap.lx_icon_zs_nor);
                ssImage.setImageResource(modeIcons[2]);
                break;


        }
    }



    @Override
    public View g() {
        return a(R.layout.change_hand_mode_popup);
    }

    @Override
    public void a(Rect rect, Rect rect1) {
        // The vertical bits are handled first and the horizontal bits second, so a LEFT or RIGHT
        // result overwrites the translation and rotation a TOP or BOTTOM case set.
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
                // Moves the arrow to the bottom edge: for a rect 200 high and an arrow 20 high it
                // is shifted down by 180.
                arrowImage.setTranslationY(rect.height() - arrowImage.getHeight());
                arrowImage.setRotation(0);
                break;
            case Gravity.CENTER_VERTICAL:

                //y方向重叠
                offseY = true;

                break;
        }

        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {

            case Gravity.LEFT:

                arrowImage.setVisibility(View.VISIBLE);
                // Pins the arrow to the right edge and centres it vertically; for rect 300×200 and
                // a 40×20 arrow that is x 260, y 90.
                arrowImage.setTranslationX(rect.width() - arrowImage.getWidth());
                arrowImage.setTranslationY((rect.height() - arrowImage.getHeight()) >> 1);
                arrowImage.setRotation(270);
                break;
            case Gravity.RIGHT:

                arrowImage.setVisibility(View.VISIBLE);
                // Mirror of the LEFT case: pinned at x 0 and rotated 90 instead of 270.
                arrowImage.setTranslationX(0);
                arrowImage.setTranslationY((rect.height() - arrowImage.getHeight()) >> 1);
                arrowImage.setRotation(90);

                break;

            case Gravity.CENTER_HORIZONTAL:

                //x、y方向都居中重叠时 把三角形隐藏
                if (offseY) {
                    // INVISIBLE rather than GONE keeps the arrow measured, so getWidth and
                    // getHeight still give its size on a later call; if neither switch matches,
                    // the previous position and visibility stay.
                    arrowImage.setVisibility(View.INVISIBLE);
                } else {
                    arrowImage.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


    public interface ModeCallback {
    }
}
