/* Stand-in for a Hikvision people-counting camera (a device that can't be had here): its alert
 * stream /ISAPI/Event/notification/alertStream on this machine, behind HTTP digest authentication
 * (RFC 2617, MD5, qop=auth); an answer that does not match the account and password gets 401. The
 * stream stays open and carries the real-time count (people entered and exited so far) when it
 * opens, at each change and every 10 seconds. Run on its own (README) the changes are the counts typed into its
 * standard input ("in 3", "out 1"). */
package hikvisioncamera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HikvisionStandIn {
	private static final String REALM = "DS-2CD6825G0";
	private static final String NONCE = "4e6f6e6365466f7254657374";
	private final ServerSocket m_server;
	private final List<OutputStream> m_streams = new CopyOnWriteArrayList<>();
	private final ScheduledExecutorService m_timer = Executors.newSingleThreadScheduledExecutor();
	private final String m_account;
	private final String m_password;
	public volatile int enter, exit;
	/** Digest answers that did not match the account and password. */
	public volatile int refused;

	public HikvisionStandIn(int port, String account, String password) throws IOException {
		m_account = account;
		m_password = password;
		m_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = m_server.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				// stopped
			}
		}).start();
		m_timer.scheduleAtFixedRate(this::send, 10, 10, TimeUnit.SECONDS); // within the section's 20 s read timeout
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = in.readLine().split(" ");
			String auth = null;
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
				if (line.toLowerCase().startsWith("authorization:"))
					auth = line.substring(14).trim();
			OutputStream out = s.getOutputStream();
			if (!request[1].equals("/ISAPI/Event/notification/alertStream")) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			} else if (auth != null && auth.startsWith("Digest ") && valid(request[0], params(auth))) {
				System.out.println("alert stream open");
				out.write("HTTP/1.1 200 OK\r\nContent-Type: application/xml\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				m_streams.add(out);
				send();
				while (in.read() != -1)
					; // open until the section closes it
				m_streams.remove(out);
			} else {
				if (auth != null) {
					refused++;
					System.out.println("alert stream refused: wrong account or password");
				}
				out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest qop=\"auth\", realm=\"" + REALM + "\", nonce=\"" + NONCE
						+ "\", stale=\"FALSE\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
			// the section went away
		}
	}

	/** Sends the count (enter, exit) on every open stream. */
	public void send() {
		byte[] alert = alert().getBytes(StandardCharsets.UTF_8);
		for (OutputStream out : m_streams) {
			try {
				synchronized (out) {
					out.write(alert);
				}
			} catch (IOException e) {
				m_streams.remove(out);
			}
		}
	}

	public void stop() throws IOException {
		m_timer.shutdown();
		m_server.close();
		for (OutputStream out : m_streams)
			out.close();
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
		return "<EventNotificationAlert version=\"2.0\"><dateTime>" + OffsetDateTime.now().withNano(0) + "</dateTime>"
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

	/** Runs the stand-in until stopped: args PORT ACCOUNT PASSWORD. Each line read, "in N" or "out N", adds to the count. */
	public static void main(String[] args) throws Exception {
		HikvisionStandIn camera = new HikvisionStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Hikvision camera stand-in on http://127.0.0.1:" + args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] w = line.trim().split("\\s+");
			if (w.length == 2 && w[1].matches("\\d+") && (w[0].equals("in") || w[0].equals("out"))) {
				if (w[0].equals("in"))
					camera.enter += Integer.parseInt(w[1]);
				else
					camera.exit += Integer.parseInt(w[1]);
				camera.send();
			} else if (!line.trim().isEmpty()) {
				System.out.println("commands: in N | out N");
			}
		}
		Thread.currentThread().join();
	}
}
