/* Stand-in for Earl (com.einmalfel:earl:1.2.0, a project fork with pubDateString/dateString): not served by Maven Central; an Atom date construct. */
package com.einmalfel.earl;

import java.util.Date;

public class AtomDate {
	public final Date date;
	/** The date text as written in the feed. */
	public final String dateString;

	AtomDate(Date date, String dateString) {
		this.date = date;
		this.dateString = dateString;
	}
}
