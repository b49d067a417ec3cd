/*
 * Moves this text view leftward across a region by shifting its X position on a Handler loop,
 * wrapping it back to the right once it has fully passed the left bound. The step per tick comes
 * from the speed ratio and the wrap bounds from the marquee width; after startMove creates the
 * handler, the loop is stopped on detach and reposted on attach.
 */
package com.obnebex.novods.textui;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

public class TextView_G2 extends TextView {

    private double speedRatio = 0.0;
    final double HIGH = 0.7;
    final double MIDIUM = 0.4;
    final double LOW = 0.1;
	private int marquee_width = 0;
	private Handler move_handler = null;
	protected int position_x = 0;
    private TextView_G2 m_txt_G2;

	public TextView_G2(Context context) 
	{
		super(context);
		m_txt_G2 = this;
	}
	
	/**
	 * set marquee speed
	 * @param speedRatio marquee speed ratio
	 */
	public void setSpeed(double speedRatio) 
	{
		this.speedRatio = speedRatio;	
	}
	
	/**
	 * set marquee region width
	 * @param width marquee region width
	 */
	public void setMarqueeWidth(int width) 
	{
		this.marquee_width = width;
	}
	
	/**
	 * start scrolling
	 */
	public void startMove() 
	{
		if (move_handler != null)
			move_handler.removeCallbacks(move_runnable);
		move_handler = new Handler();
		move_handler.post(move_runnable);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (move_handler != null) {
			move_handler.removeCallbacks(move_runnable);
			move_handler.post(move_runnable);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		if (move_handler != null)
			move_handler.removeCallbacks(move_runnable);
		super.onDetachedFromWindow();
	}
	
	Runnable move_runnable = new Runnable() {
		@Override
		public void run() 
		{
			
            // Exact double matches pick the step: 0.7 moves 3 pixels per tick, 0.4 moves 2, and
            // 0.1 or any other value moves 1.
            if (speedRatio == HIGH) {
                position_x -= 3;
            } else if (speedRatio == MIDIUM) {
                position_x -= 2;
            } else if (speedRatio == LOW) {
                position_x -= 1;
            } else {
                position_x -= 1;
            }

			// With width 100 and a step of 1, the view slides down to -101, then jumps to 100 and
			// starts over.
			if (position_x < marquee_width*(-1)) 
				position_x = marquee_width; 
			
			m_txt_G2.setX(position_x);
			move_handler.postDelayed(move_runnable, 1);
		}
	};
}
