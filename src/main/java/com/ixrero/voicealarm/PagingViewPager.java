/*
 * Turns swiping off by reporting each touch as unhandled and never intercepting, so child views
 * still get their touches and setCurrentItem still changes pages.
 */
package com.ixrero.voicealarm;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores swipes while paging is off.
 */
public class PagingViewPager extends ViewPager {
	private boolean pagingEnabled = true;

	public PagingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
