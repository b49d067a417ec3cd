/* Stand-in for the Facebook SDK 3.x (com.facebook.android:facebook-android-sdk:3.23.1, which does not fit: FbFragment was built against a modified copy): a social sign-in service; no Facebook session ever opens on this device; a Graph request, which needs an open session, so it is never sent. */
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphUser;

public class Request {
	private static final String LOG_TAG = "Request";
	private Bundle m_parameters;

	private Request() {
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request();
	}

	public final void setParameters(Bundle parameters) {
		m_parameters = parameters;
	}

	/** Without an open session nothing is sent, and no callback comes. */
	public static void executeBatchAsync(Request... requests) {
		Log.w(LOG_TAG, "No Facebook session is open; " + requests.length + " request(s) not sent");
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
