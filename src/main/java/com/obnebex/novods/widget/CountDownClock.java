/*
 * Shows a titled count-down to a target moment from the model, built from an inflated layout whose
 * divider, icon and time-up sizes are derived from measured text once layout has run. A background
 * thread computes the remaining days, hours, minutes and seconds about once a second. It posts
 * them as a colon-joined string to a handler, which fills the digit fields and hides leading zero
 * units. Once the target has passed, each tick posts a time-up message instead, which swaps the
 * clock for the ending text. The thread keeps looping until stopThread sets the stop flag and
 * wakes it from its timed wait.
 */
package com.obnebex.novods.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.model.Misc_Model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CountDownClock extends FrameLayout {
	
	private static final String LOG_TAG = "CountDownClock";

	/**
	 * The context cast to PageActivity; it supplies the density, the layout inflater and the
	 * typefaces.
	 */
	private final PageActivity 	mActivity;
	
	private final LinearLayout  m_count_down_layout;
	private final TextView		m_title_text;
	private final View			m_title_divider;
	
	private final LinearLayout  m_time_layout;
	
	private final FrameLayout	m_time_up_layout;
	private final TextView		m_time_up_text;
	
	private final LinearLayout	m_remain_day_layout;
	private final LinearLayout	m_remain_hour_layout;
	private final LinearLayout	m_remain_minute_layout;
	private final LinearLayout	m_remain_second_layout;
	private final TextView		m_remain_day_text;
	private final TextView		m_remain_hour_text;
	private final TextView		m_remain_minute_text;
	private final TextView		m_remain_second_text;
	private final TextView		m_remain_day_divider;
	private final TextView		m_remain_hour_divider;
	private final TextView		m_remain_minute_divider;
	private final ImageView		m_remain_day_unit;
	private final ImageView		m_remain_hour_unit;
	private final ImageView		m_remain_minute_unit;
	private final ImageView		m_remain_second_unit;
	
	
	/**
	 * Target instant in epoch milliseconds, compared with System.currentTimeMillis() on every
	 * tick.
	 */
	private final long m_target_time;
	
	/**
	 * Monitor the count-down thread waits on between ticks; stopThread notifies it so the thread
	 * need not wait out the full interval before seeing the stop flag.
	 */
	Object		m_count_down_obj = new Object();
	/**
	 * Written by stopThread and read by the count-down thread at the top of each loop pass.
	 */
	private boolean		m_stop_thread = false;
	
	/**
	 * MSG_UPDATE_TIME carries the remaining time as text in obj; MSG_TIME_UP carries no payload.
	 */
	final int MSG_UPDATE_TIME = 1;
	final int MSG_TIME_UP = 2;
	
	/**
	 * Model font sizes are divided by this before setTextSize, which takes scaled pixels, so a
	 * size of 30 at density 2.0 becomes 15sp.
	 */
	private float mDensity = 1.0f;
		
	@SuppressLint("SimpleDateFormat")
	public CountDownClock(final Context context, MyAbsoluteLayout.LayoutParams params, Misc_Model model) {
		super(context);
		// Throws ClassCastException if the context is not a PageActivity.
		mActivity = (PageActivity)context;
    	mDensity = mActivity.getDensity();
    	
    	setLayoutParams(params);
    	
    	// Inflated without a parent, so its layout params are set explicitly further down before
    	// it is added to this frame.
    	m_count_down_layout = (LinearLayout)mActivity.getLayoutInflater().inflate(R.layout.count_down, null);
    	m_title_text = (TextView)m_count_down_layout.findViewById(R.id.title);
    	m_title_text.setText(model.Countdown_Label);
    	
    	m_title_divider = m_count_down_layout.findViewById(R.id.title_divider);
    	
    	m_time_layout = (LinearLayout)m_count_down_layout.findViewById(R.id.time_layout);
    	// The title's rendered height is only known after layout, so sizes that depend on it are
    	// applied from a global layout listener.
    	m_time_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				int time_icon_size;
				LinearLayout.LayoutParams  par;
				int title_height = m_title_text.getHeight();
				int time_layout_width = m_time_layout.getWidth();
				// Applied once, after the first real layout: new params lay out again and would call
				// these listeners again, on every pass.
				if (title_height == 0)
					return;
				m_time_layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
				// One-pixel line as wide as the time row, with a bottom margin of a third of the
				// title height: a 60 px title gives a 20 px margin.
				par = new LinearLayout.LayoutParams(time_layout_width, 1);
				par.bottomMargin = title_height / 3;
				m_title_divider.setLayoutParams(par);
				
				// Unit icons are square at 85% of the title height, so a 60 px title gives 51 px
				// icons with a 15 px top margin; one params object is shared by all four icons.
				time_icon_size = (int)(title_height * 0.85);
				par = new LinearLayout.LayoutParams(time_icon_size, time_icon_size);
				par.topMargin = title_height / 4;
				m_remain_day_unit.setLayoutParams(par);
				m_remain_hour_unit.setLayoutParams(par);
				m_remain_minute_unit.setLayoutParams(par);
				m_remain_second_unit.setLayoutParams(par);
			}
		});
    	
    	// A second listener sets the three divider widths to half the title height, e.g. 30 px for
    	// a 60 px title, leaving their height as wrap_content.
    	m_title_text.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				int title_height = m_title_text.getHeight();
				if (title_height == 0)
					return;
				m_title_text.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int  w = title_height / 2;
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
				m_remain_day_divider.setLayoutParams(par);
				m_remain_hour_divider.setLayoutParams(par);
				m_remain_minute_divider.setLayoutParams(par);
			}
		});
    	
    	m_time_up_layout = (FrameLayout)m_count_down_layout.findViewById(R.id.time_up_layout);
    	m_time_up_text = (TextView)m_count_down_layout.findViewById(R.id.time_up);
    	m_time_up_text.setText(model.Countdown_EndingText);
    	// While GONE the text has not been laid out and its width reads 0, so the listener below
    	// returns early until the time-up message makes it visible.
    	m_time_up_text.setVisibility(View.GONE);
    	m_time_up_text.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				int text_width = m_time_up_text.getWidth();
				int text_height = m_time_up_text.getHeight();
				if (text_width == 0)
					return;
				m_time_up_text.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
				FrameLayout.LayoutParams  par;
				// The time-up frame is made 1.5 times as wide and 1.2 times as tall as its text:
				// 200 by 40 px text gives a 300 by 48 px frame.
				par = new FrameLayout.LayoutParams((int)(text_width * 1.5), (int)(text_height * 1.2));
				m_time_up_layout.setLayoutParams(par);
				
				m_time_up_layout.setVisibility(View.VISIBLE);
			}
		});
    	
    	m_remain_day_layout = (LinearLayout)m_count_down_layout.findViewById(R.id.remain_day_layout);
    	m_remain_hour_layout = (LinearLayout)m_count_down_layout.findViewById(R.id.remain_hour_layout);
    	m_remain_minute_layout = (LinearLayout)m_count_down_layout.findViewById(R.id.remain_minute_layout);
    	m_remain_second_layout = (LinearLayout)m_count_down_layout.findViewById(R.id.remain_second_layout);
    	
    	m_remain_day_text = (TextView)m_count_down_layout.findViewById(R.id.remain_day);
    	m_remain_hour_text = (TextView)m_count_down_layout.findViewById(R.id.remain_hour);
    	m_remain_minute_text = (TextView)m_count_down_layout.findViewById(R.id.remain_minute);
    	m_remain_second_text = (TextView)m_count_down_layout.findViewById(R.id.remain_second);
    	
    	m_remain_day_divider = (TextView)m_count_down_layout.findViewById(R.id.remain_day_divider);
    	m_remain_hour_divider = (TextView)m_count_down_layout.findViewById(R.id.remain_hour_divider);;
    	m_remain_minute_divider = (TextView)m_count_down_layout.findViewById(R.id.remain_minute_divider);;
    	
    	m_remain_day_unit = (ImageView)m_count_down_layout.findViewById(R.id.remain_day_unit);
    	m_remain_hour_unit = (ImageView)m_count_down_layout.findViewById(R.id.remain_hour_unit);
    	m_remain_minute_unit = (ImageView)m_count_down_layout.findViewById(R.id.remain_minute_unit);
    	m_remain_second_unit = (ImageView)m_count_down_layout.findViewById(R.id.remain_second_unit);
    	
    	
    	// Without seconds, the minute divider is hidden along with the seconds field, leaving day,
    	// hour and minute fields only.
    	if(model.Countdown_ShowSeconds) {
    		m_remain_second_layout.setVisibility(View.VISIBLE);
    	} else {
    		m_remain_second_layout.setVisibility(View.GONE);
    		m_remain_minute_divider.setVisibility(View.GONE);
    	}
    	
		// The params given to this frame are reused for the inflated layout as well.
		m_count_down_layout.setLayoutParams(params);
		// the target time must be set before the count down thread reads it
		m_target_time = model.Countdown_EndTime;
		
		// Starts the ticking loop; its results reach the views only through the handler, on the
		// looper the handler was bound to when this object was created.
		startCountDown();
		
		@SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    	String date_str = df.format(new Date(m_target_time));
    	
    	
    	// parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
    	// IllegalArgumentException on text it cannot parse, which would end this constructor.
    	setBackgroundColor(Color.parseColor(model.backgroundColor));
    	
    	m_remain_day_text.setTextSize(model.fontSize / mDensity);
    	m_remain_hour_text.setTextSize(model.fontSize / mDensity);
    	m_remain_minute_text.setTextSize(model.fontSize / mDensity);
    	m_remain_second_text.setTextSize(model.fontSize / mDensity);
    	
    	m_title_text.setTextSize(model.fontSize / mDensity);
    	m_remain_day_divider.setTextSize(model.fontSize / mDensity);
    	m_remain_hour_divider.setTextSize(model.fontSize / mDensity);
    	m_remain_minute_divider.setTextSize(model.fontSize / mDensity);
    	
    	m_time_up_text.setTextSize(model.fontSize / mDensity);
    	
    	// measure(0, 0) passes UNSPECIFIED specs, so the icon reports its natural size rather than
    	// a laid-out one.
    	m_remain_minute_unit.measure(0, 0);
    	int m_remain_minute_unit_text_height = m_remain_minute_unit.getMeasuredHeight();
    	int m_remain_minute_unit_text_width = m_remain_minute_unit.getMeasuredWidth();
    	
    	m_remain_minute_unit_text_height = m_remain_minute_unit.getMeasuredHeight();
    	
    	Log.i(LOG_TAG, "m_remain_minute_unit_text width:" + m_remain_minute_unit_text_width);
    	
    	m_title_text.setTextColor(Color.parseColor(model.textColor));
    	m_title_divider.setBackgroundColor(Color.parseColor(model.textColor));
    	m_remain_day_text.setTextColor(Color.parseColor(model.textColor));
    	m_remain_hour_text.setTextColor(Color.parseColor(model.textColor));
    	m_remain_minute_text.setTextColor(Color.parseColor(model.textColor));
    	m_remain_second_text.setTextColor(Color.parseColor(model.textColor));
    	
    	m_remain_day_divider.setTextColor(Color.parseColor(model.textColor));
    	m_remain_hour_divider.setTextColor(Color.parseColor(model.textColor));
    	m_remain_minute_divider.setTextColor(Color.parseColor(model.textColor));
    	
    	m_time_up_text.setTextColor(Color.parseColor(model.textColor));
    	
    	// Font Type
    	Typeface font_type = mActivity.getFontType(model.font);
    	if(font_type != null) {
	    	m_title_text.setTypeface(font_type);
	    	m_remain_day_text.setTypeface(font_type);
	    	m_remain_hour_text.setTypeface(font_type);
	    	m_remain_minute_text.setTypeface(font_type);
	    	m_remain_second_text.setTypeface(font_type);
	    	m_time_up_text.setTypeface(font_type);
    	}
		
    	// Codes 0, 1 and 2 mean left, centre and right horizontally, and top, centre and bottom
    	// vertically; for example 1 and 2 give CENTER_HORIZONTAL | BOTTOM. Any other value leaves
    	// the inflated layout's gravity unchanged.
    	int align_horizontal = model.Clock_Alignment_Horizontal;
    	int align_vertical = model.Clock_Alignment_Vertical;
    	Log.i(LOG_TAG, "align_horizontal: " + align_horizontal);
    	Log.i(LOG_TAG, "align_vertical: " + align_vertical);
    	switch(align_horizontal) {
    	case 0:
    		switch(align_vertical) {
    		case 0:
    			m_count_down_layout.setGravity(Gravity.LEFT | Gravity.TOP);
    			break;
    		case 1:
    			m_count_down_layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    			break;
    		case 2:
    			m_count_down_layout.setGravity(Gravity.LEFT | Gravity.BOTTOM);
    			break;
    		}
    		break;
    	case 1:
    		switch(align_vertical) {
    		case 0:
    			m_count_down_layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    			break;
    		case 1:
    			m_count_down_layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    			break;
    		case 2:
    			m_count_down_layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    			break;
    		}
    		break;
    	case 2:
    		switch(align_vertical) {
    		case 0:
    			m_count_down_layout.setGravity(Gravity.RIGHT | Gravity.TOP);
    			break;
    		case 1:
    			m_count_down_layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    			break;
    		case 2:
    			m_count_down_layout.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
    			break;
    		}
    		break;
    	}
		// Added last, after all sizing and styling, as this frame's only child.
		addView(m_count_down_layout);
	}

	/**
	 * Wait between ticks in milliseconds; the time taken to compute and post each tick is added on
	 * top, so ticks come slightly more than a second apart.
	 */
	private final int m_interval = 1000;
    
    /**
     * Built with the no-argument constructor, so it dispatches on the looper of the thread that
     * constructs the clock.
     */
    Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == MSG_UPDATE_TIME) {
				// obj is the "d:h:m:s" string from startCountDown with unpadded numbers, e.g.
				// "2:5:7:30".
				String string_time = msg.obj.toString();
				String[] t = string_time.split(":");
				
				m_remain_day_text.setText(t[0]);
				// Days are hidden once they reach zero, and hours only when days are zero too;
				// nothing here makes either visible again.
				if(t[0].equals("0")) {
					m_remain_day_layout.setVisibility(View.GONE);
					m_remain_day_divider.setVisibility(View.GONE);
					if(t[1].equals("0")) {
						m_remain_hour_layout.setVisibility(View.GONE);
						m_remain_hour_divider.setVisibility(View.GONE);
					}
				}
				
				// Single digits get a leading zero: "5" becomes "05", while "12" stays as it is.
				if(t[1].length() == 1)
					m_remain_hour_text.setText("0" + t[1]);
				else
					m_remain_hour_text.setText(t[1]);
				
				if(t[2].length() == 1)
					m_remain_minute_text.setText("0" + t[2]);
				else
					m_remain_minute_text.setText(t[2]);
				
				if(t[3].length() == 1)
					m_remain_second_text.setText("0" + t[3]);
				else
					m_remain_second_text.setText(t[3]);
				
			} else if(msg.what == MSG_TIME_UP) {
				// Showing the ending text lets its layout listener size and reveal the time-up
				// frame; every count field, divider and the title are hidden. This message arrives
				// again on each tick after the target has passed.
				m_time_up_text.setVisibility(View.VISIBLE);
				
				m_remain_day_layout.setVisibility(View.GONE);
				m_remain_hour_layout.setVisibility(View.GONE);;
				m_remain_minute_layout.setVisibility(View.GONE);;
				m_remain_second_layout.setVisibility(View.GONE);
				
				m_remain_day_divider.setVisibility(View.GONE);
				m_remain_hour_divider.setVisibility(View.GONE);;
				m_remain_minute_divider.setVisibility(View.GONE);;
				
				m_title_divider.setVisibility(View.GONE);
				m_title_text.setVisibility(View.GONE);
			}
		}
    };
    
    /**
     * The anonymous thread runs until m_stop_thread is set; each pass posts exactly one message,
     * either an update or a time-up.
     */
    private void startCountDown() {
    	Log.i(LOG_TAG, "startCountDown");
    	new Thread() {
    	@Override
    	public void run() {
    		while(false == m_stop_thread){
    			long c_time = System.currentTimeMillis();
    			// Target minus now; zero or negative means the target has been reached.
    			long remain_time_milliseconds = m_target_time - c_time;
    			if(remain_time_milliseconds > 0) {
    				// The remainder is split into units by dividing and subtracting, largest
    				// first: 93,784,000 ms gives 1 day, 2 h, 3 min and 4 s. Leftover milliseconds
    				// are dropped, so 1,999 ms shows as 1 second.
    				long long_day;
	    			long long_hour;
	    			long long_minute;
	    			long long_second;
	    			
	    			// get days
	    			long_day = remain_time_milliseconds / (24 * 60 * 60 * 1000);
	    			// get remaining milliseconds.
	    			remain_time_milliseconds -= long_day * 24 * 60 * 60 * 1000;
	    			// get hours
	    			long_hour = remain_time_milliseconds / (60 * 60 * 1000);
	    			// get remaining milliseconds.
	    			remain_time_milliseconds -= long_hour * 60 * 60 * 1000;
	    			// get minutes
	    			long_minute = remain_time_milliseconds / (60 * 1000);
	    			// get remaining milliseconds.
	    			remain_time_milliseconds -= long_minute * 60 * 1000;
	    			// get seconds
	    			long_second = remain_time_milliseconds / 1000;
	    			
	    			// Unpadded fields joined by colons; the handler splits on ':' and pads.
	    			String r_time = long_day
	    					+ ":" + long_hour
	    					+ ":" + long_minute
	    					+ ":" + long_second;
	    			
	    			// Views are touched only in handleMessage, never on this worker thread.
	    			Message msg = new Message();
		    		msg.what = MSG_UPDATE_TIME;
		    		msg.obj = r_time;
		    		handler.sendMessage(msg);
    			} else {
    				Message msg = new Message();
	    			msg.what = MSG_TIME_UP;
	    			handler.sendMessage(msg);
    			}
	    		
	    		// A timed wait rather than sleep, so the notify in stopThread can end it early; an
	    		// interrupt is printed and the loop goes on.
	    		synchronized (m_count_down_obj) {  
	                try {  
	                	m_count_down_obj.wait(m_interval);  
	                } catch (InterruptedException e) {  
	                    e.printStackTrace();  
	                }  
	            }
    		}
    	}
    	}.start();
	}
    
    /**
     * The flag is set before notifying under the same lock, so the woken thread sees it at its
     * next loop check and exits; if the thread is not waiting, the flag is simply read on its next
     * pass.
     */
    public void stopThread() {
    	m_stop_thread = true;
    	synchronized (m_count_down_obj) {  
        	m_count_down_obj.notify();
        }
    }
}
