/*
 * Keeps one shared connection to a camera's alert stream and turns its people-counting events into
 * an occupancy figure that is sent to a UI Handler. setCameraSetting stores the base URL, the
 * credentials and a daily reset time, and getStreamData reads the stream on a background thread
 * after answering a digest challenge. Each chunk it reads is added to a buffer that parseEvents
 * cuts into whole alerts, and parseRealTime reads the realTime alerts into the static enter and
 * exit counts. updateCount sends message what=1 with enter minus exit, and failures send what=3.
 * stopHttpStream bumps a generation number so older reader threads stop reading and do not retry,
 * and the reset thread uses it to zero the counts and restart the stream once a day.
 */
package com.obnebex.novods.widget.hikvision_camera;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.albroco.barebonesdigest.ChallengeParseException;
import com.albroco.barebonesdigest.DigestAuthentication;
import com.obnebex.novoUtils.CustomHostnameVerifier;
import com.obnebex.novoUtils.HttpsTrustManager;
import com.obnebex.novoUtils.SettingsMgmt;
import com.obnebex.novods.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Hikvision camera
 */
public class HikvisionCamera {
    static String LOG_TAG = "HikvisionCamera";
    /**
     * Created on the first instance() call and returned by every later call.
     */
    private static HikvisionCamera mHikvisionCamera;
    private String mUrl = "";
    private String mAccount = "";
    private String mPassword = "";
    /**
     * Consecutive IOException failures of the reader; any successful read sets it back to 0.
     */
    private int mErrorCount;
    /**
     * Kept in a field so stopHttpStream, running on another thread, can close it and unblock a
     * pending read.
     */
    private InputStream mInputStream;
    private boolean isStreamConnected = false;
    private Handler mHandler;
    /**
     * Counts are static, so the instance setters and the reset thread all write the same values.
     */
    private static int mEnterCount;
    private static int mExitCount;
    /**
     * Set by stopHttpStream and cleared when each new reader thread starts.
     */
    private boolean mIsStopStream = false;
    /**
     * Each reader keeps the value it saw when it was started; once stopHttpStream increments it,
     * that reader stops reading and skips the retry. Volatile so the reader threads see the
     * increment.
     */
    private volatile int mStreamGeneration;
    /**
     * The value -1 means no reset time is set; only setCameraSetting replaces it, with a
     * three-part time.
     */
    private static int mResetHour = -1;
    private static int mResetMinute = -1;
    private static int mResetSecond = -1;
    /**
     * Makes sure the error message is sent once per run of failures; the next successful read
     * clears it.
     */
    private boolean mIsStreamIoException;
    /**
     * Keeps a second reset-polling thread from being started.
     */
    private boolean mResetTimeThreadStarted;
    private String mOpenDoorTime = "";
    /**
     * Only stored and returned by the setter and getter below.
     */
    private int mInitCount;

    public static HikvisionCamera instance() {
        if (mHikvisionCamera == null) {
            mHikvisionCamera = new HikvisionCamera();
        }
        return mHikvisionCamera;
    }

