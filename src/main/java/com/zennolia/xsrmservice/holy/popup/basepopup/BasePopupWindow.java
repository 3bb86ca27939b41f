/*
 * Base of the practice popups, over android.widget.PopupWindow. A subclass builds its content in
 * g() (usually return a(R.layout.xxx)), which the constructor calls, so the subclass constructor
 * can look its views up with b(id). The popup covers the window: a mask (c(color) or a(Drawable),
 * translucent black by default) lies behind the content, and a tap on it dismisses the popup
 * unless a(false) was called. v() shows the content placed by d(gravity) in the window; b(anchor)
 * shows it next to the anchor on the side d(gravity) names (below it by default), and then calls
 * the hook a(popupRect, anchorRect) so a subclass can point an arrow at the anchor. a() dismisses;
 * the listener given to b(e) / setOnDismissListener hears it. The descriptive names setGravity,
 * setDismissible and showPopup are d, a(boolean) and v.
 */
package com.zennolia.xsrmservice.holy.popup.basepopup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public abstract class BasePopupWindow {

    protected Context context;
    protected View contentView;
    protected PopupWindow popupWindow;
    private FrameLayout maskLayout;
    private int gravity = Gravity.CENTER;
    private boolean gravitySet;
    private boolean outsideDismiss = true;
    private Drawable background = new ColorDrawable(0x8f000000);
    private e dismissListener;

    public BasePopupWindow(Context context) {
        this((Object) context, 0, 0);
    }

    /**
     * owner: the Context (Activity) the popup shows on; width/height 0 keep the content's own size.
     */
    public BasePopupWindow(Object owner, int width, int height) {
        this.context = owner instanceof Context ? (Context) owner : null;
        if (context == null) {
            return;
        }
        contentView = g();
        if (width > 0 || height > 0) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            contentView.setLayoutParams(new FrameLayout.LayoutParams(width > 0 ? width : lp != null ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                    height > 0 ? height : lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        maskLayout = new FrameLayout(context);
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (outsideDismiss) {
                    a();
                }
            }
        });
        // 内容区的点击不传给遮罩
        contentView.setClickable(true);
        popupWindow = new PopupWindow(maskLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setClippingEnabled(false);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                BasePopupWindow.this.onDismiss();
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    /** Creates the content view; called once by the constructor. */
    public abstract View g();

    /** Inflates a layout for g(), keeping its root's layout parameters. */
    public View a(int layoutRes) {
        return LayoutInflater.from(context).inflate(layoutRes, new FrameLayout(context), false);
    }

    /** Finds a view of the content. */
    public View b(int id) {
        return contentView == null ? null : contentView.findViewById(id);
    }

    public View getContentView() {
        return contentView;
    }

    public Context getContext() {
        return context;
    }

    /** Dismisses the popup. */
    public void a() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /** Hook after showing at an anchor: the content's and the anchor's rectangles on screen. */
    public void a(Rect popupRect, Rect anchorRect) {
    }

    /** Hook when the popup has been dismissed, before the dismiss listener hears it. */
    protected void onDismiss() {
    }

    /** Gravity of the content in the window (v) or beside the anchor (b(View)). */
    public BasePopupWindow d(int gravity) {
        this.gravity = gravity;
        this.gravitySet = true;
        return this;
    }

    /** Whether a tap outside the content dismisses the popup. */
    public BasePopupWindow a(boolean outsideDismiss) {
        this.outsideDismiss = outsideDismiss;
        return this;
    }

    /** Colour of the mask behind the content (0: none). */
    public BasePopupWindow c(int color) {
        return a(new ColorDrawable(color));
    }

    /** Drawable of the mask behind the content. */
    public BasePopupWindow a(Drawable drawable) {
        this.background = drawable;
        return this;
    }

    public BasePopupWindow setGravity(int gravity) {
        return d(gravity);
    }

    public BasePopupWindow setDismissible(boolean dismissible) {
        return a(dismissible);
    }

    public void showPopup() {
        v();
    }

    /** Whether the popup is showing. */
    public boolean c() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public BasePopupWindow b(e listener) {
        this.dismissListener = listener;
        return this;
    }

    public BasePopupWindow setOnDismissListener(OnDismissListener listener) {
        return b(listener);
    }

    /** Shows the content placed by the gravity in the window. */
    public void v() {
        Activity activity = activityOf(context);
        if (activity == null || popupWindow == null || c()) {
            return;
        }
        FrameLayout.LayoutParams lp = contentParams();
        lp.gravity = gravity;
        show(activity.getWindow().getDecorView(), lp, null);
    }

    /** Shows the content beside the anchor, on the side the gravity names (below by default). */
    public void b(View anchor) {
        if (popupWindow == null || anchor == null || c()) {
            return;
        }
        View root = anchor.getRootView();
        FrameLayout.LayoutParams lp = contentParams();
        int widthSpec = lp.width >= 0 ? View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(Math.max(root.getWidth(), 1), View.MeasureSpec.AT_MOST);
        int heightSpec = lp.height >= 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(Math.max(root.getHeight(), 1), View.MeasureSpec.AT_MOST);
        contentView.measure(widthSpec, heightSpec);
        int w = contentView.getMeasuredWidth();
        int h = contentView.getMeasuredHeight();
        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);
        Rect anchorRect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
        int g = gravitySet ? gravity : Gravity.BOTTOM | Gravity.LEFT;
        int x;
        switch (g & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                x = anchorRect.centerX() - w / 2;
                break;
            case Gravity.RIGHT:
                x = (g & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? anchorRect.right : anchorRect.right - w;
                break;
            default:
                x = (g & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? anchorRect.left - w : anchorRect.left;
                break;
        }
        int y;
        switch (g & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                y = anchorRect.top - h;
                break;
            case Gravity.CENTER_VERTICAL:
                y = anchorRect.centerY() - h / 2;
                break;
            default:
                y = anchorRect.bottom;
                break;
        }
        lp.gravity = Gravity.NO_GRAVITY;
        lp.leftMargin = x;
        lp.topMargin = y;
        show(root, lp, anchorRect);
    }

    private FrameLayout.LayoutParams contentParams() {
        ViewGroup.LayoutParams p = contentView.getLayoutParams();
        if (p instanceof ViewGroup.MarginLayoutParams) {
            return new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) p);
        }
        return p != null ? new FrameLayout.LayoutParams(p)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void show(View parent, FrameLayout.LayoutParams lp, final Rect anchorRect) {
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        maskLayout.setBackground(background);
        maskLayout.addView(contentView, lp);
        popupWindow.setOutsideTouchable(outsideDismiss);
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        if (anchorRect != null) {
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    int[] loc = new int[2];
                    contentView.getLocationInWindow(loc);
                    a(new Rect(loc[0], loc[1], loc[0] + contentView.getWidth(), loc[1] + contentView.getHeight()), anchorRect);
                }
            });
        }
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Hears the popup's dismissal. */
    public abstract static class e {
        public e() {
        }

        public abstract void onDismiss();
    }

    /** The same listener under its descriptive name. */
    public abstract static class OnDismissListener extends e {
    }
}
