/*
 * Read-only view of a whole parsed feed: its channel metadata, its items, and which format it
 * uses.
 */
package com.obnebex.novods.rss;

import java.util.Date;
import java.util.List;

public interface Feed extends Element {
  String getDescription();

  String getTitle();

  String getLink();

  String getLanguage();

  String getCopyright();

  Date getPubDate();

  List<String> getCategories();

  List<Item> getItemList();

  FeedType getType();
}
