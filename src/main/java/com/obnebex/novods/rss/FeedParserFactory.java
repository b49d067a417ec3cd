/*
 * Returns a new DefaultFeedParser on every call to newParser.
 */
package com.obnebex.novods.rss;

public class FeedParserFactory {
  public static FeedParser newParser() {
    return new DefaultFeedParser();
  }
}
