/* Stand-in for google-api-client-android (com.google.api-client:google-api-client-android:2.0.0): its run-time paths need Play services auth; the error raised when Play services is unavailable. */
package com.google.api.client.googleapis.extensions.android.gms.auth;

public class GooglePlayServicesAvailabilityIOException extends UserRecoverableAuthIOException {
	private final int m_connectionStatusCode;

	public GooglePlayServicesAvailabilityIOException(int connectionStatusCode) {
		super("Google Play services is not available (status " + connectionStatusCode + ")", null);
		m_connectionStatusCode = connectionStatusCode;
	}

	public final int getConnectionStatusCode() {
		return m_connectionStatusCode;
	}
}
