package com.obnebex.novoUtils;

import java.io.File;

/**
 * Checks a downloaded file against the MD5 the server gave for it.
 */
public class CalculateMD5Checksum {

	/** True when the file's MD5 equals md5 (hex, any case). */
	public static boolean checkMD5(String md5, File file) {
		if (md5 == null || file == null)
			return false;
		String sum = new MD5().md5sum(file.getAbsolutePath());
		return sum != null && sum.equalsIgnoreCase(md5.trim());
	}
}
