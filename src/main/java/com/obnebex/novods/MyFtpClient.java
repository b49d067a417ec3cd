package com.obnebex.novods;

import com.obnebex.novods.overlaymessage.MyFtpClient_OM;

/**
 * The FTP client of the remote text sources: MyFtpClient_OM with the download call the widgets
 * make.
 */
public class MyFtpClient extends MyFtpClient_OM {

	/** Downloads srcFilePath of the current directory to desFilePath; a3, a6 and a7 are not used. */
	public boolean ftpDownload(String srcFilePath, String desFilePath, boolean a3, long fileSize, String fileMD5, boolean a6, String a7) {
		return ftpDownload(srcFilePath, desFilePath, fileSize, fileMD5);
	}
}
