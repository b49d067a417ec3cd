package com.obnebex.novods.textui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Marquee text view that scrolls its single line of text horizontally using a Scroller
 */
public class ScrollTextView_G2 extends TextView {
	private static final String LOG_TAG = "ScrollTextView_G2";
	private Scroller m_scroller = null;
    private int m_roundDuration = 10000; // milli-second 
	private int m_xPaused = 0;
    private boolean m_paused = true;
    private double m_speedRatio = 0.0;
    private boolean m_isPlayingVideo = false;
    
	public ScrollTextView_G2(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setSingleLine();
		setEllipsize(null);
		setVisibility(View.INVISIBLE);
	}
	
	public ScrollTextView_G2(Context context)
	{
		this(context, null);
		setSingleLine();
		setEllipsize(null);
		setVisibility(View.INVISIBLE);
	}

 	public ScrollTextView_G2(Context context, AttributeSet attrs)
 	{
 		this(context, attrs, android.R.attr.textViewStyle);
 		setSingleLine();
 		setEllipsize(null);
 		setVisibility(View.INVISIBLE);
	}
	 	
	/**
	 * get duration of a round time, tha is to walk across text view once
	 * 
	 * @return the duration (millisecond) of a round time
	 * 
	 */
	public int getRndDuration()
    {
        return m_roundDuration;
    }

	/**
	 * set duration of a round time, tha is to walk across text view once
	 * 
	 * @param roundDuration the milli-second duration of a round time
	 * 
	 */
    public void setRndDuration(int roundDuration)
    {
        m_roundDuration = roundDuration;
    }

    public void setSpeedRatio(double speedRatio)
    {
        this.m_speedRatio = speedRatio;
    }
    
    /**
     * check if the marquee text is paused
     * 
     * @return true when it's paused and false if it's not
     */
    
    public boolean isPaused()
    {
        return m_paused;
    }

    /**
     * start scroll the marquee text view.
     */
    public void startScroll()
    {
        // A scroll X of minus the view width puts the text just past the right edge, so each round
        // enters from the right.
        m_xPaused = getWidth() * -1;
        // resumeScroll returns early unless paused, so the flag is forced on first.
        m_paused = true;
        resumeScroll();
    }
    
    /**
     * resume scroll the marquee text view.
     */
    @SuppressLint("UseValueOf")
	public void resumeScroll()
    {
        if(!m_paused)
            return;
        
        setHorizontallyScrolling(true);

        // use LinearInterpolator for steady scrolling
        m_scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(m_scroller);

        int scrollingLen = calculateScrollingLen();
        // This is the distance left from the current position to the end. For example, with 300 px
        // of text in a 200 px view, scrollingLen is 500. From the start position of -200 the
        // distance is 500, ending at scroll X 300, where the text has left the left edge.
        int distance = scrollingLen - (getWidth() + m_xPaused);
        
        double duration;
        Log.e(LOG_TAG, "m_isPlayingVideo:" + m_isPlayingVideo);
        
        if (m_isPlayingVideo == false) {
            // The duration scales the round time by the fraction still to travel, then divides by
            // the speed ratio. For example, 10000 ms with half the round left and a ratio of 0.5
            // gives 10000 ms.
            duration = (new Double(m_roundDuration * (distance * 1.00000) / scrollingLen
                    / m_speedRatio)).intValue();
        } else {
            // Dividing by a quarter of the ratio makes the same distance take four times as long
            // while video plays.
            duration = (new Double(m_roundDuration * (distance * 1.00000) / scrollingLen
                    / (m_speedRatio/4.))).intValue();
        }
        
        setVisibility(View.VISIBLE);
        m_scroller.startScroll(m_xPaused, 0, distance, 0, (int) duration);
        invalidate();
        m_paused = false;
    }

    private int calculateScrollingLen()
    {
        TextPaint tp = getPaint();
        Rect rect = new Rect();
        String strTxt = getText().toString();
        tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
        // Adding the view width lets the text travel from fully off the right side to fully off
        // the left side.
        int scrollingLen = rect.width() + getWidth();
        return scrollingLen;
    }

    /**
     * pause scroll the marquee text view.
     */
    public void pauseScroll()
    {
        if(null == m_scroller)
            return;
        
        if(m_paused)
            return;

        m_paused = true;

        // abortAnimation sets the current X to be the final X,
        // and sets isFinished to be true
        // so current position shall be saved
        m_xPaused = m_scroller.getCurrX();

        m_scroller.abortAnimation();
    }

    @Override
    public void computeScroll()
    {
        super.computeScroll();

        if(null == m_scroller)
            return;

        // A round that ends on its own restarts from the right edge. After pauseScroll the
        // scroller is also finished, but m_paused blocks the restart.
        if(m_scroller.isFinished() && (!m_paused))
            this.startScroll();
    }
    
    public void setIsPlayingVideo(boolean isPlayingVideo) {
    	this.m_isPlayingVideo = isPlayingVideo;
    }
}
