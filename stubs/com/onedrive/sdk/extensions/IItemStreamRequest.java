/* Stand-in for the OneDrive SDK (com.onedrive.sdk:onedrive-sdk-android:1.3.1): not served by Maven Central, and OneDrive needs a Microsoft sign-in that this device lacks; the item content request. */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

import java.io.InputStream;

public interface IItemStreamRequest {
	InputStream get() throws ClientException;
}
