/* Stand-in for the Facebook SDK 3.x (com.facebook.android:facebook-android-sdk:3.23.1, which does not fit: FbFragment was built against a modified copy): a social sign-in service; no Facebook session ever opens on this device; the fragment base that tracks a session. */
package com.facebook.widget;

import android.app.Fragment;

import com.facebook.Session;
import com.facebook.SessionState;

public class FacebookFragment extends Fragment {
	private Session m_session;

	/** null unless a session was set; the active session is always null. */
	protected final Session getSession() {
		return m_session != null ? m_session : Session.getActiveSession();
	}

	public void setSession(Session session) {
		m_session = session;
	}

	protected void onSessionStateChange(SessionState state, Exception exception) {
	}

	protected final boolean isSessionOpen() {
		Session session = getSession();
		return session != null && session.isOpened();
	}
}
