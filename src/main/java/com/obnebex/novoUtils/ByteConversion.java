package com.obnebex.novoUtils;

/**
 * Reads the numbers of the LAN packet headers, which are in network byte order (big-endian).
 */
public class ByteConversion {

	/** The int in b[0..3], most significant byte first. */
	public static int convert_bytes_into_int(byte[] b) {
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}
}
