/*
 * Shows a Twitter user timeline or hashtag search as a list that scrolls itself and loops back to
 * the top. setFrequency stores the display settings and starts a repeating update that rebuilds
 * the adapter through updateAdapter. autoScroll must run before that, because it creates the
 * scroll and idle handlers that updateAdapter, resetToTop and stopUpdate use. The scroll runnable
 * moves the list until getView finds that the items past m_pc_item_count fill more than
 * m_section_height, which stops scrolling. The idle runnable then sees the scroll counter stall
 * and calls resetToTop to start again.
 */
package com.obnebex.novods.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnebex.novods.MyAbsoluteLayout;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.BaseTweetView;
import com.twitter.sdk.android.tweetui.CompactTweetView;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.UserTimeline;

public class TwitterListView extends ListView {

	private static final String LOG_TAG = "TwitterListView";

	/**
	 * Points to this same view so that the anonymous runnables and adapters can reach the list
	 * directly.
	 */
	private TwitterListView m_twitter_listview = null;

	private float mDensity = 1;
	private Handler scrollHandler = null;
	/**
	 * Counts scroll ticks, not pixels. It is set back to 0 by autoScroll and resetToTop.
	 */
	protected int y = 0;
	/**
	 * A copy of y taken in onScroll, so it changes only when the list actually reports movement.
	 */
	int onScrollY = 0;
	private int max_y = 0;

	int count = 0;
	private Handler idleHandler = null;
	protected int currentY = 0;
	/**
	 * Counts stalled idle checks. Only resetToTop clears it, so the checks need not come one after
	 * another.
	 */
	protected int sameCount = 0;
	private PageActivity m_activity = null;

	private String m_type = "Twitter_Account";
	private boolean m_first_time = true;

	private String mLive_Update_ID;

	// Resets the list to the top once scrolling has stalled for three checks in a row
	private Runnable idle_runnable = new Runnable() {
		@Override
		public void run() {

			if (currentY == 0)
				currentY = onScrollY;

			if (onScrollY == currentY && onScrollY != 0 && currentY != 0) {
				sameCount++;
				Log.e(LOG_TAG, "sameCount:" + sameCount);
				if (sameCount >= 3) {
					resetToTop();
					return;
				}
			} else
				currentY = onScrollY;

			idleHandler.postDelayed(idle_runnable, 1000);
		}
	};

	protected long update_time = 0;
	protected long previous_update_time = 0;

	/**
	 * Each tick moves the list by 3 pixels on "High" and 1 pixel otherwise, then reposts itself.
	 * Any speed other than High, Medium or Low leaves it unposted, so scrolling stops after one
	 * tick.
	 */
	Runnable scroll_runnable = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {

			// getView sets this flag once the section is filled. The tick then stops reposting,
			// and the idle runnable later restarts it through resetToTop.
			if (m_is_last_item) {
				scrollHandler.removeCallbacks(scroll_runnable);
				return;
			}

			// Ticks that run before the adapter reports any tweets only reschedule themselves, so
			// y does not grow.
			if (m_twitter_listview != null && m_total_adapter_count > 0) {
				try {
					if (m_speed.equals("High"))
						m_twitter_listview.scrollListBy(3);
					else
						m_twitter_listview.scrollListBy(1);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				y++;
			}

			scrollHandler.removeCallbacks(scroll_runnable);

			if (m_speed.equals("High"))
				scrollHandler.postDelayed(scroll_runnable, 1);
			else if (m_speed.equals("Medium"))
				scrollHandler.postDelayed(scroll_runnable, 1);
			else if (m_speed.equals("Low"))
				scrollHandler.postDelayed(scroll_runnable, 20);

		}
	};

	private Handler updateHandler = null;
	/**
	 * Rebuilds the adapter and reposts itself with m_frequency passed straight to postDelayed as
	 * the delay.
	 */
	Runnable update_runnable = new Runnable() {

		@SuppressLint("NewApi")
		@Override
		public void run() {

			update_time = System.currentTimeMillis();
			Log.w(LOG_TAG, "############update twitter list m_total_adapter_count:" + m_total_adapter_count);
			Log.w(LOG_TAG, "############update twitter list update_time:" + update_time);
			Log.w(LOG_TAG, "############update twitter list update_time - previous_update_time:" + (update_time - previous_update_time));

			updateAdapter();
			previous_update_time = update_time;

			updateHandler.removeCallbacks(update_runnable);
			updateHandler.postDelayed(update_runnable, m_frequency);
		}

	};

	private String m_screenName = null;
	private int m_frequency = 0;
	private int m_fontSize = 0;
	private String m_textColor = null;
	private String m_backgroundColor = null;
	private TweetTimelineListAdapter adapter;
	private Typeface m_font_type = null;

