/* Stand-in for MSAL 0.1 (com.microsoft.identity.client:msal:0.1.3): a Microsoft sign-in service, and no Microsoft account is set up on this device; the base of its errors. */
package com.microsoft.identity.client;

public class MsalException extends Exception {
	private final String m_errorCode;

	public MsalException(String errorCode, String message) {
		super(message);
		m_errorCode = errorCode;
	}

	public String getErrorCode() {
		return m_errorCode;
	}
}
