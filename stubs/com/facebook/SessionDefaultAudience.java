/* Stand-in for the Facebook SDK 3.x (com.facebook.android:facebook-android-sdk:3.23.1, which does not fit: FbFragment was built against a modified copy): a social sign-in service; no Facebook session ever opens on this device; who sees what the app posts. */
package com.facebook;

public enum SessionDefaultAudience {
	ONLY_ME, FRIENDS, EVERYONE
}
