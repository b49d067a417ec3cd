/*
 * Wraps one Apache Commons Net FTPClient for downloading files. ftpConnect creates and connects
 * the client, ftpChangeDirectory and ftpDownload then use it, and ftpDisconnect or forceStop close
 * it. Each method after ftpConnect works on the client that call stored. Errors are logged and
 * reported as false rather than thrown. ftpDownload streams a remote file into a local file
 * through a counting stream that tallies write calls.
 */
package com.obnebex.novods.overlaymessage;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;

public class MyFtpClient_OM 
{
	private static final String TAG = "MyFtpClient_OM";
	/**
	 * Created fresh by each ftpConnect; null until the first call.
	 */
	private FTPClient  m_ftpClient = null;
	/**
	 * Number of write calls in the current download; reset by ftpDownload.
	 */
	private int			m_downloadCount = 0;
	
	public boolean ftpConnect(String host, String username, String password, int port)
	{
        try 
        {
            //Create an FTPClient instance
        	m_ftpClient = new FTPClient();
        	m_ftpClient.setControlEncoding("UTF-8");
        	// Both timeouts are in milliseconds, so each is 10 seconds.
        	m_ftpClient.setConnectTimeout(10000);	//<== Waiting there 10 seconds for connecting
        	m_ftpClient.setDataTimeout(10000);
        	
        	m_ftpClient.setBufferSize(4 * 1024 * 1024);	//<== 4MB of buffer size
    	    FTPClientConfig config = new FTPClientConfig(FTPClientConfig.SYST_UNIX);
    	    m_ftpClient.configure(config);
		    
            //Connect to the FTP Server by using the host and port number
    	    m_ftpClient.connect(host, port);

            //Now check the reply code, if positive means connection success
    	    int reply = m_ftpClient.getReplyCode();

            // Positive completion means a 2xx reply from the server after connecting.
            if (FTPReply.isPositiveCompletion(reply)) 
            {
                //Login using your username & password
                boolean isLoggedIn = m_ftpClient.login(username, password);
                
                /*
                 * Set File Transfer Mode
                 */
                m_ftpClient.setFileType(FTP.BINARY_FILE_TYPE);	//<== Default type is ASCII_FILE_TYPE.
                
                // Binary type and passive mode are set even when login failed; the method still
                // returns the login result.
                m_ftpClient.enterLocalPassiveMode();
                return isLoggedIn;
            }
            else 
            {
            	return false;
            }
        } 
        catch (Exception e) 
        {
            //Unable to connect with the FTP Server
            Log.d(TAG, "Error: could not connect to host " + host );
	        return false;
        }
	}

	public boolean isConnected()
	{
		if (m_ftpClient != null)
			return m_ftpClient.isConnected();
		else
			return false;
	}

	public void forceStop()
	{
		if (m_ftpClient != null)
		{
			try 
			{
				// Closes the connection without sending logout and swallows any error.
				m_ftpClient.disconnect();
			}
			catch (Exception e)	{}
		}
	}	
	
	public boolean ftpDisconnect()
    {
		try 
		{
			// Logout is sent first; if it throws, disconnect is skipped and false is returned.
			m_ftpClient.logout();
		    m_ftpClient.disconnect();
		    return true;
		} 
		catch (Exception e) 
		{
			Log.d(TAG, "Error occurred while disconnecting from ftp server.");
		    return false;
		}
    }
	
	public boolean ftpChangeDirectory(String directory_path) 
	{
		try 
		{
			return m_ftpClient.changeWorkingDirectory(directory_path);
		} 
		catch (Exception e) 
		{
			Log.d(TAG, "Error: could not change directory to " + directory_path);
		}
		
		return false;
	}
	
	public boolean ftpDownload(String srcFilePath, String desFilePath, long fileSize, String fileMD5)
	{
		final long 	fileSize2 = fileSize;
		final String sizeText = readableByteCount(fileSize);
		
		m_downloadCount = 0;
		
		boolean status = false;
	    try
		{
	           OutputStream outputStream = null;
	           
	           // false opens the file in overwrite mode, so an existing file is replaced from the
	           // start.
	           outputStream = new FileOutputStream(desFilePath, false);		// Open in OVERWRITE mode(default)

	           //progress display
	           CountingOutputStream cos = new CountingOutputStream(outputStream) 
	           {
	                @Override
	                protected void beforeWrite(int n) 
	                {
	                    // CountingOutputStream calls beforeWrite before each write; the super call
	                    // keeps the byte count behind getByteCount current.
	                    super.beforeWrite(n);
	                    
                        //progress display
	                    if (fileSize2 > 32 * 1024)	// Display progress if file_size > 32K.
	                    {
	                    	String progressText = String.valueOf(((long)(getByteCount() / (float) fileSize2 * 100))) + "% (" + readableByteCount(getByteCount()) +  "/" + sizeText + ")";
	                    }
	                    m_downloadCount++;
	                }
	            };
	            
	            //To retrieve file use the remote server file name, local file name and include the path 
	            try
	            {
	                // retrieveFile returns false when the server reports failure; an exception
	                // instead leaves status false and is logged below.
	                status = m_ftpClient.retrieveFile(srcFilePath, cos);
	            }
	            finally
	            {
	                // Closed even when retrieveFile throws.
	                outputStream.close();
	            }
		} 
		catch (Exception e) 
		{
			Log.d(TAG, "download failed: " + e);
		}
		
		return status;
	 }
	
	@SuppressLint("DefaultLocale")
	private static String readableByteCount(long bytes) 
	{
	    int unit = 1024;
	    if (bytes < unit) return bytes + " B";
	    // The exponent picks the unit: 5,242,880 bytes gives a log ratio of about 2.23, so exp is
	    // 2, the prefix is M and the result is 5.0 MB.
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = "" + ("KMGTPE").charAt(exp-1);
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
