package com.obnebex.novods;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * run executes on m_thread, which wraps this object. The loop holds one screenshot in m_fileBytes
 * and sends it once per configured interval.
 */
public class ScreenShotSenderThread extends Thread {
    private static final String LOG_TAG = "ScreenShotSenderThread";
    /**
     * JPEGs larger than 512,000 bytes are recompressed at lower quality.
     */
    public static int MAX_SCREENSHOT_SIZE = 512*1000;
    public static int quality_ratio = 90;
    /**
     * The sequence runs from 1 to 126 (0x7E), then wraps back to 1, so it is never 0.
     */
    private byte m_seqNum = 1; // each file transmission Seq is incremented

    private final int ACK_LENGTH = 2; // each acknowledgement package length
    private final int HEADER_LENGTH = 6; // each file header package length
    private final int BUFF_SIZE = 2 * 1024 * 1024;

    private static final byte CMD_SEND_PAYLOAD = 0x01; // command for sending a
    // payload package to
    // server
    private byte[] buf_2_bytes = new byte[2];
    private byte[] buf_6_bytes = new byte[6];
    private byte m_buff[] = new byte[BUFF_SIZE]; // payload buffer
    private Thread m_thread = null;

    private volatile boolean m_isDataConnected = false;
    private final Object m_datathread_sync_object = new Object();
    private final Object m_file_sync_object = new Object();
    private String m_serverIP = "";
    private Socket m_socket = null;
    private OutputStream m_outStream = null; // output stream from Android to
    // server
    private InputStream m_inStream = null; // input stream from server to

    // Android

    private boolean m_run_flag;

    private byte[] m_fileBytes = null;

    private Handler m_handler = null;

    ScreenShotSenderThread() {
        m_run_flag = false;
        // Start this wrapper through startThread.
        m_thread = new Thread(this);
    }

    // start the thread
    public void startThread() {
        Log.e(LOG_TAG, " startThread() ");
        m_thread.start();
    }

    // enable m_run_flag and notify DataTask thread
    public void startRun(String serverIP) {
        Log.i("LOG_TAG", "###startRun m_run_flag:" + m_run_flag);
        // Calls are ignored while already running, so a new server IP takes effect only after
        // stopRun.
        if(m_run_flag)
            return;

        m_run_flag = true;
        m_serverIP = serverIP;

        synchronized (m_datathread_sync_object) {
            m_datathread_sync_object.notify();
        }
    }

    /**
     * The notify wakes the send loop's timed wait so it exits without waiting out the interval.
     */
    public void stopRun() {
        Log.e(LOG_TAG, "m_run_flag false 1 ");
        m_run_flag = false;
        closeDataConnection();
        synchronized (m_file_sync_object ) {
            m_file_sync_object.notify();
        }
    }

    public void stopThread() {
    }

    public boolean setBitmapForDisplay(Bitmap bmp) {
        Log.i(LOG_TAG, "setBitmapForDisplay bmp:" + bmp);
        if (bmp == null)
            return false;

        Log.i(LOG_TAG, "setBitmapForDisplay m_run_flag:" + m_run_flag);

        if (m_run_flag == false) {
            Log.i(LOG_TAG, "setBitmapForDisplay return false");
            return false;
        }
        Log.i(LOG_TAG, "setBitmapForDisplay does not return false");
        try {
            // Landscape and square images are halved. Portrait images taller than 1280 are divided
            // by 3, e.g. 1080x1920 becomes 360x640, while 1920x1080 becomes 960x540.
            int compression_ratio = 2;
            if(bmp.getWidth() < bmp.getHeight())
            {
                if(bmp.getHeight() > 1280)
                {
                    compression_ratio = 3;
                }
            }
            Bitmap temp_bmp = Bitmap.createScaledBitmap(bmp,
                    bmp.getWidth() / compression_ratio,
                    bmp.getHeight() / compression_ratio, false);

            // Quality restarts at 90 on every call and steps down 80, 70 ... 10. If it reaches 0,
            // this returns false and keeps the previous m_fileBytes.
            quality_ratio = 90;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            temp_bmp.compress(Bitmap.CompressFormat.JPEG, quality_ratio, stream);
            byte[] byte_array = stream.toByteArray();

            // lower the JPEG quality until the image fits the size limit
            while(byte_array.length>MAX_SCREENSHOT_SIZE)
            {
                stream.flush();
                stream.reset();
                quality_ratio -= 10;

                if(quality_ratio<=0)
                    return false;
                else
                    temp_bmp.compress(Bitmap.CompressFormat.JPEG, quality_ratio, stream);
                byte_array = stream.toByteArray();
            }

            m_fileBytes = byte_array;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(LOG_TAG, "setBitmapForDisplay return false2");
            return false;
        }

        Log.i(LOG_TAG, "setBitmapForDisplay return true");
        return true;
    }

