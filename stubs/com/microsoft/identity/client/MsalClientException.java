/* Stand-in for MSAL 0.1 (com.microsoft.identity.client:msal:0.1.3): a Microsoft sign-in service, and no Microsoft account is set up on this device; an error on the device side. */
package com.microsoft.identity.client;

public final class MsalClientException extends MsalException {
	public MsalClientException(String errorCode, String message) {
		super(errorCode, message);
	}
}
