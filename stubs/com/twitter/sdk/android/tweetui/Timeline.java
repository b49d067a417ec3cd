/* Stand-in for Twitter Kit tweet-ui (com.twitter.sdk.android:tweet-ui:3.3.0): not served by Maven Central, and Twitter needs a signed-in app that this device lacks; a source of tweets. */
package com.twitter.sdk.android.tweetui;

public interface Timeline<T> {
}
