/* Stand-in for Crosswalk (org.xwalk:xwalk_core_library:23.53.589.4): not served by Maven Central, and its Chromium runtime is native; the loading callbacks of a view. */
package org.xwalk.core;

public class XWalkResourceClient {
	public XWalkResourceClient(XWalkView view) {
	}

	public void onLoadStarted(XWalkView view, String url) {
	}

	public void onLoadFinished(XWalkView view, String url) {
	}

	public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
		return false;
	}
}
