/* Stand-in for the OneDrive SDK (com.onedrive.sdk:onedrive-sdk-android:1.3.1): not served by Maven Central, and OneDrive needs a Microsoft sign-in that this device lacks; the SDK's error type. */
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
