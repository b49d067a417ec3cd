/* Stand-in for Twitter Kit tweet-ui (com.twitter.sdk.android:tweet-ui:3.3.0): not served by Maven Central, and Twitter needs a signed-in app that this device lacks; a search timeline, which loads nothing. */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.models.Tweet;

public class SearchTimeline implements Timeline<Tweet> {
	private final String m_query;

	SearchTimeline(String query) {
		m_query = query;
	}

	public static class Builder {
		private String m_query;

		public Builder query(String query) {
			m_query = query;
			return this;
		}

		public SearchTimeline build() {
			return new SearchTimeline(m_query);
		}
	}
}
