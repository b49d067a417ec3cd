/* Stand-in for Earl (com.einmalfel:earl:1.2.0, a project fork with pubDateString/dateString): not served by Maven Central; an RSS 2.0 channel. */
package com.einmalfel.earl;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed implements Feed {
	public String title;
	public final List<RSSItem> items = new ArrayList<>();

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public List<RSSItem> getItems() {
		return items;
	}
}
