/* Stand-in for Earl (com.einmalfel:earl:1.2.0, a project fork with pubDateString/dateString): not served by Maven Central; the Media RSS (media:) elements of an item. */
package com.einmalfel.earl;

import java.util.ArrayList;
import java.util.List;

public class MediaItem {
	public final List<MediaContent> contents = new ArrayList<>();
	public final List<MediaGroup> groups = new ArrayList<>();
}
