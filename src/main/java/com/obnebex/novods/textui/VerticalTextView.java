/*
 * Moves this text view upward by one pixel of Y per Handler tick and restarts it at the marquee
 * height once it has risen past the height set by setTextHeight.
 */
package com.obnebex.novods.textui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

public class VerticalTextView extends TextView {

	private int marquee_height = 0;
	private Handler move_handler = null;
	private VerticalTextView text = null;
	private int image_height;
	protected int position_y = 0;
	
	public VerticalTextView(Context context) {
		super(context);
		text = this;
	}
	
	/**
	 * set marquee vertical region height
	 * @param height marquee vertical region height
	 */
	public void setMarqueeHeight(int height) {
		this.marquee_height = height;
		Log.i("View", "setMarqueeHeight marquee_height: " + marquee_height);
	}
	
	/**
	 * start scrolling
	 */
	public void startMove() {
		// Clearing pending ticks first keeps a single tick chain running when startMove is called
		// again.
		stopMove();
		move_handler = new Handler();
		move_handler.post(move_runnable);
	}
	
	/*
	 * stop scrolling 
	 */
	public void stopMove() {
		if (move_handler != null)
			move_handler.removeCallbacks(move_runnable);
	}
	
	Runnable move_runnable = new Runnable() {
		@Override
		public void run() {
			position_y--;
			// With text height 40 and marquee height 120, the view rises to -41, then jumps to
			// 120.
			if (position_y < image_height*(-1)) 
				position_y = marquee_height; 
			
			text.setY(position_y);
			move_handler.postDelayed(move_runnable, 1);
		}
	};

	public void setTextHeight(int height) {
		this.image_height = height;
		Log.i("View", "setImageHeight image_height: " + image_height);
	}	
}
