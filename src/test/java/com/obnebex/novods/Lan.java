package com.obnebex.novods;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Another program on this machine: talks to the app's LAN servers on 127.0.0.1. */
class Lan {
	static final String REST = "https://127.0.0.1:9443/novods/v1/";

	/** The settings of a device on this machine: home screen at start, broadcasts to this machine's loopback. */
	static java.util.Map<String, String> device() {
		java.util.Map<String, String> m = new java.util.HashMap<>();
		m.put("open_wizard_on_boot", "false");
		m.put("broadcast_address", "127.255.255.255");
		return m;
	}

	/** An HTTP answer: status code, content type and body. */
	static class Reply {
		int code;
		String type;
		byte[] data;

		String body() {
			return new String(data);
		}
	}

	/** A request to the REST API over HTTPS (the host's default TLS context trusts the project's certificate); headers as "name:value". */
	static Reply rest(String method, String path, String form, String... headers) throws Exception {
		HttpsURLConnection con = (HttpsURLConnection) new URL(REST + path).openConnection();
		return send(con, method, form == null ? null : form.getBytes(), "application/x-www-form-urlencoded", headers);
	}

	/** Uploads a file as the multipart field "name", as a browser form does. */
	static Reply upload(String path, String name, String fileName, byte[] file, String... headers) throws Exception {
		HttpsURLConnection con = (HttpsURLConnection) new URL(REST + path).openConnection();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--b0\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes());
		body.write(file);
		body.write("\r\n--b0--\r\n".getBytes());
		return send(con, "POST", body.toByteArray(), "multipart/form-data; boundary=b0", headers);
	}

	static Reply get(String url) throws Exception {
		return send((HttpURLConnection) new URL(url).openConnection(), "GET", null, null);
	}

	private static Reply send(HttpURLConnection con, String method, byte[] body, String type, String... headers) throws Exception {
		con.setRequestMethod(method);
		con.setConnectTimeout(5000);
		con.setReadTimeout(20000);
		for (String h : headers)
			con.setRequestProperty(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1));
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", type);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		Reply r = new Reply();
		r.code = con.getResponseCode();
		r.type = con.getContentType();
		try (InputStream in = r.code < 400 ? con.getInputStream() : con.getErrorStream()) {
			r.data = in == null ? new byte[0] : in.readAllBytes();
		}
		return r;
	}

	/** Sends a datagram to host:port and returns the answer, or null when none comes within a second. */
	static byte[] udp(String host, int port, byte[] data) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			s.setBroadcast(true);
			s.setSoTimeout(1000);
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
			DatagramPacket p = new DatagramPacket(new byte[512], 512);
			try {
				s.receive(p);
			} catch (SocketTimeoutException e) {
				return null;
			}
			return java.util.Arrays.copyOf(p.getData(), p.getLength());
		}
	}

	/** Sends bytes over a new TCP connection and returns what one read of the answer gives (null when none comes). */
	static byte[] tcp(int port, byte[] data) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(3000);
			s.getOutputStream().write(data);
			byte[] b = new byte[1024];
			int n;
			try {
				n = s.getInputStream().read(b);
			} catch (SocketTimeoutException e) {
				n = -1;
			}
			return n <= 0 ? null : java.util.Arrays.copyOf(b, n);
		}
	}
}
