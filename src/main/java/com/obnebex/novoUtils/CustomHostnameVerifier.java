/*
 * Hostname check for TLS connections: it rejects a null or empty hostname and otherwise defers to
 * the platform's default verifier, which is captured once when the class loads.
 */
package com.obnebex.novoUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class CustomHostnameVerifier implements HostnameVerifier {

      private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

      @Override
      public boolean verify(String hostname, SSLSession session) {
       // Accepts a non-empty hostname that matches the server certificate.
       if(hostname != null && hostname.length() > 0) {
          return PLATFORM_VERIFIER.verify(hostname, session);
       } else {
          return false; 
       }//end if
      }
}
