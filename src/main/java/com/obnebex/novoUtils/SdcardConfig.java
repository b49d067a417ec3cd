/*
 * Reads settings from a configuration XML file as a SAX handler and offers two file helpers.
 * presess_sdcard_configuration parses the file with this object as content handler. startElement,
 * characters and endElement share m_currentElement and m_currentValue to collect each element's
 * text, and endElement stores the trimmed text in the field named by the tag, which the getters
 * return. copyFile copies a file, and readResetPasswordFile reads a file whole and passes it to
 * EncodeDecodeAES.
 */
package com.obnebex.novoUtils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SdcardConfig extends DefaultHandler {
	/**
	 * Each setting keeps its initial value unless the parsed file has the matching element; if an
	 * element repeats, its last value wins.
	 */
	private String m_wifi_ssid = "";
	private String m_wifi_password = "";
	private String m_logo_file_name = "";
	private String m_settings_password = "";
	private String m_screen_password = "";
	private String m_wifi_connection_retry_time = "";
	
    //check for the start of an element
    volatile boolean m_currentElement = false;
    //to check the value associated with the tages
    private String m_currentValue = "";

    /**
     * Returns true whether or not the file was found or parsed, since errors are only printed.
     * Callers can only tell that nothing loaded from the getters still returning their initial
     * values.
     */
    public boolean presess_sdcard_configuration( File file ) {
        FileInputStream fi = null;
        try {
              if (null != file && file.exists()) {
                  Log.i("XML",   "file name=" + file );
              } else {
                  Log.e("XML", "file  NOT FOUND  file=" + file );
              }

              // The file is opened even when the check above failed, so a missing file ends in a
              // FileNotFoundException that is caught and printed.
              fi = new FileInputStream( file );
        	
              InputSource is = new InputSource( fi );

              SAXParserFactory parserFactory = SAXParserFactory.newInstance();
              SAXParser parser = parserFactory.newSAXParser();
              XMLReader reader = parser.getXMLReader();
              reader.setContentHandler(this);
              reader.parse(is);
              fi.close();
        } catch (final FileNotFoundException e) {
              e.printStackTrace();
        } 
        catch (final Exception e) {
              e.printStackTrace();
        }
        finally {
              IOUtils.closeQuietly(fi);
        }
        return(true);
  }
  
	public String getWifiSSID() {
		return m_wifi_ssid;
	}
	public String getWiFiPassword() {
		return m_wifi_password;
	}
	public String getWifiRetryTime() {
		return m_wifi_connection_retry_time;
	}
	public String getLogoFile() {
		return m_logo_file_name;
	}
    public String getSettingPassword() {
		return m_settings_password;
	}
	public String getScreenPassword() {
		return m_screen_password;
	}
  
    //**************************************************************
    //Event Handlers
    public void startElement(String uri, String localName, String qName, Attributes att) throws SAXException {
        //on start element calls this method
        //set flag for the start of an element
        this.m_currentElement = true;
    }
    
    public void endElement(String uri, String localName, String qName) throws SAXException {
        //on end element calls this method
        //set flag for the end of an element
        this.m_currentElement = false;
        // Tag names match case-insensitively, so <WIFI-SSID> also fills the SSID. Unknown tags
        // fall through and only clear the buffer.
        if(qName.equalsIgnoreCase("wifi-ssid")) {
            Log.i("XML", "m_wifi_ssid=" + this.m_currentValue.trim());
            m_wifi_ssid = this.m_currentValue.trim();
        }
        else if(qName.equalsIgnoreCase("wifi-password")) {
        	// Password values are kept out of the log, unlike the other settings.
        	Log.i("XML", "m_wifi_password read");
            m_wifi_password = this.m_currentValue.trim();
        }
        else if(qName.equalsIgnoreCase("wifi-retry-duration")) {
        	Log.i("XML", "m_wifi_connection_retry_time=" + this.m_currentValue.trim());
            m_wifi_connection_retry_time = this.m_currentValue.trim();
        }
        else if(qName.equalsIgnoreCase("logo-file-name")) {
        	Log.i("XML", "m_logo_file_name=" + this.m_currentValue.trim());
            m_logo_file_name = this.m_currentValue.trim();
        }
        else if(qName.equalsIgnoreCase("settings-password")) {
        	Log.i("XML", "m_settings_password read");
            m_settings_password = this.m_currentValue.trim();
        }
        else if(qName.equalsIgnoreCase("screen-password")) {
        	Log.i("XML", "m_screen_password read");
            m_screen_password = this.m_currentValue.trim();
        }
        //initialize the value holder
        this.m_currentValue = "";
    }
   
    /**
     * SAX may deliver one element's text in several chunks, so the chunks are appended. The flag
     * keeps whitespace between a closing and an opening tag out of the buffer; for example,
     * <wifi-ssid> home </wifi-ssid> collects " home ", which is stored as "home".
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        //get the values
        if(this.m_currentElement) {
            this.m_currentValue = this.m_currentValue + new String(ch, start, length);
        }
    }
    
    /**
     * The source path joins folder and name with no separator, so privacy_file_folder must end in
     * one. The destination is created if absent and overwritten otherwise; failures are logged and
     * both streams are closed in finally.
     */
    public void copyFile(String privacy_file_folder, String privacy_file_name, String destPath) {
        InputStream source = null;
        OutputStream dest = null;
		try {
			  File dst = new File(destPath);  
			  if(!dst.exists()){  
			      dst.createNewFile();  
			  }
			  source = new FileInputStream(privacy_file_folder + privacy_file_name);
			  dest = new FileOutputStream(dst);  
			    
			  // Copies in 1 MiB chunks, writing exactly the len bytes that each read returned.
			  byte[] buffer = new byte[1024 * 1024];  
			  int len;  
			  while ((len = source.read(buffer)) != -1) {  
			      dest.write(buffer, 0, len);  
			  }  
			  // 关闭流  
			  source.close();  
			  dest.flush();  
			  dest.close();
		} catch (FileNotFoundException e) {
			Log.e("tag",e.getMessage());
		} catch (Exception e){  
		    Log.e("tag",e.getMessage());  
		} finally {
			IOUtils.closeQuietly(source);
			IOUtils.closeQuietly(dest);
		}
    }
    
    // Reads the reset password file and decrypts it into byteArrForResetPassword
    public int readResetPasswordFile(final File aes_file, byte[] byteArrForResetPassword) {
    	// Stays -1 if the file cannot be opened or read, or if decryption throws. Otherwise it
    	// holds whatever decrypt_for_reset_password returns.
    	int res_decrypt = -1;
        FileInputStream inputStreamResetPassword = null;
        try {
            if (null != aes_file && aes_file.exists()) {
                Log.i("SdcardConfig",   "file name=" + aes_file + "   fileLeng=" + aes_file.length() );
            } else {
                Log.e("SdcardConfig", "file  NOT FOUND  file=" + aes_file );
            }
            inputStreamResetPassword = new FileInputStream(aes_file);
            // The whole file is loaded into memory, and its full length is passed along with it.
            byte[] byteArrFile_reset_password = IOUtils.toByteArray(inputStreamResetPassword);
            Log.i("SdcardConfig", "byteArrForResetPassword.length=" + byteArrFile_reset_password.length);
	           
            EncodeDecodeAES encodeDecodeAES = new EncodeDecodeAES();
            res_decrypt = encodeDecodeAES.decrypt_for_reset_password( byteArrFile_reset_password, byteArrFile_reset_password.length, byteArrForResetPassword );
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Closing here rather than in a finally block still covers both the success path and the
        // caught-exception paths.
        if (null != inputStreamResetPassword) {
            try {
                inputStreamResetPassword.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res_decrypt;
    }
}