    public void startResetTimeThread() {
        if (!mResetTimeThreadStarted) {
            new Thread() {
                public void run() {
                    mResetTimeThreadStarted = true;
                    // The value -1 marks the first pass, when there is no earlier check time to
                    // compare against.
                    long lastCheckMs = -1;
                    while (true) {
                        // Nothing is checked until all three reset fields are set.
                        if (mResetHour == -1 || mResetMinute == -1 || mResetSecond == -1) {
                            //do nothing
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            int second = calendar.get(Calendar.SECOND);
                            long nowMs = calendar.getTimeInMillis();
                            // resetTime becomes the latest reset moment at or before now. Example:
                            // with now at 08:00:00 and the reset at 23:00:00, today's 23:00 is
                            // still ahead, so yesterday's 23:00 is used.
                            Calendar resetTime = (Calendar) calendar.clone();
                            resetTime.set(Calendar.HOUR_OF_DAY, mResetHour);
                            resetTime.set(Calendar.MINUTE, mResetMinute);
                            resetTime.set(Calendar.SECOND, mResetSecond);
                            resetTime.set(Calendar.MILLISECOND, 0);
                            if (resetTime.getTimeInMillis() > nowMs) {
                                resetTime.add(Calendar.DAY_OF_MONTH, -1);
                            }
                            // On the first pass the reset fires only on an exact second match.
                            // After that it fires when the reset moment falls in (lastCheck, now],
                            // so a late or skipped second still fires it once. Example: lastCheck
                            // 22:59:59.5, now 23:00:00.7 and reset 23:00:00.0 give due; on the
                            // next pass lastCheck is past the reset, so it does not fire again.
                            boolean due = lastCheckMs < 0
                                    ? (hour == mResetHour && minute == mResetMinute && second == mResetSecond)
                                    : (lastCheckMs < resetTime.getTimeInMillis() && resetTime.getTimeInMillis() <= nowMs);
                            lastCheckMs = nowMs;
                            if (due) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String str = sdf.format(calendar.getTime());
                                String countStr = "reset count of Hikvision at time:" + str;
                                Log.i(LOG_TAG, countStr);
                                // The counts are zeroed before updateCount so the handler receives
                                // 0.
                                mEnterCount = 0;
                                mExitCount = 0;
                                MainActivity.instance().saveLog("LOG_EVENT", "", "", countStr, "OK");
                                updateCount();
                                // Stopping first bumps the generation, so the old reader exits,
                                // and the new call captures the new value.
                                stopHttpStream();
                                getStreamData(mUrl, mAccount, mPassword);
                            }
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }.start();
        }
    }

    public boolean getIsStreamConnected() {
        return isStreamConnected;
    }

    public void getStreamData(final String myUrl, final String account, final String password) {
        // Captured on the calling thread before the thread starts, so a stopHttpStream issued
        // after this call also ends the new reader.
        final int generation = mStreamGeneration;
        new Thread() {
            @Override
            public void run() {
                // Cleared so an earlier stop does not end this reader; later stops are still
                // detected through the generation.
                mIsStopStream = false;
                Log.i(LOG_TAG, "getStreamData start");
                String url = myUrl + "/ISAPI/Event/notification/alertStream";
                URL realurl;
                try {
                    realurl = new URL(url);
                    Log.i(LOG_TAG, "getStreamData 1");
                    if (url.startsWith("http://")) {
                        HttpURLConnection connx = (HttpURLConnection) realurl.openConnection();
                        Log.i(LOG_TAG, "getStreamData 2 ");
                        connx.setUseCaches(true);
                        connx.setRequestMethod("GET");
                        connx.setRequestProperty("Accept-Charset", "UTF-8");
                        connx.setRequestProperty("Accept", "*/*");
                        Log.i(LOG_TAG, "getStreamData 3 ");
                        Log.i(LOG_TAG, "getStreamData 3 connection.getResponseCode():" + connx.getResponseCode());
                        // The first, unauthenticated request is expected to get a 401 digest
                        // challenge; any other code, 200 included, is reported as a stream error.
                        if (connx.getResponseCode() == 401) {
                            // Reads the challenge from the first response; a challenge that cannot
                            // be parsed ends in the ChallengeParseException catch below.
                            DigestAuthentication auth = DigestAuthentication.fromResponse(connx);
                            connx.disconnect();
                            auth.username(account).password(password);
                            // Ends the thread without a message to the handler when the challenge
                            // cannot be answered.
                            if (!auth.canRespond()) {
                                // Cannot respond to the challenge
                                return;
                            }
                            // Open a new, authenticated connection
                            HttpURLConnection connx2 = (HttpURLConnection) realurl.openConnection();
                            // With a 20 s read timeout, a camera that stays silent for 20 s makes
                            // read throw an IOException, which leads to the retry path below.
                            connx2.setConnectTimeout(20 * 1000);
                            connx2.setReadTimeout(20 * 1000);
                            connx2.setUseCaches(false);
                            connx2.setRequestMethod("GET");
                            connx2.setRequestProperty("Accept-Charset", "UTF-8");
                            connx2.setRequestProperty("Authorization", auth.getAuthorizationForRequest("GET", connx2.getURL().getPath()));
                            int code = -1;
                            code = connx2.getResponseCode();
                            Log.i(LOG_TAG, "getStreamData code:" + code);
                            if (code == HttpURLConnection.HTTP_OK) {
                                // Stored in the field so stopHttpStream can close it.
                                mInputStream = connx2.getInputStream();
                                // Pushes the current counts as soon as the stream is open.
                                updateCount();
                                int dataBufferSize = 2048;
                                byte[] data = new byte[dataBufferSize]; // Buffer
                                StringBuilder pending = new StringBuilder();
                                while (true) {
                                    int readLen = mInputStream.read(data);
                                    // The loop ends at end of stream, after a stop, or when a
                                    // newer generation exists; none of these paths reconnects,
                                    // because only an IOException retries.
                                    if (readLen == -1 || mIsStopStream || generation != mStreamGeneration) {
                                        break;
                                    } else {
                                        // A successful read clears the failure tracking and marks
                                        // the stream connected.
                                        mIsStreamIoException = false;
                                        mErrorCount = 0;
                                        isStreamConnected = true;
                                    }
                                    String line = new String(data, 0, readLen);
                                    Log.i(LOG_TAG, "getStreamData line:" + line);
                                    if (line != null) {
                                        // pending collects text across reads because one alert can
                                        // span several 2048-byte chunks; parseEvents removes what
                                        // it has used.
                                        pending.append(line);
                                        parseEvents(pending);
                                    }
                                }
                                Log.i(LOG_TAG, "getStreamData while loop end");
                                // Normal shutdown of the stream after the loop ends.
                                mInputStream.close();
                                connx2.disconnect();
                                isStreamConnected = false;
                                Log.i(LOG_TAG, "getStreamData close");
                            } else {
                                showStreamError();
                            }
                        } else {
                            showStreamError();
                        }
                    } else if (url.startsWith("https://")) {
                        // Same flow as the http branch; the first request uses the socket factory
                        // from trustAllHosts and CustomHostnameVerifier.
                        HttpsURLConnection connx = (HttpsURLConnection) realurl.openConnection();
                        connx.setSSLSocketFactory(trustAllHosts().getSocketFactory());
                        connx.setHostnameVerifier(new CustomHostnameVerifier());
                        Log.i(LOG_TAG, "getStreamData 2 https");
                        connx.setUseCaches(true);
                        connx.setRequestMethod("GET");
                        connx.setRequestProperty("Accept-Charset", "UTF-8");
                        connx.setRequestProperty("Accept", "*/*");
                        Log.i(LOG_TAG, "getStreamData 3 https");
                        Log.i(LOG_TAG, "getStreamData 3 connection.getResponseCode():" + connx.getResponseCode());
                        if (connx.getResponseCode() == 401) {
                            DigestAuthentication auth = DigestAuthentication.fromResponse(connx);
                            connx.disconnect();
                            auth.username(account).password(password);
                            if (!auth.canRespond()) {
                                // Cannot respond to the challenge
                                return;
                            }
                            // Open a new, authenticated connection
                            HttpsURLConnection connx2 = (HttpsURLConnection) realurl.openConnection();
                            // The authenticated connection is set up through
                            // HttpsTrustManager.allowAllSSL instead of trustAllHosts.
                            HttpsTrustManager.allowAllSSL(connx2);
                            connx2.setConnectTimeout(20 * 1000);
                            connx2.setReadTimeout(20 * 1000);
                            connx2.setDoInput(true);
                            connx2.setUseCaches(false);
                            connx2.setRequestMethod("GET");
                            connx2.setRequestProperty("Accept-Charset", "UTF-8");
                            connx2.setRequestProperty("Authorization", auth.getAuthorizationForRequest("GET", connx2.getURL().getPath()));
                            int code = -1;
                            code = connx2.getResponseCode();
                            Log.i(LOG_TAG, "getStreamData https?code:" + code);
                            if (code == HttpURLConnection.HTTP_OK) {
                                mInputStream = connx2.getInputStream();
                                updateCount();
                                int dataBufferSize = 2048;
                                byte[] data = new byte[dataBufferSize]; // Buffer
                                StringBuilder pending = new StringBuilder();
                                while (true) {
                                    int readLen = mInputStream.read(data);
                                    if (readLen == -1 || mIsStopStream || generation != mStreamGeneration) {
                                        break;
                                    } else {
                                        mIsStreamIoException = false;
                                        mErrorCount = 0;
                                    }
                                    String line = new String(data, 0, readLen);
                                    Log.i(LOG_TAG, "getStreamData line:" + line);
                                    isStreamConnected = true;
                                    if (line != null) {
                                        pending.append(line);
                                        parseEvents(pending);
                                    }
                                }
                                Log.i(LOG_TAG, "getStreamData https while loop end");
                                mInputStream.close();
                                connx2.disconnect();
                                isStreamConnected = false;
                                Log.i(LOG_TAG, "getStreamData https close");
                            } else {
                                showStreamError();
                            }
                        } else {
                            showStreamError();
                        }
                    }
                } catch (MalformedURLException e) {
                    // These three failures end the reader with no retry and no handler message.
                    Log.e(LOG_TAG, "getStreamData MalformedURLException");
                    isStreamConnected = false;
                    e.printStackTrace();
                } catch (ChallengeParseException e) {
                    Log.e(LOG_TAG, "getStreamData ChallengeParseException");
                    isStreamConnected = false;
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    Log.e(LOG_TAG, "getStreamData ProtocolException");
                    isStreamConnected = false;
                    e.printStackTrace();
                } catch (IOException e) {
                    // This path also covers read timeouts and the close done by stopHttpStream; a
                    // stopped or superseded reader simply ends here.
                    Log.e(LOG_TAG, "getStreamData IOException");
                    e.printStackTrace();
                    isStreamConnected = false;
                    if (!mIsStopStream && generation == mStreamGeneration) {
                        mErrorCount++;
                        // Example: the 11th consecutive failure sends the error once; later
                        // failures send nothing more until a read succeeds.
                        if (mErrorCount > 10 && !mIsStreamIoException) {
                            showStreamError();
                            mIsStreamIoException = true;
                        }
                        try {
                            if (mInputStream != null) {
                                mInputStream.close();
                            }
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                        // Starts a new reader thread at once with the same arguments, and this
                        // thread then ends.
                        getStreamData(myUrl, account, password);
                    }
                }
            }
        }.start();
    }

    /** Marks the stream not connected and has the handler show the camera error. */
    private void showStreamError() {
        isStreamConnected = false;
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = 3;
            msg.arg1 = 1;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Builds an SSL context that accepts any server certificate.
     */
    public static SSLContext trustAllHosts() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[]{};
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException, IllegalArgumentException {
            }
        }};
        // Install the all-trusting trust manager
        try {
            // Returns null when the TLS context cannot be created or set up; the exception is only
            // printed.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            return sc;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Parses each whole alert in pending and leaves the part of one still to come. */
    private void parseEvents(StringBuilder pending) {
        int end;
        // Each pass takes the first closing tag and the last opening tag before it, so any text in
        // front of an alert is skipped, and deletes everything up to the closing tag. Example:
        // "junk<EventNotificationAlert>A</EventNotificationAlert><EventNo" yields the alert, and
        // "<EventNo" stays for the next read.
        while ((end = pending.indexOf("</EventNotificationAlert>")) != -1) {
            int next = end + "</EventNotificationAlert>".length();
            int start = pending.lastIndexOf("<EventNotificationAlert", end);
            // With no opening tag before the closing tag, the event is empty and the text is
            // dropped.
            String event = start == -1 ? "" : pending.substring(start, next);
            pending.delete(0, next);
            // Only realTime statistics alerts are parsed; all other alerts are discarded.
            if (event.contains("<statisticalMethods>realTime</statisticalMethods>")) {
                // Every such alert is written to the same file on external storage, replacing the
                // last one, and then parsed from that file.
                String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                File file = new File(externalPath + "/HikvisionRealTime.xml");
                SettingsMgmt.getInstance().writeToFile(file, event);
                parseRealTime(file);
            }
        }
    }

    /**
     * Takes the first dateTime, enter and exit elements. enter and exit replace the static counts
     * as absolute values, not as increments, and the result is then logged and pushed.
     */
    private void parseRealTime(File file) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Refuse DTDs so the camera data cannot pull in external entities
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Fallback for parsers that do not support the feature.
            factory.setExpandEntityReferences(false);
        }
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
            Document document = builder.parse(file);
            Element root = document.getDocumentElement();
            NodeList dateTimeNodes = root.getElementsByTagName("dateTime");
            NodeList enterNodes = root.getElementsByTagName("enter");
            NodeList exitNodes = root.getElementsByTagName("exit");
            Node n1 = dateTimeNodes.item(0);
            Node n2 = enterNodes.item(0);
            Node n3 = exitNodes.item(0);
            // A missing element gives a null node and a NullPointerException, and non-numeric text
            // gives a NumberFormatException; both are caught below. If only exit fails to parse,
            // enter has already been updated.
            String timeStr = n1.getFirstChild().getNodeValue();
            String enterStr = n2.getFirstChild().getNodeValue();
            String exitStr = n3.getFirstChild().getNodeValue();
            mEnterCount = Integer.parseInt(enterStr);
            mExitCount = Integer.parseInt(exitStr);
            String log = "Hikvision" + " Camera RealTime time:" + timeStr + " enter:" + enterStr + " exit:" + exitStr;
            Log.i(LOG_TAG, log);
            MainActivity.instance().saveLog("LOG_EVENT", "", "", log, "OK");
            updateCount();
        } catch (ParserConfigurationException e) {
            Log.e(LOG_TAG, "parseRealTime ParserConfigurationException");
            e.printStackTrace();
        } catch (SAXException e) {
            Log.e(LOG_TAG, "parseRealTime SAXException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, "parseRealTime IOException");
            e.printStackTrace();
        } catch (NullPointerException | NumberFormatException e) {
            Log.e(LOG_TAG, "parseRealTime invalid event data");
            e.printStackTrace();
        }
    }

    public void setEnterCount(int enterCount) {
        HikvisionCamera.mEnterCount = enterCount;
    }

    public void setExitCount(int exitCount) {
        HikvisionCamera.mExitCount = exitCount;
    }

    public int getEnterCount() {
        return mEnterCount;
    }

    public int getExitCount() {
        return mExitCount;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Only stores values: a running reader keeps the URL and credentials it was started with until
     * getStreamData is called again. openDoorTime is read as H:M:S, so "23:00:00" gives 23, 0 and
     * 0. Any other number of parts leaves the reset time unchanged, and non-numeric parts throw
     * NumberFormatException to the caller.
     */
    public void setCameraSetting(String openDoorTime, String url, String account, String password) {
        Log.i(LOG_TAG, "setCameraSetting openDoorTime:" + openDoorTime + " url:" + url + " account:" + account + " password:***");
        mUrl = url;
        mAccount = account;
        mPassword = password;
        if (openDoorTime != null && openDoorTime.contains(":")) {
            mOpenDoorTime = openDoorTime;
            String[] s = openDoorTime.split(":");
            if (s != null && s.length == 3) {
                mResetHour = Integer.parseInt(s[0]);
                mResetMinute = Integer.parseInt(s[1]);
                mResetSecond = Integer.parseInt(s[2]);
            }
        }
    }

    /**
     * arg1 carries the occupancy: for example, 12 enter and 5 exit send 7. It can be called from
     * any thread because it only posts to the Handler.
     */
    public void updateCount() {
        Log.i(LOG_TAG, "updateCount mHandler:" + mHandler
                + " mEnterCount:" + mEnterCount + " mExitCount:" + mExitCount);
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = mEnterCount - mExitCount;
            mHandler.sendMessage(msg);
        }
    }

    public String getOpenDoorTime() {
        return mOpenDoorTime;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getPassword() {
        return mPassword;
    }

    public void stopHttpStream() {
        // Incremented before the close, so a reader woken by the close sees the newer generation
        // and skips the retry. mIsStopStream stays true until the next reader thread clears it.
        mStreamGeneration++;
        mIsStopStream = true;
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setInitCount(int initCount) {
        this.mInitCount = initCount;
    }

    public int getInitCount() {
        return mInitCount;
    }
}
