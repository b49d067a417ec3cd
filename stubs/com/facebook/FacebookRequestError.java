/* Stand-in for the Facebook SDK 3.x (com.facebook.android:facebook-android-sdk:3.23.1, which does not fit: FbFragment was built against a modified copy): a social sign-in service; no Facebook session ever opens on this device; the error of a Graph request. */
package com.facebook;

public final class FacebookRequestError {
	private final FacebookException m_exception;

	FacebookRequestError(FacebookException exception) {
		m_exception = exception;
	}

	public FacebookException getException() {
		return m_exception;
	}
}
