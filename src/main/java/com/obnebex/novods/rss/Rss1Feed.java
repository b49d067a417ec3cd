package com.obnebex.novods.rss;

import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * RSS 1.0 (RDF) feed: the root rdf:RDF element, holding the channel and, beside it, the items.
 * Language, rights, date and subjects come from Dublin Core elements of the channel.
 */
class Rss1Feed extends BaseElement implements Feed {
  public Rss1Feed(String uri, String name, Attributes attributes) {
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
    return FeedUtils.getContent(getChannel(), "rights");
  }

  @Override
  public Date getPubDate() {
    return FeedUtils.parseDate(FeedUtils.getContent(getChannel(), "date"));
  }

  @Override
  public List<String> getCategories() {
    return FeedUtils.getContentList(getChannel(), "subject");
  }

  @Override
  public List<Item> getItemList() {
    return FeedUtils.getItems(this, "item");
  }

  @Override
  public FeedType getType() {
    return FeedType.RSS_1_0;
  }
}