	private String m_speed = "Medium";
	protected int m_total_height = 0;

	/**
	 * Tells scroll_runnable to stop. Only getView sets it, and only resetToTop clears it.
	 */
	private boolean m_is_last_item;
	private int m_section_height = 0;
	private int m_total_adapter_count;
	private String m_hashTag;
	/**
	 * Index from which getView starts checking whether the accumulated item height exceeds
	 * m_section_height. A value of 0 turns that check off.
	 */
	private int m_pc_item_count;

	private MyAbsoluteLayout.LayoutParams m_layoutParam;

	final int RETRY_PERIOD = 5000;
	Handler m_retry_handler = new Handler();
	/**
	 * When run, it rebuilds the adapter every RETRY_PERIOD ms until a getCount call with a nonzero
	 * count removes it.
	 */
	Runnable m_retry_runnable = new Runnable() {
		public void run() {
			Log.i(LOG_TAG, "m_retry_runnable");
			updateAdapter();
			m_retry_handler.removeCallbacks(m_retry_runnable);
			m_retry_handler.postDelayed(m_retry_runnable, RETRY_PERIOD);
		}
	};

	Handler m_hide_twitter_fail_handler = new Handler();
	/**
	 * Hides the failure message through the activity, but only if the latest getCount reported
	 * tweets.
	 */
	Runnable m_hide_twitter_fail_runnable = new Runnable() {
		public void run() {
			Log.i(LOG_TAG, "m_hide_twitter_fail_runnable");
			if (m_total_adapter_count > 0)
				PageActivity.instance().hideTwitterFail();
		}
	};

