/* Stand-in for Earl (com.einmalfel:earl:1.2.0, a project fork with pubDateString/dateString): not served by Maven Central; an RSS 2.0 item with its Media RSS elements. */
package com.einmalfel.earl;

import java.util.Date;

public class RSSItem implements Item {
	public String title;
	public String link;
	public String description;
	/** null when pubDate is absent or not an RFC 822 date. */
	public Date pubDate;
	/** The pubDate text as written in the feed. */
	public String pubDateString;
	/** null when the item has no media: elements. */
	public MediaItem media;

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getLink() {
		return link;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