    // TCP connect to server
    // if successful, initialize the in/out Streams
    private boolean openDataConnection() {

        if (m_socket != null)
            closeDataConnection();

        try {
            InetAddress serverAddr = InetAddress.getByName(m_serverIP);
            // The server always listens on port 20114.
            m_socket = new Socket(serverAddr, 20114);
            if (m_socket != null) {
                m_outStream = m_socket.getOutputStream();
                m_inStream = m_socket.getInputStream();
                m_isDataConnected = true;
            }
            Log.i(LOG_TAG, "connect to server: " + m_serverIP + ":"
                    + 20114);
        } catch (UnknownHostException e) {
            Log.e(LOG_TAG, "UnknownHostException: "
                    + "failed to connect to server." + m_serverIP);
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException: " + "failed to connect to server."
                    + m_serverIP);
        }
        // The Socket constructor either connects or throws, so a null socket here means the
        // connection failed.
        if (m_socket == null) {
            Log.i(LOG_TAG, "openDataConnection return false");
            return false;
        } else {
            Log.i(LOG_TAG, "openDataConnection return true");
            return true;
        }
    }

    /**
     * Each field is set to null after closing. An IOException skips the remaining closes and
     * leaves m_isDataConnected unchanged.
     */
    private void closeDataConnection() {
        try {
            if (m_outStream != null) {
                m_outStream.close();
                m_outStream = null;
            }
            if (m_inStream != null) {
                m_inStream.close();
                m_inStream = null;
            }

            if (m_socket != null) {
                m_socket.close();
                m_socket = null;
            }
            m_isDataConnected = false;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Control_CHNL: exception -- "
                    + "failed to close server connection.");
            e.printStackTrace();
        }
    }

    // write Header to server
    private boolean writeHeader(byte mCMD_, byte seNum, long filesize) {

        buf_6_bytes[0] = mCMD_;// CMD: decide the function in the server
        buf_6_bytes[1] = seNum; // SeqNum
        buf_6_bytes[2] = (byte) ((filesize >> 24) & 0xff); // int is 4 bytes,
        // send 4 times
        // in byte
        buf_6_bytes[3] = (byte) ((filesize >> 16) & 0xff);
        buf_6_bytes[4] = (byte) ((filesize >> 8) & 0xff);
        buf_6_bytes[5] = (byte) ((filesize >> 0) & 0xff);

        try {
            m_outStream.write(buf_6_bytes, 0, HEADER_LENGTH);
            m_outStream.flush();
        } catch (IOException e) {
            Log.e(LOG_TAG, "CommTask: exception -- failed to writeHeader.");
            return false;
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "writeHeader->NullPointerException.");
            return false;
        }
        return true;
    }

    // write payload to server
    private boolean writePayload(byte[] buff, int size) {
        try {
            m_outStream.write(buff, 0, size);
            m_outStream.flush();
            Log.i(LOG_TAG, "send screenshot to pc success , ip: " + m_serverIP);
        } catch (IOException e) {
            Log.e(LOG_TAG, "CommTask: exception -- failed to writeHeader.");
            return false;
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "writePayload->NullPointerException.");
            return false;
        }
        return true;
    }

    /**
     * The ack is 2 bytes and only the second is checked against the sequence number. A short read
     * counts as failure.
     */
    private boolean readAck(int seq_number) {
        try {
            if (m_inStream.read(buf_2_bytes, 0, ACK_LENGTH) == ACK_LENGTH
                    && buf_2_bytes[1] == seq_number) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "CommTask: exception -- failed to receive Ack.");
            return false;
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "readAck->NullPointerException.");
            return false;
        }
    }

    // Data Thread:
    // (1) Waits for m_run_flag to be true
    // (2) Open connection with the server;
    // (3) Send the screenshot to the server and notify the handler
    public void run() {
        while (true) {
            // enters a wait state until m_run_flag is true
            if (m_run_flag == false) {
                synchronized (m_datathread_sync_object) {
                    try {
                        Log.i(LOG_TAG, "DataTask ready");
                        m_datathread_sync_object.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(LOG_TAG, "openDataConnection1");
                // Two connection attempts are made. If both fail, the run stops and the loop goes
                // back to waiting for startRun.
                if (openDataConnection() == false) {
                    Log.i(LOG_TAG,
                            "Failed to connect to server, try one more time");
                    closeDataConnection();

                    Log.i(LOG_TAG, "openDataConnection2");
                    if (openDataConnection() == false) {
                        stopRun();
                        continue;
                    }
                }
            }

            while (true)
            {
                Log.i(LOG_TAG, "after openDataConnection1 m_run_flag:"
                        + m_run_flag);

                if (m_run_flag== false) {
                    stopRun();
                    break;
                }

                synchronized (m_file_sync_object) {
                    try {
                        // The wait lasts getScreenshotDuration seconds, and stopRun ends it early.
                        // A duration of 0 waits until notified.
                        m_file_sync_object.wait(MainActivity.instance()
                                .getScreenshotDuration() * 1000);
                        Log.i(LOG_TAG, "after m_file_sync_object wait m_run_flag:"
                                + m_run_flag);

                        if (m_run_flag== false) {
                            stopRun();
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                int retry_count = 0;
                // for each file, loop until max retry reached
                while (m_run_flag) { // only when the m_run_flag turned to
                    // false, will the while loop stop
                    if (retry_count > 0 && retry_count < 10) { // try 10 times if connection not
                        // established
                        Log.i(LOG_TAG, "openDataConnection3");
                        if (openDataConnection() == false) {
                            Log.i(LOG_TAG, "Retry to connect to server failed");
                            closeDataConnection();
                            retry_count++;
                            continue;
                        }
                    } else if (retry_count >= 3) { // retries exhausted, stop retry
                        stopRun();
                        break;
                    }

                    // communicate with PC, get response and return
                    try {

                        // send file
                        if (m_fileBytes != null) {
                            m_buff = m_fileBytes;
                            int sizeRead = m_fileBytes.length;

                            if (writeHeader(CMD_SEND_PAYLOAD, m_seqNum, sizeRead) == false) {
                                Log.e("ScreenShotSenderThread",
                                        "DataThread: writeHeader() failed  retry_count="
                                                + retry_count);
                                // retry
                                closeDataConnection();
                                retry_count++;
                                continue;
                            } else if (writePayload(m_buff, sizeRead) == false) {
                                Log.e("ScreenShotSenderThread",
                                        "DataThread: writePayload() failed retry_count="
                                                + retry_count);
                                // The log is saved on its own thread, so the retry loop does not
                                // wait for it.
                                new Thread() {
                                    public void run() {

                                        MainActivity.instance().saveLog("LOG_ERROR", "", "", "Failed to send screenshot to "
                                                + m_serverIP, "ERROR");

                                    }
                                }.start();
                                // retry
                                closeDataConnection();
                                retry_count++;
                                continue;
                            } else if (readAck(m_seqNum) == false) {
                                Log.e(LOG_TAG,
                                        "DataThread: readAck() failed");
                                // retry
                                closeDataConnection();
                                retry_count++;
                                continue;
                            }
                        }

                        // The sequence advances only after an ack. m_fileBytes is kept, so the
                        // same image is sent again next cycle unless it is replaced.
                        m_seqNum++;
                        if (m_seqNum > 0x7E) {
                            m_seqNum = 1;
                        }

                        Log.i(LOG_TAG, "#############m_handler:" + m_handler);
                        if (m_handler != null) {
                            Message message = new Message();
                            message.what = STATUS_CODE.SUCCESS;
                            m_handler.sendMessage(message);
                        }

                        break;
                    } catch (Exception e) {
                        // Any other exception ends the run.
                        Log.e("ScreenShotSenderThread", "DataThread: handler(): "
                                + e.getMessage());
                        stopRun();
                        closeDataConnection();
                        break;
                    }
                }
            }

        }
    }

    public boolean isRunning() {
        return m_run_flag;
    }

    public boolean isDataConnected() {
        return m_isDataConnected;
    }

    public void setHandler(Handler handler){
        m_handler = handler;
    }
}
