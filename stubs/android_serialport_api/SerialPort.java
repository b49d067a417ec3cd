/* Stand-in for android_serialport_api.SerialPort (vendor JNI library, no artifact): a device; the named device node, file or FIFO is opened for reading and writing, and the line settings are not applied. */
package android_serialport_api;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
	private static final String LOG_TAG = "SerialPort";
	private final RandomAccessFile m_file;
	private final FileInputStream m_inputStream;
	private final FileOutputStream m_outputStream;

	/**
	 * Opening read-write does not wait for a FIFO's other end. Throws SecurityException when the
	 * device may not be read and written, IOException when it cannot be opened.
	 */
	public SerialPort(File device, int baudrate, int flags, int dataBits, int stopBits, String parity, String flowControl) throws SecurityException, IOException {
		if (!device.canRead() || !device.canWrite())
			throw new SecurityException("No read/write access to " + device);
		m_file = new RandomAccessFile(device, "rw");
		m_inputStream = new FileInputStream(m_file.getFD());
		m_outputStream = new FileOutputStream(m_file.getFD());
		Log.i(LOG_TAG, "opened " + device + " baud:" + baudrate + " data:" + dataBits + " stop:" + stopBits + " parity:" + parity + " flow:" + flowControl);
	}

	public InputStream getInputStream() {
		return m_inputStream;
	}

	public OutputStream getOutputStream() {
		return m_outputStream;
	}

	public void close() {
		try {
			m_file.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "close: " + e.getMessage());
		}
	}
}
