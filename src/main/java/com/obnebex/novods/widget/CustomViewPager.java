/*
 * A ViewPager whose swiping can be switched off: after setSwipeable(false) it declines to
 * intercept touch events, so drags pass through to the child pages instead of changing the page.
 */
package com.obnebex.novods.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
	/**
	 * Starts true, so the pager behaves as a plain ViewPager until told otherwise.
	 */
	private boolean m_swipeable = true;

	public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setSwipeable(boolean flag) {
    	m_swipeable = flag;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (m_swipeable) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }
}
