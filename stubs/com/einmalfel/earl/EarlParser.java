/* Stand-in for Earl (com.einmalfel:earl:1.2.0, a project fork with pubDateString/dateString): not served by Maven Central; parses RSS 2.0 (with Media RSS) and Atom 1.0 with the platform XmlPullParser. */
package com.einmalfel.earl;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.DataFormatException;

public class EarlParser {
	private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
	private static final String MEDIA_NS = "http://search.yahoo.com/mrss";
	private static final String[] RFC822_FORMATS = {
			"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z"};

	/**
	 * Reads an RSS 2.0 or Atom document. maxItems limits the items read; 0 reads them all. Any
	 * other root element gives a DataFormatException.
	 */
	public static Feed parseOrThrow(InputStream in, int maxItems) throws XmlPullParserException, IOException, DataFormatException {
		XmlPullParser p = Xml.newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(in, null);
		p.nextTag();
		if ("rss".equals(p.getName()) && p.getNamespace().isEmpty())
			return readRss(p, maxItems);
		if ("feed".equals(p.getName()) && ATOM_NS.equals(p.getNamespace()))
			return readAtom(p, maxItems);
		throw new DataFormatException("Neither RSS 2.0 nor Atom: root element " + p.getName());
	}

	private static RSSFeed readRss(XmlPullParser p, int maxItems) throws XmlPullParserException, IOException {
		RSSFeed feed = new RSSFeed();
		int depth = p.getDepth();
		while (nextChild(p, depth)) {
			if (!p.getNamespace().isEmpty() || !"channel".equals(p.getName())) {
				skip(p);
				continue;
			}
			int channelDepth = p.getDepth();
			while (nextChild(p, channelDepth)) {
				String name = p.getName();
				if (!p.getNamespace().isEmpty()) {
					skip(p);
				} else if ("title".equals(name)) {
					feed.title = readText(p);
				} else if ("item".equals(name) && (maxItems <= 0 || feed.items.size() < maxItems)) {
					feed.items.add(readRssItem(p));
				} else {
					skip(p);
				}
			}
		}
		return feed;
	}

	private static RSSItem readRssItem(XmlPullParser p) throws XmlPullParserException, IOException {
		RSSItem item = new RSSItem();
		int depth = p.getDepth();
		while (nextChild(p, depth)) {
			String name = p.getName();
			if (p.getNamespace().startsWith(MEDIA_NS)) {
				if (item.media == null)
					item.media = new MediaItem();
				if ("content".equals(name)) {
					addMediaContent(p, item.media.contents);
				} else if ("group".equals(name)) {
					MediaGroup group = new MediaGroup();
					int groupDepth = p.getDepth();
					while (nextChild(p, groupDepth)) {
						if (p.getNamespace().startsWith(MEDIA_NS) && "content".equals(p.getName()))
							addMediaContent(p, group.contents);
						else
							skip(p);
					}
					item.media.groups.add(group);
				} else {
					skip(p);
				}
			} else if (!p.getNamespace().isEmpty()) {
				skip(p);
			} else if ("title".equals(name)) {
				item.title = readText(p);
			} else if ("link".equals(name)) {
				item.link = readText(p).trim();
			} else if ("description".equals(name)) {
				item.description = readText(p);
			} else if ("pubDate".equals(name)) {
				item.pubDateString = readText(p).trim();
				item.pubDate = parseRfc822(item.pubDateString);
			} else {
				skip(p);
			}
		}
		return item;
	}

	/** A media:content whose url is missing or malformed is left out. */
	private static void addMediaContent(XmlPullParser p, java.util.List<MediaContent> list) throws XmlPullParserException, IOException {
		String url = p.getAttributeValue(null, "url");
		String medium = p.getAttributeValue(null, "medium");
		skip(p);
		if (url == null)
			return;
		try {
			list.add(new MediaContent(new URL(url.trim()), medium));
		} catch (MalformedURLException e) {
			// not a usable media item
		}
	}

	private static AtomFeed readAtom(XmlPullParser p, int maxItems) throws XmlPullParserException, IOException, DataFormatException {
		AtomFeed feed = new AtomFeed();
		int depth = p.getDepth();
		while (nextChild(p, depth)) {
			String name = p.getName();
			if (!ATOM_NS.equals(p.getNamespace())) {
				skip(p);
			} else if ("title".equals(name)) {
				feed.title = readText(p);
			} else if ("entry".equals(name) && (maxItems <= 0 || feed.entries.size() < maxItems)) {
				feed.entries.add(readAtomEntry(p));
			} else {
				skip(p);
			}
		}
		return feed;
	}

	private static AtomEntry readAtomEntry(XmlPullParser p) throws XmlPullParserException, IOException, DataFormatException {
		AtomEntry entry = new AtomEntry();
		int depth = p.getDepth();
		while (nextChild(p, depth)) {
			String name = p.getName();
			if (!ATOM_NS.equals(p.getNamespace())) {
				skip(p);
			} else if ("title".equals(name)) {
				entry.title = readText(p);
			} else if ("link".equals(name)) {
				// The alternate link (rel absent or "alternate") wins over any other.
				String rel = p.getAttributeValue(null, "rel");
				String href = p.getAttributeValue(null, "href");
				if (entry.link == null || rel == null || "alternate".equals(rel))
					entry.link = href;
				skip(p);
			} else if ("updated".equals(name)) {
				String text = readText(p).trim();
				entry.updated = new AtomDate(parseRfc3339(text), text);
			} else if ("content".equals(name)) {
				entry.content = new AtomContent();
				entry.content.type = p.getAttributeValue(null, "type");
				entry.content.value = readText(p);
			} else if ("summary".equals(name)) {
				entry.summary = new AtomText();
				entry.summary.type = p.getAttributeValue(null, "type");
				entry.summary.value = readText(p);
			} else {
				skip(p);
			}
		}
		if (entry.updated == null || entry.updated.date == null)
			throw new DataFormatException("Atom entry without a valid updated date: " + entry.title);
		return entry;
	}

	/** Moves to the next child start tag of the element at depth; false at its end tag. */
	private static boolean nextChild(XmlPullParser p, int depth) throws XmlPullParserException, IOException {
		while (true) {
			int type = p.next();
			if (type == XmlPullParser.START_TAG && p.getDepth() == depth + 1)
				return true;
			if ((type == XmlPullParser.END_TAG && p.getDepth() == depth) || type == XmlPullParser.END_DOCUMENT)
				return false;
		}
	}

	private static void skip(XmlPullParser p) throws XmlPullParserException, IOException {
		int depth = p.getDepth();
		while (!(p.next() == XmlPullParser.END_TAG && p.getDepth() == depth)) {
			if (p.getEventType() == XmlPullParser.END_DOCUMENT)
				return;
		}
	}

	/** All text inside the current element, nested markup dropped; leaves the parser on its end tag. */
	private static String readText(XmlPullParser p) throws XmlPullParserException, IOException {
		StringBuilder sb = new StringBuilder();
		int depth = p.getDepth();
		while (true) {
			int type = p.next();
			if (type == XmlPullParser.TEXT)
				sb.append(p.getText());
			else if ((type == XmlPullParser.END_TAG && p.getDepth() == depth) || type == XmlPullParser.END_DOCUMENT)
				return sb.toString();
		}
	}

	private static Date parseRfc822(String text) {
		for (String format : RFC822_FORMATS) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	private static Date parseRfc3339(String text) {
		try {
			// Fractions of a second are dropped; "Z" and "+hh:mm" are both read by XXX.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(text.replaceFirst("\\.\\d+", ""));
		} catch (ParseException e) {
			return null;
		}
	}
}
