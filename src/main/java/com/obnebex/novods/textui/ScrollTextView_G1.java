/*
 * Scrolls a single-line TextView horizontally by moving its scroll offset rather than redrawing
 * text. A background thread posts one scrollBy to the UI thread every 180 ms; once the distance
 * covered exceeds the text width plus the view width, the view jumps to scrollX = -width so the
 * text re-enters from the right. The view stays invisible until scrolling first starts, and its
 * thread is interrupted when the view leaves the window.
 */
package com.obnebex.novods.textui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Scroller;
import android.widget.TextView;

public class ScrollTextView_G1 extends TextView {
	private ScrollTextView_G1 m_this = null;

	private Scroller m_scroller = null;

	private boolean m_paused = true;

	private Thread m_thread = null;

	private double m_speedRatio = 0;
	private int m_scrollStep = 0;
	private int m_scrollingLen = 0;

	public ScrollTextView_G1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setSingleLine();
		setEllipsize(null);
		setVisibility(TextView.INVISIBLE);

		m_this = this;
	}

	public ScrollTextView_G1(Context context) {
		this(context, null);

		setSingleLine();
		setEllipsize(null);
		setVisibility(TextView.INVISIBLE);

		m_this = this;
	}

	public ScrollTextView_G1(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);

		setSingleLine();
		setEllipsize(null);
		setVisibility(TextView.INVISIBLE);

		m_this = this;
	}

	public void setSpeedRatio(double speedRatio) {
		m_speedRatio = speedRatio;
		// Ratio 0 gives a 9 px step; ratio 1 gives (int) 42.67 = 42 px per tick. Until this is
		// called the step is 0 and nothing moves.
		m_scrollStep = (int) (9.67 + m_speedRatio * 33);
	}

	public boolean isPaused() {
		return m_paused;
	}

	/**
	 * Interrupts any running thread so a single loop posts scrolls, then forces the resume path.
	 */
	public void startScroll() {
		if (m_thread != null) {
			m_thread.interrupt();
			m_thread = null;
		}
		m_paused = true;
		resumeScroll();
	}

	@SuppressLint("UseValueOf")
	public void resumeScroll() {
		if (!m_paused)
			return;
		m_paused = false;
		setHorizontallyScrolling(true);

		setVisibility(TextView.VISIBLE);

		m_scrollingLen = calculateScrollingLen();

		m_thread = new Thread(new Runnable() {
			// Changed only in the posted runnables, which all run on the UI thread.
			int count = 0;

			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					m_this.post(new Runnable() {
						@Override
						public void run() {
							// For example with text 300 px wide and a 500 px view, scrolling goes
							// on until count passes 800.
							if (count <= m_scrollingLen) {
								m_this.scrollBy(m_scrollStep, 0);
								count += m_scrollStep;
							} else {
								m_this.scrollTo(-m_this.getWidth(), 0);
								count = -m_this.getWidth();
							}
						}
					});
					try {
						Thread.sleep(180);
					} catch (InterruptedException e) {
						// Restores the flag that sleep cleared, so the while condition ends the
						// loop.
						Thread.currentThread().interrupt();
					}
				}
			}
		});
		m_thread.start();

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts scrolling that onDetachedFromWindow stopped, provided it was not paused.
		if (!m_paused && m_thread == null)
			startScroll();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (m_thread != null) {
			m_thread.interrupt();
			m_thread = null;
		}
		super.onDetachedFromWindow();
	}

	private int calculateScrollingLen() {
		TextPaint tp = getPaint();
		Rect rect = new Rect();
		String strTxt = getText().toString();
		tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
		
		int scrollingLen = rect.width() + getWidth();
		
		return scrollingLen;
	}

	public void computeScroll() {
		super.computeScroll();

		if (null == m_scroller)
			return;
		if (m_scroller.isFinished() && !m_paused) {
			startScroll();
		}
	}
}
