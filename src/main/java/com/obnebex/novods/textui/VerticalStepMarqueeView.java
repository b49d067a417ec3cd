/*
 * Shows a list of strings as fixed-height rows stacked in a vertical layout and steps through them
 * on a timer: a background thread sleeps for the delay, then posts one row-sized scroll step to
 * the UI thread, jumping back to the top at the end. Size, color and height setters only affect
 * rows built by a later setMarqueeText call. Stop and pause are volatile flags that the worker
 * reads between sleeps.
 */
package com.obnebex.novods.textui;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class VerticalStepMarqueeView extends ScrollView 
{
	private static final int DELAY = 10000;
	private volatile boolean  		m_shouldStop = false;
	private volatile boolean  		m_shouldPause = false;
	/**
	 * Only the thread stored here keeps looping; a new startMarquee replaces it, so an older
	 * worker leaves its loop at its next check.
	 */
	private volatile Thread			m_worker = null;
	private String[]				m_marqueeText = null;
	private Context 				m_context = null;
	private LinearLayout 			m_LL = null;
	private float					m_textSize = 0;
	private int						m_refTextHeight = 0;
	private int						m_textColor = 0;
	private int						m_bgColor = 0;
	private int						m_delay = 0;
	private int 					m_pixelCount = 0;
	private int 					m_scrollInterval = 0;
	private VerticalStepMarqueeView	m_self	= null;
	private double 					m_speedRatio = 0.0;
	
	public VerticalStepMarqueeView(Context context) 
	{
		super(context);
		m_context = context;
		init();
	}
	
	private void init() 
	{
		m_self = this;
		m_shouldStop = false;
		m_shouldPause = false;
		m_LL = new LinearLayout(m_context);
		m_LL.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		m_LL.setOrientation(LinearLayout.VERTICAL);
		// The layout is this scroll view's one child and holds every text row.
		m_self.addView(m_LL);
		this.setVerticalScrollBarEnabled(false);
		m_delay = DELAY;
	}
	
	public void setSpeedRatio(double speedRatio) {
	    m_speedRatio = speedRatio;
	    m_speedRatio = 1. - m_speedRatio;
	    // The ratio is inverted into the wait: 0.7 gives 0.3 times 10000, so 3000 ms between
	    // steps; 0 gives the full 10000.
	    m_delay = (int)(m_speedRatio * DELAY);
	}

	public void setMarqueeText(String[] marqueeText) 
	{
		m_marqueeText = marqueeText;
		m_LL.removeAllViews();
		
		for (int i = 0; i < m_marqueeText.length; i++) {
			String str = m_marqueeText[i];
			TextView tv = new TextView(m_context);
			tv.setSingleLine(true);
			tv.setText(str);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setTextColor(m_textColor);
			tv.setBackgroundColor(m_bgColor);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSize);
			tv.setTag(i);
			// Equal min and max heights give every row the same height, which the step size in
			// startMarquee relies on.
			tv.setMinHeight(m_refTextHeight);
            tv.setMaxHeight(m_refTextHeight);
			m_LL.addView(tv);
		}
	}
	
	public void setRefTextHeight(int height) {
	    m_refTextHeight = height;
	}
	
	public float getTextSize() {
		return m_textSize;
	}

	public void setTextSize(float textSize) {
		this.m_textSize = textSize;
	}

	public int getTextColor() {
		return m_textColor;
	}

	public void setTextColor(int textColor) {
		this.m_textColor = textColor;
	}

	public void setBgColor(int bgColor) {
		this.m_bgColor = bgColor;
	}

	public int getDelay() {
		return m_delay;
	}

	/**
	 * set stay duration of the text (milliseconds)
	 * @param m_delay stay duration in milliseconds
	 */
	public void setDelay(int m_delay)
	{
		this.m_delay = m_delay;
	}

	public void startMarquee() 
	{
		m_shouldStop = false;
		m_shouldPause = false;
		m_worker = new  Thread(new Runnable() {
			public void run() {
				
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				
				// wait until the first line has been laid out
				while (m_LL.getChildCount() == 0
						|| ((TextView) m_LL.getChildAt(0)).getLineCount() <= 0) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// One row's height per step: five rows in a 250-pixel layout step 50 pixels.
				m_scrollInterval = m_LL.getHeight() / m_self.m_marqueeText.length;
				
				// The largest scroll offset, reached when the last rows are in view.
				m_pixelCount = m_LL.getHeight() - m_self.getHeight();
	            while (!m_shouldStop && m_worker == Thread.currentThread()) 
	            {
	            	if (m_shouldPause){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					try {
						Thread.sleep(m_delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Rechecked after the sleep so no step is posted once stopped or replaced; the
					// context must be an Activity for the cast below.
					if (!m_shouldStop && m_worker == Thread.currentThread())
						((Activity) m_context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() 
							{
								// Only an exact match with the end offset jumps back to the top;
								// otherwise it scrolls one more row.
								if (m_self.getScrollY() == m_pixelCount) 
									m_self.scrollTo(0, 0);
								else 
									m_self.smoothScrollBy(0, m_scrollInterval);
							}
						});
	            }
	            
			}
		});
		m_worker.start();
	}
	
	public void pauseMarquee() 
	{
		m_shouldPause = true;
	}
	
	public void stopMarquee()
	{
		m_shouldStop = true;
	}
}
