/* Stand-in for the Microsoft Graph Connect sample (no artifact; sample app sources): a Microsoft sign-in service, and no Microsoft account is set up on this device: the interactive sign-in ends cancelled, a silent one fails. */
package com.microsoft.graph.connect;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.microsoft.identity.client.MsalClientException;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.User;

public class AuthenticationManager {
	private static final String LOG_TAG = "AuthenticationManager";
	private static final AuthenticationManager m_instance = new AuthenticationManager();
	private static PublicClientApplication m_publicClient;

	public static synchronized void setContext(Context context) {
		if (m_publicClient == null)
			m_publicClient = new PublicClientApplication(context);
	}

	public static AuthenticationManager getInstance() {
		return m_instance;
	}

	/** null until setContext is called. */
	public PublicClientApplication getPublicClient() {
		return m_publicClient;
	}

	/** The sign-in screen has no account to offer, so the user can only leave it. */
	public void callAcquireToken(Activity activity, MSALAuthenticationCallback callback) {
		Log.w(LOG_TAG, "No Microsoft account is set up on this device");
		callback.onCancel();
	}

	public void callAcquireTokenSilent(User user, boolean forceRefresh, MSALAuthenticationCallback callback) {
		callback.onError(noAccount());
	}

	private static MsalClientException noAccount() {
		Log.w(LOG_TAG, "No Microsoft account is set up on this device");
		return new MsalClientException("no_account", "No Microsoft account is set up on this device");
	}
}
