/* Stand-in for the Radaee PDF SDK (proprietary, native libraries; the project modified it): no renderer is available; a document stream over a file. */
package com.radaee.util;

import com.radaee.pdf.Document;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PDFFileStream implements Document.PDFStream {
	private RandomAccessFile m_file;

	public boolean open(String path) {
		close();
		try {
			m_file = new RandomAccessFile(path, "r");
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void close() {
		if (m_file == null)
			return;
		try {
			m_file.close();
		} catch (IOException e) {
			// nothing left to release
		}
		m_file = null;
	}

	@Override
	public void seek(int pos) {
		try {
			if (m_file != null)
				m_file.seek(pos);
		} catch (IOException e) {
			// the next read reports the failure
		}
	}

	@Override
	public int read(byte[] buf) {
		try {
			return m_file == null ? -1 : m_file.read(buf);
		} catch (IOException e) {
			return -1;
		}
	}
}
