package com.obnebex.novods;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Credentials;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A people-counting camera on this machine, as the counting-camera section talks to it: an HTTP
 * API behind basic authentication (the rule list, the count report) and a WebSocket on the same
 * port that pushes counts. stop() and start() restart it on its port.
 */
public class CountingCameraStandIn {
	private final int m_port;
	private final String m_credential;
	private final String m_rule;
	private final List<WebSocket> m_sockets = new CopyOnWriteArrayList<>();
	private MockWebServer m_server;
	/** What the count report answers with. */
	public volatile int reportIn, reportOut;

	public CountingCameraStandIn(int port, String account, String password, String rule) throws IOException {
		m_port = port;
		m_credential = Credentials.basic(account, password);
		m_rule = rule;
		start();
	}

	public void start() throws IOException {
		m_server = new MockWebServer();
		m_server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				if (!m_credential.equals(request.getHeader("Authorization")))
					return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"camera\"");
				if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade")))
					return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
						@Override
						public void onOpen(WebSocket webSocket, Response response) {
							m_sockets.add(webSocket);
						}
					});
				if (request.getPath().startsWith("/VCA/Config/RE"))
					return new MockResponse().setBody("{\"Rules\":[{\"RuleName\":\"" + m_rule + "\",\"Enable\":1}]}");
				if (request.getPath().startsWith("/Stereo-Counting/cgi-bin/report_pull.cgi"))
					return new MockResponse().setBody(counts(m_rule, reportIn, reportOut));
				return new MockResponse().setResponseCode(404);
			}
		});
		m_server.start(InetAddress.getByName("127.0.0.1"), m_port);
	}

	/** Pushes one count message (people in and out under rule) to every open WebSocket. */
	public void send(String rule, int in, int out) {
		for (WebSocket ws : m_sockets)
			ws.send(counts(rule, in, out));
	}

	public boolean connected() {
		return !m_sockets.isEmpty();
	}

	/** Goes off the network as a camera that loses power: connections drop without a close frame. */
	public void stop() throws IOException {
		m_sockets.clear();
		m_server.shutdown();
	}

	private static String counts(String rule, int in, int out) {
		return "{\"Data\":[{\"CountingInfo\":[{\"In\":" + in + ",\"Out\":" + out + ",\"RuleName\":\"" + rule
				+ "\",\"Time\":\"2024-01-01T00:00:00\"}]}]}";
	}
}
