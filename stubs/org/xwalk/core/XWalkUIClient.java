/* Stand-in for Crosswalk (org.xwalk:xwalk_core_library:23.53.589.4): not served by Maven Central, and its Chromium runtime is native; the UI callbacks of a view. */
package org.xwalk.core;

import android.webkit.ValueCallback;

public class XWalkUIClient {
	public enum InitiateBy {
		BY_USER_GESTURE, BY_JAVASCRIPT
	}

	public XWalkUIClient(XWalkView view) {
	}

	public boolean onCreateWindowRequested(XWalkView view, InitiateBy initiator, ValueCallback<XWalkView> callback) {
		return false;
	}
}
