/* Stand-in for the Microsoft Graph Connect sample (no artifact; sample app sources): a Microsoft sign-in service, and no Microsoft account is set up on this device; the token callback. */
package com.microsoft.graph.connect;

import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.MsalException;

public interface MSALAuthenticationCallback {
	void onSuccess(AuthenticationResult authenticationResult);

	void onError(MsalException exception);

	void onError(Exception exception);

	void onCancel();
}
