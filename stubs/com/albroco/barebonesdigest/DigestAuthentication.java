/* Stand-in for barebones-digest (com.albroco:barebones-digest:1.0): not served by Maven Central; an RFC 2617 Digest (MD5, qop=auth) client for the camera's HTTP API. */
package com.albroco.barebonesdigest;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DigestAuthentication {
	private final Map<String, String> m_challenge;
	private String m_username;
	private String m_password;
	private int m_nonceCount = 0;

	private DigestAuthentication(Map<String, String> challenge) {
		m_challenge = challenge;
	}

	/**
	 * Reads the first Digest challenge from the WWW-Authenticate headers. With no Digest challenge
	 * the result cannot respond.
	 */
	public static DigestAuthentication fromResponse(HttpURLConnection connection) throws ChallengeParseException {
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (header.getKey() == null || !header.getKey().equalsIgnoreCase("WWW-Authenticate"))
				continue;
			for (String value : header.getValue()) {
				Map<String, String> challenge = parseDigestChallenge(value);
				if (challenge != null)
					return new DigestAuthentication(challenge);
			}
		}
		return new DigestAuthentication(null);
	}

	public DigestAuthentication username(String username) {
		m_username = username;
		return this;
	}

	public DigestAuthentication password(String password) {
		m_password = password;
		return this;
	}

	public boolean canRespond() {
		if (m_challenge == null || m_username == null || m_password == null)
			return false;
		if (m_challenge.get("realm") == null || m_challenge.get("nonce") == null)
			return false;
		String algorithm = m_challenge.get("algorithm");
		if (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))
			return false;
		return m_challenge.get("qop") == null || supportsQopAuth();
	}

	public synchronized String getAuthorizationForRequest(String method, String digestUri) {
		String realm = m_challenge.get("realm");
		String nonce = m_challenge.get("nonce");
		String ha1 = md5(m_username + ":" + realm + ":" + m_password);
		String ha2 = md5(method + ":" + digestUri);
		StringBuilder sb = new StringBuilder("Digest username=\"").append(quote(m_username))
				.append("\", realm=\"").append(quote(realm))
				.append("\", nonce=\"").append(quote(nonce))
				.append("\", uri=\"").append(quote(digestUri)).append('"');
		if (supportsQopAuth()) {
			m_nonceCount++;
			String nc = String.format(Locale.US, "%08x", m_nonceCount);
			byte[] random = new byte[8];
			new SecureRandom().nextBytes(random);
			String cnonce = hex(random);
			sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
			sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
		} else {
			sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
		}
		if (m_challenge.get("algorithm") != null)
			sb.append(", algorithm=").append(m_challenge.get("algorithm"));
		if (m_challenge.get("opaque") != null)
			sb.append(", opaque=\"").append(quote(m_challenge.get("opaque"))).append('"');
		return sb.toString();
	}

	private boolean supportsQopAuth() {
		String qop = m_challenge.get("qop");
		if (qop == null)
			return false;
		for (String option : qop.split(",")) {
			if (option.trim().equalsIgnoreCase("auth"))
				return true;
		}
		return false;
	}

	/**
	 * Parses one header value, which may hold several challenges ("Basic realm=x, Digest
	 * realm=y, nonce=z"). Returns the Digest challenge's parameters (names in lower case), or null.
	 */
	private static Map<String, String> parseDigestChallenge(String header) throws ChallengeParseException {
		Map<String, String> digest = null;
		boolean inDigest = false;
		int i = 0;
		int n = header.length();
		while (i < n) {
			char c = header.charAt(i);
			if (c == ' ' || c == '\t' || c == ',') {
				i++;
				continue;
			}
			int start = i;
			while (i < n && " \t,=".indexOf(header.charAt(i)) < 0)
				i++;
			String token = header.substring(start, i);
			int j = i;
			while (j < n && (header.charAt(j) == ' ' || header.charAt(j) == '\t'))
				j++;
			if (j < n && header.charAt(j) == '=') {
				// auth-param: token "=" ( token | quoted-string )
				i = j + 1;
				while (i < n && (header.charAt(i) == ' ' || header.charAt(i) == '\t'))
					i++;
				StringBuilder value = new StringBuilder();
				if (i < n && header.charAt(i) == '"') {
					i++;
					while (true) {
						if (i >= n)
							throw new ChallengeParseException("Unterminated quoted string in challenge: " + header);
						char q = header.charAt(i++);
						if (q == '"')
							break;
						if (q == '\\' && i < n)
							q = header.charAt(i++);
						value.append(q);
					}
				} else {
					while (i < n && header.charAt(i) != ',')
						value.append(header.charAt(i++));
				}
				if (inDigest)
					digest.put(token.toLowerCase(Locale.US), value.toString().trim());
			} else {
				// A bare token starts the next challenge.
				if (digest != null)
					break;
				inDigest = token.equalsIgnoreCase("Digest");
				if (inDigest)
					digest = new HashMap<>();
			}
		}
		return digest;
	}

	private static String quote(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format(Locale.US, "%02x", b & 0xff));
		return sb.toString();
	}
}
