/* Stand-in for Earl (com.einmalfel:earl:1.2.0, a project fork with pubDateString/dateString): not served by Maven Central; an Atom feed. */
package com.einmalfel.earl;

import java.util.ArrayList;
import java.util.List;

public class AtomFeed implements Feed {
	public String title;
	public final List<AtomEntry> entries = new ArrayList<>();

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public List<AtomEntry> getItems() {
		return entries;
	}
}
