/* Stand-in for Google Play services (com.google.android.gms:play-services-base): the AARs need their own resources and the Play services app; here Play services counts as present (the sign-in itself is GoogleAccountCredential's stand-in, which finds no Google account on this device). */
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
		return ConnectionResult.SUCCESS;
	}

	/** Installing Play services would resolve a missing one, as on a real device. */
	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	/** There is no Play services error dialog to show here; false says none was shown. */
	public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
		Log.w(LOG_TAG, "Google Play services error " + errorCode + "; no dialog shown");
		return false;
	}
}
