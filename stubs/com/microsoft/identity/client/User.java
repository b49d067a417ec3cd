/* Stand-in for MSAL 0.1 (com.microsoft.identity.client:msal:0.1.3): a Microsoft sign-in service, and no Microsoft account is set up on this device; a signed-in user, which never exists here. */
package com.microsoft.identity.client;

public final class User {
	private final String m_displayableId;

	User(String displayableId) {
		m_displayableId = displayableId;
	}

	public String getDisplayableId() {
		return m_displayableId;
	}
}
