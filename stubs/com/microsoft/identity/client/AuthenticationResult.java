/* Stand-in for MSAL 0.1 (com.microsoft.identity.client:msal:0.1.3): a Microsoft sign-in service, and no Microsoft account is set up on this device; a token result, which is never produced here. */
package com.microsoft.identity.client;

public final class AuthenticationResult {
	private final User m_user;

	AuthenticationResult(User user) {
		m_user = user;
	}

	public User getUser() {
		return m_user;
	}
}
