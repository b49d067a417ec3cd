/* Stand-in for google-api-client-android (com.google.api-client:google-api-client-android:2.0.0): its run-time paths need Play services auth; a Google sign-in: an account name is kept only when this device has that Google account (none here), so no request is ever authorized. */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
	private final Context m_context;
	private String m_accountName;

	private GoogleAccountCredential(Context context) {
		m_context = context;
	}

	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		return new GoogleAccountCredential(context);
	}

	public GoogleAccountCredential setBackOff(BackOff backOff) {
		return this;
	}

	/** As the real one: a name that no Google account on this device has selects nothing. */
	public final GoogleAccountCredential setSelectedAccountName(String accountName) {
		m_accountName = null;
		for (Account account : AccountManager.get(m_context).getAccountsByType("com.google"))
			if (account.name.equals(accountName))
				m_accountName = accountName;
		return this;
	}

	public final String getSelectedAccountName() {
		return m_accountName;
	}

	/** The Play services account picker (another app's screen). */
	public final Intent newChooseAccountIntent() {
		return new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT").setPackage("com.google.android.gms");
	}

	/** Without a selected account there is no token to put on a request. */
	@Override
	public void initialize(HttpRequest request) throws IOException {
		throw new IOException("No Google account is selected");
	}
}
