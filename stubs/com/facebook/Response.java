/* Stand-in for the Facebook SDK 3.x (com.facebook.android:facebook-android-sdk:3.23.1, which does not fit: FbFragment was built against a modified copy): a social sign-in service; no Facebook session ever opens on this device; the result of a Graph request. */
package com.facebook;

public class Response {
	private final FacebookRequestError m_error;

	Response(FacebookRequestError error) {
		m_error = error;
	}

	public final FacebookRequestError getError() {
		return m_error;
	}
}
