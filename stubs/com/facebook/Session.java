/* Stand-in for the Facebook SDK 3.x (com.facebook.android:facebook-android-sdk:3.23.1, which does not fit: FbFragment was built against a modified copy): a social sign-in service; no Facebook session ever opens on this device; there is never an active session. */
package com.facebook;

public class Session {
	private Session() {
	}

	/** null: no session has ever been opened. */
	public static Session getActiveSession() {
		return null;
	}

	public final boolean isOpened() {
		return false;
	}

	public final String getAccessToken() {
		return null;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
