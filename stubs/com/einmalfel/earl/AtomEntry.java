/* Stand-in for Earl (com.einmalfel:earl:1.2.0, a project fork with pubDateString/dateString): not served by Maven Central; an Atom entry. */
package com.einmalfel.earl;

public class AtomEntry implements Item {
	public String title;
	public String link;
	/** Never null: an entry without a valid updated date fails the parse. */
	public AtomDate updated;
	public AtomContent content;
	public AtomText summary;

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
		return summary != null ? summary.value : content != null ? content.value : null;
	}
}
