/* Stand-in for Earl (com.einmalfel:earl:1.2.0, a project fork with pubDateString/dateString): not served by Maven Central; the type every parsed feed has. */
package com.einmalfel.earl;

import java.util.List;

public interface Feed {
	String getTitle();

	List<? extends Item> getItems();
}
