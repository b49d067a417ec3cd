package com.obnebex.novods.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters, sent URL-encoded (in the query of a GET, as the form body of a POST).
 */
public class ParameterMap {

	private final Map<String, String> m_params = new LinkedHashMap<String, String>();

	public ParameterMap add(String name, String value) {
		m_params.put(name, value);
		return this;
	}

	String urlEncode() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : m_params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
