/* Stand-in for Google Play services (com.google.android.gms:play-services-base): the AARs need Play services on the device, which this device lacks; every check reports SERVICE_MISSING. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {
	private static final String LOG_TAG = "GoogleApiAvailability";
	private static final GoogleApiAvailability m_instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return m_instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}

	/** A missing Play services is resolvable by installing it, as on a real device. */
	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	/** There is no Play services error dialog to show here; false says none was shown. */
	public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
		Log.w(LOG_TAG, "Google Play services is not installed (status " + errorCode + "); no dialog shown");
		return false;
	}
}
