/* Stand-in for the Radaee PDF SDK (proprietary, native libraries; the project modified it): no renderer is available; a document only reads its page count from the file. */
package com.radaee.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public class Document {
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");
	private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
	private static final Pattern STREAM = Pattern.compile("(?<!end)stream\\r?\\n");
	private volatile int m_pageCount = 0;

	public interface PDFStream {
		void seek(int pos);

		int read(byte[] buf);
	}

	/**
	 * Reads the whole stream. Returns 0, or -3 when it is not a PDF. The page count is the number
	 * of page objects, in the file and in its Flate-compressed object streams; without any, the
	 * largest /Count (that of the root Pages node).
	 */
	public int OpenStream(PDFStream stream, String password) {
		m_pageCount = 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		stream.seek(0);
		int n;
		while ((n = stream.read(buf)) > 0)
			bytes.write(buf, 0, n);
		String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
		if (!text.startsWith("%PDF"))
			return -3;
		byte[] data = bytes.toByteArray();
		StringBuilder all = new StringBuilder(text);
		Matcher m = STREAM.matcher(text);
		while (m.find()) {
			// Only object streams can hold page objects; images and page contents are left alone.
			int objStart = Math.max(0, text.lastIndexOf(" obj", m.start()));
			if (text.substring(objStart, m.start()).contains("/ObjStm"))
				all.append(inflate(data, m.end()));
		}
		int pages = 0;
		int maxCount = 0;
		for (Matcher p = PAGE.matcher(all); p.find(); )
			pages++;
		for (Matcher c = COUNT.matcher(all); c.find(); )
			maxCount = Math.max(maxCount, Integer.parseInt(c.group(1)));
		m_pageCount = pages > 0 ? pages : maxCount;
		return 0;
	}

	/** The inflated text of a Flate stream starting at offset, or "" for any other data. */
	private static String inflate(byte[] data, int offset) {
		Inflater inflater = new Inflater();
		inflater.setInput(data, offset, data.length - offset);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					break;
				out.write(buf, 0, n);
			}
		} catch (java.util.zip.DataFormatException e) {
			return "";
		} finally {
			inflater.end();
		}
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	public int GetPageCount() {
		return m_pageCount;
	}

	public void Close() {
		m_pageCount = 0;
	}
}
