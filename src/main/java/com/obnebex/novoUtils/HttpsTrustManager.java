package com.obnebex.novoUtils;

import android.util.Log;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes the given HttpsURLConnection accept any certificate and host name (for cameras with
 * self-signed certificates). Other connections of the process keep their checks.
 */
public class HttpsTrustManager implements X509TrustManager {

	private static final String LOG_TAG = "HttpsTrustManager";

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	public static void allowAllSSL(HttpsURLConnection connection) {
		connection.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new HttpsTrustManager() }, new java.security.SecureRandom());
			connection.setSSLSocketFactory(context.getSocketFactory());
		} catch (Exception e) {
			Log.e(LOG_TAG, "allowAllSSL", e);
		}
	}
}
