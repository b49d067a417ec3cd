package com.obnebex.novods.rss;

import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * RSS 2.0 item.
 */
class Rss2Item extends BaseItem {
  public Rss2Item(String uri, String name, Attributes attributes) {
    super(uri, name, attributes);
  }

  @Override
  public String getTitle() {
    return FeedUtils.getContent(this, "title");
  }

  @Override
  public String getLink() {
    return FeedUtils.getContent(this, "link");
  }

  @Override
  public String getDescription() {
    return FeedUtils.getContent(this, "description");
  }

  /** The author element, else Dublin Core dc:creator. */
  @Override
  public String getAuthor() {
    return FeedUtils.getContent(this, "author", "creator");
  }

  @Override
  public List<String> getCategories() {
    return FeedUtils.getContentList(this, "category");
  }

  @Override
  public String getGuid() {
    return FeedUtils.getContent(this, "guid");
  }

  @Override
  public Date getPubDate() {
    return FeedUtils.parseDate(FeedUtils.getContent(this, "pubDate", "date"));
  }

  @Override
  public FeedType getType() {
    return FeedType.RSS_2_0;
  }
}
