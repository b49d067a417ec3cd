/* Stand-in for MSAL 0.1 (com.microsoft.identity.client:msal:0.1.3): a Microsoft sign-in service, and no Microsoft account is set up on this device; an error reported by the service. */
package com.microsoft.identity.client;

public final class MsalServiceException extends MsalException {
	public MsalServiceException(String errorCode, String message) {
		super(errorCode, message);
	}
}
