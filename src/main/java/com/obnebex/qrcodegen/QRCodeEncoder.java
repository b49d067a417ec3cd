package com.obnebex.qrcodegen;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a text as a square barcode bitmap (black modules on white) with ZXing. Only the text type
 * is used ("TEXT_TYPE", no bundle). withMargin keeps the white quiet zone around the code.
 */
public class QRCodeEncoder {

	private final String m_contents;
	private final BarcodeFormat m_format;
	private final int m_dimension;
	private final boolean m_withMargin;

	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension, boolean withMargin) {
		m_contents = data;
		m_format = BarcodeFormat.valueOf(format);
		m_dimension = dimension;
		m_withMargin = withMargin;
	}

	/** Returns null when there is no text to encode. */
	public Bitmap encodeAsBitmap() throws WriterException {
		if (m_contents == null || m_contents.length() == 0)
			return null;
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, m_withMargin ? 4 : 0);
		BitMatrix matrix = new MultiFormatWriter().encode(m_contents, m_format, m_dimension, m_dimension, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
