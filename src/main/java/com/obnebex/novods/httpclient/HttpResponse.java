package com.obnebex.novods.httpclient;

import java.nio.charset.StandardCharsets;

/**
 * The status and body of one HTTP answer.
 */
public class HttpResponse {

	private final int m_status;
	private final byte[] m_body;

	HttpResponse(int status, byte[] body) {
		m_status = status;
		m_body = body;
	}

	public int getStatus() {
		return m_status;
	}

	public String getBodyAsString() {
		return new String(m_body, StandardCharsets.UTF_8);
	}
}
