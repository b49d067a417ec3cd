package com.obnebex.novods.rss;

import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * RSS 2.0 feed: the root rss element, whose channel holds the feed fields and the items.
 */
class Rss2Feed extends BaseElement implements Feed {
  public Rss2Feed(String uri, String name, Attributes attributes) {
    super(uri, name, attributes);
  }

  private Element getChannel() {
    return getElement("channel");
  }

  @Override
  public String getDescription() {
    return FeedUtils.getContent(getChannel(), "description");
  }

  @Override
  public String getTitle() {
    return FeedUtils.getContent(getChannel(), "title");
  }

  @Override
  public String getLink() {
    return FeedUtils.getContent(getChannel(), "link");
  }

  @Override
  public String getLanguage() {
    return FeedUtils.getContent(getChannel(), "language");
  }

  @Override
  public String getCopyright() {
    return FeedUtils.getContent(getChannel(), "copyright");
  }

  @Override
  public Date getPubDate() {
    return FeedUtils.parseDate(FeedUtils.getContent(getChannel(), "pubDate", "lastBuildDate"));
  }

  @Override
  public List<String> getCategories() {
    return FeedUtils.getContentList(getChannel(), "category");
  }

  @Override
  public List<Item> getItemList() {
    return FeedUtils.getItems(getChannel(), "item");
  }

  @Override
  public FeedType getType() {
    return FeedType.RSS_2_0;
  }
}
