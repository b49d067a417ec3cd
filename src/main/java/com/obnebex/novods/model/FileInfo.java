package com.obnebex.novods.model;

/**
 * A file that a playlist section needs: its name in the playlist folder and its size in bytes.
 */
public class FileInfo {
	public String Name;
	public long Size;
}
