package com.obnebex.novods.widget.counting_camera;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a TLS socket factory so that TLSv1.2 is enabled on every socket it creates. The wrapped
 * factory is kept in a field named "delegate", where OkHttp looks for the trust manager.
 */
public class Tls12SocketFactory extends SSLSocketFactory {

	private static final String[] TLS_V12_ONLY = { "TLSv1.2" };

	private final SSLSocketFactory delegate;

	public Tls12SocketFactory(SSLSocketFactory base) {
		delegate = base;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return patch(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return patch(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return patch(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return patch(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return patch(delegate.createSocket(address, port, localAddress, localPort));
	}

	private Socket patch(Socket s) {
		if (s instanceof SSLSocket)
			((SSLSocket) s).setEnabledProtocols(TLS_V12_ONLY);
		return s;
	}
}
