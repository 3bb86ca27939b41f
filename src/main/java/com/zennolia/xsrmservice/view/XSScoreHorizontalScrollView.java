/*
 * Extends the horizontal scroll view to keep one scroll listener, set through
 * setXSOnScrollChangedListener. After each default scroll change, it casts that listener to
 * PracticeView when one is set. The listener interface itself declares no methods.
 */
package com.zennolia.xsrmservice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.zennolia.xsrmservice.practice.PracticeView;

public class XSScoreHorizontalScrollView extends HorizontalScrollView {

	
	public XSScoreHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public XSScoreHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Any listener set here must be a PracticeView, or the cast throws ClassCastException.
		if(listener!=null){
			((PracticeView)listener).getClass();
		}
	}

	/**
	 * 滚动的回调接口
	 * 
	 */
	public interface OnScrollChangedListener {
		
	}

	private OnScrollChangedListener listener;

	/**
	 * 设置滚动接口
	 * 
	 * @param listener
	 */
	public void setXSOnScrollChangedListener(OnScrollChangedListener listener) {
		this.listener = listener;
	}

}
