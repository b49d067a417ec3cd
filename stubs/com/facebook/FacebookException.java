/* Stand-in for the Facebook SDK 3.x (com.facebook.android:facebook-android-sdk:3.23.1, which does not fit: FbFragment was built against a modified copy): a social sign-in service; no Facebook session ever opens on this device; the SDK's error type. */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}

	public FacebookException(Throwable cause) {
		super(cause);
	}
}
