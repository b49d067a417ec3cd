/*
 * Android bound service that builds a TLS context when created, starts the RestfulServer on port
 * 9443 over TLSv1.2, and then starts the plain-HTTP OpenServer on port 9880. The key store and
 * certificate come from bundled raw resources unless config.json in the ssl config folder on
 * external storage names other files. Both servers start inside one try block, so any failure in
 * the TLS setup leaves both unstarted. onDestroy stops whichever servers exist, and the binder
 * hands clients this instance.
 */
package com.obnebex.novods.restfulserver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.obnebex.novods.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class ServerService extends Service{
    private final IBinder mBinder = new HTTPSBinder();
    private static final String LOG_TAG = "RestfulServer";
    private RestfulServer server;
    private OpenServer pServer;
    public String[] ciphers = {
               "TLS_RSA_WITH_AES_256_CBC_SHA",
               "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
               "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
               "TLS_DHE_RSA_WITH_AES_256_CBC_SHA"
    };
    @Override
    public IBinder onBind(Intent intent) {
    	     return mBinder;
    }
    @Override
    public void onCreate(){
    	
    		// getSSLConfig returns null when the config file is missing or unreadable, which
    		// selects the bundled resources.
    		String config = getSSLConfig();
    		InputStream pKeyIn = null;
    		InputStream certStream = null;
    		String keypassword = null;
    		String keyType = null;
    		
    		try{
    			if ( config == null){ 
		         Log.d(LOG_TAG,"Use default SSL Certification");
	       		 certStream = getResources().openRawResource(R.raw.ds_crt);
		         pKeyIn= getResources().openRawResource(R.raw.ds_key); 
		          keyType  = "PKCS12";
			      keypassword = "KEYSTORE_PASSWORD_PLACEHOLDER";
		       
		        
				}
    			else{
    				// Expects the keys keytype, keypassword, crt and key. A missing key makes get
    				// throw, so neither server is started.
    				JSONObject certconfig = new JSONObject(config);
		           keyType = certconfig.get("keytype").toString();
		           keypassword = certconfig.get("keypassword").toString();
		           String certName = certconfig.get("crt").toString();
		            String keyName = certconfig.get("key").toString();
		            // The certificate and key names are resolved inside the ssl config folder on
		            // external storage.
		            File certf = new File(Environment.getExternalStorageDirectory(),"NovoDS_config/ssl/"+certName);
		            File keyf = new File(Environment.getExternalStorageDirectory(),"NovoDS_config/ssl/"+keyName);
		            certStream= new BufferedInputStream(
			                 new FileInputStream(certf));
		            pKeyIn= new BufferedInputStream(
			                 new FileInputStream(keyf));
    			}    			
		         CertificateFactory cf = CertificateFactory.getInstance("X.509");
		         // The X.509 certificate is added to the key store under alias "ca". The
		         // TrustManagerFactory is built from the same store, so that certificate is also
		         // trusted.
		         Certificate cert = cf.generateCertificate(certStream);
		         char []ppkKey = keypassword.toCharArray();
		         KeyStore ks = KeyStore.getInstance(keyType); 
		         // The same password unlocks the store here and its key entries in kmf.init below.
		         ks.load(pKeyIn, ppkKey);
		         ks.setCertificateEntry("ca",cert);
		         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		         kmf.init(ks, ppkKey);
		         TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
		         tmf.init(ks);
		         SSLContext sslContext = SSLContext.getInstance("TLS");
		         sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(),null);
		         // Use this SSLContext to create the socket instead of SSLContext.getDefault()

		         SSLServerSocketFactory ssf = sslContext.getServerSocketFactory();
		         SSLServerSocket serverSocket = (SSLServerSocket) ssf.createServerSocket();                 
		         serverSocket.close();

		         String[] cs = {"TLSv1.2"};
		         server = new RestfulServer(9443);

		         // Restricts the HTTPS server to the single protocol TLSv1.2.
		         server.makeSecure(sslContext.getServerSocketFactory(),cs);
		         Log.d(LOG_TAG,"SERVER CERTIFICATION ON");
		         server.start();
		         Log.d(LOG_TAG,"OPEN SERVER ON");
	           // Reached only if TLS setup and the secure server start succeeded; this server
	           // itself uses no TLS.
	           pServer = new OpenServer(9880);
	           pServer.start();
    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}
    		finally{
    			// Both streams are closed whether setup succeeded or not; close errors are
    			// ignored.
    			try{ if(certStream != null) certStream.close(); }catch(Exception e){}
    			try{ if(pKeyIn != null) pKeyIn.close(); }catch(Exception e){}
    		}
    		
        super.onCreate();
	}
    @Override
    public void onDestroy(){
        // The null checks cover an onCreate that failed before either server was assigned.
        if(server != null) server.stop();
        if(pServer != null) pServer.stop();
        super.onDestroy();
    }
    /**
     * Joins the file's lines with "\n", without a trailing newline. Any exception, including a
     * missing file, returns null.
     */
    public static String getSSLConfig() {
    	try{
		StringBuilder configraw = new StringBuilder();
        FileInputStream config = null; 		
		File config_file = new File(Environment.getExternalStorageDirectory(),"NovoDS_config/ssl/config.json");
		config= new FileInputStream(config_file);
		BufferedReader br = new BufferedReader(new InputStreamReader(config));
		String readLine;
		while((readLine = br.readLine()) != null){
			if(configraw.length() > 0){
				configraw.append("\n");
			}
			configraw.append(readLine);
		}
		String conf = configraw.toString();
		br.close();
		return conf;
    	}catch(Exception e){
    		
    	}
		return null;
		
    }
    /**
     * Lets clients that bind to the service reach the running ServerService instance.
     */
    public class HTTPSBinder extends Binder {
    	public ServerService getService()
    	   {
    	      return ServerService.this;
    	   }

   }

	
}
