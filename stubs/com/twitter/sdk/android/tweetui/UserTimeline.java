/* Stand-in for Twitter Kit tweet-ui (com.twitter.sdk.android:tweet-ui:3.3.0): not served by Maven Central, and Twitter needs a signed-in app that this device lacks; a user's timeline, which loads nothing. */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.models.Tweet;

public class UserTimeline implements Timeline<Tweet> {
	private final String m_screenName;

	UserTimeline(String screenName) {
		m_screenName = screenName;
	}

	public static class Builder {
		private String m_screenName;

		public Builder screenName(String screenName) {
			m_screenName = screenName;
			return this;
		}

		public UserTimeline build() {
			return new UserTimeline(m_screenName);
		}
	}
}
