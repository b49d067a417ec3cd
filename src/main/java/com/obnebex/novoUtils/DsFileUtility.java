/*
 * Static file helpers: recursive delete, folder size as a byte count or a readable string, and zip
 * extraction into a directory.
 */
package com.obnebex.novoUtils;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.net.io.Util;

public class DsFileUtility {

	/**
	 * Deletes depth-first and stops at the first child that cannot be deleted. Returns true only
	 * if dir itself was removed, and also works on a plain file.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Uses base 1024 with one decimal. Example: 1536 bytes gives exp 1 and "1.5 KB". Sizes below
	 * 1024 give "512 Bytes" style output, and a missing path gives "0" with no unit.
	 */
	@SuppressLint("DefaultLocale")
	public static String dirSize(String path) {
		File dir = new File(path);
		long size = 0;
		if (dir.exists()) {
			size = getFolderSize(dir);
		} else {
			return "0";
		}

		if (size < 1024) {
			return size + " Bytes";
		}
		int unit = 1024;
		double m_size = (double) size;
		int exp = (int) (Math.log(m_size) / Math.log(unit));
		String temp =  (("" + "KMGTPE".charAt(exp-1))) + "";
		return String.format("%.1f %sB", m_size / Math.pow(unit, exp), temp);
	}

	/**
	 * Sums file lengths recursively, leaving out any file whose name contains index.xml. A missing
	 * path gives 0.
	 */
	public static long getFolderSize(File dir) {
		if (dir.exists()) {
			long result = 0;
			File[] fileList = dir.listFiles();
			for(int i = 0; i < fileList.length; i++) {
				// Recursive call if it's a directory
				if(fileList[i].isDirectory()) {
					result += getFolderSize(fileList[i]);
				} else {
					String fileName = fileList[i].getName();
					if (!fileName.contains("index.xml"))
						result += fileList[i].length();
				}
			}
			return result; // return the file size
		}
		return 0;
	}

	/**
	 * Extracts every entry under location, creating parent directories as needed. Entries whose
	 * canonical path falls outside location, such as names containing ../, are skipped. A copy
	 * error is printed and leaves a partial file, while open and close errors propagate as
	 * IOException; the archive is closed in every case.
	 */
	public static void unzip(File zipFile, File location) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
		String locationPath = location.getCanonicalPath() + File.separator;
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			File file = new File(location, entry.getName());
			// Skip entries that would be written outside the target directory
			if (!file.getCanonicalPath().startsWith(locationPath)) {
				continue;
			}
			if (entry.isDirectory()) {
				file.mkdirs();
			}
			else {
				file.getParentFile().mkdirs();
				InputStream in = new BufferedInputStream(zip.getInputStream(entry));
				try {
					OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
					try {
						Util.copyStream(in, out);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}
		}
		} finally {
			zip.close();
		}
	}
}
