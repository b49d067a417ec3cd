/*
 * Turns an input stream into a Feed, or throws FeedException.
 */
package com.obnebex.novods.rss;

import java.io.InputStream;

public interface FeedParser {
  Feed parse(InputStream input) throws FeedException;
}
