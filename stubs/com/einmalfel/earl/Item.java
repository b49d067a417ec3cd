/* Stand-in for Earl (com.einmalfel:earl:1.2.0, a project fork with pubDateString/dateString): not served by Maven Central; the type every feed item has. */
package com.einmalfel.earl;

public interface Item {
	String getTitle();

	String getLink();

	String getDescription();
}
