/*
 * Static helpers in three groups: converting between a hex digit, its four-bit binary form and a
 * "cec" string; mapping a display mode name to a resolution string; and blocking HTTPS GET
 * requests. Each HTTPS helper opens its own connection with 12-second connect and read timeouts
 * and treats only status 200 as success. Each closes its streams and disconnects in finally, so
 * this happens on every return path. getLengthFromUrl and copyURLToFile also sleep 500 ms before
 * returning, even on failure. Because the requests block, callers must run them off the main
 * thread.
 */
package com.obnebex.novoUtils;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class Utils 
{
	private static final String TAG = "Utils";
	public static final boolean DEBUG = false;
	public static final String blankFb0File = "/sys/class/graphics/fb0/blank";
	
	// screen resolution and the axis for the mbox ui.
	private static final String mDisplayAxis480 = " 720 480 ";
    private static final String mDisplayAxis576 = " 720 576 ";
    private static final String mDisplayAxis720 = " 1280 720 ";
    private static final String mDisplayAxis1080 = " 1920 1080 ";
	
	/**
	 * Only the last character is converted, and it must be a lowercase hex digit. For "cec5", "5"
	 * is index 5, giving "101", which is padded to "0101". An uppercase or non-hex last character
	 * gives index -1, which becomes a 32-character string of ones with no padding. An empty input
	 * throws.
	 */
	public static String getBinaryString(String intstr) {
		String hexString = "0123456789abcdef";
        String s = intstr.substring(intstr.length() - 1, intstr.length());
		int val = hexString.indexOf(s);
		String binary = Integer.toBinaryString(val);

		if (binary.length() < 4)
			for (int i = binary.length(); i < 4; i++)
				binary = "0" + binary;
		return binary;
	}

	/**
	 * The result always has four slots. For "0101" the result is [0,1,0,1]. A shorter input leaves
	 * the trailing slots 0, and a longer input throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getBinaryArray(String binary) {
		int result[] = new int[4];
		for (int i = 0; i < binary.length(); i++) {
			result[i] = Integer.parseInt(String.valueOf(binary.charAt(i)));
		}
		return result;
	}

	/**
	 * Reverses getBinaryArray by reading the array as a binary number, most significant digit
	 * first.
	 */
	public static String arrayToString(final int[] input) {
		System.out.println();
		int cecConfig = 0;
		for (int i = 0; i < input.length; i++) {
			// Compound assignment truncates the double from Math.pow back to int. For [0,1,0,1]
			// the sum is 0*8 + 1*4 + 0*2 + 1*1 = 5.
			cecConfig += input[i]
					* Math.pow(2, (input.length - 1 - i));
		}
		Log.d(TAG, "in arrayToString cecConfig is:" + cecConfig);

		String hexString = "0123456789abcdef";
		// The sum indexes the hex digits, so 5 gives "cec5". A sum above 15, possible with more
		// than four entries or entries above 1, throws here.
		String cecStr = "cec" + hexString.charAt(cecConfig);
		Log.d(TAG, "in arrayToString cecConfig is:" + cecStr);

		return cecStr;
	}
	
	public static String getDisplayAxisByMode(String mode) {
        // Checks the substrings in this order and returns the first match. For example, "720p"
        // gives " 1280 720 ". Any mode containing none of "1080", "720" or "576" falls through to
        // the 480 axis. A null mode throws.
        if (mode.indexOf("1080") >= 0)
            return mDisplayAxis1080;
        else if (mode.indexOf("720") >= 0)
            return mDisplayAxis720;
        else if (mode.indexOf("576") >= 0)
            return mDisplayAxis576;
        else
            return mDisplayAxis480;
    }
	
    public static String getSdPath(Context context)
    {
        String sd_path = "";

        return sd_path;
    }

    public static String getUsbPath(Context context)        
    {
        String usb_path = "";

        return usb_path;
    }
	
    /**
     *返回get方式请求向服务器请求，并返回字符串
     */
    public static
    String getStringFromUrl(URL url)
    {
        HttpsURLConnection httpConn = null;
        BufferedReader bReader = null;

        try
        {
            Log.i(TAG, "[getStringFromUrl] url = " + url);
            // A URL that is not https yields a different connection class. The cast then throws,
            // and the catch below turns that into null.
            httpConn = (HttpsURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setConnectTimeout(12000);
            httpConn.setReadTimeout(12000);
            
            int respCode = httpConn.getResponseCode();
            Log.i(TAG, "[getStringFromUrl] respCode = " + respCode);
            Log.i(TAG, "[getStringFromUrl] respMsg = " + httpConn.getResponseMessage());
            if (respCode != 200) 
            {
            	return null;
            }
            
            bReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));

            String str = null;
            StringBuilder strBuilder = new StringBuilder();
            while ((str = bReader.readLine()) != null) 
            {
                // readLine strips line terminators, so a multi-line body comes back as one string
                // with its lines joined directly.
                strBuilder.append(str);
            }

            return strBuilder.toString();
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
            return null;
        }
        finally
        {
        	try
        	{
        		if(bReader != null)
        		{
        			bReader.close();
        		}
        	} 
        	catch (Exception ex) 
            {
            	ex.printStackTrace();
            }

        	if (httpConn != null)
            {
        		httpConn.disconnect();
            }
        }
    }
    
    /**
     *返回get方式请求向服务器请求，并返回得到的内容长度
     */
    public static
    Pair<Integer, Long> getLengthFromUrl(URL url)
    {
        HttpsURLConnection httpConn = null;
        // Remains -1 if no status is received, so the returned pair tells a failed connection
        // apart from a non-200 reply.
        int respCode = -1;
        InputStream inStream = null;
        ByteArrayOutputStream arrayBuffOutStream = null;
        
        try
        {
            Log.i(TAG, "[getLengthFromUrl] url = " + url);
            httpConn = (HttpsURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setConnectTimeout(12000);
            httpConn.setReadTimeout(12000);
            
            respCode = httpConn.getResponseCode();
            Log.i(TAG, "[getLengthFromUrl] respCode = " + respCode);
            Log.i(TAG, "[getLengthFromUrl] respMsg = " + httpConn.getResponseMessage());
            if (respCode != 200) 
            {
            	return new Pair<Integer, Long>(respCode, Long.valueOf(-1));
            }
            
            byte[] buffer = new byte[4096];
            // Content-Length only sizes the initial buffer. The returned length is the count of
            // bytes actually read.
            int contentLen = httpConn.getContentLength();
            int bufLen = 4096;
            bufLen = contentLen > 0 ? contentLen : 4096;
            inStream = new BufferedInputStream(httpConn.getInputStream());
            arrayBuffOutStream = new ByteArrayOutputStream(bufLen);
            
            int length = -1;
            // The whole body is held in memory. For a 10000-byte body, the reads return 4096, 4096
            // and 1808 bytes, and the result is (200, 10000).
            while((length = inStream.read(buffer)) != -1)
            {
            	arrayBuffOutStream.write(buffer, 0, length);
            }
            arrayBuffOutStream.flush();

            int totalLen = -1;
            totalLen = arrayBuffOutStream.toByteArray().length;
            Log.i(TAG, "[getLengthFromUrl] totalLen = " + totalLen);

            return new Pair<Integer, Long>(respCode, Long.valueOf(totalLen));
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
            return new Pair<Integer, Long>(respCode, Long.valueOf(-1));
        }
        finally
        {
        	try
        	{
        		if(arrayBuffOutStream != null)
        		{
        			arrayBuffOutStream.close();
        		}
        	} 
        	catch (Exception ex) 
            {
            	ex.printStackTrace();
            }
        	
        	try
        	{
        		if(inStream != null)
        		{
        			inStream.close();
        		}
        	} 
        	catch (Exception ex) 
            {
            	ex.printStackTrace();
            }

        	if (httpConn != null)
            {
                httpConn.disconnect();
            }
        	
        	// Runs on every exit, including non-200 replies and exceptions, so each call takes at
        	// least half a second.
        	SystemClock.sleep(500);
        }
    }
    
    /**
     *返回get方式请求向服务器请求,并下载到文件file中, 并返回状态码
     */
    public static 
    int copyURLToFile(URL url, File file) 
    {
        HttpsURLConnection httpConn = null;
        // Stays -1 until a status arrives; -1 is returned whenever the request or the download
        // fails, so -1 means no complete file was received.
        int respCode = -1;
        InputStream inStream = null;
        OutputStream outStream = null;
        
        try
        {
            Log.i(TAG, "[copyURLToFile] url = " + url);
            httpConn = (HttpsURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setConnectTimeout(12000);
            httpConn.setReadTimeout(12000);
            respCode = httpConn.getResponseCode();
            Log.i(TAG, "[copyURLToFile] respCode = " + respCode);
            Log.i(TAG, "[copyURLToFile] respMsg = " + httpConn.getResponseMessage());
            
            if (respCode != 200) 
            {
            	// Returns before the output stream is opened, so a non-200 reply neither creates
            	// nor truncates the file.
            	return respCode;
            }
            
            byte[] buffer = new byte[4096];
            httpConn.getContentLength();
            inStream = new BufferedInputStream(httpConn.getInputStream());
            // FileOutputStream creates the file or truncates an existing one before any bytes are
            // written.
            outStream = new FileOutputStream(file);
            
            int length = -1;
            while((length = inStream.read(buffer)) != -1)
            {
            	outStream.write(buffer, 0, length);
            }
            outStream.flush();

            return respCode;
        } 
        catch (Exception ex) 
        {
            // An exception after the status arrives returns -1, so 200 means the whole body was
            // written.
            ex.printStackTrace();
            return -1;
        }
        finally
        {
        	try
        	{
        		if(outStream != null)
        		{
        			outStream.close();
        		}
        	} 
        	catch (Exception ex) 
            {
            	ex.printStackTrace();
            }
        	
        	try
        	{
        		if(inStream != null)
        		{
        			inStream.close();
        		}
        	} 
        	catch (Exception ex) 
            {
            	ex.printStackTrace();
            }
        	if (httpConn != null)
            {
                httpConn.disconnect();
            }
        	
        	// Same unconditional 500 ms pause as getLengthFromUrl, applied after the streams and
        	// connection are released.
        	SystemClock.sleep(500);
        }
    }
}
