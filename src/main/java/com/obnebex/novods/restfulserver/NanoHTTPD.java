package com.obnebex.novods.restfulserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The HTTP server base of RestfulServer and OpenServer. It keeps the NanoHTTPD types in this package
 * and hands the sockets, parsing and sending to the served org.nanohttpd 2.3.1 server inside.
 */
public abstract class NanoHTTPD {

	private final fi.iki.elonen.NanoHTTPD m_server;

	public NanoHTTPD(int port) {
		m_server = new fi.iki.elonen.NanoHTTPD(port) {
			@Override
			public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
				return NanoHTTPD.this.serve(new Session(session)).m_response;
			}
		};
	}

	public void start() throws IOException {
		m_server.start();
	}

	public void stop() {
		m_server.stop();
	}

	public void makeSecure(SSLServerSocketFactory factory, String[] sslProtocols) {
		m_server.makeSecure(factory, sslProtocols);
	}

	public abstract Response serve(IHTTPSession session);

	public static Response newFixedLengthResponse(Response.IStatus status, String mimeType, String text) {
		return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, mimeType, text));
	}

	public static Response newFixedLengthResponse(Response.IStatus status, String mimeType, InputStream data, long totalBytes) {
		return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, mimeType, data, totalBytes));
	}

	public enum Method {
		GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH
	}

	public interface IHTTPSession {
		String getUri();

		Method getMethod();

		Map<String, String> getHeaders();

		Map<String, List<String>> getParameters();

		void parseBody(Map<String, String> files) throws IOException, ResponseException;
	}

	public static final class ResponseException extends Exception {
		ResponseException(String message, Exception cause) {
			super(message, cause);
		}
	}

	public static class Response {
		final fi.iki.elonen.NanoHTTPD.Response m_response;

		Response(fi.iki.elonen.NanoHTTPD.Response response) {
			m_response = response;
		}

		public void addHeader(String name, String value) {
			m_response.addHeader(name, value);
		}

		public interface IStatus extends fi.iki.elonen.NanoHTTPD.Response.IStatus {
		}

		public enum Status implements IStatus {
			OK(200, "OK"), BAD_REQUEST(400, "Bad Request"), FORBIDDEN(403, "Forbidden");

			private final int m_code;
			private final String m_text;

			Status(int code, String text) {
				m_code = code;
				m_text = text;
			}

			@Override
			public String getDescription() {
				return m_code + " " + m_text;
			}

			@Override
			public int getRequestStatus() {
				return m_code;
			}
		}
	}

	private static class Session implements IHTTPSession {
		private final fi.iki.elonen.NanoHTTPD.IHTTPSession m_session;

		Session(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
			m_session = session;
		}

		public String getUri() {
			return m_session.getUri();
		}

		public Method getMethod() {
			try {
				return Method.valueOf(m_session.getMethod().name());
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		public Map<String, String> getHeaders() {
			return m_session.getHeaders();
		}

		public Map<String, List<String>> getParameters() {
			return m_session.getParameters();
		}

		public void parseBody(Map<String, String> files) throws IOException, ResponseException {
			try {
				m_session.parseBody(files);
			} catch (fi.iki.elonen.NanoHTTPD.ResponseException e) {
				throw new ResponseException(e.getMessage(), e);
			}
		}
	}
}
