/* Stand-in for Twitter Kit tweet-ui (com.twitter.sdk.android:tweet-ui:3.3.0): not served by Maven Central, and Twitter needs a signed-in app that this device lacks; the compact tweet view. */
package com.twitter.sdk.android.tweetui;

import android.content.Context;

import com.twitter.sdk.android.core.models.Tweet;

public class CompactTweetView extends BaseTweetView {
	public CompactTweetView(Context context, Tweet tweet, int styleResId) {
		super(context, tweet, styleResId);
	}
}
