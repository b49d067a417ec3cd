/* Stand-in for Earl (com.einmalfel:earl:1.2.0, a project fork with pubDateString/dateString): not served by Maven Central; a media:group. */
package com.einmalfel.earl;

import java.util.ArrayList;
import java.util.List;

public class MediaGroup {
	public final List<MediaContent> contents = new ArrayList<>();
}
