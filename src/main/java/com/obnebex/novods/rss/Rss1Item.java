package com.obnebex.novods.rss;

import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * RSS 1.0 item; its guid is the rdf:about attribute, author, subjects and date are Dublin Core.
 */
class Rss1Item extends BaseItem {
  private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

  public Rss1Item(String uri, String name, Attributes attributes) {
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

  @Override
  public String getAuthor() {
    return FeedUtils.getContent(this, "creator");
  }

  @Override
  public List<String> getCategories() {
    return FeedUtils.getContentList(this, "subject");
  }

  @Override
  public String getGuid() {
    return getAttributes().getValue(RDF_NS, "about");
  }

  @Override
  public Date getPubDate() {
    return FeedUtils.parseDate(FeedUtils.getContent(this, "date"));
  }

  @Override
  public FeedType getType() {
    return FeedType.RSS_1_0;
  }
}
