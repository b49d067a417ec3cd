/* Stand-in for Earl (com.einmalfel:earl:1.2.0, a project fork with pubDateString/dateString): not served by Maven Central; a media:content with a valid url. */
package com.einmalfel.earl;

import java.net.URL;

public class MediaContent {
	public final URL url;
	public final String medium;

	MediaContent(URL url, String medium) {
		this.url = url;
		this.medium = medium;
	}
}
