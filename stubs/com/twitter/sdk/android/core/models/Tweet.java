/* Stand-in for Twitter Kit tweet-ui (com.twitter.sdk.android:tweet-ui:3.3.0): not served by Maven Central, and Twitter needs a signed-in app that this device lacks; a tweet (none is ever loaded). */
package com.twitter.sdk.android.core.models;

public class Tweet {
	public String text;
}
