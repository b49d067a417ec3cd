/*
 * The three feed formats the handler recognises by their root element.
 */
package com.obnebex.novods.rss;

public enum FeedType {
  RSS_1_0, RSS_2_0, ATOM_1_0
}
