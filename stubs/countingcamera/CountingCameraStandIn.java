/* Stand-in for a people-counting camera (a device that can't be had here), as the counting-camera
 * section talks to it: on one port of this machine an HTTP API behind basic authentication (the
 * rule list /VCA/Config/RE, the count report /Stereo-Counting/cgi-bin/report_pull.cgi) and a count
 * WebSocket. A wrong account or password gets 401 every time. Run on its own (README) it pushes the
 * counts typed into its standard input ("in 3", "out 1") under its rule; the report answers their
 * totals. stop() and start() restart it on its port. */
package countingcamera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CountingCameraStandIn {
	private final int m_port;
	private final String m_credential;
	private final String m_rule;
	private final List<Socket> m_sockets = new CopyOnWriteArrayList<>();
	private ServerSocket m_server;
	/** The people counted in and out so far, which the count report answers with. */
	private int m_in, m_out;

	public CountingCameraStandIn(int port, String account, String password, String rule) throws IOException {
		m_port = port;
		m_credential = "Basic " + Base64.getEncoder().encodeToString((account + ":" + password).getBytes(StandardCharsets.UTF_8));
		m_rule = rule;
		start();
	}

	public void start() throws IOException {
		ServerSocket server = new ServerSocket(m_port, 50, InetAddress.getLoopbackAddress());
		m_server = server;
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				// stopped
			}
		}).start();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String path = in.readLine().split(" ")[1];
			Map<String, String> headers = new HashMap<>();
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
				headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
			boolean allowed = m_credential.equals(headers.get("authorization"));
			System.out.println(path + (allowed ? "" : headers.containsKey("authorization") ? ": wrong account or password" : ": asks for the account"));
			if (!allowed) {
				answer(s, "401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"", "");
			} else if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
				byte[] key = (headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1);
				s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
						+ Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(key)) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				m_sockets.add(s);
				while (in.read() != -1)
					; // the section's frames (its close at the end) need no answer
			} else if (path.startsWith("/VCA/Config/RE")) {
				answer(s, "200 OK", "{\"Rules\":[{\"RuleName\":\"" + m_rule + "\",\"Enable\":1}]}");
			} else if (path.startsWith("/Stereo-Counting/cgi-bin/report_pull.cgi")) {
				answer(s, "200 OK", counts(m_rule, m_in, m_out));
			} else {
				answer(s, "404 Not Found", "");
			}
		} catch (Exception e) {
			// the section went away
		} finally {
			m_sockets.remove(socket);
		}
	}

	private static void answer(Socket s, String status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		s.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + b.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		s.getOutputStream().write(b);
	}

	/** Pushes one count message (people in and out under rule) to every open WebSocket. */
	public void send(String rule, int in, int out) {
		byte[] text = counts(rule, in, out).getBytes(StandardCharsets.UTF_8);
		byte[] head = text.length < 126 ? new byte[] {(byte) 0x81, (byte) text.length}
				: new byte[] {(byte) 0x81, 126, (byte) (text.length >> 8), (byte) text.length};
		for (Socket s : m_sockets) {
			try {
				synchronized (s) {
					OutputStream o = s.getOutputStream();
					o.write(head);
					o.write(text);
				}
			} catch (IOException e) {
				m_sockets.remove(s);
			}
		}
	}

	public boolean connected() {
		return !m_sockets.isEmpty();
	}

	/** Goes off the network as a camera that loses power: connections drop without a close frame. */
	public void stop() throws IOException {
		m_server.close();
		for (Socket s : m_sockets)
			s.close();
		m_sockets.clear();
	}

	private static String counts(String rule, int in, int out) {
		return "{\"Data\":[{\"CountingInfo\":[{\"In\":" + in + ",\"Out\":" + out + ",\"RuleName\":\"" + rule
				+ "\",\"Time\":\"" + LocalDateTime.now().withNano(0) + "\"}]}]}";
	}

	/** Runs the stand-in until stopped: args PORT ACCOUNT PASSWORD RULE. Each line read, "in N" or "out N", is a count under RULE. */
	public static void main(String[] args) throws Exception {
		CountingCameraStandIn camera = new CountingCameraStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("counting camera stand-in on http://127.0.0.1:" + args[0] + ", rule " + args[3]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] w = line.trim().split("\\s+");
			if (w.length == 2 && w[1].matches("\\d+") && (w[0].equals("in") || w[0].equals("out"))) {
				int n = Integer.parseInt(w[1]);
				int people = w[0].equals("in") ? n : 0;
				camera.m_in += people;
				camera.m_out += n - people;
				camera.send(camera.m_rule, people, n - people);
			} else if (!line.trim().isEmpty()) {
				System.out.println("commands: in N | out N");
			}
		}
		Thread.currentThread().join();
	}
}
