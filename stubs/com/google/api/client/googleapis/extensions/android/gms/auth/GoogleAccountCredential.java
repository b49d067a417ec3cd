/* Stand-in for google-api-client-android (com.google.api-client:google-api-client-android:2.0.0): its run-time paths need Play services auth, absent here; no Google account is available, so no request is ever authorized. */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
	private String m_accountName;

	private GoogleAccountCredential() {
	}

	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		return new GoogleAccountCredential();
	}

	public GoogleAccountCredential setBackOff(BackOff backOff) {
		return this;
	}

	public final GoogleAccountCredential setSelectedAccountName(String accountName) {
		m_accountName = accountName;
		return this;
	}

	public final String getSelectedAccountName() {
		return m_accountName;
	}

	/** The Play services account picker; nothing on this device answers it. */
	public final Intent newChooseAccountIntent() {
		return new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT").setPackage("com.google.android.gms");
	}

	/** A token needs Play services, so every request fails as it would on a device without it. */
	@Override
	public void initialize(HttpRequest request) throws IOException {
		throw new GooglePlayServicesAvailabilityIOException(ConnectionResult.SERVICE_MISSING);
	}
}
