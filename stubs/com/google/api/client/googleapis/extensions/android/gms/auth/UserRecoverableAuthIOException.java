/* Stand-in for google-api-client-android (com.google.api-client:google-api-client-android:2.0.0): its run-time paths need Play services auth; an auth failure the user could fix through an Intent. */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
	private final Intent m_intent;

	public UserRecoverableAuthIOException(String message, Intent intent) {
		super(message);
		m_intent = intent;
	}

	public final Intent getIntent() {
		return m_intent;
	}
}
