/* Stand-in for MSAL 0.1 (com.microsoft.identity.client:msal:0.1.3): a Microsoft sign-in service, and no Microsoft account is set up on this device; it has no cached users. */
package com.microsoft.identity.client;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class PublicClientApplication {
	public PublicClientApplication(Context context) {
	}

	public List<User> getUsers() throws MsalClientException {
		return new ArrayList<>();
	}

	/** No interactive request is ever started, so there is nothing to finish. */
	public void handleInteractiveRequestRedirect(int requestCode, int resultCode, Intent data) {
	}
}
