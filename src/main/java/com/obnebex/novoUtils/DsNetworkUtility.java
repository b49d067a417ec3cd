/*
 * Reports whether an active network exists, is available and is connected; returns false when
 * there is no active network.
 */
package com.obnebex.novoUtils;

import android.content.Context;
import android.net.ConnectivityManager;

public class DsNetworkUtility {
	
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected());
	}
}
