package com.obnebex.novods.httpclient;

import android.util.Log;

/**
 * Receives the result of an AndroidHttpClient request: onComplete for every HTTP answer (error
 * statuses included), onError only when no answer came (connection or I/O failure).
 */
public abstract class AsyncCallback {

	private static final String LOG_TAG = "AsyncCallback";

	public abstract void onComplete(HttpResponse response);

	public void onError(Exception e) {
		Log.e(LOG_TAG, "request failed", e);
	}
}
