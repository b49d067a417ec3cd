/*
 * Command codes (UPLOAD 0, DOWNLOAD 1, STATUS 4, CANCEL 6) and state codes (BUSY 2, AVAILABLE 3,
 * PROGRESS 5).
 */
package com.obnebex.novods;

final class FS_CMD
{
	public static final int UPLOAD = 0;
	public static final int DOWNLOAD = UPLOAD + 1;
	public static final int STATUS = UPLOAD + 4;
	public static final int CANCEL = UPLOAD + 6;

	public static final int BUSY = 2;
	public static final int AVAILABLE = BUSY + 1;
	public static final int PROGRESS = BUSY + 3;
}
