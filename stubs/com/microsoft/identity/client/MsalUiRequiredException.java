/* Stand-in for MSAL 0.1 (com.microsoft.identity.client:msal:0.1.3): a Microsoft sign-in service, and no Microsoft account is set up on this device; a token that needs user interaction. */
package com.microsoft.identity.client;

public final class MsalUiRequiredException extends MsalException {
	public MsalUiRequiredException(String errorCode, String message) {
		super(errorCode, message);
	}
}
