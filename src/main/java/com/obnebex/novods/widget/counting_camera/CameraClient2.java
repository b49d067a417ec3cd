/*
 * Counting-camera client built on OkHttp. connect opens a WebSocket with basic authentication, and
 * the listener turns JSON counts for mRuleName into CountingCamera updates. close tears down the
 * socket and the client, so the next connect builds new ones. Open, close and failure events
 * update mIsConnected and the matching CameraSetting through setConnected. Closes and most
 * failures start a loop that asks MainActivity to reconnect every five seconds until
 * notifyReconnectSuccess clears mIsReconnecting.
 */
package com.obnebex.novods.widget.counting_camera;

import android.os.Build;
import android.util.Log;

import com.obnebex.novods.MainActivity;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraClient2 {

    /**
     * Set by onClosed and by most failures, cleared only by notifyReconnectSuccess, and read by
     * the reconnect thread.
     */
    private volatile boolean mIsReconnecting;
    /**
     * Created lazily by startRequest according to the URL scheme; close shuts it down and nulls
     * it.
     */
    private OkHttpClient sClient ;
    private WebSocket sWebSocket;
    private String mHost;
    final  String LOG_TAG = "CameraClient2";
    private volatile int total_in =0;
    private volatile int total_out =0;
    private String mRuleName ="";
    Object inObj = new Object();
    Object outObj = new Object();
    Object reconnectObj = new Object();
    int RECONNECT_DURATION = 5000;
    Object socketObj = new Object();

    /**
     * Written under socketObj in setConnected and returned by isConnected.
     */
    private boolean mIsConnected =false;


    /**
     * mHost comes from serverURI; if that fails to parse, mHost stays null and setConnected
     * matches no setting. The rule name is set before the starting counts are seeded, so those
     * counts reach CountingCamera before any connection exists.
     */
    public CameraClient2 (String serverURI, String host, int in, int out, String ruleName) {

        try {

            URI uri = new URI(serverURI);
            mHost = uri.getHost();
            Log.i(LOG_TAG, "serverURI:"+uri);

        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, "get serverURI URISyntaxException:"+e.getMessage());
            e.printStackTrace();
        }
        setRuleName(ruleName);
        setCountFromRestful(in,out,host);
    }

    /**
     * While a socket is still held, no new request is made, so a reconnect has to follow close().
     */
    public void connect(String url, String username, String password){
        startRequest(url, username, password, mWebSocketListener);
    }

    /**
     * Both fields are nulled after shutdown, so the next startRequest builds a new client and
     * socket; shutting down the dispatcher's executor stops that client's background threads.
     */
    public void close(){
        Log.i(LOG_TAG, "close sWebSocket:"+sWebSocket);
        if(sWebSocket!=null){
            sWebSocket.cancel();
            boolean result = sWebSocket.close(NORMAL_CLOSURE_STATUS, "bye");
            Log.i(LOG_TAG, "close result:"+result);
            sWebSocket=null;
        }
        Log.i(LOG_TAG, "close sClient:"+sClient);
        if(sClient!=null){
            sClient.dispatcher().executorService().shutdown();
            sClient = null;
        }
    }


    /**
     * WebSocket normal-closure status, sent with the reason "bye".
     */
    private static final int NORMAL_CLOSURE_STATUS = 1000;

    /**
     * Updates only the first setting whose URL host equals mHost and also records mIsConnected;
     * locking the list itself keeps other code that locks on it from changing it during the walk.
     */
    private void setConnected(boolean connected) {

        synchronized (socketObj){

            mIsConnected = connected;
            ArrayList<CameraSetting> cameraSettingArrayList= CountingCamera.instance().cameraSettingArrayList;
            Log.i(LOG_TAG, "isConnected global camera size:"+cameraSettingArrayList.size());
            URL url;
            synchronized (cameraSettingArrayList) {
            for(CameraSetting cameraSetting:cameraSettingArrayList){

                try {
                    url = new URL(cameraSetting.url);
                    String host = url.getHost();
                    Log.i(LOG_TAG, "isConnected compare host:"+host+" mHost:"+mHost+" "+this);
                    if(host.equals(mHost) && mHost.length()>0){
                        cameraSetting.isConnected = connected;

                        if(!connected) cameraSetting.lostConnectionTime = System.currentTimeMillis();

                        Log.i(LOG_TAG, "set isConnected host:"+host+" isConnected:"+connected);
                        break;
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            }

        }
    }

    /**
     * Each call starts a separate thread that waits up to RECONNECT_DURATION ms on reconnectObj
     * and then checks the flag again, so a notify ends the loop without one more reconnect.
     */
    public void startReconnecting(){
        new Thread(){
            public void run() {
                while (mIsReconnecting) {
                    synchronized (reconnectObj){
                        try {
                            reconnectObj.wait(RECONNECT_DURATION);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                    Log.i(LOG_TAG, "startReconnecting mIsReconnecting:"+ mIsReconnecting);

                    if (mIsReconnecting) {
                        MainActivity.instance().reconnectCountingCamera(mHost);
                    }
                }
            };
        }.start();
    }

    public void setRuleName(String ruleName) {

        mRuleName = ruleName;
    }

    public void setCountFromRestful(int countIn, int countOut, String host){
        Log.i(LOG_TAG, "setCountFromRestful ip:"+host+" in:"+countIn+" out:"+countOut);
        addIn(countIn);
        addOut(countOut);
    }

    public void addIn(int count_in) {
        synchronized (inObj){
            total_in +=count_in;
            Log.i(LOG_TAG, "total_in:"+total_in);
            Log.i(LOG_TAG, "CameraClient addIn count_in:"+count_in+" from:"+mHost);
            CountingCamera.instance().add(count_in, mHost);
        }
    }

    public void addOut(int count_out) {
        synchronized (outObj){
            total_out +=count_out;
            Log.i(LOG_TAG, "total_out:"+total_out);
            Log.i(LOG_TAG, "CameraClient addOut count_out:"+count_out+" from:"+mHost);
            // Out counts are subtracted: addOut(4) passes -4 to CountingCamera.
            CountingCamera.instance().add(count_out*-1, mHost);
        }
    }


    /**
     * Same format as in CameraClient: Data holds objects with CountingInfo arrays. If Data is
     * absent, nothing happens. A JSONException stops the rest of the message after any counts
     * already added.
     */
    public void parseJson(String message){

        synchronized (socketObj){
            try {

                JSONObject jsonObject = new JSONObject(message);
                if (jsonObject.has("Data")) {
                    JSONArray DataArray = jsonObject.getJSONArray("Data");
                    for (int i = 0; i < DataArray.length(); i++) {
                        JSONObject dataJson = DataArray.getJSONObject(i);
                        JSONArray countingManyRulesArray = dataJson.getJSONArray("CountingInfo");
                        int in;
                        int out ;
                        String ruleName;
                        String time;
                        for (int idx = 0; idx < countingManyRulesArray.length(); idx++) {
                            JSONObject rulesJson = countingManyRulesArray.getJSONObject(idx);
                            in =  rulesJson.getInt("In");
                            out = rulesJson.getInt("Out");
                            ruleName = rulesJson.getString("RuleName");
                            time = rulesJson.getString("Time");

                            Log.i(LOG_TAG, "parseJson in:"+in);
                            Log.i(LOG_TAG, "parseJson out:"+out);
                            Log.i(LOG_TAG, "parseJson ruleName:"+ruleName+" mRuleName:"+mRuleName);
                            Log.i(LOG_TAG, "parseJson time:"+time);

                            // With the configured rule, an entry of In 1 and Out 3 calls addOut(3)
                            // and then addIn(1); zero or negative values are skipped.
                            if(ruleName.equals(mRuleName)) {
                                if(out>0) addOut(out);
                                if(in>0) addIn(in);
                            }


                        }
                    }
                }




            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }




    public synchronized WebSocket startRequest(String url, String username, String password, WebSocketListener webSocketListener) {
        if (sClient == null) {

            if(url.startsWith("ws://")) {
                sClient = new OkHttpClient();
            }
            else if(url.startsWith("wss://")){
                sClient =  getUnsafeOkHttpClient();
            }

        }
        if (sWebSocket == null) {
            // Credentials.basic Base64-encodes username:password for the Authorization header, and
            // the request also asks for the tracker-protocol subprotocol.
            String credential = Credentials.basic(username, password);
            Request request = new Request.Builder()
                    .header("Authorization", credential)
                    .addHeader("Sec-WebSocket-Protocol", "tracker-protocol")
                    .url(url).build();
            sWebSocket = sClient.newWebSocket(request, webSocketListener);
        }
        return sWebSocket;
    }

    /**
     * Builds a client whose trust manager accepts every server certificate chain and whose
     * hostname verifier returns true for every host, so wss connections open without certificate
     * checks; any setup exception is rethrown wrapped in a RuntimeException.
     */
    public static OkHttpClient getUnsafeOkHttpClient() {
        try {
            // 创建一个新的 SSLContext，并禁用证书验证
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException, IllegalArgumentException {
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            // 创建一个新的 SSLSocketFactory 对象
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // 创建 OkHttpClient.Builder 并设置自定义的 SSLSocketFactory 和 HostnameVerifier
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true; // 对所有主机名进行验证通过，即接受所有证书
                }
            });

            OkHttpClient okHttpClient = builder.build();

            return okHttpClient;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Changes the builder only on API levels 16 through 21; on other levels it is returned
     * untouched.
     */
    public OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, new TrustManager[]{new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String s) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String s) throws CertificateException, IllegalArgumentException{
                    }
                }}, new SecureRandom());

                // Sockets come from a Tls12SocketFactory wrapping a TLSv1.2 context whose trust
                // manager accepts any chain.
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));
                // 对所有证书都做信任处理
                client.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });


                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // The specs offered are a TLS 1.2-only variant of MODERN_TLS, then COMPATIBLE_TLS,
                // then CLEARTEXT.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }

        return client;
    }

    WebSocketListener mWebSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            Log.i(LOG_TAG, "onOpen");
            new Thread(){
                public void run() {
                    MainActivity.instance().saveLog("LOG_EVENT", "", "", "camera onOpen host:" +mHost, "OK");
                };
            }.start();
            setConnected(true);
            CountingCamera.instance().hideError(mHost);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            Log.i(LOG_TAG, "onMessage:"+ sWebSocket+" text:"+text);

            parseJson(text);

        }

        // Binary frames are passed to the superclass only and never parsed.
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);

        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            Log.i(LOG_TAG, "onClosing code:"+code+" reason:"+reason);
        }

        // Every close code here, including 1000, shows the error and starts reconnecting.
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            Log.i(LOG_TAG, "onClosed code:"+code+" reason:"+reason);
            setConnected(false);
            mIsReconnecting = true;
            CountingCamera.instance().showError(mHost);
            startReconnecting();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            new Thread(){
                public void run() {
                    MainActivity.instance().saveLog("LOG_EVENT", "", "", "camera onClose host:" +mHost+" reason:"+t.getMessage(), "OK");
                };
            }.start();
            setConnected(false);
            Log.i(LOG_TAG, "onFailure "+t.getMessage());
            String failureMessage = t.getMessage();
            // These two messages skip the error and the reconnect loop; any other failure,
            // including one with a null message, starts it.
            if(!"Socket is closed".equals(failureMessage) && !"Socket closed".equals(failureMessage)){

                mIsReconnecting = true;

                CountingCamera.instance().showError(mHost);
                startReconnecting();
            }
        }
    };

    public void notifyReconnectSuccess() {
        Log.i(LOG_TAG, "notifyReconnectSuccess mIsReconnecting:"+mIsReconnecting);
        // Clearing the flag before notify lets the woken loop exit instead of reconnecting once
        // more.
        if(mIsReconnecting) {
            mIsReconnecting = false;
            synchronized (reconnectObj){
                reconnectObj.notify();
            }
        }
    }

    public boolean isConnected() {
        return mIsConnected;
    }
}
