/*
 * Builds an element tree from SAX events for RSS 1.0, RSS 2.0 and Atom documents. startElement
 * chooses a class by local name, ignoring case. A root name creates the feed and records its type,
 * "item" becomes an RSS item of that type, "entry" becomes an Atom item, and anything else becomes
 * a plain element. Each new element is pushed on a stack. endElement pops it, stores the text
 * gathered since the last start, and attaches it to its parent under its local name. Callers read
 * the result with getFeed after parsing.
 */
package com.obnebex.novods.rss;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX feed handler
 */
class FeedHandler extends DefaultHandler {
  private static final String ENTRY = "entry";
  private static final String FEED = "feed";
  private static final String ITEM = "item";
  private static final String RDF = "rdf";
  private static final String RSS = "rss";

  /**
   * Set only by a recognised root element. An item needs it to choose between the RSS 1.0 and RSS
   * 2.0 classes.
   */
  private FeedType m_type;
  private Feed m_feed;
  private Stack<BaseElement> m_elementStack;
  private StringBuilder m_buffer;

  public Feed getFeed() {
    return m_feed;
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    super.characters(ch, start, length);

    m_buffer.append(ch, start, length);
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();

    m_elementStack = new Stack<BaseElement>();
  }

  @Override
  public void endDocument() throws SAXException {
    m_elementStack.clear();

    super.endDocument();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    super.startElement(uri, localName, qName, attributes);

    BaseElement newElement = null;
    Feed newFeed;
    newFeed = null;

    if (RDF.equalsIgnoreCase(localName)) {
      // RSS 1.0 root
      newFeed = new Rss1Feed(uri, RDF, attributes);
      m_feed = newFeed;
      m_type = FeedType.RSS_1_0;
      newElement = (BaseElement) newFeed;
    } else if (RSS.equalsIgnoreCase(localName)) {
      // RSS 2.0 root
      newFeed = new Rss2Feed(uri, RSS, attributes);
      m_feed = newFeed;
      m_type = FeedType.RSS_2_0;
      newElement = (BaseElement) newFeed;
    } else if (FEED.equalsIgnoreCase(localName)) {
      // Atom feed root
      newFeed = new AtomFeed(uri, FEED, attributes);
      m_feed = newFeed;
      m_type = FeedType.ATOM_1_0;
      newElement = (BaseElement) newFeed;
    } else if (ITEM.equalsIgnoreCase(localName)) {
      // Generic RSS items
      switch (m_type) {
      case RSS_1_0:
        newElement = new Rss1Item(uri, localName, attributes);
        break;
      case RSS_2_0:
        newElement = new Rss2Item(uri, localName, attributes);
        break;
      default:
        // Reached when an item appears under an Atom root, which aborts the parse.
        throw new SAXException("Unknown feed type");
      }
    } else if (ENTRY.equalsIgnoreCase(localName)) {
      // Atom item
      newElement = new AtomItem(uri, localName, attributes);
    } else {
      // Else generic element
      newElement = new BaseElement(uri, localName, attributes);
    }

    m_elementStack.push(newElement);
    // Character events after this point are collected for the element just opened.
    m_buffer = new StringBuilder();
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    super.endElement(uri, localName, qName);

    BaseElement element = m_elementStack.pop();
    element.setContent(m_buffer.toString());

    // Only the root has no parent left on the stack. It stays reachable through m_feed.
    if (!m_elementStack.empty()) {
      (m_elementStack.peek()).addElement(localName, element);
    }

    m_buffer.delete(0, m_buffer.length());
  }
}
