/* Stand-in for Twitter Kit tweet-ui (com.twitter.sdk.android:tweet-ui:3.3.0): not served by Maven Central, and Twitter needs a signed-in app that this device lacks; a tweet view built in code, with the ids tw__tweet_view and tw__tweet_text taken from the app's resources by name. */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public abstract class BaseTweetView extends RelativeLayout {
	private final TextView m_text;

	BaseTweetView(Context context, Tweet tweet, int styleResId) {
		super(context);
		setId(idByName("tw__tweet_view"));
		m_text = new TextView(context);
		m_text.setId(idByName("tw__tweet_text"));
		addView(m_text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setTweet(tweet);
	}

	public void setTweet(Tweet tweet) {
		m_text.setText(tweet != null ? tweet.text : null);
	}

	private int idByName(String name) {
		return getResources().getIdentifier(name, "id", getContext().getPackageName());
	}
}
