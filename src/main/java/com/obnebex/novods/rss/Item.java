/*
 * Read-only view of one feed item or entry. It redeclares equals and hashCode, which BaseItem
 * bases on an id.
 */
package com.obnebex.novods.rss;

import java.util.Date;
import java.util.List;

public interface Item extends Element {
  public String getTitle();

  public String getLink();

  public String getDescription();

  public String getAuthor();

  public List<String> getCategories();

  public String getGuid();

  public Date getPubDate();

  public FeedType getType();

  @Override
  public boolean equals(Object o);

  @Override
  public int hashCode();
}
