/*
 * Read-only view of a parsed XML element: its name, URI, attributes, text, and children looked up
 * by local name.
 */
package com.obnebex.novods.rss;

import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;

public interface Element {
  public String getUri();

  public String getName();

  public Attributes getAttributes();

  public String getContent();

  public Element getElement(String key);

  public List<Element> getElementList(String key);

  public Set<String> getElementKeys();
}
