package com.obnebex.novods;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends licence requests (register, revoke, request a full licence) to the licence server, whose
 * address is the "license_server" setting. The device counts as registered only after the server
 * has accepted a key; every answer is shown to the user.
 */
public class RegisterLicense {
	private static final String LOG_TAG = "RegisterLicense";
	public static final String DEFAULT_SERVER = "https://license.signage.example";
	private static RegisterLicense s_instance = null;

	private final Handler m_uiHandler = new Handler(Looper.getMainLooper());

	public static RegisterLicense getInstance() {
		if (s_instance == null)
			s_instance = new RegisterLicense();
		return s_instance;
	}

	private SharedPreferences prefs() {
		return MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	public boolean isRegistered() {
		return !prefs().getString("license_key", "").isEmpty();
	}

	public void register(String id, String model, String key, String country, String city, String state) {
		send("/register", "id=" + Uri.encode(id) + "&model=" + Uri.encode(model) + "&key=" + Uri.encode(key) + "&country=" + Uri.encode(country)
				+ "&city=" + Uri.encode(city) + "&state=" + Uri.encode(state), key);
	}

	public void revoke(String id, String key) {
		send("/revoke", "id=" + Uri.encode(id) + "&key=" + Uri.encode(key), "");
	}

	public void requestFull(String id, String first, String last, String email, String phone, String company, int region, int count) {
		send("/request", "id=" + Uri.encode(id) + "&first=" + Uri.encode(first) + "&last=" + Uri.encode(last) + "&email=" + Uri.encode(email)
				+ "&phone=" + Uri.encode(phone) + "&company=" + Uri.encode(company) + "&region=" + region + "&count=" + count, null);
	}

	/** Posts the form on a worker thread; an accepted register stores the key, an accepted revoke clears it. */
	private void send(final String path, final String form, final String keyOnSuccess) {
		final String server = prefs().getString("license_server", DEFAULT_SERVER);
		new Thread(() -> {
			String message;
			boolean accepted = false;
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(server + path).openConnection();
				con.setConnectTimeout(10000);
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = con.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
				int code = con.getResponseCode();
				InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
				String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
				JSONObject json = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
				accepted = code == 200 && json.optBoolean("accepted", false);
				message = json.optString("message", "HTTP " + code);
			} catch (Exception e) {
				Log.e(LOG_TAG, "send " + path + " " + e);
				message = e.getMessage();
			}
			if (accepted && keyOnSuccess != null)
				prefs().edit().putString("license_key", keyOnSuccess).apply();
			final String text = (accepted ? "Licence: " : "Licence refused: ") + message;
			MainActivity.instance().saveLog(accepted ? "LOG_OPERATION" : "LOG_ERROR", "", "", text, accepted ? "OK" : "ERROR");
			m_uiHandler.post(() -> Toast.makeText(MainActivity.instance(), text, Toast.LENGTH_LONG).show());
		}).start();
	}
}
