package com.obnebex.novods.rss;

import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Atom 1.0 feed: the root feed element with its entries.
 */
class AtomFeed extends BaseElement implements Feed {
  private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

  public AtomFeed(String uri, String name, Attributes attributes) {
    super(uri, name, attributes);
  }

  @Override
  public String getDescription() {
    return FeedUtils.getContent(this, "subtitle");
  }

  @Override
  public String getTitle() {
    return FeedUtils.getContent(this, "title");
  }

  @Override
  public String getLink() {
    return FeedUtils.getAtomLink(this);
  }

  /** The xml:lang attribute of the feed. */
  @Override
  public String getLanguage() {
    return getAttributes().getValue(XML_NS, "lang");
  }

  @Override
  public String getCopyright() {
    return FeedUtils.getContent(this, "rights");
  }

  @Override
  public Date getPubDate() {
    return FeedUtils.parseDate(FeedUtils.getContent(this, "updated"));
  }

  @Override
  public List<String> getCategories() {
    return FeedUtils.getAtomCategories(this);
  }

  @Override
  public List<Item> getItemList() {
    return FeedUtils.getItems(this, "entry");
  }

  @Override
  public FeedType getType() {
    return FeedType.ATOM_1_0;
  }
}
