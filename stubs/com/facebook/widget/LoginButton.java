/* Stand-in for the Facebook SDK 3.x (com.facebook.android:facebook-android-sdk:3.23.1, which does not fit: FbFragment was built against a modified copy): a social sign-in service; no Facebook session ever opens on this device; a login click reports that error through the OnErrorListener. */
package com.facebook.widget;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
	private static final String LOG_TAG = "LoginButton";
	private LoginButtonProperties m_properties = new LoginButtonProperties();

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0)
			setText("Log in with Facebook");
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickLogin();
			}
		});
	}

	public void setProperties(LoginButtonProperties properties) {
		m_properties = properties;
	}

	public void setFragment(Fragment fragment) {
	}

	public void setSession(Session session) {
	}

	/** There is no open session to close. */
	public void logout() {
	}

	public void clickLogin() {
		handleError(new FacebookException("No Facebook session can be opened on this device"));
	}

	public void handleError(Exception exception) {
		Log.w(LOG_TAG, "Facebook login failed: " + exception.getMessage());
		if (m_properties.getOnErrorListener() != null) {
			m_properties.getOnErrorListener().onError(exception instanceof FacebookException
					? (FacebookException) exception : new FacebookException(exception));
		}
	}

	public interface OnErrorListener {
		void onError(FacebookException error);
	}

	public static class LoginButtonProperties {
		private SessionDefaultAudience m_defaultAudience = SessionDefaultAudience.FRIENDS;
		private SessionLoginBehavior m_loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
		private List<String> m_permissions = new ArrayList<>();
		private OnErrorListener m_onErrorListener;

		public void setDefaultAudience(SessionDefaultAudience defaultAudience) {
			m_defaultAudience = defaultAudience;
		}

		public SessionDefaultAudience getDefaultAudience() {
			return m_defaultAudience;
		}

		public void setReadPermissions(List<String> permissions, Session session) {
			m_permissions = permissions;
		}

		public void setPublishPermissions(List<String> permissions, Session session) {
			m_permissions = permissions;
		}

		public void clearPermissions() {
			m_permissions = new ArrayList<>();
		}

		public void setLoginBehavior(SessionLoginBehavior loginBehavior) {
			m_loginBehavior = loginBehavior;
		}

		public SessionLoginBehavior getLoginBehavior() {
			return m_loginBehavior;
		}

		public void setOnErrorListener(OnErrorListener onErrorListener) {
			m_onErrorListener = onErrorListener;
		}

		public OnErrorListener getOnErrorListener() {
			return m_onErrorListener;
		}

		public List<String> getPermissions() {
			return m_permissions;
		}
	}
}
