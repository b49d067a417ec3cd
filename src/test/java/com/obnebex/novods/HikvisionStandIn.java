package com.obnebex.novods;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A Hikvision people-counting camera on this machine: its alert stream behind HTTP digest
 * authentication (RFC 2617, MD5, qop=auth), answering with one real-time count.
 */
public class HikvisionStandIn {
	private static final String REALM = "DS-2CD6825G0";
	private static final String NONCE = "4e6f6e6365466f7254657374";
	private final MockWebServer m_server = new MockWebServer();
	private final String m_account;
	private final String m_password;
	public volatile int enter, exit;
	/** Digest answers that did not match the account and password. */
	public volatile int refused;

	public HikvisionStandIn(int port, String account, String password) throws IOException {
		m_account = account;
		m_password = password;
		m_server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				if (!request.getPath().equals("/ISAPI/Event/notification/alertStream"))
					return new MockResponse().setResponseCode(404);
				String auth = request.getHeader("Authorization");
				if (auth != null && auth.startsWith("Digest ") && valid(request.getMethod(), params(auth)))
					return new MockResponse().setBody(alert());
				if (auth != null)
					refused++;
				return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate",
						"Digest qop=\"auth\", realm=\"" + REALM + "\", nonce=\"" + NONCE + "\", stale=\"FALSE\"");
			}
		});
		m_server.start(InetAddress.getByName("127.0.0.1"), port);
	}

	public void stop() throws IOException {
		m_server.shutdown();
	}

	private boolean valid(String method, Map<String, String> p) {
		String ha1 = md5(m_account + ":" + REALM + ":" + m_password);
		String ha2 = md5(method + ":" + p.get("uri"));
		String expected = md5(ha1 + ":" + NONCE + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
		return m_account.equals(p.get("username")) && NONCE.equals(p.get("nonce")) && expected.equals(p.get("response"));
	}

	private static Map<String, String> params(String header) {
		Map<String, String> map = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
		while (m.find())
			map.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		return map;
	}

	private String alert() {
		return "<EventNotificationAlert version=\"2.0\"><dateTime>2024-01-01T10:00:00+08:00</dateTime>"
				+ "<eventType>PeopleCounting</eventType><peopleCounting><statisticalMethods>realTime</statisticalMethods>"
				+ "<enter>" + enter + "</enter><exit>" + exit + "</exit></peopleCounting></EventNotificationAlert>";
	}

	private static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
