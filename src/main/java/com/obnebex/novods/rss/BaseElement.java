/*
 * Holds one parsed XML element: its namespace URI, local name, attributes, text content and child
 * elements grouped by local name. Children of one name keep the order they were added, so
 * getElement gives the first child and getElementList gives all of them. addElement and setContent
 * are package-private, so the tree is built only inside this package.
 */
package com.obnebex.novods.rss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

class BaseElement implements Element {
  private String m_content;
  private final Map<String, List<Element>> m_elementMap = new HashMap<>();
  private final String m_uri;
  private final String m_name;
  private final Attributes m_attributes;

  public BaseElement(String uri, String name) {
    m_uri = uri;
    m_name = name;
    m_attributes = new AttributesImpl();
  }

  public BaseElement(String uri, String name, Attributes attributes) {
    m_uri = uri;
    m_name = name;
    // Copies the SAX attributes, because a SAX parser may reuse the Attributes object after
    // startElement returns.
    m_attributes = new AttributesImpl(attributes);
  }

  @Override
  public String getUri() {
    return m_uri;
  }

  @Override
  public String getName() {
    return m_name;
  }

  @Override
  public Attributes getAttributes() {
    return m_attributes;
  }

  @Override
  public String getContent() {
    return m_content;
  }

  void setContent(String content) {
    m_content = content;
  }

  @Override
  public Element getElement(String name) {
    List<Element> elementList = m_elementMap.get(name);
    // A list in the map always holds at least one child, since addElement creates it with one. An
    // absent name yields null.
    return (elementList != null) ? elementList.get(0) : null;
  }

  @Override
  public List<Element> getElementList(String name) {
    // Unknown names give an empty list rather than null.
    return m_elementMap.containsKey(name)
        ? m_elementMap.get(name)
        : Collections.emptyList();
  }

  @Override
  public Set<String> getElementKeys() {
    return m_elementMap.keySet();
  }

  void addElement(String name, Element element) {
    if (m_elementMap.containsKey(name)) {
      m_elementMap.get(name).add(element);
    } else {
      List<Element> elementList = new ArrayList<>();
      elementList.add(element);
      m_elementMap.put(name, elementList);
    }
  }
}
