/*
 * Scrolls a given text view upward inside this scroll view by moving its Y position one pixel per
 * Handler tick, restarting it from the bottom of the region once it has fully passed above the
 * top.
 */
package com.obnebex.novods.textui;

import android.content.Context;
import android.os.Handler;
import android.widget.ScrollView;
import android.widget.TextView;

public class VerticalScrollView extends ScrollView {

	private TextView tv;
	private int layout_height;
	
	private Handler move_handler;
	protected int position_y;
	
	public VerticalScrollView(Context context) {
		super(context);
	}

	/*
	 * set TextView which will be calculated heights
	 */
	public void setTextView(TextView tv) {
		this.tv = tv;
	}
	
	/*
	 * start scrolling
	 */
	public void startMove() {
		move_handler = new Handler();
		move_handler.post(move_runnable);
	}
	
	/*
	 * stop scrolling 
	 */
	public void stop() {
		if (move_handler != null)
			move_handler.removeCallbacks(move_runnable);
	}
	
	/*
	 * Runnable for scrolling 
	 */
	Runnable move_runnable = new Runnable() {
		@Override
		public void run() 
		{
			// The text view must be set before startMove, since each tick reads its measured
			// height; with height 80 and region 200 it wraps from -81 back to 200.
			position_y--;
			if (position_y < tv.getMeasuredHeight()*(-1)) 
				position_y = layout_height; 
			
			tv.setY(position_y);
			move_handler.postDelayed(move_runnable, 1);
		}
	};
	
	/*
	 * set the height of marquee region 
	 */
	public void setLayoutHeight(int height) {
		this.layout_height = height;
	}

	/*
	 * update text content
	 */
	public void updateTextContent(String text) {
		tv.setText(text);
	}
}
