/*
 * SSLSocketFactory wrapper built on a TLS SSLContext that uses the given trust managers. Each
 * socket-creating override delegates to that context's factory and then limits the new socket to
 * TLSv1.2 and TLSv1.1. Cipher suite queries pass straight through to the wrapped factory.
 */
package com.obnebex.novoUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class CustomSslSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory sslSocketFactory;

    public CustomSslSocketFactory(TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext;
        sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null random source let the installed providers supply their
        // defaults, so only trust handling comes from the caller.
        sslContext.init(null, trustManagers, null);
        sslSocketFactory = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sslSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(socket, s, i, b));
    }

    @Override
    public Socket createSocket(String s, int i) throws IOException, UnknownHostException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(s, i));
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i2) throws IOException, UnknownHostException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(s, i, inetAddress, i2));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(inetAddress, i));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(inetAddress, i, inetAddress2, i2));
    }

    /**
     * Replaces the socket's enabled protocol list, so any other version the platform would enable
     * is switched off. The cast relies on the wrapped factory returning SSL sockets.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2","TLSv1.1"});
        return socket;
    }
}
