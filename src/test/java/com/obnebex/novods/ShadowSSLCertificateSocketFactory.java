package com.obnebex.novods;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.net.ssl.SSLSocketFactory;

/**
 * The host's platform TLS: Android's SSLCertificateSocketFactory needs the device's own TLS
 * library, which this host lacks (its sockets are of another kind). Its secure default factory is
 * the host's default one, which checks the server's certificate against the trusted certificates
 * and its name, as the platform's does.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
	@Implementation
	protected static SSLSocketFactory getDefault(int handshakeTimeoutMillis, SSLSessionCache cache) {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}
}
