/* Stand-in for the cloud server (a vendor service that can't be had here, and that commands devices):
 * a small HTTPS and secure WebSocket server on this machine, both on one port as DS_Client expects,
 * with the project's certificate (src/main/res/raw/ds_key.p12). It registers devices for the one
 * client ID it was given, hands out the content it was given (files with their real sizes and MD5s),
 * sends the commands it is told to on the WebSocket and keeps what the devices send: WebSocket
 * messages and every request with its fields and uploaded file (download results, snapshots, log
 * lists, log files, upgrade messages). Run on its own (README) it reads commands from its standard
 * input and saves uploads in its folder. It forgets the device a clean request names. */
package cloudserver;

import fi.iki.elonen.NanoHTTPD;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {
	public static final String KEYSTORE = "src/main/res/raw/ds_key.p12";
	public static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
	private static final Pattern LOG_ENTRY = Pattern.compile("\"filename\":\"([^\"]*)\",\"filesize\":(\\d+)");

	/** One request a device made: its path, its fields (query, form or multipart) and the file it uploaded, if any. */
	public static class Request {
		public final String path;
		public final Map<String, String> params;
		public final byte[] file;

		Request(String path, Map<String, String> params, byte[] file) {
			this.path = path;
			this.params = params;
			this.file = file;
		}
	}

	private final String m_clientId;
	private final ServerSocket m_front;
	private final NanoHTTPD m_http;
	private final WebSocketServer m_ws;
	private final Map<String, String> m_tokens = new HashMap<>();
	private final Map<String, File> m_files = new HashMap<>();
	private final Map<String, String> m_logs = new LinkedHashMap<>();
	private final ArrayDeque<String> m_content = new ArrayDeque<>();
	private final Map<String, String> m_reply = new HashMap<>();
	private final List<Request> m_requests = Collections.synchronizedList(new ArrayList<>());
	private final List<String> m_messages = Collections.synchronizedList(new ArrayList<>());
	private int m_nextDevice = 1001;
	private int m_nextContent = 1;
	private File m_saveFolder = null;

	/** Listens on 127.0.0.1:port (0 = any free port) and registers devices that give clientId. */
	public CloudServer(int port, String clientId) throws Exception {
		m_clientId = clientId;
		m_http = new NanoHTTPD("127.0.0.1", 0) {
			@Override
			public Response serve(IHTTPSession session) {
				return answer(session);
			}
		};
		m_http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		final CountDownLatch wsStarted = new CountDownLatch(1);
		m_ws = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
			@Override
			public void onStart() {
				wsStarted.countDown();
			}

			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				Map<String, String> q = query(handshake.getResourceDescriptor());
				synchronized (CloudServer.this) {
					String token = m_tokens.get(q.getOrDefault("deviceid", ""));
					if (!handshake.getResourceDescriptor().startsWith("/websocket/device?") || token == null || !token.equals(q.get("token"))) {
						conn.close(1008, "unknown device");
						return;
					}
				}
				log("device " + q.get("deviceid") + " connected");
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				m_messages.add(message);
				log("< " + message);
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				log("device disconnected (" + code + ")");
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
				log("websocket: " + ex);
			}
		};
		m_ws.setReuseAddr(true);
		m_ws.start();
		wsStarted.await();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		m_front = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::accept, "CloudServer");
		accept.setDaemon(true);
		accept.start();
	}

	public String address() {
		return "https://127.0.0.1:" + m_front.getLocalPort();
	}

	public void stop() throws Exception {
		m_front.close();
		m_ws.stop(1000);
		m_http.stop();
	}

	/** Sends a command (a JSON text) to every device connected on the WebSocket. */
	public void send(String command) {
		log("> " + command);
		m_ws.broadcast(command);
	}

	/** How many devices are connected on the WebSocket. */
	public int connections() {
		return m_ws.getConnections().size();
	}

	/** The messages the devices sent on the WebSocket, oldest first. */
	public List<String> messages() {
		synchronized (m_messages) {
			return new ArrayList<>(m_messages);
		}
	}

	/** The requests made to path, oldest first. */
	public List<Request> requests(String path) {
		List<Request> list = new ArrayList<>();
		synchronized (m_requests) {
			for (Request r : m_requests)
				if (r.path.equals(path))
					list.add(r);
		}
		return list;
	}

	/**
	 * The content record for the files of folder, as GET /api/device/data gives it: type 1 playlist,
	 * 2 announcement, 3 schedule, 4 HDMI schedule, 5 home screen; num "1" plays or shows it once
	 * downloaded. Each file is listed with its real size and MD5 and is served from then on.
	 */
	public synchronized String content(int type, String name, File folder, int num) throws Exception {
		StringBuilder cmd = new StringBuilder("[");
		File[] files = folder.listFiles(File::isFile);
		for (File f : files) {
			String path = name + "/" + f.getName();
			m_files.put(path, f);
			cmd.append(cmd.length() > 1 ? "," : "").append("{\"FILENAME\":").append(quote(f.getName())).append(",\"FILEPATH\":").append(quote(path))
					.append(",\"FILESIZE\":").append(f.length()).append(",\"MD5\":").append(quote(md5(f))).append('}');
		}
		cmd.append(']');
		String id = "" + (m_nextContent++);
		m_reply.put(id, "{\"TYPE\":\"" + type + "\",\"NAME\":" + quote(name) + ",\"NUM\":\"" + num + "\",\"PARAM\":\"{\\\"dimension\\\":11,\\\"duration\\\":10}\"}");
		return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"name\":" + quote(name) + ",\"server\":" + quote(address() + "/download?path=")
				+ ",\"cmd\":" + quote(cmd.toString()) + ",\"num\":\"" + num + "\"}";
	}

	/** Queues a content record for the next device that asks. */
	public synchronized void assign(String content) {
		m_content.add(content);
		log("assigned " + content);
	}

	private void accept() {
		while (!m_front.isClosed()) {
			try {
				Socket client = m_front.accept();
				new Thread(() -> route(client), "CloudServer-connection").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Hands a connection to the WebSocket server when it asks for an upgrade, else to the HTTP server. */
	private void route(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				head.write(b);
				if (b == '\n' && head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
					break;
			}
			boolean upgrade = head.toString("ISO-8859-1").toLowerCase().contains("upgrade: websocket");
			try (Socket back = new Socket(InetAddress.getLoopbackAddress(), upgrade ? m_ws.getPort() : m_http.getListeningPort())) {
				back.getOutputStream().write(head.toByteArray());
				Thread up = new Thread(() -> {
					try {
						copy(in, back.getOutputStream());
						back.shutdownOutput();
					} catch (IOException e) {
						// the connection ended
					}
				});
				up.start();
				copy(back.getInputStream(), c.getOutputStream());
			}
		} catch (IOException e) {
			// the connection ended
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
			out.flush();
		}
	}

	private NanoHTTPD.Response answer(NanoHTTPD.IHTTPSession session) {
		String path = session.getUri();
		Map<String, String> params = new LinkedHashMap<>();
		byte[] file = null;
		try {
			Map<String, String> files = new HashMap<>();
			if (session.getMethod() == NanoHTTPD.Method.POST)
				session.parseBody(files);
			session.getParameters().forEach((k, v) -> params.put(k, v.get(0)));
			for (String upload : files.values())
				file = Files.readAllBytes(new File(upload).toPath());
		} catch (Exception e) {
			return reply(400, "{\"status\":400,\"message\":" + quote(e.toString()) + "}");
		}
		m_requests.add(new Request(path, params, file));
		log(session.getMethod() + " " + path + " " + params.keySet());
		synchronized (this) {
			String device = params.getOrDefault("deviceid", "");
			boolean known = m_tokens.containsKey(device) && m_tokens.get(device).equals(params.get("token"));
			if (path.equals("/api/device/register"))
				return register(params);
			if (path.equals("/download")) {
				File f = m_files.get(params.getOrDefault("path", ""));
				if (f == null || !f.isFile())
					return reply(404, "not found");
				try {
					return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/octet-stream", new FileInputStream(f), f.length());
				} catch (IOException e) {
					return reply(404, "not found");
				}
			}
			if (path.equals("/api/device/clean") && m_tokens.remove(params.getOrDefault("device_id", "")) != null) {
				log("device " + params.get("device_id") + " forgotten");
				return reply(200, "{\"status\":200}");
			}
			if (!known)
				return reply(400, "{\"status\":407}");
			switch (path) {
			case "/api/device/data":
				if (session.getMethod() == NanoHTTPD.Method.GET) {
					String content = m_content.poll();
					return reply(200, content == null ? "{}" : content);
				}
				String result = m_reply.remove(params.getOrDefault("download_id", ""));
				if (result == null || !"200".equals(params.get("result")))
					return reply(400, "{\"status\":400}");
				return reply(200, result);
			case "/api/device/logs": {
				StringBuilder list = new StringBuilder("[");
				m_logs.forEach((name, size) -> list.append(list.length() > 1 ? "," : "").append("{\"FILENAME\":").append(quote(name)).append(",\"FILESIZE\":").append(size).append('}'));
				return reply(200, list.append(']').toString());
			}
			case "/api/device/logs/list":
				for (String key : new String[] {"uplist", "nlist"}) {
					Matcher m = LOG_ENTRY.matcher(params.getOrDefault(key, ""));
					while (m.find())
						m_logs.put(m.group(1), m.group(2));
				}
				return reply(200, "{\"status\":200}");
			case "/api/device/logs/logdata":
			case "/api/device/snapshot":
				save(path.endsWith("snapshot") ? "snapshot.jpg" : params.getOrDefault("logdata", "log.zip"), file);
				return reply(200, "{\"status\":200}");
			case "/api/device/upgrade":
				return reply(200, "{\"status\":200}");
			default:
				return reply(404, "{\"status\":404}");
			}
		}
	}

	private NanoHTTPD.Response register(Map<String, String> params) {
		if (!m_clientId.equals(params.get("clientid")))
			return reply(200, "{\"status\":210,\"message\":" + quote("Client ID " + params.get("clientid") + " is not known to this server") + "}");
		String device = params.getOrDefault("deviceid", "");
		if (device.isEmpty()) {
			device = "" + (m_nextDevice++);
			m_tokens.put(device, UUID.randomUUID().toString());
		} else if (!m_tokens.containsKey(device)) {
			return reply(400, "{\"status\":407}");
		}
		log("device " + device + " (" + params.get("name") + ") registered");
		return reply(200, "{\"status\":202,\"deviceid\":" + quote(device) + ",\"token\":" + quote(m_tokens.get(device)) + ",\"lock\":0}");
	}

	private static NanoHTTPD.Response reply(int status, String body) {
		NanoHTTPD.Response.Status s = status == 200 ? NanoHTTPD.Response.Status.OK : status == 404 ? NanoHTTPD.Response.Status.NOT_FOUND : NanoHTTPD.Response.Status.BAD_REQUEST;
		return NanoHTTPD.newFixedLengthResponse(s, "application/json", body);
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String md5(File f) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static Map<String, String> query(String uri) {
		Map<String, String> map = new HashMap<>();
		int q = uri.indexOf('?');
		if (q >= 0)
			for (String pair : uri.substring(q + 1).split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return map;
	}

	private void save(String name, byte[] data) {
		if (m_saveFolder == null || data == null)
			return;
		try {
			Files.write(new File(m_saveFolder, new File(name).getName()).toPath(), data);
			log("saved " + new File(m_saveFolder, name));
		} catch (IOException e) {
			log("save " + name + ": " + e);
		}
	}

	private void log(String line) {
		if (m_saveFolder != null)
			System.out.println(line);
	}

	/**
	 * Runs the stand-in until stopped: args PORT CLIENT_ID FOLDER. Uploads (snapshot.jpg, log zips)
	 * are saved in FOLDER. Each line read is a command: "playlist DIR" assigns DIR's files as a
	 * playlist that plays once downloaded; a line starting with "{" is sent to the devices as is.
	 */
	public static void main(String[] args) throws Exception {
		CloudServer server = new CloudServer(Integer.parseInt(args[0]), args[1]);
		server.m_saveFolder = new File(args[2]);
		server.m_saveFolder.mkdirs();
		System.out.println("cloud server stand-in on " + server.address() + ", client ID " + args[1]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("{")) {
				server.send(line);
			} else if (line.startsWith("playlist ")) {
				File dir = new File(line.substring(9).trim());
				server.assign(server.content(1, dir.getName(), dir, 1));
			} else if (!line.isEmpty()) {
				System.out.println("commands: playlist DIR | {\"type\":\"device\",\"command\":...}");
			}
		}
		Thread.currentThread().join();
	}
}
