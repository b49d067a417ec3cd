/* Stand-in for Twitter Kit tweet-ui (com.twitter.sdk.android:tweet-ui:3.3.0): not served by Maven Central, and Twitter needs a signed-in app that this device lacks; the list adapter of a timeline; no tweet ever loads, so it stays empty. */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

public class TweetTimelineListAdapter extends BaseAdapter {
	private final Context m_context;
	private final List<Tweet> m_tweets = new ArrayList<>();

	public TweetTimelineListAdapter(Context context, Timeline<Tweet> timeline) {
		m_context = context;
	}

	@Override
	public int getCount() {
		return m_tweets.size();
	}

	@Override
	public Tweet getItem(int position) {
		return m_tweets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			return new CompactTweetView(m_context, getItem(position), 0);
		((BaseTweetView) convertView).setTweet(getItem(position));
		return convertView;
	}
}
