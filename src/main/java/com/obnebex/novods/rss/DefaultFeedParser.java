package com.obnebex.novods.rss;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Reads an RSS 1.0, RSS 2.0 or Atom 1.0 feed with SAX; FeedHandler picks the type from the root
 * element.
 */
class DefaultFeedParser implements FeedParser {
  @Override
  public Feed parse(InputStream input) throws FeedException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      FeedHandler handler = new FeedHandler();
      factory.newSAXParser().parse(input, handler);
      Feed feed = handler.getFeed();
      if (feed == null) {
        throw new FeedException("Not an RSS or Atom feed");
      }
      return feed;
    } catch (ParserConfigurationException | SAXException | IOException e) {
      throw new FeedException(e);
    }
  }
}
