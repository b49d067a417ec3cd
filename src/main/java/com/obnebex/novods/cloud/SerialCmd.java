/*
 * Keeps one process-wide serial connection. initialSerialCMD picks a device path from the
 * requested type and the device model, opens the port, stores its settings and starts a background
 * reader that forwards received text to DS_Client's responseSerialConsole with "UPDATE".
 * sendCommand writes plain text or space-separated hex bytes to the same port, so initialSerialCMD
 * must succeed first, because only it sets the output stream. getSerialPortStatus reports the
 * stored settings, or defaults plus a one-shot error message, and closeSerialPort stops the reader
 * and closes the port.
 */
package com.obnebex.novods.cloud;

import android.content.Context;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.obnebex.novods.DS_Client;
import com.obnebex.novods.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class SerialCmd {
    private static final String TAG = "SerialCmd";

    private static SerialCmd s_instance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static SerialCmd getInstance() {
        if (s_instance == null) {
            s_instance = new SerialCmd();
        }
        return s_instance;
    }

    private Thread m_serialport_thread = null;

    /**
     * These streams are set only after a successful open in initialSerialCMD; the reader thread
     * uses the input stream and sendCommand uses the output stream.
     */
    private InputStream s_inputStream;
    private OutputStream s_outputStream;
    public SerialPort mSerialPort = null;

    public int baudRate;
    public int dataBits;
    public int stopBits;
    public String parity;
    public String flowControl;

    /**
     * sp_msg holds "SERIALPORT_ERROR" after a failed open, and clMsg records whether that message
     * has already been returned by a status query.
     */
    public String sp_msg = "";
    public boolean clMsg = false;

    /**
     * With the port closed, it returns fixed defaults (9600, 8, None, 1, None); for example, after
     * a failed open the first query returns "SERIALPORT_ERROR" and sets clMsg, and the next query
     * clears sp_msg and returns "".
     */
    public JSONObject getSerialPortStatus() throws Exception {
        JSONObject ret = new JSONObject();
        if (mSerialPort != null) {
            ret.put("sp_status", "on");
            ret.put("baudRate", this.baudRate);
            ret.put("dataBits", this.dataBits);
            ret.put("parity", this.parity);
            ret.put("stopBits", this.stopBits);
            ret.put("flowControl", this.flowControl);
            ret.put("sp_msg", "");
        } else {
            ret.put("sp_status", "off");
            ret.put("baudRate", 9600);
            ret.put("dataBits", 8);
            ret.put("parity", "None");
            ret.put("stopBits", 1);
            ret.put("flowControl", "None");

            // The error message is reported once, then cleared on the next query
            if (clMsg) {
                sp_msg = "";
                ret.put("sp_msg", sp_msg);
            } else {
                ret.put("sp_msg", sp_msg);
                clMsg = true;
            }
        }

        return ret;
    }

    public void closeSerialPort() {
        if (m_serialport_thread != null && m_serialport_thread.isAlive()) {
            // Interrupting wakes the reader if it is sleeping, which makes it return, before the
            // port underneath it is closed.
            m_serialport_thread.interrupt();
        }

        if (mSerialPort != null) {
            mSerialPort.close();
            // Nulling the port makes getSerialPortStatus report "off" afterwards.
            mSerialPort = null;
        }
    }

    /**
     * A null type chooses by model, "usb" always uses ttyUSB0, and any other value picks a board
     * path by model.
     */
    public void initialSerialCMD(String type, int baudRate, int dataBits, String parity, int stopBits, String flowControl) {
        sp_msg = "";
        if (m_serialport_thread != null && m_serialport_thread.isAlive()) {
            // Stops any earlier reader so that only the thread started below reads the port.
            m_serialport_thread.interrupt();
        }

        try {
            String curType;
            String devPath;
            if (type == null) {
                if (android.os.Build.MODEL.equals(MainActivity.MODEL_ND_K1000)) {
                    curType = "board";
                    devPath = "/dev/ttyXRM1";
                } else {
                    curType = "usb";
                    devPath = "/dev/ttyUSB0";
                }
            } else {
                if (type.equals("usb")) {
                    curType = "usb";
                    devPath = "/dev/ttyUSB0";
                } else {
                    if (android.os.Build.MODEL.equals(MainActivity.MODEL_ND_K1000)) {
                        curType = "board";
                        devPath = "/dev/ttyXRM1";
                    } else if (android.os.Build.MODEL.equals(MainActivity.MODEL_X900) || android.os.Build.MODEL.equals(MainActivity.MODEL_X900)) {
                        curType = "board";
                        devPath = "/dev/ttyS4";
                    } else {
                        curType = "board";
                        devPath = "/dev/ttyS2";
                    }
                }
            }

            Log.d(TAG, "type " + curType);
            Log.d(TAG, "baudRate " + baudRate);
            Log.d(TAG, "dataBits " + dataBits);
            Log.d(TAG, "parity " + parity);
            Log.d(TAG, "stopBits " + stopBits);
            Log.d(TAG, "flowControl " + flowControl);
            // A "serial_device" path saved in preferences takes precedence over the chosen
            // devPath, whatever the type was.
            File device = new File(MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE).getString("serial_device", devPath));
            // Any previously opened port is closed before the device is reopened with the new
            // settings.
            if (mSerialPort != null) {
                mSerialPort.close();
                mSerialPort = null;
            }
            mSerialPort = new SerialPort(device, baudRate, 0,
                    dataBits, stopBits, parity, flowControl);
            if (mSerialPort != null) {
                this.sp_msg = "";
                this.s_inputStream = this.mSerialPort.getInputStream();
                this.s_outputStream = this.mSerialPort.getOutputStream();

                // The settings are stored only after the port opened, so status queries report
                // what was actually applied.
                this.baudRate = baudRate;
                this.dataBits = dataBits;
                this.stopBits = stopBits;
                this.parity = parity;
                this.flowControl = flowControl;

                start_serialport_thread();

            } else {
                this.clMsg = false;
                this.sp_msg = "SERIALPORT_ERROR";
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.clMsg = false;
            this.sp_msg = "SERIALPORT_ERROR";
            this.mSerialPort = null;
        }
    }

    /**
     * Other content_type values write nothing, and any exception, such as a bad hex token or a
     * port that was never opened, is printed and swallowed.
     */
    public void sendCommand(String command, String content_type) {
        try {
            if (content_type.equals("STRING")) {
                char[] cc = new char[command.length()];
                for (int i = 0; i < command.length(); i++) {
                    cc[i] = command.charAt(i);
                }

                String _command = new String(cc);
                // getBytes uses the platform default charset to encode the text.
                s_outputStream.write(_command.getBytes());
            } else if (content_type.equals("HEX")) {
                // Tokens must be separated by single spaces; for example, "1A FF" decodes to 26
                // and 255, and the casts make the bytes 0x1A and 0xFF.
                String[] command_arr = command.split(" ");
                if (command_arr != null && command_arr.length > 0) {
                    byte[] command_byte = new byte[command_arr.length];
                    // _command is built only for logging and is never written.
                    String _command = "";
                    for (int i = 0; i < command_arr.length; i++) {
                        int hex_int = Integer.decode("0x" + command_arr[i]);
                        command_byte[i] = (byte) hex_int;

                        Log.i(TAG, "hex_int:" + hex_int);
                        char cc = (char) hex_int;
                        Log.i(TAG, "cc:" + cc);
                        _command += cc;
                    }

                    Log.i(TAG, "write hex string:" + _command);
                    // All bytes are written in one call after the loop, so one bad token stops the
                    // whole command before any byte is sent.
                    s_outputStream.write(command_byte);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void start_serialport_thread() {
        // Each pass reads up to 64 bytes, decodes them with the default charset, forwards them,
        // and then waits five seconds.
        m_serialport_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls the port and forwards received data until the thread is interrupted
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        byte[] buffer = new byte[64];
                        if (s_inputStream == null) {
                            // The reader ends if no input stream has been set.
                            return;
                        }
                        int size = s_inputStream.read(buffer);
                        if (size > 0) {
                            String response = new String(buffer, 0, size);
                            DS_Client.getInstance().responseSerialConsole(response, "UPDATE");
                        }

                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        m_serialport_thread.start();
    }
}
