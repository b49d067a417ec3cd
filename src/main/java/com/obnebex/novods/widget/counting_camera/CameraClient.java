/*
 * Keeps one WebSocket connection to a counting camera and turns the JSON counts it pushes into
 * calls on CountingCamera. Each open, close or error marks the CameraSetting whose URL host equals
 * this client's host. Abnormal closes start a background loop that asks MainActivity to reconnect
 * every five seconds until notifyReconnectSuccess clears mIsReconnecting. Incoming messages are
 * parsed under socketObj, the same lock setConnected holds. Only entries whose rule name equals
 * mRuleName are counted.
 */
package com.obnebex.novods.widget.counting_camera;

import android.util.Log;

import com.obnebex.novods.MainActivity;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraClient extends WebSocketClient {
    /**
     * Compared with each camera setting's URL host; while it is empty, setConnected matches
     * nothing.
     */
    private String mHost = "";
    private String LOG_TAG = "CameraClient";
    private volatile int total_in =0;
    private volatile int total_out =0;
    private String mRuleName ="";
    /**
     * Set on every close and cleared only by notifyReconnectSuccess; the reconnect thread reads it
     * from another thread, so it is volatile.
     */
    private volatile boolean mIsReconnecting;
    Object inObj = new Object();
    Object outObj = new Object();
    Object reconnectObj = new Object();
    /**
     * Milliseconds the reconnect loop waits between attempts unless it is woken early.
     */
    int RECONNECT_DURATION = 5000;
    Object socketObj = new Object();



    public CameraClient(URI serverURI) {
        super(serverURI);
        mHost = serverURI.getHost();
    }

    /**
     * This constructor leaves mHost empty, so connection state is never written to any
     * CameraSetting.
     */
    public CameraClient(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.i(LOG_TAG, "onOpen mHost:"+mHost+" "+this);
        // The log write runs on its own thread so the socket callback does not wait on it.
        new Thread(){
            public void run() {
                MainActivity.instance().saveLog("LOG_EVENT", "", "", "camera onOpen host:" +mHost, "OK");
            };
        }.start();
        setConnected(true);
        CountingCamera.instance().hideError(mHost);
    }


    /**
     * Walks the shared camera list and updates only the first setting whose URL host equals mHost,
     * stamping lostConnectionTime on a disconnect; settings with an unparsable URL are skipped.
     */
    private void setConnected(boolean connected) {

        synchronized (socketObj){

            ArrayList<CameraSetting> cameraSettingArrayList=CountingCamera.instance().cameraSettingArrayList;
            Log.i(LOG_TAG, "isConnected global camera size:"+cameraSettingArrayList.size());
            URL url;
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

    @Override
    public void onMessage(String message) {
        System.out.println(mHost +" onMessage :"+message);
        parseJson(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i(LOG_TAG, "onClose code:"+code+" reason:"+reason+" remote:"+remote);
        new Thread(){
            public void run() {
                MainActivity.instance().saveLog("LOG_EVENT", "", "", "camera onClose host:" +mHost+"code:"+code+" reason:"+reason, "OK");
            };
        }.start();
        setConnected(false);
        mIsReconnecting = true;

        // 1000 is the WebSocket normal-closure code, and only other codes show the error and start
        // reconnecting; mIsReconnecting is set either way and stays set until
        // notifyReconnectSuccess clears it.
        if(code != 1000){
            CountingCamera.instance().showError(mHost);
            startReconnecting();

        }

    }


    /**
     * Marks the camera disconnected and shows the error, but starts no reconnect loop itself.
     */
    @Override
    public void onError(Exception ex) {
        Log.e(LOG_TAG, "onClose onError:"+ex.getMessage());
        setConnected(false);
        CountingCamera.instance().showError(mHost);
    }

    /**
     * Each call starts its own thread, which sleeps up to RECONNECT_DURATION on reconnectObj and
     * then checks the flag again, so a wake-up from notifyReconnectSuccess ends the loop instead
     * of firing one more reconnect.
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

    /**
     * host is only logged; both counts are added as if they had arrived over the socket, with the
     * out count subtracted.
     */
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
            // Outgoing counts reach CountingCamera negated, so addOut(3) passes -3 while addIn(3)
            // passes 3.
            CountingCamera.instance().add(count_out*-1, mHost);
        }
    }


    /**
     * Expects Data to be an array of objects, each with a CountingInfo array of In, Out, RuleName
     * and Time. A message without Data is ignored. A missing key or a wrong type throws
     * JSONException, which drops the rest of the message while counts already added stay.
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

                            // Only the configured rule counts, and zero or negative values are
                            // skipped: with mRuleName "door", an entry of In 2, Out 0, RuleName
                            // "door" calls addIn(2) only.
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

    public void notifyReconnectSuccess() {
        Log.i(LOG_TAG, "notifyReconnectSuccess mIsReconnecting:"+mIsReconnecting);
        // Clearing the flag before notify makes the woken loop see false and exit without
        // reconnecting again.
        if(mIsReconnecting) {
            mIsReconnecting = false;
            synchronized (reconnectObj){
                reconnectObj.notify();
            }
        }
    }
}
