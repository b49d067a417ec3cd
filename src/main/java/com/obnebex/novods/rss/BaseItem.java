/*
 * Gives feed items an identity for equality and hashing. The identity is the first non-null value
 * of guid, link, title and description.
 */
package com.obnebex.novods.rss;

import org.xml.sax.Attributes;

abstract class BaseItem extends BaseElement implements Item {
  public BaseItem(String uri, String name, Attributes attributes) {
    super(uri, name, attributes);
  }

  /**
   * Because of this fallback order, an item with no guid is identified by its link. If all four
   * values are null, the id is null.
   */
  private String getUniqueId() {
    String uniqueId = getGuid();
    if (uniqueId == null) {
      uniqueId = getLink();
    }
    if (uniqueId == null) {
      uniqueId = getTitle();
    }
    if (uniqueId == null) {
      uniqueId = getDescription();
    }
    return uniqueId;
  }

  @Override
  public String toString() {
    return getTitle();
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof BaseItem) {
      return FeedUtils.equalsOrNull(getUniqueId(), ((BaseItem) o).getUniqueId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    String id = getUniqueId();
    // A null id hashes to 0.
    return (id != null) ? id.hashCode() : 0;
  }
}
