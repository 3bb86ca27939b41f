/*
 * The vertical scroll view that holds a board's score rows (BaseBoard.scrollView). Each scroll
 * change is reported, with the scroll view itself, to the listener set by
 * setXSOnScrollChangedListener (BaseBoard implements it to move its doodle viewport).
 */
package com.zennolia.xsrmservice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class XSScrollView extends ScrollView {

	private OnScrollChangedListener listener;

	public XSScrollView(Context context) {
		super(context);
	}

	public XSScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	/**
	 * 滚动的回调接口
	 */
	public interface OnScrollChangedListener {
		void onScrollChanged(View v, int l, int t, int oldl, int oldt);
	}

	public void setXSOnScrollChangedListener(OnScrollChangedListener listener) {
		this.listener = listener;
	}
}
