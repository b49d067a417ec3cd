package com.obnebex.novods.rss;

import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Atom 1.0 entry.
 */
class AtomItem extends BaseItem {
  public AtomItem(String uri, String name, Attributes attributes) {
    super(uri, name, attributes);
  }

  @Override
  public String getTitle() {
    return FeedUtils.getContent(this, "title");
  }

  @Override
  public String getLink() {
    return FeedUtils.getAtomLink(this);
  }

  /** The summary, else the content. */
  @Override
  public String getDescription() {
    return FeedUtils.getContent(this, "summary", "content");
  }

  /** The name of the first author. */
  @Override
  public String getAuthor() {
    return FeedUtils.getContent(getElement("author"), "name");
  }

  @Override
  public List<String> getCategories() {
    return FeedUtils.getAtomCategories(this);
  }

  @Override
  public String getGuid() {
    return FeedUtils.getContent(this, "id");
  }

  @Override
  public Date getPubDate() {
    return FeedUtils.parseDate(FeedUtils.getContent(this, "published", "updated"));
  }

  @Override
  public FeedType getType() {
    return FeedType.ATOM_1_0;
  }
}
