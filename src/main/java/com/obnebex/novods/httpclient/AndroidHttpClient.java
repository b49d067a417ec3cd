package com.obnebex.novods.httpclient;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP(S) client: each get/post runs on its own thread and reports to the AsyncCallback on
 * the caller's looper (or on that thread when the caller has none).
 */
public class AndroidHttpClient {

	private static final int READ_TIMEOUT = 8000;

	private final String m_baseUrl;
	private int m_connectionTimeout = 2000;

	public AndroidHttpClient(String baseUrl) {
		m_baseUrl = baseUrl;
	}

	public ParameterMap newParams() {
		return new ParameterMap();
	}

	public void setConnectionTimeout(int milliseconds) {
		m_connectionTimeout = milliseconds;
	}

	public void get(String path, ParameterMap params, AsyncCallback callback) {
		execute("GET", path, params, callback);
	}

	public void post(String path, ParameterMap params, AsyncCallback callback) {
		execute("POST", path, params, callback);
	}

	private void execute(final String method, final String path, final ParameterMap params, final AsyncCallback callback) {
		Looper looper = Looper.myLooper();
		final Handler handler = looper != null ? new Handler(looper) : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable result;
				try {
					final HttpResponse response = request(method, path, params);
					result = new Runnable() {
						@Override
						public void run() {
							callback.onComplete(response);
						}
					};
				} catch (final Exception e) {
					result = new Runnable() {
						@Override
						public void run() {
							callback.onError(e);
						}
					};
				}
				if (handler != null)
					handler.post(result);
				else
					result.run();
			}
		}, "AndroidHttpClient").start();
	}

	private HttpResponse request(String method, String path, ParameterMap params) throws IOException {
		String query = params != null ? params.urlEncode() : "";
		String url = m_baseUrl + path;
		if ("GET".equals(method) && query.length() > 0)
			url += "?" + query;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(m_connectionTimeout);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			if ("POST".equals(method)) {
				byte[] body = query.getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1)
					body.write(buffer, 0, len);
				in.close();
			}
			return new HttpResponse(status, body.toByteArray());
		} finally {
			conn.disconnect();
		}
	}
}