	/**
	 * The context must be a PageActivity, or the cast throws ClassCastException. The screen
	 * density is read here for the font scaling done later in getView.
	 */
	public TwitterListView(Context context) {
		super(context);

		m_twitter_listview = this;
		m_activity = (PageActivity) context;
		mDensity = m_activity.getDensity();

		m_twitter_listview.setVerticalScrollBarEnabled(false);
		m_twitter_listview.setHorizontalScrollBarEnabled(false);

		m_twitter_listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				onScrollY = y;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.e(LOG_TAG, "scrollState:" + scrollState);
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
					Log.e(LOG_TAG, "SCROLL_STATE_IDLE");
			}

		});

	}

	/**
	 * Creates the scroll and idle handlers on the calling thread's looper and starts both loops.
	 * It must precede setFrequency, updateAdapter and resetToTop, which dereference these
	 * handlers.
	 */
	public void autoScroll() {
		scrollHandler = new Handler();
		idleHandler = new Handler();
		y = 0;
		scrollHandler.post(scroll_runnable);
		idleHandler.post(idle_runnable);
	}

	public void setMaxY(int max_y) {
		this.max_y = max_y;
	}

	/**
	 * Stops scrolling and replaces the adapter with a new user or search timeline, chosen by
	 * m_type. A type other than "Twitter_Account" or "Twitter_Hashtag" keeps the previous adapter.
	 */
	protected void updateAdapter() {
		Log.e(LOG_TAG, "############updateAdapter really update twitter");

		scrollHandler.removeCallbacks(scroll_runnable);
		
		// Cleared so that no scroll tick moves the list until the new adapter's getCount reports
		// items.
		m_total_adapter_count = 0;
		
		if (m_type.equals("Twitter_Account")) {
			UserTimeline userTimeline = new UserTimeline.Builder().screenName(m_screenName).build();

			adapter = new TweetTimelineListAdapter(m_activity, userTimeline) {
				@Override
				public int getViewTypeCount() {

					Log.i(LOG_TAG, "##############getViewTypeCount:" + super.getViewTypeCount());
					return super.getViewTypeCount();
				}

				@Override
				public int getCount() {

					m_total_adapter_count = super.getCount();
					// getCount runs often. Removing the pending hide runnable before posting it
					// again means the failure message is hidden only 300 ms after the most recent
					// nonzero count.
					if (m_total_adapter_count != 0) {
						m_retry_handler.removeCallbacks(m_retry_runnable);
						m_hide_twitter_fail_handler.removeCallbacks(m_hide_twitter_fail_runnable);
						m_hide_twitter_fail_handler.postDelayed(m_hide_twitter_fail_runnable, 300);
					}
					Log.i(LOG_TAG, "##############getCount:" + super.getCount());
					return super.getCount();
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					// The height sum starts again whenever the first row is built, so it covers
					// one pass from the top.
					if (position == 0) {
						m_total_height = 0;
					}
					
					View v = null;

					Tweet tt = getItem(position);

					// A new view is styled once. A recycled view keeps its earlier colors and font
					// and only receives the new tweet.
					if (convertView == null) {

						v = new CompactTweetView(m_activity, tt, R.style.tw__TweetDarkStyle);

						RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.tw__tweet_view);
						TextView tweetText = (TextView) v.findViewById(R.id.tw__tweet_text);

						// The int size is divided by the float density. For example, fontSize 48
						// at density 2.0 gives 24, applied in setTextSize's default sp unit. An
						// invalid color string makes Color.parseColor throw.
						tweetText.setTextSize(m_fontSize / mDensity);
						tweetText.setTextColor(Color.parseColor(m_textColor));
						tweetText.setTypeface(m_font_type);

						rl.setBackgroundColor(Color.parseColor(m_backgroundColor));

					} else {
						v = convertView;
						BaseTweetView tw = (BaseTweetView) v;
						tw.setTweet(tt);
					}

					Log.i(LOG_TAG, "current twitter position:" + position);
					Log.i(LOG_TAG, "getView m_total_adapter_count:" + m_total_adapter_count);
					Log.i(LOG_TAG, "getView m_pc_item_count:" + m_pc_item_count);
					Log.i(LOG_TAG, "getView currentY:" + currentY);
					
					// A freshly created view has not been laid out, so it adds 0 here.
					int item_height = v.getHeight();
					
					Log.i(LOG_TAG, "getView item_height:" + item_height);
					
					m_total_height += item_height;

					Log.i(LOG_TAG, "getView m_total_height:" + m_total_height);
					Log.i(LOG_TAG, "getView m_section_height:" + m_section_height);
					Log.i(LOG_TAG, "getView m_total_adapter_count:" + m_total_adapter_count);
					Log.i(LOG_TAG, "getView m_pc_item_count:" + m_pc_item_count);
					
					// Example: with m_pc_item_count 5 and m_section_height 400, building row 5 or
					// later once the summed height passes 400 marks the last item. It also selects
					// the top row and posts a tick, which returns at once because the flag is set.
					if (m_total_adapter_count != 0 && m_pc_item_count != 0 && position >= m_pc_item_count) {
						if (m_total_height > m_section_height) {
							currentY = 0;
							m_is_last_item = true;
							Log.i(LOG_TAG, "m_twitter_listview.scrollTo 0");
							scrollHandler.removeCallbacks(scroll_runnable);
							m_twitter_listview.setSelectionAfterHeaderView();
							scrollHandler.post(scroll_runnable);
						}
					}

					return v;
				}
			};
		} else if (m_type.equals("Twitter_Hashtag")) {

			SearchTimeline searchTimeline = new SearchTimeline.Builder().query(m_hashTag).build();

			adapter = new TweetTimelineListAdapter(m_activity, searchTimeline) {
				@Override
				public int getViewTypeCount() {

					Log.i(LOG_TAG, "##############" + " SearchTimeline" + " getViewTypeCount:" + super.getViewTypeCount());
					return super.getViewTypeCount();
				}

				@Override
				public int getCount() {

					m_total_adapter_count = super.getCount();
					Log.i(LOG_TAG, "##############" + " SearchTimeline" + " getCount:" + super.getCount());

					// The not-found notice is shown on every getCount call that returns zero, not
					// just once.
					if (m_total_adapter_count == 0) {
						m_activity.showTwitterHasgtagNotFound(mLive_Update_ID);
					} else {
						m_retry_handler.removeCallbacks(m_retry_runnable);
						m_hide_twitter_fail_handler.removeCallbacks(m_hide_twitter_fail_runnable);
						m_hide_twitter_fail_handler.postDelayed(m_hide_twitter_fail_runnable, 300);
					}
					return super.getCount();
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					if (position == 0) {
						m_total_height = 0;
					}
					
					View v = null;
					Tweet tt = getItem(position);
					if (convertView == null) {

						v = new CompactTweetView(m_activity, tt, R.style.tw__TweetDarkStyle);
						RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.tw__tweet_view);
						TextView tweetText = (TextView) v.findViewById(R.id.tw__tweet_text);
						tweetText.setTextSize(m_fontSize / mDensity);
						tweetText.setTextColor(Color.parseColor(m_textColor));
						tweetText.setTypeface(m_font_type);
						rl.setBackgroundColor(Color.parseColor(m_backgroundColor));

					} else {
						v = convertView;
						BaseTweetView tw = (BaseTweetView) v;
						tw.setTweet(tt);
					}

					Log.i(LOG_TAG, "current twitter position:" + position);
					Log.i(LOG_TAG, "getView m_total_adapter_count:" + m_total_adapter_count);
					Log.i(LOG_TAG, "getView m_pc_item_count:" + m_pc_item_count);
					Log.i(LOG_TAG, "getView currentY:" + currentY);
					
					int item_height = v.getHeight();
					
					Log.i(LOG_TAG, "getView item_height:" + item_height);
					
					m_total_height += item_height;
					
					Log.i(LOG_TAG, "getView m_total_height:" + m_total_height);
					Log.i(LOG_TAG, "getView m_section_height:" + m_section_height);
					
					if (m_total_adapter_count != 0 && m_pc_item_count != 0 && position >= m_pc_item_count) {
						if (m_total_height > m_section_height) {
							currentY = 0;
							m_is_last_item = true;
							Log.i(LOG_TAG, "m_twitter_listview.scrollTo 0");
							scrollHandler.removeCallbacks(scroll_runnable);
							m_twitter_listview.setSelectionAfterHeaderView();
							scrollHandler.post(scroll_runnable);
						}
					}


					return v;
				}
			};

		}

		
		// The posted runnable reads the adapter field when it runs. If updateAdapter is called
		// again within the 2 s, both posted runnables install the newest adapter.
		new Handler().postDelayed(new Runnable() {

		    @Override
		    public void run() {
		    	Log.i(LOG_TAG, "twitter adapter count:"+adapter.getCount());
		    	// An empty result replaces the list only on the first load, so a failed refresh
		    	// leaves the older tweets showing.
		    	if(adapter.getCount()>0 || m_first_time)
		    	{
		    		m_first_time = false;
		    		Log.i(LOG_TAG, "updateAdapter m_twitter_listview.setAdapter m_total_adapter_count:" + m_total_adapter_count);
		    		m_twitter_listview.setAdapter(adapter);
		    		adapter.notifyDataSetChanged();
		    	}
		    } 
		}, 2000);
		// Runs right away, before the 2 s delayed install, so scrolling restarts on whichever
		// adapter is currently attached.
		resetToTop();

	}

	/**
	 * Rewinds the list and clears every counter and the last-item flag. It then restarts both
	 * loops, removing their earlier callbacks first so that neither runs twice.
	 */
	protected void resetToTop() {
		Log.i(LOG_TAG, "resetToTop");
		scrollHandler.removeCallbacks(scroll_runnable);
		idleHandler.removeCallbacks(idle_runnable);
		m_twitter_listview.setSelection(0);
		y = 0;
		onScrollY = 0;
		currentY = 0;
		sameCount = 0;
		m_total_height = 0;
		m_is_last_item = false;
		scrollHandler.post(scroll_runnable);
		idleHandler.post(idle_runnable);
	}

	/**
	 * Colors must be strings that Color.parseColor accepts, because getView parses them. Each call
	 * creates a new update handler and posts the first update immediately.
	 */
	public void setFrequency(int timerInSeconds, String screenName, int fontSize, String textColor, String backgroundColor,
			String font_name, int pc_item_count, String speed, String type, String hashTag, String mLive_Update_ID) {

		Log.i(LOG_TAG, "twitter_UpdateFrequency" + timerInSeconds);
		this.mLive_Update_ID = mLive_Update_ID;
		this.m_type = type;
		this.m_hashTag = hashTag;
		this.m_speed = speed;
		this.m_pc_item_count = pc_item_count;
		this.m_screenName = screenName;
		this.m_frequency = timerInSeconds;
		this.m_fontSize = fontSize;
		this.m_font_type = m_activity.getFontType(font_name);
		this.m_textColor = textColor;
		this.m_backgroundColor = backgroundColor;

		updateHandler = new Handler();
		updateHandler.post(update_runnable);

	}

	/**
	 * Cancels any pending update and runs one now. The repeat schedule restarts from this point.
	 */
	public void updateTwitter() {
		Log.i(LOG_TAG, "updateTwitter");
		updateHandler.removeCallbacks(update_runnable);
		updateHandler.post(update_runnable);
	}

	/**
	 * Requires setFrequency and autoScroll to have run first, because it dereferences their
	 * handlers.
	 */
	public void stopUpdate() {

		updateHandler.removeCallbacks(update_runnable);
		scrollHandler.removeCallbacks(scroll_runnable);
		idleHandler.removeCallbacks(idle_runnable);
		m_retry_handler.removeCallbacks(m_retry_runnable);
		m_hide_twitter_fail_handler.removeCallbacks(m_hide_twitter_fail_runnable);

	}

	public void setSectionHeight(int section_height) {
		m_section_height = section_height;
	}

	public void setLayoutParam(MyAbsoluteLayout.LayoutParams layoutParams) {
		m_layoutParam = layoutParams;

	}

	public MyAbsoluteLayout.LayoutParams getLayoutParam() {
		return m_layoutParam;
	}

	/**
	 * Takes effect only when m_type is "Twitter_Account", since the hashtag branch ignores the
	 * screen name.
	 */
	public void updateAccount(String screenName) {
		m_screenName = screenName;
		updateAdapter();
	}

}
