package com.obnebex.novods.rss;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.obnebex.novoUtils.ISO8601Utils;

/**
 * Shared lookups of the feed and item classes: child text, child lists, Atom links and dates.
 */
final class FeedUtils {
  private static final String[] RFC822_FORMATS = {
      "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z" };

  private FeedUtils() {
  }

  static boolean equalsOrNull(Object a, Object b) {
    return (a == null) ? b == null : a.equals(b);
  }

  /** Trimmed text of the first child with this local name, or null. */
  static String getContent(Element parent, String name) {
    Element element = (parent != null) ? parent.getElement(name) : null;
    return (element != null && element.getContent() != null) ? element.getContent().trim() : null;
  }

  /** Trimmed text of the first child found among the names, or null. */
  static String getContent(Element parent, String... names) {
    for (String name : names) {
      String content = getContent(parent, name);
      if (content != null) {
        return content;
      }
    }
    return null;
  }

  static List<String> getContentList(Element parent, String name) {
    List<String> list = new ArrayList<>();
    if (parent != null) {
      for (Element element : parent.getElementList(name)) {
        list.add(element.getContent().trim());
      }
    }
    return list;
  }

  /** The term attributes of the Atom category children. */
  static List<String> getAtomCategories(Element parent) {
    List<String> list = new ArrayList<>();
    for (Element element : parent.getElementList("category")) {
      String term = element.getAttributes().getValue("term");
      if (term != null) {
        list.add(term);
      }
    }
    return list;
  }

  /** The href of the Atom alternate link (a link without rel counts as one), else of the first link. */
  static String getAtomLink(Element parent) {
    String first = null;
    for (Element element : parent.getElementList("link")) {
      String rel = element.getAttributes().getValue("rel");
      String href = element.getAttributes().getValue("href");
      if (rel == null || rel.equals("alternate")) {
        return href;
      }
      if (first == null) {
        first = href;
      }
    }
    return first;
  }

  static List<Item> getItems(Element parent, String name) {
    List<Item> items = new ArrayList<>();
    if (parent != null) {
      for (Element element : parent.getElementList(name)) {
        if (element instanceof Item) {
          items.add((Item) element);
        }
      }
    }
    return items;
  }

  /** Reads an ISO-8601 (RSS 1.0, Atom) or RFC 822 (RSS 2.0) date; null when absent or unreadable. */
  static Date parseDate(String text) {
    if (text == null) {
      return null;
    }
    try {
      return ISO8601Utils.parse(text, new ParsePosition(0));
    } catch (Exception e) {
      // not ISO-8601, try RFC 822
    }
    for (String format : RFC822_FORMATS) {
      Date date = new SimpleDateFormat(format, Locale.US).parse(text, new ParsePosition(0));
      if (date != null) {
        return date;
      }
    }
    return null;
  }
}
