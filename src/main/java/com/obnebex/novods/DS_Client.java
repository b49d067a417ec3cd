/*
 * Keeps the device linked to a cloud server. It registers over HTTPS, then holds a WebSocket open
 * for commands while a polling thread fetches queued download jobs. The register thread retries
 * until a callback marks the device registered, then opens the socket. The socket's onOpen starts
 * a keep-alive thread and a data thread. Each polled job is stored in dataJSON, fetched by a
 * download thread, finished by m_uiHandler, and reported back; that report's reply frees the data
 * thread to poll again. Plain flag fields such as isRun, inRequest, stopDownloading and
 * m_processing_DATA carry state between these threads, the socket callback thread and the
 * handler's thread.
 */
package com.obnebex.novods;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import com.obnebex.novoUtils.CalculateMD5Checksum;
import com.obnebex.novoUtils.DsFileUtility;
import com.obnebex.novoUtils.SettingsMgmt;
import com.obnebex.novoUtils.SettingsRC;
import com.obnebex.novoUtils.Zip;
import com.obnebex.novods.cloud.SerialCmd;
import com.obnebex.novods.httpclient.AndroidHttpClient;
import com.obnebex.novods.httpclient.AsyncCallback;
import com.obnebex.novods.httpclient.HttpResponse;
import com.obnebex.novods.httpclient.ParameterMap;
import com.obnebex.novods.overlaymessage.BulletinPlayback;
import com.obnebex.novods.overlaymessage.OverlayMessageActivity;
import com.obnebex.novods.widget.counting_camera.CountingCamera;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Used as one shared instance through getInstance. Its fields are read and written by the worker
 * threads started below, the WebSocket callback thread and the thread that runs m_uiHandler.
 */
public class DS_Client {
	/**
	 * Tag used for every Log call in this class.
	 */
	private static String LOG_TAG = "NovoDSCloud";
	
	// Events definition
	private static final int PLAYLIST_DOWNLOADED_SUCCESS    = 10;
	/**
	 * Result codes the download thread posts to m_uiHandler, one group of success, fail, full and
	 * cancel per content type. The handler switches on them, so every value must stay distinct.
	 * The FULL codes are what the download thread posts when it catches any exception, not only
	 * when space runs out.
	 */
	private static final int PLAYLIST_DOWNLOADED_FAIL       = 11;
	private static final int PLAYLIST_DOWNLOADED_FULL       = 12;
	private static final int PLAYLIST_DOWNLOADED_CANCEL     = 43;	
	private static final int SCHEDULE_DOWNLOADED_SUCCESS    = 30;
	private static final int SCHEDULE_DOWNLOADED_FAIL       = 31;
	private static final int SCHEDULE_DOWNLOADED_FULL       = 32;
	private static final int SCHEDULE_DOWNLOADED_CANCEL     = 45;	
	private static final int HDMISCHEDULE_DOWNLOADED_SUCCESS= 40;
	private static final int HDMISCHEDULE_DOWNLOADED_FAIL   = 41;
	private static final int HDMISCHEDULE_DOWNLOADED_FULL   = 42;
	private static final int HDMISCHEDULE_DOWNLOADED_CANCEL = 46;	
	private static final int ANNOUNCEMENT_DOWNLOADED_SUCCESS= 20;
	private static final int ANNOUNCEMENT_DOWNLOADED_FAIL   = 21;
	private static final int ANNOUNCEMENT_DOWNLOADED_FULL   = 22;
	private static final int ANNOUNCEMENT_DOWNLOADED_CANCEL = 44;
	private static final int HOMESCREEN_DOWNLOAD_SUCCESS    = 47;
	private static final int HOMESCREEN_DOWNLOAD_FAIL       = 48;
	private static final int HOMESCREEN_DOWNLOAD_FULL       = 49;
	private static final int HOMESCREEN_DOWNLOAD_CANCEL     = 50;	
	
	/**
	 * Declared but never used by the code shown.
	 */
	private static final int ROTATE_SCREEN  = 33;
	
	/**
	 * Summary outcome of a per-type download loop. A file handler returning -10 maps to
	 * DOWNLOAD_CANCEL and any other negative value maps to DOWNLOAD_FAIL; the loop then stops at
	 * that file.
	 */
	private static final int DOWNLOAD_SUCCESS = 1;
	private static final int DOWNLOAD_FAIL    = 2;
	private static final int DOWNLOAD_CANCEL  = 3;	
	
	/**
	 * Values of the "status" field in a registration response body. DEVICE_CLEAN_SETTINGS and
	 * DEVICE_NEED_UPGRADE are read from HTTP 400 replies; the other three are read from HTTP 200
	 * replies.
	 */
	public static final int DEVICE_CLEAN_SETTINGS = 407;
	public static final int DEVICE_NEED_UPGRADE   = 410;
	public static final int REGISTRATION_SUCCESS  = 202;
	public static final int REGISTRATION_PENDING  = 203;
	public static final int MESSAGE_FROM_SERVER   = 210;
	
	/**
	 * Drives the register thread. While UNREGISTERED it keeps posting registrations; once a
	 * callback or NTStart sets REGISTERED, its next pass opens the socket and the thread ends.
	 */
	private static final int STATE_UNREGISTERED = 0;
	private static final int STATE_REGISTERED   = 1;
	
	/**
	 * Values of the job's "type" field. They choose the file handler, the result codes and the
	 * follow-up action taken after the server acknowledges the result.
	 */
	private static final int PLAYLIST_TYPE = 1;
	private static final int ANNOUNCEMENT_TYPE = 2;
	private static final int SCHEDULE_TYPE = 3;	
	private static final int HDMI_SCHEDULE_TYPE = 4;	
	private static final int HOMESCREEN_TYPE = 5;	
	/**
	 * Log type codes sent in the upload lists and read from downloadlog commands. SYSTEM_LOG
	 * selects the /Log folder; any other value selects the second log folder.
	 */
	private static final int NOVO_LOG = 2;
	private static final int SYSTEM_LOG = 1;
	
	/**
	 * Overlay size indexes from show commands and resume replies. setupOverlayMessageParameters
	 * maps each one to a shape and a screen fraction; for example DIMENSION_66R gives "Rectangle"
	 * with 0.66.
	 */
	private static final int DIMENSION_33S 		= 1;
	private static final int DIMENSION_33R 		= 2;
	private static final int DIMENSION_50S 		= 3;
	private static final int DIMENSION_50R 		= 4;
	private static final int DIMENSION_66S 		= 5;
	private static final int DIMENSION_66R 		= 6;
	private static final int DIMENSION_75S 		= 7;
	private static final int DIMENSION_75R 		= 8;
	private static final int DIMENSION_85S 		= 9;
	private static final int DIMENSION_85R 		= 10;
	private static final int DIMENSION_FULLSCREEN 	= 11;
	
	/**
	 * Created on first use by getInstance.
	 */
	private static DS_Client m_instance = null;
	/**
	 * True from onOpen until stopAllThread. The data, keep-alive and snapshot loops test it, and
	 * they stop once it is false.
	 */
	public  boolean isRun = false;
	/**
	 * The job currently in progress, as returned by /api/device/data. The download thread,
	 * m_uiHandler and report_DATA_result all read it. It must stay in place until
	 * report_DATA_result's reply arrives, and that rests on the data thread not polling while
	 * m_processing_DATA is true.
	 */
	private JSONObject dataJSON;
	
	// Worker threads, separate jobs
	private Thread m_snapshot_thread = null;
	/**
	 * Handles kept only so stopAllThread and onOpen can interrupt earlier threads. Each start
	 * method overwrites its handle with a new thread.
	 */
	private Thread m_register_thread = null;
	private Thread m_download_thread = null;
	private Thread m_data_thread    =  null;
	private Thread m_check_thread = null;
	private Thread m_log_thread = null;
	private Thread m_upload_thread = null;
	/**
	 * Current socket connection, replaced on every startWebSocket call and null before the first
	 * one. For that reason most send sites check it before sending.
	 */
	public DeviceWebSocketClient webClient;
	
	// Device states and tokens
	private int m_state = STATE_UNREGISTERED;
	/**
	 * Sent with every HTTP call and in the socket URL. At registration success, an empty value
	 * here shows the device had no token yet, and only then is the extra pre-download message
	 * posted.
	 */
	private String m_token = "";
	/**
	 * True from the moment a poll starts until its job is reported. The data thread skips polling
	 * while it is set. It is cleared on an empty queue, on HTTP or parse errors, on the report
	 * reply, or by stopAllThread.
	 */
	private boolean m_processing_DATA = false;
	private String m_device_name = "";
	/**
	 * Stops the register thread from posting a second registration while one is still waiting for
	 * its callback. Every callback path in register_device clears it again.
	 */
	private boolean inRequest = false;
	
	// Cloud settings
	private String m_server_address = "";
	/**
	 * Set together by isNewSettingServer; m_device_id is set by setDeviceData and replaced by
	 * registration replies.
	 */
	private String m_clientid = "";
	private String m_device_id = "";
	
	// data status
	private boolean m_snapshot = false;
	/**
	 * Set for the length of uploadLogData. The log thread checks it so a second upload is not
	 * started while one is running.
	 */
	private boolean isUploading = false;
	private String m_socket_address = "";
	/**
	 * Raised by the cancel command. Each download loop reads it once per buffer and then returns
	 * -10. report_DATA_result clears it before the next job starts.
	 */
	private boolean stopDownloading = false;
	
	//Pipeines
	MainActivity m_activity = MainActivity.instance();
	SettingsMgmt m_settingMgt = SettingsMgmt.getInstance();
	SerialCmd m_serail = SerialCmd.getInstance();
	
	/**
	 * Count of failed registration attempts. Above 4, the register loop waits 10 minutes between
	 * tries instead of 5 seconds. Any completed HTTP response, and any start(false), resets it to
	 * 0.
	 */
	int default_retry = 0;
	
	/**
	 * Creates the instance on first call. The field initialisers above run at that point, so
	 * MainActivity.instance() must already be available.
	 */
	public static DS_Client getInstance() {
		if (m_instance == null) {
			m_instance = new DS_Client();
		}
		return m_instance;
	}
	
	/**
	 * Stops all connection activity. isRun is cleared first so the polling loops can end. The
	 * socket is then closed with code 1000, which onClose treats as deliberate, so start is not
	 * called again. Every live worker is interrupted, and the serial port and job flags are reset.
	 */
	private void stopAllThread() throws Exception {
		Log.d(LOG_TAG, "Close All Thread");
		isRun = false;
		isUploading = false;
		if(webClient != null && webClient.isOpen()) {
			Log.d(LOG_TAG, "Close WebSocket due to set cloud server address");
			this.webClient.close(1000, "Close websocket");
		}
		if (this.m_snapshot_thread != null && this.m_snapshot_thread.isAlive())
			this.m_snapshot_thread.interrupt();
		if (this.m_data_thread != null && this.m_data_thread.isAlive())
			this.m_data_thread.interrupt();
		if (this.m_register_thread != null && this.m_register_thread.isAlive())
			this.m_register_thread.interrupt();
		if (this.m_download_thread != null && this.m_download_thread.isAlive())
			this.m_download_thread.interrupt();
		if (this.m_check_thread != null && this.m_check_thread.isAlive())
			this.m_check_thread.interrupt();
		if (this.m_log_thread != null && this.m_log_thread.isAlive())
			this.m_log_thread.interrupt();
		if (this.m_upload_thread != null && this.m_upload_thread.isAlive())
			this.m_upload_thread.interrupt();
		// Close Serialport Before Leaving
		m_serail.closeSerialPort();
		// Setting UNREGISTERED makes the next register thread register again. Without it, that
		// thread would reconnect directly with the old token.
		m_processing_DATA = false;
		m_state = STATE_UNREGISTERED;
		stopDownloading = false;
		
		
	}
	
	/**
	 * Seeds identity from stored settings before start. A null id becomes "", and the
	 * registration-pending branch uses that empty id to choose its message; name and token are
	 * stored as given.
	 */
	public void setDeviceData(String device_id, String device_name, String token) {
		this.m_device_id = ( device_id == null ) ? "" : device_id;
		this.m_device_name = device_name;
		this.m_token = token;
	}
	
	public boolean isNewSettingServer(String server_address, String clientid) {
		m_activity.showCloudStatus(true);
		
		if (!server_address.startsWith("https://")) {
			server_address = "https://" + server_address;
		}
		
		if (!this.m_clientid.equals(clientid) || !this.m_server_address.equals(server_address)) {
			this.m_clientid = clientid;
			this.m_server_address = server_address; 
			this.m_socket_address = this.m_server_address.replace("https:", "wss:");			
			return true;
		} else {
			return false;
		}	
	}
	
	/*
	 * start
	 * Description: called by User Interface to initial/restart cloudservice 
	 */
	public void start(boolean restart_thread){
		// Clean some records from Device Down system
		m_activity.requestToCleanDevice();
		
		// Also reached from onClose, onError and resetToUnRegisterState, so a dropped connection
		// runs this same full restart. The shown callers all pass false, which zeroes the retry
		// count so the 5-second retry applies again.
		try {
			if (restart_thread == false) {
				// Initial All Data before INIT
				this.default_retry = 0;
			}
			
			// Existing workers and the socket must be stopped before a new register thread starts.
			// Otherwise two register or data loops would share the same flags.
			stopAllThread();
			
			// The status bundle carries the connecting text, a show flag that mirrors
			// m_cloudservice_state, and type 1.
			Message msg = new Message();
			msg.what = 74;
			Bundle data = new Bundle();
			data.putString("text", m_activity.getResources().getString(R.string.cloud_connect_server, this.m_server_address));
			if (m_activity.m_cloudservice_state == true) {
				data.putBoolean("show", true);	
			} else {
				data.putBoolean("show", false);
			}
			data.putInt("type", 1);
			msg.setData(data);
			m_activity.getMainHandle().sendMessage(msg);
			
			// Start register Thread
			start_register_thread();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Same teardown as start but no register thread is started afterwards, so the device stays
	 * offline until start or NTStart runs. Two messages are then posted to the main handler; the
	 * second carries arg1 0.
	 */
	public void stop(){
		try {
			isRun = false;
			stopAllThread();
			
			// Stop RVA Project
    		Message msg = new Message();
			msg.what = 88;
			m_activity.getMainHandle().sendMessage(msg);			
			
			// Clear cloud status
			msg = new Message();
			msg.what = 79;
			msg.arg1 = 0;
			m_activity.getMainHandle().sendMessage(msg);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * start_register_thread
	 * Description: 	Retry every interval to Register Device,
	 * 					Until Register OK/Pending
	 */
	private void start_register_thread(){
		// 1 register device to get deviceid and token
		m_register_thread = new Thread(new Runnable() {			
			// Each pass posts one registration unless one is already waiting, then sleeps. Once a
			// callback sets REGISTERED, the next pass opens the socket and ends the thread.
			// NTStart sets REGISTERED before starting this thread, so in that case the first pass
			// connects straight away with the stored id and token.
			public void run() {
				try {
					while (true) {
						if (m_state == STATE_UNREGISTERED) {
							if (!inRequest) {
								register_device();
							}
							
							// Backoff: after more than four counted failures the wait grows from 5
							// seconds to 10 minutes. Only connection errors and thrown exceptions
							// add to the count.
							if (default_retry > 4) {
								Thread.sleep(10 * 60 * 1000);
							} else {
								Thread.sleep(5000);
							}
						} else if (m_state == STATE_REGISTERED) {
							startWebSocket();
							break;
						}
					}
				} catch (Exception e) {
					// The interrupt from stopAllThread, or any error thrown by register_device,
					// lands here and ends this thread. Only the next start or NTStart creates a
					// new one.
					default_retry++;
				}
			}
		});
		this.m_register_thread.start();
	}
	
	/**
	 * Finishes each download job on the looper of the thread that built this instance. It moves or
	 * discards temp folders and then reports the result with the job id. The report's reply is
	 * what lets the data thread poll again.
	 */
	@SuppressLint("HandlerLeak")
	private Handler m_uiHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    			case PLAYLIST_DOWNLOADED_SUCCESS: {
    				try {
    					// Paths come from the server-supplied name. The live folder is
    					// <root>/<name>/ and the download went into the sibling "@_@<name>"
    					// folder. Both must resolve inside the content root; a name such as "../x"
    					// puts the live folder outside it, so it is rejected here and reported as
    					// a failure.
    					String playlist = dataJSON.getString("name");
						String playlist_folder = Environment.getExternalStorageDirectory() + "/NovoDS/"+ playlist + "/";
						File pFolder = new File(playlist_folder);
						File playlistRoot = new File(Environment.getExternalStorageDirectory() + "/NovoDS");
						File tempFolder = new File(Environment.getExternalStorageDirectory() + "/NovoDS/@_@"+ playlist + "/");
						if (!isInsideFolder(playlistRoot, pFolder) || !isInsideFolder(playlistRoot, tempFolder)) {
							throw new Exception("Invalid playlist name " + playlist);
						}
						
						// Existing playlist: plain files that exist only in the old folder are
						// copied into the new download first, so they survive the swap. Then the
						// old folder is deleted and the temp folder is renamed in its place.
						if (pFolder.exists()) {
							String playlist_temp_folder = Environment.getExternalStorageDirectory() + "/NovoDS/@_@"+ playlist + "/";		
							File tFolder = new File(playlist_temp_folder);
							
							handleRefreshPlaylistFiles(pFolder, tFolder);
							
							// If this playlist is on screen, two messages are posted 2 seconds
							// apart. num is then set to "-1" so report_DATA_result sends a Playing
							// report rather than starting the playlist again. The sleep blocks
							// this handler's thread.
							if (m_activity.Playing && MainActivity.s_currentPlayList.equals(playlist)) {
								Message message = new Message();
								message.what = 77;
								m_activity.getMainHandle().sendMessage(message);
								Thread.sleep(2000);
								message = new Message();
								message.what = 27;
								message.obj = playlist;
								m_activity.getMainHandle().sendMessage(message);
								dataJSON.put("num", "-1");
							}
							
							// Remove folder old content
							DsFileUtility.deleteDir(pFolder);
							// Rename temp folder to original folder
							tFolder.renameTo(pFolder);
							
						} else {
							
							// New playlist: the temp folder is simply renamed to the live name. If
							// something is playing and the job's num is "1", the same two-message
							// sequence is posted and num becomes "-1".
							String playlist_temp_folder = Environment.getExternalStorageDirectory() + "/NovoDS/@_@"+ playlist + "/";		
							File tFolder = new File(playlist_temp_folder);
							
							tFolder.renameTo(pFolder);
							
							if (m_activity.Playing && dataJSON.getString("num").equals("1")) {
								Message message = new Message();
								message.what = 25;
								m_activity.getMainHandle().sendMessage(message);
								Thread.sleep(2000);
								message = new Message();
								message.obj = playlist;
								message.what = 27;
								m_activity.getMainHandle().sendMessage(message);
								dataJSON.put("num", "-1");
							}
						}
						
						// Reached only when every step above succeeded. Any exception goes to the
						// catch and is reported as a failure instead.
						report_DATA_result(dataJSON.getString("id"), true, "download playlist success");
					} catch (Exception e) {
						e.printStackTrace();
						// Cleanup removes the temp folder after the same containment check and
						// reports the failure. Errors thrown during this cleanup are swallowed.
						try {
							// Delete temporay folder
							String playlist = dataJSON.getString("name");
							String playlist_temp_folder = Environment.getExternalStorageDirectory() + "/NovoDS/@_@"+ playlist + "/";
							if (isInsideFolder(new File(Environment.getExternalStorageDirectory() + "/NovoDS"), new File(playlist_temp_folder)))
								DsFileUtility.deleteDir(new File(playlist_temp_folder));		
							report_DATA_result(dataJSON.getString("id"), false, "download playlist fail");
						} catch (Exception e1) {}	
					}
    				break;
    			}
    			
    			// Announcements are replaced outright, with no merging: the existing folder under
    			// the overlay root is deleted and the "@_@" temp folder is renamed in its place.
    			case ANNOUNCEMENT_DOWNLOADED_SUCCESS: {
    				
    				try {
    					String announcement = dataJSON.getString("name");
    					
						String announcement_folder = Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@/"+ announcement + "/";	
						File aFolder = new File(announcement_folder);
						File overlayRoot = new File(Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@");
						File tempFolder = new File(Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@/@_@"+ announcement + "/");
						// Same containment rule as for playlists, but measured against the overlay
						// root, so a name that climbs out of it is refused.
						if (!isInsideFolder(overlayRoot, aFolder) || !isInsideFolder(overlayRoot, tempFolder)) {
							throw new Exception("Invalid announcement name " + announcement);
						}
						if (aFolder.exists()) {
							DsFileUtility.deleteDir(aFolder);
						}
						
						String temp_folder = Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@/@_@"+ announcement + "/";
						File tFolder = new File(temp_folder);
						tFolder.renameTo(aFolder);
						
						report_DATA_result(dataJSON.getString("id"), true, "download announcement success");
			
					} catch (Exception e) {
						e.printStackTrace();
						
						// On failure the announcement folder is deleted after the containment
						// check, and the failure is reported with the job id.
						try {
							String announcement = dataJSON.getString("name");
							String aFolder = Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@/"+ announcement + "/";
							if (isInsideFolder(new File(Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@"), new File(aFolder)))
								DsFileUtility.deleteDir(new File(aFolder));		
							report_DATA_result(dataJSON.getString("id"), false, "download announcement fail");
						} catch (Exception e1) {}
			    	}
    				break;
    			}
    			
    			// Schedule, HDMI schedule and home-screen files are written straight to their
    			// final paths by the download thread, so success needs only the report.
    			case SCHEDULE_DOWNLOADED_SUCCESS: {
    				try {
						 report_DATA_result(dataJSON.getString("id"), true, "download schedule success");
					} catch (Exception e) {}
    				break;
    			}
    			
    			case HDMISCHEDULE_DOWNLOADED_SUCCESS: {
    				try {
						report_DATA_result(dataJSON.getString("id"), true, "download HDMI schedule success");
					} catch (Exception e) {}
    				break;
    			}
    			
    			case HOMESCREEN_DOWNLOAD_SUCCESS: {
    				try {
						report_DATA_result(dataJSON.getString("id"), true, "download HomeScreen success");
					} catch (Exception e) {}
    				break;
    			}
    			
    			// All three playlist failure kinds discard the temp folder and leave the live
    			// playlist untouched. They differ only in the message text sent to the server.
    			case PLAYLIST_DOWNLOADED_FAIL:
    			case PLAYLIST_DOWNLOADED_FULL:
    			case PLAYLIST_DOWNLOADED_CANCEL:    				
    			{
    				try {
    					String playlist = dataJSON.getString("name");
						String playlist_temp_folder = Environment.getExternalStorageDirectory() +"/NovoDS/@_@"+ playlist + "/";
						if (isInsideFolder(new File(Environment.getExternalStorageDirectory() + "/NovoDS"), new File(playlist_temp_folder)))
							DsFileUtility.deleteDir(new File(playlist_temp_folder));
						
						if(msg.what == PLAYLIST_DOWNLOADED_FAIL) {
							report_DATA_result(dataJSON.getString("id"), false, "download playlist fail");
						} else if (msg.what == PLAYLIST_DOWNLOADED_FULL) {
							report_DATA_result(dataJSON.getString("id"), false, "device storage is overload");
						} else if(msg.what == PLAYLIST_DOWNLOADED_CANCEL) {
							report_DATA_result(dataJSON.getString("id"), false, "user cancel downloading");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}    				
    				break;
    			}
    			
    			// Home-screen failures only report; whatever the download wrote into the home
    			// folder is not touched here.
    			case HOMESCREEN_DOWNLOAD_FAIL:
    			case HOMESCREEN_DOWNLOAD_FULL:
    			case HOMESCREEN_DOWNLOAD_CANCEL: {
    				try {
						if(msg.what == HOMESCREEN_DOWNLOAD_FAIL) {
							report_DATA_result(dataJSON.getString("id"), false, "download HomeScreen  fail");
						} else if (msg.what == HOMESCREEN_DOWNLOAD_FULL) {
							report_DATA_result(dataJSON.getString("id"), false, "device storage is overload");
						} else if(msg.what == HOMESCREEN_DOWNLOAD_CANCEL) {
							report_DATA_result(dataJSON.getString("id"), false, "user cancel downloading");
						}
					} catch (Exception e) {}    				
    				break;
    			}
    			
    			// Only reports. The schedule handler deleted the old file before downloading and
    			// deletes the new one itself when the checksum fails.
    			case SCHEDULE_DOWNLOADED_FAIL:
    			case SCHEDULE_DOWNLOADED_FULL:
    			case SCHEDULE_DOWNLOADED_CANCEL:
    			{
    				try {
    					if(msg.what == SCHEDULE_DOWNLOADED_FAIL) {
							report_DATA_result(dataJSON.getString("id"), false, "download schedule fail");
						} else if (msg.what == SCHEDULE_DOWNLOADED_FULL) {
							report_DATA_result(dataJSON.getString("id"), false, "device storage is overload");
						} else if(msg.what == SCHEDULE_DOWNLOADED_CANCEL) {
							report_DATA_result(dataJSON.getString("id"), false, "user cancel downloading");
						}
    				} catch (Exception e) {}
    				
    				break;
    			}
    			
    			// Same reporting pattern for the display schedule file, which its handler also
    			// deletes itself when the checksum fails.
    			case HDMISCHEDULE_DOWNLOADED_FAIL:
    			case HDMISCHEDULE_DOWNLOADED_FULL:
    			case HDMISCHEDULE_DOWNLOADED_CANCEL:
    			{
    				try {
    					if(msg.what == HDMISCHEDULE_DOWNLOADED_FAIL) {
							report_DATA_result(dataJSON.getString("id"), false, "download HDMI schedule fail");
						} else if (msg.what == HDMISCHEDULE_DOWNLOADED_FULL) {
							report_DATA_result(dataJSON.getString("id"), false, "device storage is overload");
						} else if(msg.what == HDMISCHEDULE_DOWNLOADED_CANCEL) {
							report_DATA_result(dataJSON.getString("id"), false, "user cancel downloading");
						}
    				} catch (Exception e) {}
    				
    				break;
    			}
    			
    			// Announcement failures remove the "@_@" temp folder after the containment check,
    			// then report which of the three outcomes occurred.
    			case ANNOUNCEMENT_DOWNLOADED_FAIL:
    			case ANNOUNCEMENT_DOWNLOADED_FULL:
    			case ANNOUNCEMENT_DOWNLOADED_CANCEL: {
					try {
						String announcement = dataJSON.getString("name");
						String temp_folder = Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@/@_@"+ announcement + "/";
						if (isInsideFolder(new File(Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@"), new File(temp_folder)))
							DsFileUtility.deleteDir(new File(temp_folder));
						
						if(msg.what == ANNOUNCEMENT_DOWNLOADED_FAIL) {
							report_DATA_result(dataJSON.getString("id"), false, "download announcement fail");
						} else if (msg.what == ANNOUNCEMENT_DOWNLOADED_FULL) {
							report_DATA_result(dataJSON.getString("id"), false, "device storage is overload");
						} else if(msg.what == ANNOUNCEMENT_DOWNLOADED_CANCEL) {
							report_DATA_result(dataJSON.getString("id"), false, "user cancel downloading");
						}
					} catch (Exception e) {
						e.printStackTrace();
			    	}
    				break;
    			}
    			
    		}
    		
    		super.handleMessage(msg);
    	}
	};
	
	
	/*
	 * register_thread
	 * Description: 	Retry every interval to Register Device,
	 * 					Until Register OK/Pending
	 */
	private void register_device() throws Exception {
		// Marks the request in flight before anything can throw. A key missing from
		// getDeviceSettings throws out of this method into the register thread's catch, before any
		// post is made.
		inRequest = true;
		AndroidHttpClient httpClient = new AndroidHttpClient(m_server_address);
		
		JSONObject json = getDeviceSettings();		
		
		// Apart from name, ids and platform, every field comes from getDeviceSettings;
		// "orientation" is taken from that JSON's "angle" key.
		ParameterMap params = httpClient.newParams().add("name", m_device_name)
												    .add("deviceid", m_device_id)
													.add("clientid", m_clientid)
													.add("space", json.getString("space"))
													.add("model", json.getString("model"))
													.add("timezone", json.getString("timezone"))
													.add("auto", json.getString("auto"))
													.add("datetime", json.getString("datetime"))
													.add("offset", json.getString("offset"))
													.add("language", json.getString("language"))
													.add("orientation", json.getString("angle"))
													.add("resolution", json.getString("resolution"))
													.add("hdmi", json.getString("hdmi"))		
													.add("version", json.getString("version"))
													.add("buildnumber", json.getString("buildnumber"))
													.add("max_volume", json.getString("max_volume"))
													.add("current_volume", json.getString("current_volume"))
													.add("ipaddress", json.getString("ipaddress"))		
													.add("mac", json.getString("mac"))		
													.add("platform", "NovoDS");
		
		// Sets a 5-second connect timeout. The post is asynchronous, so register_device returns at
		// once; the register thread depends on inRequest to avoid overlapping posts.
		httpClient.setConnectionTimeout(5000);
		httpClient.post("/api/device/register", params, new AsyncCallback() {
			
			@Override
			public void onError(Exception error) {
				Log.i(LOG_TAG, "REGISTRATION ON ERROR");
				Message msg = new Message();
				msg.what = 74;
				Bundle data = new Bundle();
				
				data.putString("text", m_activity.getResources().getString(R.string.cloud_connect_server_fail));		
				data.putBoolean("show", true);
				data.putInt("type", 1);
				msg.setData(data);
				m_activity.getMainHandle().sendMessage(msg);
				inRequest = false;
				default_retry++;
			}
			
			@Override
			public void onComplete(HttpResponse response) {
				// Any completed response resets the count, including 400 and 500 replies. Only
				// connection errors and thrown exceptions therefore lead to the slow retry.
				default_retry = 0;
				try {
					String response_msg = response.getBodyAsString();
					
					// Only HTTP 200 and 400 bodies are parsed as JSON; any other status just shows
					// the failure text.
					if (response.getStatus() == 200) {
						// Post Successfully
						JSONObject json = new JSONObject(response_msg);
						int status = json.getInt("status");
						
						
						switch (status){
							// Setting REGISTERED lets the register thread's next pass open the
							// socket with the stored id and token.
							case REGISTRATION_SUCCESS: {
								Log.i(LOG_TAG, "REGISTERED DEVICE");
								m_state = STATE_REGISTERED;
								
								// Checked before the new token is stored, so the extra message is
								// posted only when the device had no token before this
								// registration.
								if ("".equals(m_token)){
									// Clean Schedule, Before downloading content (download flow only)
									Message msg = new Message();
									msg.what = 78;							
									m_activity.getMainHandle().sendMessage(msg);
								}
								
								// The token is read and stored only after this 1-second pause; the
								// value is then persisted through updateDeviceToken.
								Thread.sleep(1000);
								m_token = json.getString("token");
								// Save to Setting
								m_settingMgt.updateDeviceToken(m_token);
								
								// Stop generic announcement
								if (m_settingMgt.announceCloudEnable()) {
									// Posted with arg1 1, and only when announceCloudEnable is
									// true; the lock message below takes its arg1 from the reply's
									// "lock" field.
									Message msg = new Message();
									msg.what = 89;
									msg.arg1 = 1;
									m_activity.getMainHandle().sendMessage(msg);
								}
								
								//Set device lock
								Message msg = new Message();
								msg.what = 79;
								msg.arg1 = json.getInt("lock");
								m_activity.getMainHandle().sendMessage(msg);
								
								break;
							}
							
							// The device stays unregistered, so the loop re-registers every 5
							// seconds. The text shown depends on whether a device id is known yet.
							case REGISTRATION_PENDING: {
								Log.i(LOG_TAG, "UNREGISTERED");
								m_state = STATE_UNREGISTERED;
								
								Message msg = new Message();
								msg.what = 74;
								Bundle data = new Bundle();
								if (m_device_id.length() == 0) {
									data.putString("text", m_activity.getResources().getString(R.string.cloud_without_deviceid , m_server_address));
								} else {
									data.putString("text", m_activity.getResources().getString(R.string.cloud_without_auth , m_server_address));
								}
								data.putBoolean("show", true);
								data.putInt("type", 1);
								msg.setData(data);
								m_activity.getMainHandle().sendMessage(msg);		
								
								break;
							}
							
							// Shows the server's own "message" text. m_state is unchanged, so
							// registration attempts continue.
							case MESSAGE_FROM_SERVER: {
								// Show the message sent by the server
								Message msg = new Message();
								msg.what = 74;
								Bundle data = new Bundle();
								data.putString("text", json.getString("message"));
								data.putBoolean("show", true);
								data.putInt("type", 1);
								msg.setData(data);
								m_activity.getMainHandle().sendMessage(msg);
								
								break;
							}
							default :
								break;
						}
						
						// Success and pending replies both carry a device id. It is stored in
						// memory and persisted, so later registrations send it back.
						if (status == REGISTRATION_SUCCESS || status == REGISTRATION_PENDING) {
							// Save deivce id here
							m_device_id = json.getString("deviceid");							
							m_settingMgt.updateDeviceID(m_device_id);
							
							// Update UI Handler
							m_activity.getMainHandle().sendEmptyMessage(71);
						}
						
						inRequest = false;
						
					} else if (response.getStatus() == 400) {
						// Clean device setting, deivce down from cloud
						JSONObject json = new JSONObject(response_msg);
						int status = json.getInt("status");
						switch (status) {
							case DEVICE_CLEAN_SETTINGS:{
								Log.d(LOG_TAG, "CLEAN DEVICE SETTINGS");
								// remove deivce id and token
								m_device_id = "";
								m_token = "";

								// save to setting file
								m_settingMgt.updateDeviceID(m_device_id);
								m_settingMgt.updateDeviceToken(m_token);
								
								// Update UI Handler
								m_activity.getMainHandle().sendEmptyMessage(71);
								
								break;
							}
							case DEVICE_NEED_UPGRADE: {
								Message msg = new Message();
								msg.what = 74;
								Bundle data = new Bundle();
								data.putString("text", m_activity.getResources().getString(R.string.cloud_device_upgrade));
								data.putBoolean("show", true);
								data.putInt("type", 1);
								msg.setData(data);
								m_activity.getMainHandle().sendMessage(msg);
								
								break;
							}
							
							default:
								break;
						}
						
						inRequest = false;
					} else {
						
						// Any other HTTP status shows the failure text and frees the next attempt;
						// it does not add to the backoff count.
						Log.d(LOG_TAG, "ERROR REGISTRATION RESPONSE STATUS " + response.getStatus());
						
						Message msg = new Message();
						msg.what = 74;
						Bundle data = new Bundle();
						data.putString("text", m_activity.getResources().getString(R.string.cloud_connect_server_fail));		
						
						data.putBoolean("show", true);
						data.putInt("type", 1);
						msg.setData(data);
						m_activity.getMainHandle().sendMessage(msg);
						
						inRequest = false;
						
					}
				} catch (Exception ex) {
					// A body that is not JSON or lacks "status" ends up here. It is shown like a
					// connection failure, but default_retry was already reset above.
					Message msg = new Message();
					msg.what = 74;
					Bundle data = new Bundle();
					
					data.putString("text", m_activity.getResources().getString(R.string.cloud_connect_server_fail));		
					
					data.putBoolean("show", true);
					data.putInt("type", 1);
					msg.setData(data);
					m_activity.getMainHandle().sendMessage(msg);
					inRequest = false;
				}
				
			}
		});
	}
	
	/**
	 * Sends at most one snapshot per 15 seconds. Each pass with the flag set calls
	 * sendToWebServer(5), clears the flag and sleeps. A snapshot command that arrives during the
	 * sleep sets the flag again and causes one more pass. Without one, the loop condition ends the
	 * thread.
	 */
	private void start_snapshot_thread() {
		this.m_snapshot_thread = new Thread(new Runnable() {			
			public void run() {
				while (m_snapshot) {
					try {
						// A stopped connection ends the thread even when a snapshot is still
						// pending.
						if(isRun) {
							if (m_snapshot) {
								m_activity.sendToWebServer(5);
								m_snapshot = false;
								Thread.sleep(15 * 1000);
							} else {
								m_snapshot = false;
							}
							
						} else {
							break;
						}
					} catch (Exception ex) {
						m_snapshot = false;
						continue;
					}
				}
			}
		});
		this.m_snapshot_thread.start();
	}
	
	/**
	 * Any open socket is closed with code 1000, so its onClose does not restart the client, and a
	 * 1-second pause follows before a new client connects.
	 */
	private void startWebSocket() {
		try {
			if (webClient != null) {
				Log.d(LOG_TAG, "WebClient STATE" + webClient.getReadyState().toString());	
				if(webClient.isOpen()) {
					webClient.close(1000);
				}
				Thread.sleep(1000);
			}
			
			URI uri = URI.create(m_socket_address + "/websocket/device?deviceid=" + m_device_id + "&token=" + m_token + "&platform=NovoDS"); 
        	webClient = new DeviceWebSocketClient(uri);
        	// connect returns immediately. onOpen, onMessage and the other callbacks then run on
        	// the socket library's own thread.
        	webClient.connect();
		} catch (Exception e) {
			Log.d(LOG_TAG, "START WEBSOCET EXCEPTION");
			e.printStackTrace();
		}		
	}
	
	/**
	 * Every command is handled synchronously on the socket's callback thread. The sleeps in
	 * onMessage therefore delay all later commands and the state report.
	 */
	public class DeviceWebSocketClient extends WebSocketClient {

		public DeviceWebSocketClient(URI uri) {
			super(uri);
		}

		/**
		 * Marks the connection live, shows the online text and requests a snapshot. It then
		 * restarts the keep-alive and data threads, interrupting any old ones and waiting a second
		 * each before starting new ones.
		 */
		@Override
		public void onOpen(ServerHandshake handshake) {
			// Set state as true
			isRun = true;
			
			Message msg = new Message();
			msg.what = 74;
			Bundle data = new Bundle();
			data.putString("text", m_activity.getResources().getString(R.string.cloud_online , m_server_address));		
			msg.setData(data);
			data.putBoolean("show", true);
			data.putInt("type", 1);
			m_activity.getMainHandle().sendMessage(msg);
			
			m_activity.sendToWebServer(5);
			
			try {
				if (m_check_thread != null && m_check_thread.isAlive()){
					m_check_thread.interrupt();
					Thread.sleep(1000);
				}
				start_checkThread();
			} catch (Exception e) {
			}
			
			try {
				if (m_data_thread != null && m_data_thread.isAlive()){
					m_data_thread.interrupt();
					Thread.sleep(1000);
				}
				start_data_thread();
			} catch (Exception e) {
			}
					
			// Sends the server an empty serial console with cmd "CLEAN" right after connecting.
			responseSerialConsole("", "CLEAN");					
			
		
		}

		/**
		 * Dispatches on "command" for messages whose "type" is "device"; other messages are
		 * ignored apart from the state report. Unless a branch clears isReport, a full reportState
		 * follows after a 2-second pause. A missing or mistyped field throws, aborts the command
		 * and skips that report.
		 */
		@Override
		public void onMessage(String message) {
			// The sleeps inside branches block this callback thread for the whole command, so a
			// later message waits until the current one finishes.
			try {
				JSONObject json = new JSONObject(message);
				// Report the current state after handling, unless the command replied by itself
				boolean isReport = true;
				
				if (json.getString("type").equals("device")) {
					if (json.getString("command").equals("play")) {
						String playlistName = json.getString("name");
						
						// If ".zip" appears anywhere in the name, the last extension is removed.
						// For example "Promo.ZIP" becomes "Promo" and "a.zip.bak" becomes "a.zip".
						if (playlistName.toLowerCase().indexOf(".zip") != -1) {
							playlistName = playlistName.replaceFirst("[.][^.]+$", "");
						}
						
						// If Display is block, broadcast playlist to RVA
						if (m_activity.Playing) {
							// While playing, a different playlist is switched to and acknowledged.
							// Asking for the playlist already playing sends no reply beyond the
							// state report.
							if (!MainActivity.s_currentPlayList.equals(playlistName)) {
								Message msg = new Message();
								msg = new Message();
								msg.obj = playlistName;
								msg.what = 27;
								msg.arg1 = 11;
								msg.arg2 = 27;
								m_activity.getMainHandle().sendMessage(msg);
								
								// Response to Cloud
								json = new JSONObject();
								json.put("command", "play");
								json.put("result", 200);							
								webClient.send(json.toString());
							}
						} else {
							
							// Not playing: when getRvaProjectStatus is true, playback is refused
							// with an NF1 notification naming the playlist instead of a result.
							if (m_activity.getRvaProjectStatus()) {
								json = new JSONObject();
								json.put("command", "notification");
								json.put("type","playlist");
								json.put("name", playlistName);
								json.put("code", "NF1");
								
								webClient.send(json.toString());
							} else {
								// Play Playlist
								Message msg = new Message();
								msg.what = 27;
								msg.obj = playlistName;
								m_activity.getMainHandle().sendMessage(msg);
	
								// Response to Cloud
								json = new JSONObject();
								json.put("command", "play");
								json.put("result", 200);							
								webClient.send(json.toString());
							}
							
						}
						
					} else if (json.getString("command").equals("stop")) {
						// The stop message is posted only while playing, but the 200 reply and
						// broadcastStopToRVA always follow.
						if (m_activity.Playing) {
							Message msg = new Message();
							msg.what = 77;
							m_activity.getMainHandle().sendMessage(msg);
						}
						
						json = new JSONObject();
						json.put("command", "stop");
						json.put("result", 200);							
						webClient.send(json.toString());
						
						// Broadcast stop message to RVA
						m_activity.broadcastStopToRVA();
					} else if (json.getString("command").equals("snapshot")) {
						// While the snapshot thread is alive, only the flag is set. Repeated
						// commands during its 15-second sleep therefore merge into one follow-up
						// snapshot.
						if (m_snapshot_thread != null && m_snapshot_thread.isAlive()){
							m_snapshot = true;
						} else {
							m_snapshot = true;
							start_snapshot_thread();
						}
						// Snapshot commands skip the state report; the snapshot itself is sent
						// separately.
						isReport = false;
					} else if (json.getString("command").equals("instant_snapshot")) {
						// Bypasses the snapshot thread and its 15-second limit.
						m_activity.sendToWebServer(5);
						isReport = false;
					}else if (json.getString("command").equals("download")) {
						// Does nothing here beyond suppressing the report; jobs are picked up by
						// the data thread's 5-second polling.
						isReport = false;
					} else if (json.getString("command").equals("delete")) {
						if (json.getString("model").equals("playlist")) {
							String playlist = json.getString("name");
							// The 2-second wait after the message applies only when the deleted
							// playlist is the current one, whether or not anything is playing.
							if (MainActivity.s_currentPlayList.equals(playlist)) {
								Message msg = new Message();
								msg.what = 77;
								m_activity.getMainHandle().sendMessage(msg);
								Thread.sleep(2000);
								
								m_activity.deletePlaylist(playlist);
								
							} else {
								m_activity.deletePlaylist(playlist);	
							}
							 
							
							// Respond to Cloud
							json = new JSONObject();
							json.put("command", "delete");
							json.put("model", "playlist");
							json.put("name", playlist);
							json.put("result", 200);
							webClient.send(json.toString());
							
						} else if (json.getString("model").equals("overlaymessage")) {
							
							// A visible overlay is sent a message and given 1.5 seconds. The
							// folder is deleted only if it resolves inside the overlay root, but
							// 200 is returned in either case.
							if (m_activity.isOverlayShow()) {
								Message msg = new Message();
								msg.what = 23;
								m_activity.getMainHandle().sendMessage(msg);
								Thread.sleep(1500);
							}
							
							String announcement = json.getString("name");
							String announcement_folder = Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@/"+ announcement;
							File aFolder = new File(announcement_folder);	
							if (isInsideFolder(new File(Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@"), aFolder))
								m_activity.deleteRecursive(aFolder);
							
							// Respond to Cloud
							json = new JSONObject();
							json.put("command", "delete");
							json.put("model", "overlaymessage");
							json.put("name", announcement);
							json.put("result", 200);
							webClient.send(json.toString());
							
						} else if (json.getString("model").equals("schedule")) {
							
							// Stop & clean Schedule
							Message msg = new Message();
							// Schedule and HDMI deletions each post a message with arg1 0 and
							// return 200; the files themselves are not touched here.
							msg.what = 76;
							msg.arg1 = 0;
							
							m_activity.getMainHandle().sendMessage(msg);
							
							// Response to cloud
							json = new JSONObject();
							json.put("command", "delete");
							json.put("model", "schedule");
							json.put("result", 200);
							webClient.send(json.toString());
							
						} else if (json.getString("model").equals("hdmi")) {
							Message msg = new Message();
							msg.what = 81;
							msg.arg1 = 0;							
							m_activity.getMainHandle().sendMessage(msg);
							
							// Response to cloud
							json = new JSONObject();
							json.put("command", "delete");
							json.put("model", "hdmi");
							json.put("result", 200);
							webClient.send(json.toString());	
						}
					} else if (json.getString("command").equals("show")) {
						
						// Overlay parameters are posted first. The content is then chosen in
						// order: a .wp file, otherwise a .ndsom file, otherwise the folder is
						// played as a slideshow through two static path fields. If the folder is
						// missing, nothing is shown and no reply is sent.
						String announcement = json.getString("name");
						
						//Dimension index
						int dimension = json.getInt("dimension");
						//duration
						int duration = json.getInt("duration");
						
						//Send message to update Overlay Message
						setupOverlayMessageParameters(dimension, duration);
						
						String overlaymessage_folder = Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@/"+ announcement;
						
						File af = new File(overlaymessage_folder);
						if (af.exists()) {
							
							// The .wp and .ndsom contents are read as one string and passed to the
							// overlay handler with what 4 and 5 respectively.
							File wFile = new File(overlaymessage_folder + "/@_om_@.wp");
							
							if (wFile.exists()) {
								String content = getContentString(wFile.getAbsolutePath());					
								Message msg = new Message();
								msg.obj = content;
								msg.what = 4;
								m_activity.m_overlayHandler_OM.sendMessage(msg);
							} else {
								File gFile = new File(overlaymessage_folder + "/@_om_@.ndsom");
								if (gFile.exists()) {
									String content = getContentString(gFile.getAbsolutePath());
									Message msg = new Message();
									msg.obj = content;
									msg.what = 5;
									m_activity.m_overlayHandler_OM.sendMessage(msg);
								} else {
									// Overlaymessage folder
									OverlayMessageActivity.OM_SLIDESHOW_DIR_NAME = "@_overlaymessage_@/"+ announcement;
									BulletinPlayback.OM_SLIDESHOW_FILES_PATH = overlaymessage_folder + "/";
									
									// Start Overlay Message
									Message msg = new Message();
									msg.what = 1;
									m_activity.m_overlayHandler_OM.sendMessage(msg);
								}
							}
							// Respond to Cloud
							json = new JSONObject();
							json.put("command", "show");
							json.put("result", 200);
							webClient.send(json.toString());
						}
						
					} else if (json.getString("command").equals("hide")) {
						
						Message msg = new Message();
						msg.what = 23;
						m_activity.getMainHandle().sendMessage(msg);
						
						// Respond to Cloud
						json = new JSONObject();
						json.put("command", "hide");
						json.put("result", 200);						
						webClient.send(json.toString());
						
					} else if (json.getString("command").equals("update")) {
						
						// This three-part check refuses the command with a DF1 notification when
						// the device is a tablet of the named model and getRvaProjectStatus is
						// true. The same guard precedes timeset, language, resolution, hdmi and
						// serialport.
						if(m_activity.isTablet() && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000) && m_activity.getRvaProjectStatus()) {
							json = new JSONObject();
							json.put("command", "notification");
							json.put("type","device");
							json.put("code", "DF1");
							
							webClient.send(json.toString());
						} else {
							String device_name = json.getString("device_name");
							
							m_activity.updateDeviceName(device_name);
						}

					} else if (json.getString("command").equals("check")) {
						// Keep-alive probe: it only logs, and the state report sent 2 seconds
						// later serves as the answer.
						Log.d(LOG_TAG, "Check keep alive");					
					} else if (json.getString("command").equals("timequery")) {
						// Replies with local time to the minute, the auto-time flag and the zone.
						// The offset is the raw offset in whole hours, so a +5:30 zone gives
						// 19800000/1000/60/60 = 5, and daylight saving is not counted.
						Log.d(LOG_TAG, "Report time and timezone");
						SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						Date date = Calendar.getInstance().getTime();
						String currentTime = outputFormat.format(date);
						int ntptime = 0;
						
						// Settings.Global.getInt without a default throws SettingNotFoundException
						// if AUTO_TIME is unset, which aborts this command.
						if (Settings.Global.getInt(m_activity.getContentResolver(), Settings.Global.AUTO_TIME) == 1) {
						    ntptime = 1;
						} else {
							 ntptime = 0;
						}
						
						// Report timezone settings to Cloud						
						json = new JSONObject();
						json.put("type", "device");
						json.put("command", "timeset");
						json.put("auto", ntptime);
						json.put("datetime", currentTime);
						
						
						TimeZone tz = TimeZone.getDefault();
						json.put("timezone", tz.getID());
						int offset = tz.getRawOffset()/1000/60/60;
						json.put("offset", offset);
						
						webClient.send(json.toString());
						isReport = false;
						
					} else if (json.getString("command").equals("timeset")) {
						
						if(m_activity.isTablet() && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000) && m_activity.getRvaProjectStatus()) {
							json = new JSONObject();
							json.put("command", "notification");
							json.put("type","device");
							json.put("code", "DF1");
							
							webClient.send(json.toString());
						} else {
							
							Log.d(LOG_TAG, "Update time and timezone");				
							// auto 1 turns network time on and echoes the device's current clock.
							// Otherwise network time is turned off and the clock is set from
							// "datetime". Writing AUTO_TIME and calling AlarmManager.setTime need
							// system-level permissions on Android.
							int ntptime = json.getInt("auto");				

							JSONObject return_msg = new JSONObject();	
							if (ntptime == 1) {
								//Update to ntptime
								Settings.Global.putInt(m_activity.getContentResolver(), Settings.Global.AUTO_TIME, 1);	
								m_activity.saveLog("LOG_OPERATION", "", "", "Enable automatic date and time from network", "OK");
								SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
								Date date = Calendar.getInstance().getTime();
								String currentTime = outputFormat.format(date);
								return_msg.put("datetime", currentTime);
							} else {
								Settings.Global.putInt(m_activity.getContentResolver(), Settings.Global.AUTO_TIME, 0);
								SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
								// The text is parsed as yyyy-MM-dd HH:mm in the zone active before
								// this command. The new zone is applied only afterwards, so the
								// wall time is interpreted in the old zone.
								Date date = outputFormat.parse(json.getString("datetime"));
						        Calendar cal = Calendar.getInstance();
						        cal.setTime(date);
						        AlarmManager am = (AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE);
						        am.setTime(cal.getTimeInMillis());
						        	        	
						        m_activity.saveLog("LOG_OPERATION", "", "","Set date and time to " +date.toString(), "OK");
						        return_msg.put("datetime", json.getString("datetime"));
							}
							
							// Set TimeZone
							AlarmManager alarm =
									(AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE);
									// The zone id is applied after the clock. The reply then reads
									// the zone and whole-hour raw offset back from
									// TimeZone.getDefault.
									alarm.setTimeZone(json.getString("timezone"));
									m_activity.saveLog("LOG_OPERATION", "", "","Set time zone to " +json.getString("timezone"), "OK");
							// report to cloud
									
							return_msg.put("type", "device");
							return_msg.put("command", "timeset");
							return_msg.put("auto", ntptime);
							
							TimeZone tz = TimeZone.getDefault();
							return_msg.put("timezone", tz.getID());
							int offset = tz.getRawOffset()/1000/60/60;
							return_msg.put("offset", offset);
							webClient.send(return_msg.toString());
							isReport = false;
						}
											
					} else if (json.getString("command").equals("reboot")) {
						
						// Force to disconnect websocket
						new Thread() {
							// The socket close and reboot run on a separate thread, so this
							// handler can return. The 1-second pause gives the close a chance to
							// go out before bsp_reboot.
							@Override
							public void run() {
								try {
									webClient.close(1000);
									this.sleep(1000);
								} catch (Exception e) {}
								m_settingMgt.bsp_reboot();
							}
						}.start();
					} else if (json.getString("command").equals("screenlock")) {
						// The lock value is passed unchanged as arg1.
						int lock = json.getInt("lock");
						// Locked screen
						Message msg = new Message();
						msg.what = 79;
						msg.arg1 = lock;
						m_activity.getMainHandle().sendMessage(msg);
						
					} else if (json.getString("command").equals("clean")) {
						// When playing, one message is posted and 2 seconds pass before the
						// schedule-clean message. The reply carries no result field.
						Message msg = new Message();
												
						if (m_activity.Playing) {
							msg.what = 77;
							m_activity.getMainHandle().sendMessage(msg);
							Thread.sleep(2000);
						}
						
						// Stop & clean schedule
						msg.what = 78;
						m_activity.getMainHandle().sendMessage(msg);
						
						json = new JSONObject();
						json.put("type", "device");
						json.put("command", "clean");					
						webClient.send(json.toString());
						
					} else if (json.getString("command").equals("language")) {
						
						if(m_activity.isTablet() && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000) && m_activity.getRvaProjectStatus()) {
							json = new JSONObject();
							json.put("command", "notification");
							json.put("type","device");
							json.put("code", "DF1");
							
							webClient.send(json.toString());
						} else {
						
							// The value is matched against each LANGUAGE_OPTION name. An unknown
							// code changes nothing but still triggers the settings reply after 1
							// second.
							String languageCode = json.getString("value");
							SettingsMgmt.LANGUAGE_OPTION device_lang = null;
							
							if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.ENGLISH.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.ENGLISH;
							} else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.CHINESE_TRADITIONAL.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.CHINESE_TRADITIONAL;
							} else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.CHINESE_SIMPLIFIED.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.CHINESE_SIMPLIFIED;
							} else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.JAPANESE.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.JAPANESE;
							} else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.FRENCH.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.FRENCH;
							} else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.GERMAN.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.GERMAN;
							} else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.SPANISH.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.SPANISH;
							} else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.RUSSIAN.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.RUSSIAN;
							} else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.POLISH.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.POLISH;
							} else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.SWEDISH.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.SWEDISH;
							} else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.DANISH.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.DANISH;
							} else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.ITALIAN.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.ITALIAN;
							}else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.DUTCH.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.DUTCH;
							}else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.KOREAN.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.KOREAN;
							}else if (languageCode.equals(SettingsMgmt.LANGUAGE_OPTION.TURKISH.toString())) {
								device_lang = SettingsMgmt.LANGUAGE_OPTION.TURKISH;
							}
	
							
							// Set Language by slected language
							if (device_lang != null) {
								m_settingMgt.language_set(device_lang);
							} 
							
							// The 1-second pause lets the language change take effect before
							// getDeviceSettings reads it back for the reply.
							Thread.sleep(1000);
							JSONObject json_settings = getDeviceSettings();
							json_settings.put("type", "device");
							json_settings.put("command", "settings");
							
							webClient.send(json_settings.toString());
						}
					} else if (json.getString("command").equals("resolution")) {
						
						if(m_activity.isTablet() && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000) && m_activity.getRvaProjectStatus()) {
							json = new JSONObject();
							json.put("command", "notification");
							json.put("type","device");
							json.put("code", "DF1");
							
							webClient.send(json.toString());
						} else {
							// The requested FORMAT_ name is compared with the current mode after
							// refineResolution. Only on a change is the socket closed with code
							// 1000 and the display label from reverResolution broadcast; for
							// example FORMAT_1080p50f becomes "1920 x 1080 (50Hz)". Code 1000 does
							// not trigger a restart in onClose, so the connection stays down until
							// start is called again.
							String resolution = json.getString("value");
							if((resolution != null) && (!resolution.equals(refineResolution(m_activity.getCurrentResolution())))) {
								webClient.close(1000, "Update resolution");
								m_activity.broadcastResolutionToNtSetting(reverResolution(resolution));
							} 	
						}
						
					} else if (json.getString("command").equals("orientation")) {
						
					} else if (json.getString("command").equals("hdmi")) {
						if(m_activity.isTablet() && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000) && m_activity.getRvaProjectStatus()) {
							json = new JSONObject();
							json.put("command", "notification");
							json.put("type","device");
							json.put("code", "DF1");
							
							webClient.send(json.toString());
						} else {
							// The wake-up status is set through SettingsRC. After 3 seconds the
							// full settings are sent so the server sees the applied value.
							if (json.getString("value").equals("on")) {
								SettingsRC.getInstance().execute("[SET_Device_WakeUp_Status]true");
							} else {
								SettingsRC.getInstance().execute("[SET_Device_WakeUp_Status]false");
							}
							Thread.sleep(3000);
							JSONObject json_settings = getDeviceSettings();
							json_settings.put("type", "device");
							json_settings.put("command", "settings");
							
							webClient.send(json_settings.toString());
						}	
					
					} else if (json.getString("command").equals("upgrade")) {
						m_activity.cloudSendUpgrade();
					} else if (json.getString("command").equals("cancel")) {
						// Only raises the flag. The running download loop sees it on its next
						// buffer and returns -10, and report_DATA_result clears it. Playlist and
						// home-screen files are deleted on cancel; the other types keep the
						// partial file.
						stopDownloading = true;
					} else if (json.getString("command").equals("volume")) {
						// Applies the volume, waits 3 seconds for it to take effect, then replies
						// with the full settings; autoreboot below follows the same pattern.
						int volume = json.getInt("value");
						m_activity.setVolume(volume);
						Thread.sleep(3000);
						JSONObject json_settings = getDeviceSettings();
						json_settings.put("type", "device");
						json_settings.put("command", "settings");
						
						webClient.send(json_settings.toString());
					} else if (json.getString("command").equals("autoreboot")) {
						String autoreboot = json.getString("value");
						m_activity.saveAutoRebootTime(autoreboot);
						Thread.sleep(3000);
						JSONObject json_settings = getDeviceSettings();
						json_settings.put("type", "device");
						json_settings.put("command", "settings");
						
						webClient.send(json_settings.toString());
					} else if (json.getString("command").equals("capprofile")) {
						
						// State 0 writes a new profile from the server's "value" with isEnabled
						// false. States 1 and -1 rewrite the saved profile with isEnabled true or
						// false. State -2 deletes it. Any other state leaves msg null.
						int state = json.getInt("state");
						String msg = null;
						
						if (state == 0) {
							//Clean old setting, write new settings from Server
							JSONObject capjson = json.getJSONObject("value");
							Log.d(LOG_TAG, capjson.toString());
							msg = updateCapSetting(capjson, "false");
						} else if (state == 1) {
							//Start Cap profile
							msg = updateCapSetting(null, "true");
						} else if (state == -1) {
							//Stop Cap profile
							msg = updateCapSetting(null, "false");
						} else if (state == -2) {
							//Clean old settings
							cleanCapSetting();
						}
						
						// After 2 seconds the resulting XML goes to the overlay handler with what
						// 6. It is null for -2, for an unknown state, or when the profile could
						// not be built.
						Thread.sleep(2000);
						Message newMsg = new Message();
						newMsg.obj = msg;
						newMsg.what = 6;
						m_activity.m_overlayHandler_OM.sendMessage(newMsg);
					} else if (json.getString("command").equals("autosetup")) {
						// Any c_info value except "off" turns session info on.
						boolean c_isShowSessionInfo = (json.getString("c_info").equals("off") ) ? false : true;
						
						// auto_time is in seconds. idle_time keeps the raw value, while
						// delayMilliseconds is multiplied by 1000 below when positive; for example
						// 30 gives 30000.
						long idle_time          = json.getLong("auto_time");
						long delayMilliseconds  = json.getLong("auto_time");				
						
						String selectedPlaylist = "";
						String internal_strg_from_resource = "[" + m_activity.getResources().getString(R.string.internal_storage) + "]";
						
						if (idle_time > 0 ){
							// The two bracketed markers pass through unchanged. Any other playlist
							// gets the localised internal-storage label in brackets plus a space
							// in front.
							if (json.getString("auto_playlist").equals("[Last Played]") || json.getString("auto_playlist").equals("[Not Selected]")) {
								selectedPlaylist = json.getString("auto_playlist"); // "[Last Played]" or "[Not Selected]"
							} else {
								selectedPlaylist = internal_strg_from_resource + " " + json.getString("auto_playlist");								
							}
							delayMilliseconds  = delayMilliseconds * 1000;
						} else {
							// A non-positive time selects the last-played marker, written with
							// inner spaces unlike the marker accepted above.
							selectedPlaylist = "[ Last Played ]";
						}
						
						m_activity.setCanShowSessionInfo(c_isShowSessionInfo);
						m_activity.setIdleTime(idle_time);
						m_activity.setAutoPlayPlaylist(selectedPlaylist);
						
						Log.d(LOG_TAG, "autoconf isShowSessionInfo = " + c_isShowSessionInfo + " idle_time = " + idle_time + " playlist " + selectedPlaylist);
						
						
						// Broadcast autoconf to RVA
						
						m_activity.broadcastAutoPlayToRVA(c_isShowSessionInfo, delayMilliseconds, selectedPlaylist, false);
					} else if (json.getString("command").equals("serialport")) {
						
						if(m_activity.isTablet() && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000) && m_activity.getRvaProjectStatus()) {
							json = new JSONObject();
							json.put("command", "notification");
							json.put("type","device");
							json.put("code", "DF1");
							
							webClient.send(json.toString());
						} else {
							String action = json.getString("action");
							  
							if (action.equals("SET")) {
								// The port name is taken from the "platform" field; the other line
								// settings are passed through unchanged to initialSerialCMD.
								String portname = json.getString("platform");
								int baudrate = json.getInt("baudRate");
								int databits = json.getInt("dataBits");
								String parity = json.getString("parity");
								int stopbits = json.getInt("stopBits");
								String flow = json.getString("flowControl");
								
								m_serail.initialSerialCMD(portname, baudrate, databits, parity, stopbits, flow);		
							} else if (action.equals("SEND")) {
								String type = json.getString("format");
								String msg = json.getString("cmd");
								
								m_serail.sendCommand(msg, type);
								
							} else if (action.equals("CLOSE")) {
								m_serail.closeSerialPort();
							} 
						}
					} else if (json.getString("command").equals("counting")) {
						
						// While playing, the count goes to the playing page; otherwise it goes to
						// the CountingCamera instance.
						int count = json.getInt("count");
						
						if (m_activity.Playing) {
							PageActivity.instance().setCountOfCountingCamera(count);
						} else {
							CountingCamera.instance().setCount(count);
						}
						
					} else if (json.getString("command").equals("synclogs")) {					
						// Starts the asynchronous log list comparison; the state report still
						// follows after 2 seconds.
						checkServerLogs();
					} else if (json.getString("command").equals("downloadlog")) {
						
						String filename = json.getString("filename");
						int type = json.getInt("ltype");
						String uid = json.getString("uid");
						
						// Start log thread
						if (m_log_thread != null && m_log_thread.isAlive()) {
							// Only one log upload runs at a time. A request arriving while the log
							// thread is alive is dropped, not queued.
							Log.d(LOG_TAG, "Log thread is working, please wait...");
						} else {
							start_log_thread(filename, type, uid);
						}
						isReport = false;
						
					} else if (json.getString("command").equals("factory")) {
						// The socket is closed with code 1000 right after the factory reset call,
						// so no reconnect is triggered from here.
						m_activity.factoryResetDevice();
						webClient.close(1000);
					} else if (json.getString("command").equals("remove")) {
						
						m_settingMgt.announceCloudGeneral();				
						// With the client id cleared, the next isNewSettingServer call sees a
						// change. resetToUnRegisterState below then restarts registration from
						// scratch.
						m_clientid = "";
						
						// Stop generic announcement
						Message msg = new Message();
						msg.what = 89;
						msg.arg1 = 2;
						m_activity.getMainHandle().sendMessage(msg);
				
						// close websocket
						webClient.close(1000);
						resetToUnRegisterState();
						isReport = false;
						
					} else if (json.getString("command").equals("autoplay")) {
						boolean bootplay = json.getBoolean("auto_status");
						String bootplaylist = json.getString("bootplaylist");
						int bootplayseconds = json.getInt("delaystart");
						// The getString call only requires the field to be present; a missing
						// "demobutton" throws and aborts the command, and its value is not used.
						json.getString("demobutton");
						
						m_activity.setEnableBootPlay(bootplay);
						m_activity.setBootPlaySeconds(bootplayseconds);

						m_activity.setBootPlayPlaylist(bootplaylist);
						
						m_activity.hidePlayDemo(true);
						// The boot-play values set above are saved through savePlaySettings; the
						// demo button is hidden before saving.
						m_settingMgt.savePlaySettings();
					} else if (json.getString("command").equals("homescreen")) {
						// 1. rewrite Custom.xml file
						// 2. switch to default mode
						File file = new File(MainActivity.m_custom_home_file_path);
						// The custom home file is overwritten with a default-type HomeScreen
						// entry, and then the switch message is posted.
						m_settingMgt.writeToFile(file , "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Custom><HomeScreen type=\"default\"></HomeScreen></Custom>");
						Message msg = new Message();
						msg.what = 83;
						m_activity.getMainHandle().sendMessage(msg);
					}
				}
				
				// Every handled message, including unknown commands, waits 2 seconds before the
				// state report.
				Thread.sleep(2000);
				// Respone current states
				if (isReport)
					reportState();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
		@Override
		public void onClose(int code, String reason, boolean remote) {
			// Only a close code other than 1000 restarts the client. Every close this class
			// initiates uses 1000, so those connections stay closed.
			if (code != 1000) {
				start(false);
			}
		}

		/**
		 * Any socket error restarts the whole client. start stops all threads and closes the
		 * socket if it is still open.
		 */
		@Override
		public void onError(Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "WebSocket On Error !!");
			// reset websocket retry to reconnect
			start(false);
		}	
		
	}
	
	/**
	 * Builds the status report sent every 15 seconds by the keep-alive thread and after most
	 * commands. Model-specific fields are added for the guarded tablet model and for the two
	 * 4K-capable model names.
	 */
	private void reportState() {
		try {
			JSONObject return_msg = new JSONObject();
			return_msg.put("command", "report");
			
			if (m_activity.Playing) {
				return_msg.put("isPlaying", "yes");
				return_msg.put("status", "Playing " + MainActivity.getCurrentPlayList());			
			} else {
				return_msg.put("isPlaying", "no");
				return_msg.put("status", "HomeScreen");
			}
			
			// Free space in megabytes, as given by getDeviceFreeSpace.
			return_msg.put("space", getDeviceFreeSpace());
			return_msg.put("cmdState", "3");
			
			if (m_activity.isOverlayShow()) {
				return_msg.put("showOverlayMsg", "yes");
			} else {
				return_msg.put("showOverlayMsg", "no");
			}
			

			if (m_activity.m_is_locked_from_cloud) {
				return_msg.put("isLock", "1");
			} else {
				return_msg.put("isLock", "0");
			}
			
			// Time, language, resolution and volume fields are copied from getDeviceSettings. Any
			// key missing there throws into the catch, and the socket is closed.
			JSONObject json = getDeviceSettings();
			// Report timezone settings to Cloud
			return_msg.put("timezone", json.getString("timezone"));
			return_msg.put("auto", json.getString("auto"));
			return_msg.put("datetime", json.getString("datetime"));
			return_msg.put("offset", json.getString("offset"));
			return_msg.put("language", json.getString("language"));
			return_msg.put("orientation", json.getString("angle"));
			return_msg.put("resolution", json.getString("resolution"));
			return_msg.put("max_volume", json.getString("max_volume"));
			return_msg.put("current_volume", json.getString("current_volume"));
			
			String device_name = m_activity.getDeviceName();
			return_msg.put("d_name",device_name);	
			// The cached device name is refreshed too, so the next registration sends the current
			// name.
			m_device_name =	device_name;
			
			if (MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)){
				return_msg.put("capstatus", json.getString("capstatus"));
				return_msg.put("capurl", json.getString("capurl"));
				return_msg.put("c_info", json.getString("c_info"));
				return_msg.put("auto_time", json.getString("auto_time"));
				return_msg.put("auto_playlist", json.getString("auto_playlist"));
			} 
			
			// getDeviceModel returns these two short names only on the tablet build with the
			// matching Build.MODEL. getDeviceSettings adds the autoreboot and hdmi_plug keys under
			// the same test.
			if (getDeviceModel().equals("X700") || getDeviceModel().equals("X900")) {
				JSONObject json_serial = m_serail.getSerialPortStatus();
				return_msg.put("sp_status", json_serial.getString("sp_status"));
				return_msg.put("baudRate", json_serial.getString("baudRate"));
				return_msg.put("dataBits", json_serial.getString("dataBits"));
				return_msg.put("parity", json_serial.getString("parity"));
				return_msg.put("stopBits", json_serial.getString("stopBits"));
				return_msg.put("flowControl", json_serial.getString("flowControl"));
				return_msg.put("sp_msg", json_serial.getString("sp_msg"));
				return_msg.put("autoreboot", json.getString("autoreboot"));
				return_msg.put("hdmi_plug", json.getString("hdmi_plug"));			
			} 
			
			// These keys are set by getDeviceSettings on every model, so they are always present.
			return_msg.put("capstatus", json.getString("capstatus"));
			return_msg.put("capurl", json.getString("capurl"));
			return_msg.put("auto_status", json.getString("auto_status"));
			return_msg.put("bootplaylist", json.getString("bootplaylist"));
			return_msg.put("delaystart", json.getString("delaystart"));
			return_msg.put("demobutton", json.getString("demobutton"));
			return_msg.put("support4K", json.getString("support4K"));
			
			// When the socket is closed the report is built but not sent.
			if (webClient != null && webClient.isOpen())
				webClient.send(return_msg.toString());
			
		} catch (Exception e) {
			// Error , Reset Websocket
			webClient.close(1000, "Reset websocket");
		}
	}
	
	/**
	 * Polls every 5 seconds while isRun holds. It skips the request while a job is in flight. An
	 * exception clears the job flag, and the loop continues for as long as isRun stays true.
	 */
	private void start_data_thread() {
		// 2. Get New DATA
		this.m_data_thread = new Thread(new Runnable() {			
			public void run() {
				// Get new download tasks from registered 
				while (isRun) {
					try {
						if(isRun) {
							// Polling is skipped while a job is being downloaded or reported; one
							// job is handled at a time.
							if (!m_processing_DATA){
								get_new_DATA_message();
							}
							Thread.sleep(5 * 1000);
						} else {
							break;
						}
					} catch (Exception ex) {
						m_processing_DATA = false;
						continue;
					}
				}
			}
		});
		this.m_data_thread.start();
	}
	
	/**
	 * The flag is raised before the asynchronous GET and stays set through the download. It is
	 * cleared by report_DATA_result's reply or by an error path below.
	 */
	private void get_new_DATA_message() {
		m_processing_DATA = true;
		AndroidHttpClient httpClient = new AndroidHttpClient(m_server_address);
		ParameterMap params = httpClient.newParams().add("deviceid", m_device_id)
													.add("token", m_token);
		// Set Timeout
		httpClient.setConnectionTimeout(5000);
		httpClient.get("/api/device/data", params, new AsyncCallback() {
			
			@Override
			public void onError(Exception error) {
				m_processing_DATA = false;
			}
			
			@Override
			public void onComplete(HttpResponse response) {
				String response_msg = response.getBodyAsString();
				try {	
					if (response.getStatus() == 200) {
						dataJSON = new JSONObject(response_msg);
						
						// An empty JSON object means the queue is empty.
						if (dataJSON.length() == 0) {
							// Notify queue is empty				
							m_processing_DATA = false;
						} else {
							// start to download file
							
							if (dataJSON.getString("type").equals("3")) {
								//Clean old schedule, before downloading
								Log.d(LOG_TAG, "Unload schedule, clean schedule firest");
								// Type "3" (schedule) first posts a message with arg1 0 and waits
								// 250 ms before downloading.
								Message msg = new Message();
								msg.what = 76;
								msg.arg1 = 0;
								m_activity.getMainHandle().sendMessage(msg);
								Thread.sleep(250);
							}
							
							// Starts the download thread; this callback returns with
							// m_processing_DATA still set.
							downloadFromServer();
							
						}
						
					} else {
						m_processing_DATA = false;
					}
				} catch (Exception ex) {
					m_processing_DATA = false;
				}
			}
		});
	}
	
	/**
	 * On a new thread, the bitmap is encoded as JPEG at quality 50 and posted as a hand-built
	 * multipart form. The form has token and deviceid fields, then the image as "filedata" named
	 * snapshot.jpg. The response is only printed, and a null bitmap sends nothing.
	 */
	public void postScreenshot(final Bitmap imageBitmap) {

	
	    new Thread() {
	        @Override
	        public void run() {
	        	if (imageBitmap != null) {
	        		
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					imageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
					
					byte[] byteImage = bos.toByteArray();
					InputStream fis = new ByteArrayInputStream(byteImage);
	
					String name = "filedata";
					String fileName = "snapshot.jpg";			
					
					try {
						String end = "\r\n";
						String twoHyphens = "--";
		                // Each part begins with "--" plus this boundary; the Content-Type header
		                // below announces the same boundary.
		                String boundary = "---------" + "7d4a6d158c9";
						
		                URL url = new URL(m_server_address + "/api/device/snapshot");
		                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

		                
		                con.setDoOutput(true);
		                con.setDoInput(true);
		                con.setUseCaches(false);
		                con.setRequestMethod("POST");
		                con.setRequestProperty("connection", "Keep-Alive");
		                con.setRequestProperty("user-agent",
		                        "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; " + "SV1)");
		                con.setRequestProperty("Charsert", "UTF-8");
		                con.setRequestProperty("Content-Type",
		                        "multipart/form-data; boundary=" + boundary);
		                DataOutputStream dos = null;
		                dos = new DataOutputStream(con.getOutputStream());
		                // Closing delimiter: CRLF, "--", boundary, "--", CRLF. It ends the
		                // multipart body after the last part.
		                byte[] end_data = (end + twoHyphens + boundary + twoHyphens + end)
		                        .getBytes();
	
		                // Write Token
		                StringBuilder s_token_builder = new StringBuilder();
		                s_token_builder.append(twoHyphens + boundary);
		                s_token_builder.append(end);
		                s_token_builder.append("Content-Disposition: form-data;"
		                        + "name=\"token" + "\"" + end + end);
		                s_token_builder.append(m_token);
		                String s_token = s_token_builder.toString();
		                
		                // Each text part is followed by a CRLF before the next boundary line.
		                dos.write(s_token.getBytes());
		                // Write End 
		                dos.write(end.getBytes());
		                
		                // Write deivceid
		                StringBuilder s_deviceid_builder = new StringBuilder();
		                s_deviceid_builder.append(twoHyphens + boundary);
		                s_deviceid_builder.append(end);
		                s_deviceid_builder.append("Content-Disposition: form-data;"
		                        + "name=\"deviceid" + "\"" + end + end);
		                s_deviceid_builder.append(m_device_id);
		                String s_deviceid = s_deviceid_builder.toString();
		                s_deviceid.getBytes();
		                dos.write(s_deviceid.toString().getBytes());
		                
		                // Write End 
		                dos.write(end.getBytes());
	
		                // start content wrapper:
	
		                StringBuilder sb = new StringBuilder();
		                sb.append(twoHyphens + boundary);
		                sb.append(end);
		                sb.append("Content-Disposition: form-data;"
		                        + "name=\"" + name + "\";filename=\"" + fileName
		                        + "\"" + end);
		                sb.append("Content-Type:image/jpeg" + end + end);
		                
		                String s = sb.toString();
		                
		                // Part headers end with a blank line, and the raw JPEG bytes follow
		                // directly after it.
		                dos.write(s.getBytes());
	
		                byte[] buffer = new byte[1024];
		                int count;
	
		                // read file and write it into form...
	
		                while ((count = fis.read(buffer)) != -1) {
		                    dos.write(buffer, 0, count);
		                }
	
		                
		                // end content wrapper:
		                dos.write(end.getBytes());
		               
		                // The final CRLF is written before end_data, so the file part is closed
		                // before the closing delimiter.
		                dos.write(end_data);
	
		                dos.flush();
		                dos.close();
		                
		                // Reading the response completes the request. Lines are printed, and the
		                // connection is released in finally.
		                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

		                String line;
		                try {
		                while ((line = reader.readLine()) != null) {
		                    System.out.println(line);
		                }
		                } finally {
		                	reader.close();
		                	con.disconnect();
		                }
		                
	
		            } catch (Exception e) {
		                e.printStackTrace();
		            }  
	        	} 
	        	
	        }
	    }.start();
	}
	
	
	/**
	 * Runs one job on its own thread. It parses the file list, sums FILESIZE, calls the type's
	 * handler for each file in order and stops at the first negative result. It then posts the
	 * matching result code to m_uiHandler. Playlist, announcement and home-screen handlers return
	 * each file's share of the total; for example files of 300 and 700 bytes return 30 and then
	 * 70.
	 */
	private void downloadFromServer() {
		m_download_thread = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				try {
					int data_type = dataJSON.getInt("type");
					String data_name = dataJSON.getString("name");
					String data_server = dataJSON.getString("server");
					
					// The cmd text is a JSON array wrapped in an object so it can be read with
					// getJSONArray; for example [..] becomes {'cmd':[..]}. The org.json parser
					// accepts the single quotes.
					String cmdset = "{'cmd':" + dataJSON.getString("cmd") + "}";
					JSONObject object = new JSONObject(cmdset);
					JSONArray downloadList = object.getJSONArray("cmd");									
					// The total feeds every handler's percentage. A total of 0 makes their long
					// divisions throw ArithmeticException, which this thread reports as a FULL
					// result.
					long total_download_size = getDownloadListSize(downloadList);
					
					if (data_type == PLAYLIST_TYPE) {
						float progress = 0.0f;
						int result = DOWNLOAD_SUCCESS;
					
						for (int i = 0; i < downloadList.length(); i++) {
							// progress holds the previous files' summed shares, so a handler can
							// add its own share and report job-wide progress.
							float res = handlePlaylistTypeDownload(data_name, data_server, downloadList.getJSONObject(i), total_download_size, progress);
							if (res < 0.0f) {
								if (res == -10.0f) {
									result = DOWNLOAD_CANCEL;
								} else {
									result = DOWNLOAD_FAIL;
								}
								break;
							} else {
								 progress +=  res;
							}
						}
						
						// Connect RC for checking boot play
						if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
							// On the guarded model, a message with empty text and type 3 follows
							// each job type except home screen.
							Message cMsg = new Message();
							cMsg.what = 74;
							Bundle cbundle = new Bundle();
							cbundle.putString("text", "");
							
							cbundle.putBoolean("show", true);
							cbundle.putInt("type", 3);
							cMsg.setData(cbundle);
							m_activity.getMainHandle().sendMessage(cMsg);
						}
						
						// result only ever holds these three values, so msg.what is always set. An
						// empty file list leaves it at DOWNLOAD_SUCCESS.
						if (result == DOWNLOAD_SUCCESS) {
							msg.what = PLAYLIST_DOWNLOADED_SUCCESS;
							
						}else if (result == DOWNLOAD_FAIL){
							msg.what = PLAYLIST_DOWNLOADED_FAIL;
							
						}else if (result == DOWNLOAD_CANCEL){
							msg.what = PLAYLIST_DOWNLOADED_CANCEL;
						}
						
					} else if (data_type == ANNOUNCEMENT_TYPE){

						float progress = 0.0f;
						int result = DOWNLOAD_SUCCESS;
						
						for (int i = 0; i < downloadList.length(); i++) {
							float res = handleAnnouncementTypeDownload(data_name, data_server, downloadList.getJSONObject(i), total_download_size, progress);
							if (res < 0.0f) {
								if (res == -10.0f) {
									result = DOWNLOAD_CANCEL;
								} else {
									result = DOWNLOAD_FAIL;
								}
								break;
							} else {
								 progress +=  res;
							}
						}
						
						// Connect RC for checking boot play
						if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
							Message cMsg = new Message();
							cMsg.what = 74;
							Bundle cbundle = new Bundle();
							cbundle.putString("text", "");
							
							cbundle.putBoolean("show", true);
							cbundle.putInt("type", 3);
							cMsg.setData(cbundle);
							m_activity.getMainHandle().sendMessage(cMsg);
						}
						
						if (result == DOWNLOAD_SUCCESS) {
							msg.what = ANNOUNCEMENT_DOWNLOADED_SUCCESS;
							
						}else if (result == DOWNLOAD_FAIL){
							msg.what = ANNOUNCEMENT_DOWNLOADED_FAIL;
							
						}else if (result == DOWNLOAD_CANCEL){
							msg.what = ANNOUNCEMENT_DOWNLOADED_CANCEL;
						}
						
					} else if (data_type == SCHEDULE_TYPE) {
						int result = DOWNLOAD_SUCCESS;
					
						for (int i = 0; i < downloadList.length(); i++) {
							// Schedule and HDMI handlers return 100 per success instead of a
							// share, so no progress total is kept here.
							float res = handleScheduleTypeDownload(data_server, downloadList.getJSONObject(i));
							
							if (res < 0.0f) {
								if (res == -10.0f) {
									result = DOWNLOAD_CANCEL;
								} else {
									result = DOWNLOAD_FAIL;
								}
								break;
							}
						}
						
						if (result == DOWNLOAD_SUCCESS) {
							msg.what = SCHEDULE_DOWNLOADED_SUCCESS;
							
						}else if (result == DOWNLOAD_FAIL){
							msg.what = SCHEDULE_DOWNLOADED_FAIL;
							
						}else if (result == DOWNLOAD_CANCEL){
							msg.what = SCHEDULE_DOWNLOADED_CANCEL;
						}
						
						// Connect RC for checking boot play
						if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
							Message cMsg = new Message();
							cMsg.what = 74;
							Bundle cbundle = new Bundle();
							cbundle.putString("text", "");
							
							cbundle.putBoolean("show", true);
							cbundle.putInt("type", 3);
							cMsg.setData(cbundle);
							m_activity.getMainHandle().sendMessage(cMsg);
						}	
						
					} else if(data_type == HDMI_SCHEDULE_TYPE) {

						int result = DOWNLOAD_SUCCESS;
					
						for (int i = 0; i < downloadList.length(); i++) {
							float res = handleHDMITypeDownload(data_server, downloadList.getJSONObject(i));
							if (res < 0.0f) {
								if (res == -10.0f) {
									result = DOWNLOAD_CANCEL;
								} else {
									result = DOWNLOAD_FAIL;
								}
								break;
							}
						}
						
						// Connect RC for checking boot play
						if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
							Message cMsg = new Message();
							cMsg.what = 74;
							Bundle cbundle = new Bundle();
							cbundle.putString("text", "");
							
							cbundle.putBoolean("show", true);
							cbundle.putInt("type", 3);
							cMsg.setData(cbundle);
							m_activity.getMainHandle().sendMessage(cMsg);
						}
						
						if (result == DOWNLOAD_SUCCESS) {
							msg.what = HDMISCHEDULE_DOWNLOADED_SUCCESS;
							
						}else if (result == DOWNLOAD_FAIL){
							msg.what = HDMISCHEDULE_DOWNLOADED_FAIL;
							
						}else if (result == DOWNLOAD_CANCEL){
							msg.what = HDMISCHEDULE_DOWNLOADED_CANCEL;
						}
						
					} else if (data_type == HOMESCREEN_TYPE) {
						float progress = 0.0f;
						int result = DOWNLOAD_SUCCESS;
						
						for (int i = 0; i < downloadList.length(); i++) {
							float res = handleHomeScreenTypeDownload(data_name, data_server, downloadList.getJSONObject(i), total_download_size, progress);
							
							if (res < 0.0f) {
								if (res == -10.0f) {
									result = DOWNLOAD_CANCEL;
								} else {
									result = DOWNLOAD_FAIL;
								}
								break;
							} else {
								progress += res;
							}
						}
						
						if (result == DOWNLOAD_SUCCESS) {
							msg.what = HOMESCREEN_DOWNLOAD_SUCCESS;
							
						}else if (result == DOWNLOAD_FAIL){
							msg.what = HOMESCREEN_DOWNLOAD_FAIL;
							
						}else if (result == DOWNLOAD_CANCEL){
							msg.what = HOMESCREEN_DOWNLOAD_CANCEL;
						}
					}
					
					// Hands the rest of the job to the handler's thread; this download thread ends
					// here.
					m_uiHandler.sendMessage(msg);

				} catch (Exception ex) {
					// Any exception, such as a bad job field, a network error or an I/O error
					// thrown by a handler, is reported as the type's FULL code.
					Log.d(LOG_TAG, "DOWNLOAD FROM SERVE ERROR");
					try {
						// If the type itself cannot be read, nothing is posted.
						int data_type = dataJSON.getInt("type");
						
						if (data_type == PLAYLIST_TYPE) {
							m_uiHandler.sendEmptyMessage(PLAYLIST_DOWNLOADED_FULL);
						} else if (data_type == ANNOUNCEMENT_TYPE){
							m_uiHandler.sendEmptyMessage(ANNOUNCEMENT_DOWNLOADED_FULL);
						} else if (data_type == SCHEDULE_TYPE){
							m_uiHandler.sendEmptyMessage(SCHEDULE_DOWNLOADED_FULL);
						} else if (data_type == HDMI_SCHEDULE_TYPE) {
							m_uiHandler.sendEmptyMessage(HDMISCHEDULE_DOWNLOADED_FULL);
						} else if (data_type == HOMESCREEN_TYPE) {
							m_uiHandler.sendEmptyMessage(HOMESCREEN_DOWNLOAD_FULL);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					ex.printStackTrace();
				}
			}
		});
		this.m_download_thread.start();
		
	}
	
	
	private float handlePlaylistTypeDownload(String playlist_name, String host, JSONObject file, long total_download_size, float download_process) throws Exception {
		float ret_result = -1;
		String filename = file.getString("FILENAME");
		String filepath = file.getString("FILEPATH");
		long filesize = file.getLong("FILESIZE");
		String md5 = file.getString("MD5");
		
		// check file size for interval
		int interval = 800;
		
		// Progress reaches the server once per interval reads of up to 1024 bytes each: 800 for
		// files up to 300 MB, 2400 above 300 MB and 10000 above 1 GB.
		if (filesize > 1024 * 1024 * 1024) {
			// 1 GB
			interval = 10000;
		} else if (filesize > 300 * 1024 * 1024) {
			// 300 MB
			interval = 800 * 3;
		} else {
			// less than 300 MB
			interval = 800;
		}
		
		String message = m_activity.getResources().getString(R.string.cloud_download_playlist, filename, "0 %", m_server_address);
		
		Message msg = new Message();
		msg.what = 74;
		Bundle data = new Bundle();
		data.putString("text", message);		
		data.putInt("type", 2);
		msg.setData(data);
		data.putBoolean("show", true);
		m_activity.getMainHandle().sendMessage(msg);

		// The temp folder sits beside the live playlist folder, so m_uiHandler can later swap it
		// in by renaming.
		String pfolder = Environment.getExternalStorageDirectory() + "/NovoDS/@_@"+ playlist_name + "/";		
		File folder = new File(pfolder);
		File target = new File(pfolder, filename);
		// The temp folder must resolve inside the content root and the target file inside the temp
		// folder. A FILENAME such as "../a" is refused before any request is made.
		if (!isInsideFolder(new File(Environment.getExternalStorageDirectory() + "/NovoDS"), folder) || !isInsideFolder(folder, target)) {
			Log.d(LOG_TAG, "INVALID FILE PATH " + filename);
			return ret_result;
		}
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		File fileName = new File(pfolder, filename);

		// encode filepath to UTF-8
		String encodeFilepath = URLEncoder.encode(filepath, "UTF-8");
		
		// FILEPATH is URL-encoded as a whole and appended to the job's server, so its slashes are
		// sent as %2F.
		URL url = new URL(host + encodeFilepath);
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		urlConnection.setRequestMethod("GET");
		// Verify server certificates with the platform default socket factory
		SSLSocketFactory sslSocketFactory = SSLCertificateSocketFactory.getDefault(0, null);
		
		urlConnection.setSSLSocketFactory(sslSocketFactory);
		
		// getResponseCode sends the request and waits for the status line; only 200 leads to
		// reading the body.
		int responseCode = urlConnection.getResponseCode();
		
		Log.d(LOG_TAG, "START DOWNLOAD FILE " + filename );
        
		if(responseCode == HttpsURLConnection.HTTP_OK){
            FileOutputStream output = null;
            File downloadsFolder = Environment.getExternalStorageDirectory();
            InputStream responseStream = null;
            try {
            output = new FileOutputStream(fileName);
            responseStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int size = 0;
            int fileCount = 0;
            
            // The loop ends at end of stream, and a read returning 0 is treated as the end too.
            while ((size = responseStream.read(buffer)) > 0) {
            	if (stopDownloading) {
                    break;
                }
            	msg = new Message();
            	msg.what = 74;
    			data = new Bundle();
    			
    			// Both rates use long division on the bytes already flushed to the file, which
    			// does not yet include the current buffer. For example 51200 of 102400 bytes gives
    			// 50.
    			float finish_rate_download = ( fileName.length() * 100 / total_download_size )  ;
    			float finish_rate = ( fileName.length() * 100 / filesize ) ;
    			String f_process = "" + finish_rate;
    			if (f_process.length() > 5)
    				f_process.substring(0, 5);
    			
    			// Report to Cloud
    			fileCount++;
    			
    			if (fileCount % (interval) == 0){
	    			// The server figure adds the earlier files' shares; for example 30 already
	    			// done plus 35 of this file is sent as "65.0".
	    			String f_process_cloud_report = "" + (download_process + finish_rate_download);
	    			
	    			if (f_process_cloud_report.length() > 5)
	    				f_process_cloud_report.substring(0, 5);
	    			
	    			JSONObject status_report = new JSONObject();
	    			status_report.put("command", "download_progress");
	    			status_report.put("percent", f_process_cloud_report);
	    			
	    			if (webClient != null && webClient.isOpen())
	    				webClient.send(status_report.toString());
    			}
    			
    			// The on-screen text is refreshed on every read, so each buffer posts one message
    			// to the main handler.
    			message = m_activity.getResources().getString(R.string.cloud_download_playlist, filename, f_process + "%", m_server_address);

    			
    			data.putString("text", message);
    			msg.setData(data);
    			data.putBoolean("show", true);
    			data.putInt("type", 2);
    			m_activity.getMainHandle().sendMessage(msg);
    			
                output.write(buffer, 0, size);
            }
            output.close();
            
            // A cancelled file is deleted. A finished file must match the job's MD5, and a
            // mismatch deletes it as well.
            if (stopDownloading) {
            	fileName.delete();
            	ret_result = -10;
            } else {
	            // Let Check MD5 //fileName
	            if (CalculateMD5Checksum.checkMD5(md5, fileName)) {
	            	// Report Size to DOWN Thread
	            	ret_result = ((fileName.length() * 100) / total_download_size );
	            	
	            } else {
	            	Log.d(LOG_TAG, "MD5 CHECKSUM ERROR " + fileName);
	            	fileName.delete();
	            	ret_result = -1;
	            	
	            }
            }    
            } finally {
            	// Closing again in finally releases the streams when an exception skips the normal
            	// close; the connection is disconnected on both paths.
            	if (output != null)
            		output.close();
            	if (responseStream != null)
            		responseStream.close();
            	urlConnection.disconnect();
            }
        } else {
        	Log.d(LOG_TAG, "ERROR RESPONSECODE " + responseCode);
    		ret_result = -1;
        }
		return ret_result;
	}
	
	private float handleAnnouncementTypeDownload(String announcement_name, String host, JSONObject file, long total_download_size, float download_process) throws Exception {
		float ret_result = -1;
		String filename = file.getString("FILENAME");
		String filepath = file.getString("FILEPATH");
		long filesize = file.getLong("FILESIZE");
		String md5 = file.getString("MD5");
		
		String message = m_activity.getResources().getString(R.string.cloud_download_announcement, filename, "0 %", m_server_address);
		Message msg = new Message();
		msg.what = 74;
		Bundle data = new Bundle();
		data.putString("text", message);		
		data.putBoolean("show", true);
		data.putInt("type", 2);
		msg.setData(data);
		m_activity.getMainHandle().sendMessage(msg);
		
		String pfolder = Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@/@_@"+ announcement_name + "/";		
		File folder = new File(pfolder);
		File target = new File(pfolder, filename);
		// Containment is checked against the overlay root, so a name or FILENAME that climbs out
		// of it is refused.
		if (!isInsideFolder(new File(Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@"), folder) || !isInsideFolder(folder, target)) {
			Log.d(LOG_TAG, "INVALID FILE PATH " + filename);
			return ret_result;
		}
		if (!folder.exists()) {
			folder.mkdirs();
		}

		File fileName = new File(pfolder, filename);

		// encode filepath to UTF-8
		String encodeFilepath = URLEncoder.encode(filepath, "UTF-8");
		
		URL url = new URL(host + encodeFilepath);
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		urlConnection.setRequestMethod("GET");
		
		// Verify server certificates with the platform default socket factory
		SSLSocketFactory sslSocketFactory = SSLCertificateSocketFactory.getDefault(0, null);
		
		urlConnection.setSSLSocketFactory(sslSocketFactory);
		
		int responseCode = urlConnection.getResponseCode();
		
        Log.d(LOG_TAG, "START DOWNLOAD FILE " + filename);
		        
		if(responseCode == HttpsURLConnection.HTTP_OK){
            FileOutputStream output = null;
            File downloadsFolder = Environment.getExternalStorageDirectory();
            InputStream responseStream = null;
            try {
            output = new FileOutputStream(fileName);
            responseStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int size = 0;
            // interval
            int fileCount = 0;
            
            while ((size = responseStream.read(buffer)) > 0) {
            	if (stopDownloading) {
                    
                    break;
                }
            	msg = new Message();
            	msg.what = 74;
    			data = new Bundle();
    			
    			float finish_rate_download = ( fileName.length() * 100 / total_download_size )  ;
    			float finish_rate = ( fileName.length() * 100 / filesize ) ;
    			String f_process = "" + finish_rate;
    			if (f_process.length() > 5)
    				f_process.substring(0, 5);

    			fileCount++;
    			
    			// The job-wide percentage is sent once every 800 buffers, whatever the file size.
    			if (fileCount % 800 == 0) {
	    			// Report to Cloud
	    			String f_process_cloud_report = "" + (download_process + finish_rate_download);
	    			
	    			if (f_process_cloud_report.length() > 5)
	    				f_process_cloud_report.substring(0, 5);
	    			
	    			JSONObject status_report = new JSONObject();
	    			status_report.put("command", "download_progress");
	    			status_report.put("percent", f_process_cloud_report);
	    			
	    			if (webClient != null && webClient.isOpen())
	    				webClient.send(status_report.toString());	
    			}
    			
    			message = m_activity.getResources().getString(R.string.cloud_download_announcement, filename, f_process + "%", m_server_address);
    			
    			data.putString("text", message);
    			msg.setData(data);
    			data.putBoolean("show", true);
    			data.putInt("type", 2);
    			m_activity.getMainHandle().sendMessage(msg);
                output.write(buffer, 0, size);
                
            }
            output.close();
        
            if (stopDownloading) {
            	ret_result = -10;
            } else {
	            // Let Check MD5 //fileName
	            if (CalculateMD5Checksum.checkMD5(md5, fileName)) {
	            	// Report Size to DOWN Thread
	            	ret_result = ((fileName.length() * 100) / total_download_size );
	            	
	            } else {
	            	Log.d(LOG_TAG, "MD5 CHECKSUM ERROR " + fileName);
	            	ret_result = -1;
	            }
            }
            } finally {
            	if (output != null)
            		output.close();
            	if (responseStream != null)
            		responseStream.close();
            	urlConnection.disconnect();
            }
        } else {
        	Log.d(LOG_TAG, "ERROR RESPONSECODE " + responseCode);
    		ret_result = -1;
        }
        
		return ret_result;
	}
	
	
	/**
	 * Downloads the single schedule straight to Schedule.xml at the storage root. The old file is
	 * deleted first, so a failed download leaves no schedule behind. Progress is the file's own
	 * percentage, sent every 300 reads, and success returns 100.
	 */
	private float handleScheduleTypeDownload(String host, JSONObject file) throws Exception {
		float ret_result = -1;
		// The saved name is fixed; the job's FILENAME is not used for this type.
		String filename = "Schedule.xml";
		
		String filepath = file.getString("FILEPATH");
		long filesize = file.getLong("FILESIZE");
		String md5 = file.getString("MD5");
		
		String message = m_activity.getResources().getString(R.string.cloud_download_schedule, filename, "0 %", m_server_address);
		Message msg = new Message();
		msg.what = 74;
		Bundle data = new Bundle();
		data.putString("text", message);		
		data.putBoolean("show", true);
		data.putInt("type", 2);
		msg.setData(data);
		m_activity.getMainHandle().sendMessage(msg);

		File oldFile = new File(Environment.getExternalStorageDirectory() + "/Schedule.xml");
		if (oldFile.exists()) {
			oldFile.delete();			
		}		
		
		String encodeFilepath = URLEncoder.encode(filepath, "UTF-8");
		File fileName = new File(Environment.getExternalStorageDirectory() + "/Schedule.xml");
		
        URL url = new URL(host + encodeFilepath);
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		urlConnection.setRequestMethod("GET");
		// Verify server certificates with the platform default socket factory
		SSLSocketFactory sslSocketFactory = SSLCertificateSocketFactory.getDefault(0, null);
		
		urlConnection.setSSLSocketFactory(sslSocketFactory);
		
		int responseCode = urlConnection.getResponseCode();
		
        Log.d(LOG_TAG, "START DOWNLOAD FILE " + filename);

		if(responseCode == HttpsURLConnection.HTTP_OK){
            FileOutputStream output = null;
            File downloadsFolder = Environment.getExternalStorageDirectory();
            InputStream responseStream = null;
            try {
            output = new FileOutputStream(fileName);
            responseStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int size = 0;
            int fileCount = 0;
            
            while ((size = responseStream.read(buffer)) > 0) {
            	if (stopDownloading) {
                    
                    break;
                }
            	
            	msg = new Message();
            	msg.what = 74;
    			data = new Bundle();
    			// Same whole-number long division as the other handlers, shown with a trailing
    			// ".0" because it is stored in a double.
    			double finish_rate = ( fileName.length() * 100 / filesize )  ;
    			
    			String f_process = "" + finish_rate;
    			if (f_process.length() > 5)
    				f_process.substring(0, 5);
    			
    			fileCount++;
    			if (fileCount % 300 == 0) {
	    			// Report to Cloud
	    			JSONObject status_report = new JSONObject();
	    			status_report.put("command", "download_progress");
	    			status_report.put("percent", f_process);
	    			
	    			if (webClient != null && webClient.isOpen())
	    				webClient.send(status_report.toString());
	    			
    			}
    			
    			message = m_activity.getResources().getString(R.string.cloud_download_schedule, filename, f_process + "%", m_server_address);
    			
    			data.putString("text", message);
    			msg.setData(data);
    			data.putBoolean("show", true);
    			data.putInt("type", 2);
    			m_activity.getMainHandle().sendMessage(msg);
                output.write(buffer, 0, size);
                
            }
            output.close();
            
            if (stopDownloading) {
            	ret_result = -10;
            } else {
	            // Let Check MD5 //fileName
	            if (CalculateMD5Checksum.checkMD5(md5, fileName)) {
	            	// Returns 100 instead of a share, because the schedule loop only checks for
	            	// negative results.
	            	ret_result = 100;
	            	
	            } else {
	            	Log.d(LOG_TAG, "MD5 CHECKSUM ERROR " + fileName);

	            	fileName.delete();
	            	ret_result = -1;
	            }
            }
            } finally {
            	if (output != null)
            		output.close();
            	if (responseStream != null)
            		responseStream.close();
            	urlConnection.disconnect();
            }
        } else {
        	Log.d(LOG_TAG, "ERROR RESPONSECODE " + responseCode);
    		ret_result = -1;
        }
		return ret_result;
	}
	
	/**
	 * Same as the schedule handler, but writes to the display-schedule path from MainActivity.
	 * FILENAME is used only in the status text.
	 */
	private float handleHDMITypeDownload(String host, JSONObject file) throws Exception {
		
		float ret_result = -1;
		String filename = file.getString("FILENAME");
		String filepath = file.getString("FILEPATH");
		long filesize = file.getLong("FILESIZE");
		String md5 = file.getString("MD5");
		
		String message = m_activity.getResources().getString(R.string.cloud_download_hdmi, filename, "0 %", m_server_address);
		Message msg = new Message();
		msg.what = 74;
		Bundle data = new Bundle();
		data.putString("text", message);		
		data.putBoolean("show", true);
		data.putInt("type", 2);
		msg.setData(data);
		m_activity.getMainHandle().sendMessage(msg);		
		
		//Remove old schedule
		File oldFile = new File(MainActivity.m_display_schedule_file_path);

		// The previous display schedule is deleted before the request, so any failure leaves none
		// in place.
		if (oldFile.exists()) {
			oldFile.delete();			
		}
		
		String encodeFilepath = URLEncoder.encode(filepath, "UTF-8");
		File fileName = new File(MainActivity.m_display_schedule_file_path);
		
        String newPath = host + encodeFilepath;

        URL url = new URL(newPath);
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		urlConnection.setRequestMethod("GET");
		
		// Verify server certificates with the platform default socket factory
		SSLSocketFactory sslSocketFactory = SSLCertificateSocketFactory.getDefault(0, null);
		urlConnection.setSSLSocketFactory(sslSocketFactory);
		
		int responseCode = urlConnection.getResponseCode();

		if(responseCode == HttpsURLConnection.HTTP_OK){
            FileOutputStream output = null;
            File downloadsFolder = Environment.getExternalStorageDirectory();
            InputStream responseStream = null;
            try {
            output = new FileOutputStream(fileName);
            responseStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int size = 0;
            int fileCount = 0;
            
            while ((size = responseStream.read(buffer)) > 0) {
            	if (stopDownloading) {
                    
                    break;
                }
            	
            	msg = new Message();
            	msg.what = 74;
    			data = new Bundle();
    			double finish_rate = ( fileName.length() * 100 / filesize )  ;
    			
    			String f_process = "" + finish_rate;
    			if (f_process.length() > 5)
    				f_process.substring(0, 5);
    			
    			
    			// Send percentage to cloud
    			fileCount++;
    			if (fileCount % 300 == 0) {
	    			JSONObject status_report = new JSONObject();
	    			status_report.put("command", "download_progress");
	    			status_report.put("percent", f_process);
	    			
	    			if (webClient != null)
	    				if(webClient.isOpen())
	    					webClient.send(status_report.toString());
    			}
   			
    			message = m_activity.getResources().getString(R.string.cloud_download_hdmi, filename, f_process + "%", m_server_address);
    			
    			data.putString("text", message);
    			msg.setData(data);
    			data.putBoolean("show", true);
    			data.putInt("type", 2);
    			
    			m_activity.getMainHandle().sendMessage(msg);
                output.write(buffer, 0, size);
                
            }
            output.close();
            
            if (stopDownloading) {
            	ret_result = -10;
            } else {
	            // Let Check MD5
	            if (CalculateMD5Checksum.checkMD5(md5, fileName)) {
	            	ret_result = 100;
	            } else {
	            	Log.d(LOG_TAG, "MD5 CHECKSUM ERROR " + fileName);
	            	// Delete file here,
	            	fileName.delete();
	            	ret_result = -1;
	            }
            }
            } finally {
            	if (output != null)
            		output.close();
            	if (responseStream != null)
            		responseStream.close();
            	urlConnection.disconnect();
            }
        } else {
        	Log.d(LOG_TAG, "ERROR RESPONSECODE " + responseCode);
    		ret_result = -1;
        }
		
		return ret_result;
	}
	
	/**
	 * Downloads one home-screen file straight into the custom home folder. The folder is created
	 * if missing. Like the playlist handler it uses a size-based report interval, and it returns
	 * its share of the job.
	 */
	private float handleHomeScreenTypeDownload(String homescreen_name, String host, JSONObject file, long total_download_size, float download_process) throws Exception {
		float ret_result = -1;
		
		String filename = file.getString("FILENAME");
		String filepath = file.getString("FILEPATH");
		long filesize = file.getLong("FILESIZE");
		String md5 = file.getString("MD5");
		
		// check file size for interval
				int interval = 800;
				
				if (filesize > 1024 * 1024 * 1024) {
					// 1 GB
					interval = 10000;
				} else if (filesize > 300 * 1024 * 1024) {
					// 300 MB
					interval = 800 * 3;
				} else {
					// less than 300 MB
					interval = 800;
				}

		
		String message = m_activity.getResources().getString(R.string.cloud_download_homescreen, filename, "0 %", m_server_address);
		Message msg = new Message();
		msg.what = 74;
		Bundle data = new Bundle();
		data.putString("text", message);		
		data.putBoolean("show", true);
		msg.setData(data);
		// This status bundle has no type key, unlike the other handlers.
		m_activity.getMainHandle().sendMessage(msg);
		
		String pfolder = MainActivity.m_custom_home_folder;
		File folder = new File(pfolder);
		// Only the file is checked against the home folder; the folder itself comes from
		// MainActivity rather than from the job.
		if (!isInsideFolder(folder, new File(pfolder, filename))) {
			Log.d(LOG_TAG, "INVALID FILE PATH " + filename);
			return ret_result;
		}
		if (!folder.exists()) {
			folder.mkdirs();
		}

		File fileName = new File(pfolder, filename);

		// encode filepath to UTF-8
		String encodeFilepath = URLEncoder.encode(filepath, "UTF-8");

		URL url = new URL(host + encodeFilepath);
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		urlConnection.setRequestMethod("GET");
		
		// Verify server certificates with the platform default socket factory
		SSLSocketFactory sslSocketFactory = SSLCertificateSocketFactory.getDefault(0, null);
		
		urlConnection.setSSLSocketFactory(sslSocketFactory);
		
		int responseCode = urlConnection.getResponseCode();

        Log.d(LOG_TAG, "START DOWNLOAD FILE " + filename);
        
		if(responseCode == HttpsURLConnection.HTTP_OK){
            FileOutputStream output = null;
            File downloadsFolder = Environment.getExternalStorageDirectory();

            InputStream responseStream = null;
            try {
            output = new FileOutputStream(fileName);
            responseStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int size = 0;
            
            int fileCount = 0;
            
            while ((size = responseStream.read(buffer)) > 0) {
            	
            	if (stopDownloading) {
                    break;
                }

    			msg = new Message();
            	msg.what = 74;
    			data = new Bundle();
    			
    			float finish_rate_download = ( fileName.length() * 100 / total_download_size )  ;
    			
    			float finish_rate = ( fileName.length() * 100 / filesize ) ;
    			String f_process = "" + finish_rate;
    			if (f_process.length() > 5)
    				f_process.substring(0, 5);
    			
    			// Send progess to Cloud
    			fileCount++;
    			
    			if (fileCount % interval == 0) {
	    			// Send download process to cloud
	    			String process = "" + (download_process + finish_rate_download);
	    			if (process.length() > 5)
	    				process.substring(0, 5);
	    			
	    			JSONObject status_report = new JSONObject();
	    			status_report.put("command", "download_progress");
	    			status_report.put("percent", process);
	    			
	    			if (webClient != null && webClient.isOpen())
	    				webClient.send(status_report.toString());
	    			
    			}
    			
    			message = m_activity.getResources().getString(R.string.cloud_download_homescreen, filename , f_process + "%", m_server_address);
    			data.putString("text", message);
    			msg.setData(data);
    			data.putBoolean("show", true);
    			m_activity.getMainHandle().sendMessage(msg);
    			
                output.write(buffer, 0, size);
            }
            
            output.close();
            
            // The checksum is verified only when the download was not cancelled; a mismatch
            // deletes the file and returns -1 at once.
            if (!stopDownloading && !CalculateMD5Checksum.checkMD5(md5, fileName)) {
            	Log.d(LOG_TAG, "MD5 CHECKSUM ERROR " + fileName);
            	fileName.delete();
            	return -1;
            }
            // A file named OfflineContent.zip is unpacked into the OfflineContent folder beside
            // it; for example <home>/OfflineContent.zip goes into <home>/OfflineContent/.
            if (filename.equals("OfflineContent.zip")) {
            	//Unzip files into folder
            	String zipfile = MainActivity.m_custom_home_folder + "OfflineContent";
            	Zip.unzip(zipfile+".zip", zipfile+"/");
            }
        
            if (stopDownloading) {
            	fileName.delete();
            	ret_result = -10;
            } else {
            	// The return value is this file's share of the job total, e.g. 400 of 1000 bytes
            	// gives 40.
            	ret_result = ((fileName.length() * 100) / total_download_size );
            }

            } finally {
            	if (output != null)
            		output.close();
            	if (responseStream != null)
            		responseStream.close();
            	urlConnection.disconnect();
            }
        } else {
        	Log.d(LOG_TAG, "ERROR RESPONSECODE " + responseCode);
    		ret_result = -1;
        }
        
		return ret_result;
	}
	
	
	// Whether target resolves to a location below the base folder
	private static boolean isInsideFolder(File base, File target) {
		// Canonical paths resolve ".", ".." and symbolic links before the comparison. For example
		// a target of /s/root/../x becomes /s/x and fails against base /s/root.
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator stops /s/rootx from counting as inside /s/root. It also means
			// the base itself is not counted as inside.
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			// When either path cannot be resolved, the target is treated as outside.
			return false;
		}
	}
	
	/**
	 * Copies old playlist content into the fresh download before the swap. Each subfolder of the
	 * old folder is copied whole. A plain file is copied only if the download has no file of the
	 * same name ignoring case, so downloaded top-level files win.
	 */
	private void handleRefreshPlaylistFiles(File sFolder, File tFolder) throws Exception {
		// Both lists are read once up front, so files copied during the loop are not compared
		// again.
		File[] sFiles = sFolder.listFiles();
		File[] tFiles = tFolder.listFiles();
		
		
		for(int i = 0; i < sFiles.length; i++) {
			// Copy folders as a whole
			if (sFiles[i].isDirectory()) {
				File child = new File(tFolder.getPath() + "/" +sFiles[i].getName());
		    	child.mkdirs();
				// Commons IO copyDirectory overwrites files of the same name, so for subfolders
				// the old content replaces downloaded files.
				FileUtils.copyDirectory(sFiles[i], child);
				
				continue;
			}
			
			boolean isWrite = true;
			for (int j = 0; j < tFiles.length; j++) {
				// The comparison ignores case, so an old "A.JPG" is not copied when "a.jpg" was
				// downloaded.
				if (sFiles[i].getName().toLowerCase().equals(tFiles[j].getName().toLowerCase())) {
					isWrite = false;
					break;
				}
			}	
			
			if (isWrite) {
				InputStream in = new FileInputStream(sFiles[i]);
		        File child = new File(tFolder.getPath() + "/" +sFiles[i].getName());
		        OutputStream out = new FileOutputStream(child); 
		        byte[] buffer = new byte[1024];
		        int size = 0;
		        while ((size = in.read(buffer)) > 0) {
		            out.write(buffer, 0, size);
		        }
		        out.close();
		        in.close();
			} 
		} 
	}
	
	/**
	 * Ends a job. It interrupts the download thread if still alive, clears the cancel flag, shows
	 * the online text and posts the outcome with the job id. The reply decides what follows: TYPE
	 * 1 plays or confirms a playlist, TYPE 2 shows the announcement, and TYPES 3, 4 and 5 post
	 * follow-up messages.
	 */
	private void report_DATA_result(final String id, boolean is_success, String errorMessage)
	{
		
		if (m_download_thread != null && m_download_thread.isAlive()){
			m_download_thread.interrupt();
		}
		
		// Cleared here so the next job's download loop does not see a cancel meant for this one.
		stopDownloading = false;
		
		Message msg = new Message();
		msg.what = 74;
		Bundle data = new Bundle();
		data.putString("text", m_activity.getResources().getString(R.string.cloud_online, m_server_address));		
		data.putInt("type", 1);
		msg.setData(data);
		data.putBoolean("show", true);
		m_activity.getMainHandle().sendMessage(msg);
		
		AndroidHttpClient httpClient = new AndroidHttpClient(m_server_address);
		ParameterMap params = httpClient.newParams().add("deviceid", m_device_id)
				                                    .add("token", m_token)
				                                    .add("result", (is_success) ? "200" : "400")
				                                    .add("download_id", ""+id)
				                                    .add("errorMessage", errorMessage);
		// The result goes up as "200" or "400" together with the job id and message text.
		httpClient.post("/api/device/data", params, new AsyncCallback() {
			
			@Override
			public void onError(Exception error) {
				resetToUnRegisterState();
				error.printStackTrace();
			}
			
			@Override
			public void onComplete(HttpResponse response) {
				try {
					if (response.getStatus() == 200) {
						String response_msg = response.getBodyAsString();
						JSONObject resumeJSON = new JSONObject(response_msg);
						
						if(resumeJSON.getString("TYPE").equals("1")){					
						
							// num "-1" means the success handler already restarted playback, so
							// only a Playing report is sent. Otherwise a num of "1" in the job or
							// a NUM of "1" in the reply starts the named playlist, unless the
							// tablet guard sends NF1 instead.
							if (dataJSON.getString("num").equals("-1")) {
								String playlist = resumeJSON.getString("NAME");
								JSONObject json = new JSONObject();
								json.put("command", "report");
								json.put("isPlaying", "yes");
								json.put("status", "Playing " + playlist);
								json.put("space", getDeviceFreeSpace());
								json.put("cmdState", "3");
								
								if (m_activity.isOverlayShow()) {
									json.put("showOverlayMsg", "yes");
								} else {
									json.put("showOverlayMsg", "no");
								}
								
								if (m_activity.m_is_locked_from_cloud) {
									json.put("isLock", "1");
								} else {
									json.put("isLock", "0");
								}
								
								webClient.send(json.toString());
							} else if (dataJSON.getString("num").equals("1") || resumeJSON.getString("NUM").equals("1")) {
								
								if (m_activity.isTablet() && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000) && m_activity.getRvaProjectStatus()) {
									String playlist = resumeJSON.getString("NAME");
									JSONObject json = new JSONObject();
									json.put("command", "notification");
									json.put("type","playlist");
									json.put("name", playlist);
									json.put("code", "NF1");
									
									webClient.send(json.toString());
								} else {
									String playlist = resumeJSON.getString("NAME");
									
									Message message = new Message();
									message.what = 27;
									message.obj = playlist;
									m_activity.getMainHandle().sendMessage(message);
									
									
									JSONObject json = new JSONObject();
									json.put("command", "report");
									json.put("isPlaying", "yes");
									json.put("status", "Playing " + playlist);
									json.put("space", getDeviceFreeSpace());
									json.put("cmdState", "3");
									
									if (m_activity.isOverlayShow()) {
										json.put("showOverlayMsg", "yes");
									} else {
										json.put("showOverlayMsg", "no");
									}
									
									if (m_activity.m_is_locked_from_cloud) {
										json.put("isLock", "1");
									} else {
										json.put("isLock", "0");
									}
									
									webClient.send(json.toString());
								}
							}
							
						} else if (resumeJSON.getString("TYPE").equals("2")) {
							
							// Resume last overlay message
							if (dataJSON.getString("num").equals("1") || resumeJSON.getString("NUM").equals("1")) {
								
								// The announcement name comes from the job, while dimension and
								// duration come from the reply's PARAM JSON text. Display then
								// follows the same .wp, .ndsom, slideshow order as the show
								// command.
								String announcement = dataJSON.getString("name");
								
								JSONObject param = new JSONObject(resumeJSON.getString("PARAM"));
								int dimension = param.getInt("dimension");
								int duration = param.getInt("duration");
								
								//Send message to update Overlay Message
								setupOverlayMessageParameters(dimension, duration);
								
								String overlaymessage_folder = Environment.getExternalStorageDirectory() + "/NovoDS/@_overlaymessage_@/"+ announcement;
								
								File af = new File(overlaymessage_folder);
								if (af.exists()) {
									
									File wFile = new File(overlaymessage_folder + "/@_om_@.wp");
									
									if (wFile.exists()) {
										String content = getContentString(wFile.getAbsolutePath());					
										Message msg = new Message();
										msg.obj = content;
										msg.what = 4;
										m_activity.m_overlayHandler_OM.sendMessage(msg);
									} else {
										File gFile = new File(overlaymessage_folder + "/@_om_@.ndsom");
										if (gFile.exists()) {
											String content = getContentString(gFile.getAbsolutePath());
											Message msg = new Message();
											msg.obj = content;
											msg.what = 5;
											m_activity.m_overlayHandler_OM.sendMessage(msg);
										} else {
											// Overlaymessage folder
											OverlayMessageActivity.OM_SLIDESHOW_DIR_NAME = "@_overlaymessage_@/"+ announcement;
											BulletinPlayback.OM_SLIDESHOW_FILES_PATH = overlaymessage_folder + "/";		
											
											// Start Overlay Message
											Message msg = new Message();
											msg.what = 1;
											m_activity.m_overlayHandler_OM.sendMessage(msg);
										}
									}
									
									// Respond to Cloud
									JSONObject json = new JSONObject();
									json.put("command", "show");
									json.put("result", 200);
									
									webClient.send(json.toString());
								}							
							} else {
								// Neither num flag was "1", so the announcement is only stored and
								// not shown.
								Log.d(LOG_TAG, "Announcement is only for download");
							}
							
						} else if (resumeJSON.getString("TYPE").equals("3")) {
							//Trigger schedule operation
							Message msg = new Message();
							// Schedule and HDMI replies post messages with arg1 1, the counterpart
							// of the arg1 0 sent on delete.
							msg.what = 76;
							msg.arg1 = 1;
							m_activity.getMainHandle().sendMessage(msg);
						}
						
						else if (resumeJSON.getString("TYPE").equals("4")) {
							Message msg = new Message();
							msg.what = 81;
							msg.arg1 = 1;							
							m_activity.getMainHandle().sendMessage(msg);
						}
						
						else if (resumeJSON.getString("TYPE").equals("5")) {
							Message msg = new Message();
                            msg.what = 83;
                            m_activity.getMainHandle().sendMessage(msg);						
						}
						
						// Only a parsed 200 reply reaches here, which frees the data thread to
						// poll for the next job.
						m_processing_DATA = false;
					}
					
					// A 400 reply frees the data thread without any follow-up action.
					if (response.getStatus() == 400) {
						m_processing_DATA = false;
						Log.d(LOG_TAG, "Response 400");
					}
									
				} catch (Exception ex) {
					// A reply that cannot be parsed, or lacks TYPE, restarts the whole client;
					// stopAllThread then clears m_processing_DATA.
					resetToUnRegisterState();
				}
			}
		});
		
	}
	
	/**
	 * Available bytes on external storage in whole megabytes, as text; for example 5368709120
	 * bytes gives "5120".
	 */
	private String getDeviceFreeSpace() {
		String space = "";
		String path = Environment.getExternalStorageDirectory() + "/";
		StatFs statFs = new StatFs(path);
		space = "" + (statFs.getAvailableBytes() / 1024 / 1024);
		return space;		
	}
	
	/**
	 * Starts from the activity's model and overrides it only on the tablet build. Two Build.MODEL
	 * values map to short names; otherwise the model constants decide, and the guarded model
	 * reports Build.MODEL itself.
	 */
	private String getDeviceModel() {
		String model = MainActivity.instance().getModel();
		
		if (MainActivity.IS_RUN_ON_TABLET) {
			if (android.os.Build.MODEL.equals("NovoConnect-NC-X700"))  {
    			model = "X700"; // Website name X700
    		} else if (android.os.Build.MODEL.equals("NovoConnect-NC-X900")) {
    			model = "X900"; // Website name X900
    		} else if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_NT_C2000)) {
    			model = "NT-C2000";
    		} else if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
    			model = android.os.Build.MODEL;
    		}
		}
		
		return model;
	}
	
	/**
	 * Full restart: start(false) stops everything, zeroes the retry count and registers again.
	 */
	public void resetToUnRegisterState() {
		start(false); 
	}
	
	/*
	 * Dimension
	 */
	public void setupOverlayMessageParameters(int index, int duration)
	{

		// Posts one message with the shape, the fraction and the duration; for example index 3
		// gives "Square" and 0.5. An index outside 1 to 11 sends only the duration.
		Message msg = new Message();
		msg.what = 62;
		Bundle data = new Bundle();
		
		//set dimension and duration here.
		switch(index){
		case DIMENSION_33S:
			data.putString("dimension1","Square");
			data.putFloat("dimension2",Float.parseFloat("0.33"));
			break;
		case DIMENSION_50S:
			data.putString("dimension1","Square");
			data.putFloat("dimension2",Float.parseFloat("0.5"));
			break;
		case DIMENSION_66S:
			data.putString("dimension1","Square");
			data.putFloat("dimension2",Float.parseFloat("0.66"));
			break;
		case DIMENSION_75S:
			data.putString("dimension1","Square");
			data.putFloat("dimension2",Float.parseFloat("0.75"));
			break;
		case DIMENSION_85S:
			data.putString("dimension1","Square");
			data.putFloat("dimension2",Float.parseFloat("0.85"));
			break;
		case DIMENSION_33R:
			data.putString("dimension1","Rectangle");
			data.putFloat("dimension2",Float.parseFloat("0.33"));
			break;
		case DIMENSION_50R:
			data.putString("dimension1","Rectangle");
			data.putFloat("dimension2",Float.parseFloat("0.5"));
			break;
		case DIMENSION_66R:
			data.putString("dimension1","Rectangle");
			data.putFloat("dimension2",Float.parseFloat("0.66"));
			break;
		case DIMENSION_75R:
			data.putString("dimension1","Rectangle");
			data.putFloat("dimension2",Float.parseFloat("0.75"));
			break;
		case DIMENSION_85R:
			data.putString("dimension1","Rectangle");
			data.putFloat("dimension2",Float.parseFloat("0.85"));
			break;
		case DIMENSION_FULLSCREEN:
			data.putString("dimension1","Rectangle");
			data.putFloat("dimension2",Float.parseFloat("1"));
			break;
		}
		
		// The duration is passed on unchanged in every case.
		data.putInt("duration",duration);

		msg.setData(data);
		m_activity.getMainHandle().sendMessage(msg);
		
	}
	
	/**
	 * Reads the whole file as UTF-8 and joins its lines with no separator, so line breaks are
	 * dropped. Returns null on any error, and callers pass that null on to the overlay handler.
	 */
	public String getContentString(String filepath) 
	{

		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(filepath), "UTF8"));
			String line;
			StringBuilder sb = new StringBuilder();
			while((line=br.readLine())!= null) 
				{ sb.append(line); }
			br.close();
			String content = sb.toString();
			
			return content;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Sums FILESIZE over the list. An entry without that field stops the sum at the value reached
	 * so far instead of failing.
	 */
	private static long getDownloadListSize(JSONArray downloadList) {
		long total_download_size = 0;
		try {
			for (int i = 0; i < downloadList.length(); i++) {
				JSONObject object = downloadList.getJSONObject(i);
				total_download_size += object.getLong("FILESIZE");
			}
		} catch (Exception e) {}
		return total_download_size;
	}
	
	/**
	 * When the socket is open, a full state report goes out before the activities message carrying
	 * the text.
	 */
	public void sendCloudActivity(String activity) {
		if (webClient != null && webClient.isOpen())
			reportState();
		
		try {
			JSONObject return_msg = new JSONObject();
			return_msg.put("command", "activities");
			return_msg.put("msg", activity);		

			if (webClient != null && webClient.isOpen())
				webClient.send(return_msg.toString());
			
		} catch (Exception e) {
			// Error , Reset Websocket
			webClient.close(1000, "Reset websocket");
		}
	}
	
	/**
	 * Keep-alive loop that calls reportState every 15 seconds. Exceptions, interrupts included,
	 * are logged and the loop continues, so only isRun turning false ends it.
	 */
	private void start_checkThread() {
		this.m_check_thread = new Thread(new Runnable() {			
			public void run() {
				
				Log.d(LOG_TAG, "Start Send KeepAlive");
				
				while (isRun) {
					try {
						reportState();
						Thread.sleep(15 * 1000);
						
					} catch (Exception ex) {
						ex.printStackTrace();
						continue;
					}
				}
			}
		});
		this.m_check_thread.start();
	}	
	
	/**
	 * Collects time, zone, storage, model, version, HDMI, language, volume, network, play and CAP
	 * settings into one JSON. Registration, state reports and settings replies all use it. It
	 * throws when AUTO_TIME is unset or the volume text lacks its parts.
	 */
	public JSONObject getDeviceSettings() throws Exception{
		String currentTime;
		JSONObject json = new JSONObject();
		
		// Time is reported to the minute, in the same yyyy-MM-dd HH:mm form the timeset command
		// parses.
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date = Calendar.getInstance().getTime();
		currentTime = outputFormat.format(date);
		json.put("datetime", currentTime);
		
		if (Settings.Global.getInt(m_activity.getContentResolver(), Settings.Global.AUTO_TIME) == 1) {
		    json.put("auto", "1");
		} else {
			json.put("auto", "0");
		}
		
		TimeZone tz = TimeZone.getDefault();
		json.put("timezone", tz.getID());
		// Raw offset in whole hours; daylight saving is not included.
		int offset = tz.getRawOffset()/1000/60/60;
		json.put("offset", offset);
		json.put("space", getDeviceFreeSpace());
		json.put("model", getDeviceModel());
		json.put("version", m_activity.softwareVersion());
		json.put("buildnumber", Build.DISPLAY);
		
		// SettingsRC answers with the request tag followed by the value, so the tag's length is
		// cut off before comparing with "true".
		if (SettingsRC.getInstance().execute("[GET_Device_WakeUp_Status]").substring("[GET_Device_WakeUp_Status]".length()).equals("true")) {
			json.put("hdmi", "on");
		} else {
			json.put("hdmi", "off");
		}
		
		// Always "0"; reportState and register_device send it as "orientation".
		json.put("angle", "0");
		
		// Only the listed options set "language". Its absence would make register_device and
		// reportState throw on getString.
		SettingsMgmt.LANGUAGE_OPTION curLanguageCode = m_settingMgt.language_getCurrent();
		if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.ENGLISH)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.ENGLISH.toString());
		} else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.CHINESE_TRADITIONAL)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.CHINESE_TRADITIONAL.toString());
		} else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.CHINESE_SIMPLIFIED)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.CHINESE_SIMPLIFIED.toString());
		} else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.JAPANESE)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.JAPANESE.toString());
		} else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.FRENCH)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.FRENCH.toString());
		} else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.GERMAN)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.GERMAN.toString());
		} else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.SPANISH)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.SPANISH.toString());
		} else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.RUSSIAN)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.RUSSIAN.toString());
		} else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.POLISH)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.POLISH.toString());
		} else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.ITALIAN)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.ITALIAN.toString());
		} else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.SWEDISH)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.SWEDISH.toString());
		} else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.DANISH)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.DANISH.toString());
		}else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.DUTCH)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.DUTCH.toString());
		}else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.KOREAN)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.KOREAN.toString());
		}else if (curLanguageCode.equals(SettingsMgmt.LANGUAGE_OPTION.TURKISH)) {
			json.put("language",SettingsMgmt.LANGUAGE_OPTION.TURKISH.toString());
		}

		String volume = m_activity.getVolumeStatus();
		
		// The volume text is split on '|'. Fields 1 and 2 lose their "Max:" and "Current:"
		// prefixes; for example "x|Max:15|Current:7" gives 15 and 7.
		String[] vlist = volume.split("\\|");
		json.put("max_volume", vlist[1].replace("Max:", ""));
		json.put("current_volume", vlist[2].replace("Current:", ""));
		
		Log.d(LOG_TAG, json.toString()); 
		
		 List<String> ipaddress = new ArrayList<String>();
		 List<String> mac = new ArrayList<String>();
		
		 String eth0_ip = m_activity.getLanAddress();
		 if(!eth0_ip.equals("0.0.0.0")){
			 ipaddress.add(eth0_ip);
			 mac.add(m_activity.getLanMac());
		 }
		 
		 if(m_activity.getSSID() != null){
			 ipaddress.add(m_activity.getWifiIpAddress());	
			 mac.add(MainActivity.getMacAddr());
		 }
		 
		 json.put("ipaddress", ipaddress.toString());
		 json.put("mac", mac.toString());
		 
		
		if (MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
			String setting = m_activity.getPlaySettingsOfNovoDisplay();
			// Play settings are colon-separated: the show-info flag, the idle seconds and the
			// playlist. The playlist's storage-label prefix is stripped below.
			String vlist2[] = setting.split(":");
			
			if (vlist2[0].equals("true")) {
				json.put("c_info", "on");
			} else {
				json.put("c_info", "off");
			}
			
			// The idle seconds must parse as an integer, or the whole settings read throws.
			json.put("auto_time", Integer.parseInt(vlist2[1]));
			
			// Check storage location prefix
			vlist2[2] = vlist2[2].replace( "[" + m_activity.getResources().getString(R.string.internal_storage) + "] ", "");
			vlist2[2] = vlist2[2].replace( "[" + m_activity.getResources().getString(R.string.usb_storage) + "] ", "");
			vlist2[2] = vlist2[2].replace( "[" + m_activity.getResources().getString(R.string.microSD) + "] ", "");
						
			json.put("auto_playlist", vlist2[2]);
		}
		
		// capurl is reported whether or not CAP is on; getCapURL gives "" when no profile exists.
		if (m_activity.getCapStatus()) {
			json.put("capstatus", "on");
			json.put("capurl", getCapURL());
		} else {
			json.put("capstatus", "off");
			json.put("capurl", getCapURL());
		}
		
		json.put("auto_status", m_activity.enableBootPlay());
		json.put("bootplaylist", m_activity.bootPlayPlaylist(false));
		json.put("delaystart", m_activity.getBootPlaySeconds());
		json.put("demobutton", "hide");
		
		// For 4K Device
		if (getDeviceModel().equals("X700") || getDeviceModel().equals("X900")) {
			// Settings.System.getInt without a default throws when a key is missing. Any of the
			// three 2160p settings above 0 marks 4K support.
			int szSupport2160p30Hz = android.provider.Settings.System.getInt(m_activity.getContentResolver(), "FORMAT_2160p30f");
			int szSupport2160p60Hz = android.provider.Settings.System.getInt(m_activity.getContentResolver(), "FORMAT_2160p");
			int szSupport2160p50Hz = android.provider.Settings.System.getInt(m_activity.getContentResolver(), "FORMAT_2160p50f");
			
			if (szSupport2160p60Hz > 0 || szSupport2160p30Hz > 0 || szSupport2160p50Hz>0) {
				json.put("support4K", "1");
			} else {
				json.put("support4K", "0");
			}
			
			if (m_activity.getHDMIPlugin()) {
				json.put("hdmi_plug", "true");
			} else {
				json.put("hdmi_plug", "false");
			}
			
			String resolution = m_activity.getCurrentResolution();
			
			// The display label is converted to the FORMAT_ name the resolution command compares
			// against.
			resolution = refineResolution(resolution);
			
			json.put("resolution", resolution);
			
			if (SettingsMgmt.getInstance().bsp_isHDMIOn() ) {
				json.put("hdmi", "on");
			} else {
				json.put("hdmi", "off");
			}
			
			// Auto Reboot JSON
			json.put("autoreboot", m_activity.getAutoRebootTime());			
			
		} else {
			// Models outside the two 4K-capable names always report FORMAT_1080p and no 4K
			// support.
			json.put("resolution", "FORMAT_1080p");
			json.put("support4K", "0");	
		}
		
		return json;
	}
	
	
	/**
	 * Deletes the .cap profile in whatever folder OM_SLIDESHOW_DIR_NAME names at the time,
	 * creating that folder if needed.
	 */
	public void cleanCapSetting() {
		try {
			String rootfolder = Environment.getExternalStorageDirectory() + "/NovoDS/" + OverlayMessageActivity.OM_SLIDESHOW_DIR_NAME + "/";
			File rfolder = new File(rootfolder);
			
			if (!rfolder.exists()) {
				rfolder.mkdirs();
			}
			
			File capFile = new File(rootfolder + "@_om_@.cap");
			
			if (capFile.exists()) {
				capFile.delete();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Escape a value for use inside a double-quoted XML attribute
	private static String escapeXmlAttribute(String value) {
		// Null passes through; string concatenation then writes it as "null".
		if (value == null)
			return value;
		// & is replaced first so the entities added after it are not escaped twice; for example
		// a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * With a profile JSON it writes a new CAP_SETTINGS file from the server fields. With null it
	 * re-reads the saved file and rewrites it, changing only isEnabled. It returns the XML built,
	 * or null when building failed before that point. isEnable is written unescaped, and the shown
	 * callers pass only "true" or "false".
	 */
	public String updateCapSetting(JSONObject json, String isEnable) {
		
		String content = null;
		
		try {
			String rootfolder = Environment.getExternalStorageDirectory() + "/NovoDS/" + OverlayMessageActivity.OM_SLIDESHOW_DIR_NAME + "/";
			File rfolder = new File(rootfolder);
			
			if (!rfolder.exists()) {
				rfolder.mkdirs();
			}
			
			File capFile = new File(rootfolder + "@_om_@.cap");
			
			// A missing server field throws on getString here, before the old file is touched.
			if (json != null){
				// Clean old setting, Load setting from cloud server
				String autoRefreshPeriod = json.getString("RF_PERIOD");
				String sender = json.getString("SENDER");
				String descripts = json.getString("DESCP");
				String timestamp = json.getString("TSTAMP");
				String aeraAffected = json.getString("AREAFF");
				String autoScrolling = json.getString("AUTO_SCROLL");
				String webLink = json.getString("WLINK");
				String expriationTime = json.getString("EXTIME");
				String server = json.getString("URL");
				String displayDuration = json.getString("DIS_DURATION");
				String instuctions = json.getString("INSTU");
				
				// Attribute values are escaped so quotes or angle brackets in the fields cannot
				// break the XML.
				content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		                  "<CAP_SETTINGS " + 
						  "autoRefreshPeriod=\"" +  escapeXmlAttribute(autoRefreshPeriod) +"\" "+
		                  "sender=\"" + escapeXmlAttribute(sender) +"\" "+
						  "description=\"" + escapeXmlAttribute(descripts) +"\" "+
				          "timestamp=\"" + escapeXmlAttribute(timestamp) +"\" "+
				          "areaAffected=\"" + escapeXmlAttribute(aeraAffected) + "\" "+
				          "isEnabled=\"" + isEnable +"\" "+
				          "autoScrollingInterval=\"" +    escapeXmlAttribute(autoScrolling) +"\" "+
				          "webLink_qrCode=\"" + escapeXmlAttribute(webLink) +"\" " +
				          "expirationTime=\"" + escapeXmlAttribute(expriationTime) +"\" "+
				          "server=\"" + escapeXmlAttribute(server) + "\" " +
				          "displayDuration=\"" + escapeXmlAttribute(displayDuration) + "\" " + 
				          "instructions=\"" + escapeXmlAttribute(instuctions) + "\"" +
				          "/>";
				
				// The file is written with the platform default charset, while the XML header
				// declares UTF-8.
				FileOutputStream stream = new FileOutputStream(capFile);
				OutputStreamWriter oWriter = new OutputStreamWriter(stream);
				
				oWriter.append(content);
				
				oWriter.flush();
				oWriter.close();
				stream.close();
				Log.i(LOG_TAG, "Write Cap profile successfully");
			} else{
				// Re-reading needs the file to exist. With no saved profile, the open throws and
				// the error is logged.
				InputStream is = new FileInputStream(capFile);
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(is);
				NodeList nList = doc.getElementsByTagName("CAP_SETTINGS");
				 
				// Only the first CAP_SETTINGS element is used. A document without one fails on the
				// attribute reads and the error is logged.
				Element node = (Element) nList.item(0);
				
				String server = node.getAttribute("server");
				String displayDuration = node.getAttribute("displayDuration");
				String autoScrollingInterval = node.getAttribute("autoScrollingInterval");
				String autoRefreshPeriod = node.getAttribute("autoRefreshPeriod");
				String instructions = node.getAttribute("instructions");
				String areaAffected = node.getAttribute("areaAffected");
				String expirationTime = node.getAttribute("expirationTime");
				String sender = node.getAttribute("sender");
				String description = node.getAttribute("description");
				String webLink_qrCode = node.getAttribute("webLink_qrCode");
				String timestamp = node.getAttribute("timestamp");
				
				// The re-read values are escaped again because getAttribute returns them already
				// unescaped.
				content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		                  "<CAP_SETTINGS " + 
						  "autoRefreshPeriod=\"" +  escapeXmlAttribute(autoRefreshPeriod) +"\" "+
		                  "sender=\"" + escapeXmlAttribute(sender) +"\" "+
						  "description=\"" + escapeXmlAttribute(description) +"\" "+
				          "timestamp=\"" + escapeXmlAttribute(timestamp) +"\" "+
				          "areaAffected=\"" + escapeXmlAttribute(areaAffected) + "\" "+
				          "isEnabled=\"" + isEnable +"\" "+
				          "autoScrollingInterval=\"" +    escapeXmlAttribute(autoScrollingInterval) +"\" "+
				          "webLink_qrCode=\"" + escapeXmlAttribute(webLink_qrCode) +"\" " +
				          "expirationTime=\"" + escapeXmlAttribute(expirationTime) +"\" "+
				          "server=\"" + escapeXmlAttribute(server) + "\" " +
				          "displayDuration=\"" + escapeXmlAttribute(displayDuration) + "\" " + 
				          "instructions=\"" + escapeXmlAttribute(instructions) + "\"" +
				          "/>";				
				
				FileOutputStream stream = new FileOutputStream(capFile);
				OutputStreamWriter oWriter = new OutputStreamWriter(stream);
				
				oWriter.append(content);
				
				oWriter.flush();
				oWriter.close();
				is.close();
				stream.close();
			}		
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Write Cap profile fail");
		}
		
		return content;
		
	}
	
	/**
	 * Returns the server attribute of the saved profile, or "" when the file is missing or cannot
	 * be parsed.
	 */
	public String getCapURL() {
		String url = "";
		try {
			
			String rootfolder = Environment.getExternalStorageDirectory() + "/NovoDS/" + OverlayMessageActivity.OM_SLIDESHOW_DIR_NAME + "/";	
			File rfolder = new File(rootfolder + "@_om_@.cap");
			InputStream is = new FileInputStream(rfolder);

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			
			NodeList nList = doc.getElementsByTagName("CAP_SETTINGS");
			
			Element node = (Element) nList.item(0);
			
			url = node.getAttribute("server");
			is.close();
			
		} catch (Exception e) {
		}
		
		return url;
		
	}
	
	/**
	 * Sends serial output to the server when the socket is open; if building the JSON fails, the
	 * socket is closed with code 1000.
	 */
	public void responseSerialConsole(String console, String cmd) {
		try {
			JSONObject json = new JSONObject();				
			json.put("command", "serialmessage");
			json.put("cmd", cmd);
			json.put("console", console);
			
			if (webClient != null)
				if(webClient.isOpen())
					webClient.send(json.toString());
					
			
		} catch (Exception e) {
			webClient.close(1000, "Serial error");
		}
	}
	
	/**
	 * Maps the display's resolution label to the FORMAT_ name the server uses; any unknown label
	 * gives FORMAT_AUTO_CONFIG.
	 */
	private String refineResolution(String resolution) {
		
		String tmpResolution = "FORMAT_AUTO_CONFIG"; // change here to sync with cloud
		
		switch(resolution) {
		case "1280 x 720 (60Hz)":
			tmpResolution = "FORMAT_720p";
			break;
		case "1280 x 720 (50Hz)":
			tmpResolution = "FORMAT_720p50f";
			break;
		case "1920 x 1080 (60Hz)":
			tmpResolution = "FORMAT_1080p";
			break;
		case "1920 x 1080 (50Hz)":
			tmpResolution = "FORMAT_1080p50f";
			break;
		case "3840 x 2160 (50Hz)":
			tmpResolution = "FORMAT_2160p50f";
			break;
		case "3840 x 2160 (30Hz)":
			tmpResolution = "FORMAT_2160p30f";
			break;
		case "3840 x 2160 (60Hz)":
			tmpResolution = "FORMAT_2160p";
			break;
		}
		
		return tmpResolution;
	}
	
	/**
	 * The inverse of refineResolution, with "Auto Config" as the fallback for unknown names.
	 */
	private String reverResolution(String resolution) {
		
		String tmpResolution = "Auto Config"; // change here to sync with cloud
		
		switch(resolution) {
		case "FORMAT_720p":
			tmpResolution = "1280 x 720 (60Hz)";
			break;
		case "FORMAT_720p50f":
			tmpResolution = "1280 x 720 (50Hz)";
			break;
		case "FORMAT_1080p":
			tmpResolution = "1920 x 1080 (60Hz)";
			break;
		case "FORMAT_1080p50f":
			tmpResolution = "1920 x 1080 (50Hz)";
			break;
		case "FORMAT_2160p50f":
			tmpResolution = "3840 x 2160 (50Hz)";
			break;
		case "FORMAT_2160p30f":
			tmpResolution = "3840 x 2160 (30Hz)";
			break;
		case "FORMAT_2160p":
			tmpResolution = "3840 x 2160 (60Hz)";
			break;
		}
		
		return tmpResolution;
	}
	
	/**
	 * Reconnects without registering. Because REGISTERED is set before the register thread starts,
	 * its first pass opens the socket with the stored id and token.
	 */
	public void NTStart() {
		try {			
			stopAllThread();	
			this.m_state = STATE_REGISTERED;
			m_activity.m_cloudservice_state = true;
			// Start register Thread
			start_register_thread();
		} catch (Exception e) {}
	}
	
	/**
	 * Marks the cloud service off and stops everything; nothing is started again.
	 */
	public void NTStop() {
		try {
			m_activity.m_cloudservice_state = false;
			stopAllThread();
		} catch (Exception ex){}
	}
	
	/**
	 * Runs one upload on its own thread. If an upload is already in progress, the request is only
	 * logged.
	 */
	private void start_log_thread(String filename, int type, String uid) {
		this.m_log_thread = new Thread(new Runnable() {			
			public void run() {
				try {
					Log.d(LOG_TAG, "Start Log thread...");
					if(isUploading) {
						Log.d(LOG_TAG, "Uploading ..... no action");
					} else {
						uploadLogData(filename, type, uid);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				
			}
		});
		this.m_log_thread.start();		
	}
	
	/**
	 * Compares local log files with the server's list of FILENAME and FILESIZE pairs. Names the
	 * server lacks go to the new list, names with a different size go to the upload list, and
	 * same-size files are skipped. If either list has entries, both are posted.
	 */
	public void checkServerLogs() {
		
		AndroidHttpClient httpClient = new AndroidHttpClient(m_server_address);
		
		ParameterMap params = httpClient.newParams().add("deviceid", m_device_id)
				.add("token", m_token);

		// Set timeout
		httpClient.setConnectionTimeout(5000);
		httpClient.get("/api/device/logs", params, new AsyncCallback() {			
			@Override
			public void onError(Exception error) {
				error.printStackTrace();
				Log.d(LOG_TAG, "Check log error");
			}
			
			@Override
			public void onComplete(HttpResponse response) {
				try {			
					JSONArray upload_list = new JSONArray();
					JSONArray new_list = new JSONArray();
					
					String response_msg = response.getBodyAsString();
					// The reply must be a JSON array; anything else ends the check in the catch.
					JSONArray serverlist = new JSONArray(response_msg);
					
					//Get File list from device
					String syslogpath = Environment.getExternalStorageDirectory() + "/Log";
					File systemLog = new File(syslogpath);
			
					// listFiles returns null for a missing folder, and the loop then throws into
					// the catch.
					File[] systemFiles = systemLog.listFiles();
					
					for (int i = 0; i < systemFiles.length; i++) {
						if (systemFiles[i].isFile()) {
							// With an empty server list, every local file is treated as new.
							if (serverlist.length() == 0) {
								//Upload list to server							
								JSONObject json = new JSONObject();
								json.put("filename", systemFiles[i].getName());
								json.put("filesize", systemFiles[i].length());
								json.put("type", SYSTEM_LOG);
								
								new_list.put(json);																
							} else {
								// Find systemFiles in server DB list,
								boolean isFound = false;
								for (int m = 0; m < serverlist.length(); m ++) {
									JSONObject json = new JSONObject(serverlist.get(m).toString());
									
									if (systemFiles[i].getName().equals(json.getString("FILENAME"))) {
										isFound = true;
										// A matching name with the same size is left alone. A
										// different size, e.g. 2048 locally against 1024 on the
										// server, is queued for upload.
										if (systemFiles[i].length() == json.getLong("FILESIZE")) {
											Log.d(LOG_TAG, "IGNORE FILE = " + systemFiles[i].getName());
											break;
										} else {
											// Upload list
											JSONObject uplist = new JSONObject();
											uplist.put("filename", systemFiles[i].getName());
											uplist.put("filesize", systemFiles[i].length());
											uplist.put("type", SYSTEM_LOG);
											
											upload_list.put(uplist);
										}
									}
								}
								
								if (!isFound) {
									// Not listed at server, put into new list
									JSONObject jsonob = new JSONObject();
									jsonob.put("filename", systemFiles[i].getName());
									jsonob.put("filesize", systemFiles[i].length());	
									jsonob.put("type", SYSTEM_LOG);
									
									new_list.put(jsonob);	
								}
							}							
						}
					}
					
					// Find NeovLogfile
					syslogpath = Environment.getExternalStorageDirectory() + "/NovoDS_Log";
					// Same matching for the second log folder, with entries tagged NOVO_LOG.
					File novoLog = new File(syslogpath);
					File[] novoFiles = novoLog.listFiles();
					
					for (int i = 0; i < novoFiles.length; i++) {
						if (novoFiles[i].isFile()) {
							
							if (serverlist.length() == 0) {								
								//Upload list to server								
								JSONObject json = new JSONObject();
								json.put("filename", novoFiles[i].getName());
								json.put("filesize", novoFiles[i].length());
								json.put("type", NOVO_LOG);
								
								new_list.put(json);
								
							} else {
								// Find systemFiles in server DB list,
								boolean isFound = false;
								for (int m = 0; m < serverlist.length(); m ++) {
									JSONObject json = new JSONObject(serverlist.get(m).toString());
									
									if (novoFiles[i].getName().equals(json.getString("FILENAME"))) {
										isFound = true;
										if (novoFiles[i].length() == json.getLong("FILESIZE")) {
											Log.d(LOG_TAG, "IGNORE FILE = " + novoFiles[i].getName());
											break;
										} else {
											// Upload list
											JSONObject uplist = new JSONObject();
											uplist.put("filename", novoFiles[i].getName());
											uplist.put("filesize", novoFiles[i].length());
											uplist.put("type", NOVO_LOG);
											
											upload_list.put(uplist);
										}
									}
								}
								
								if (!isFound) {
									// Not listed at server, put into new list
									JSONObject jsonob = new JSONObject();
									jsonob.put("filename", novoFiles[i].getName());
									jsonob.put("filesize", novoFiles[i].length());	
									jsonob.put("type", NOVO_LOG);
									
									new_list.put(jsonob);	
								}
								
							}
						}
					}
	
					// Nothing is posted when both lists are empty.
					if (upload_list.length() > 0 || new_list.length() > 0) {
						startUploadLogsList(upload_list, new_list);
					} else {
						Log.d(LOG_TAG, "Does not need to synchorize logs to server");
					}
		
				} catch (Exception e) {
					Log.d(LOG_TAG, "Check log exception");
				}
				
			}
		});
	}
	
	/**
	 * Sends both lists as JSON text and only logs the reply. File contents go up later, one file
	 * per downloadlog command.
	 */
	public void startUploadLogsList(JSONArray uplist, JSONArray nlist) {
		
		AndroidHttpClient httpClient = new AndroidHttpClient(m_server_address);
		
		ParameterMap params = httpClient.newParams().add("deviceid", m_device_id)
				.add("token", m_token)
				.add("uplist", uplist.toString())
				.add("nlist", nlist.toString());

		// Set timeout
		httpClient.setConnectionTimeout(5000);
		httpClient.post("/api/device/logs/list", params, new AsyncCallback() {			
			@Override
			public void onError(Exception error) {
				error.printStackTrace();
				Log.d(LOG_TAG, "Upload Error");
			}
			
			@Override
			public void onComplete(HttpResponse response) {
				try {
					Log.d(LOG_TAG, "Upload Done");
				} catch (Exception e) {
					Log.d(LOG_TAG, "Upload exception");
				}
				
			}
		});
	}
	
	/**
	 * Zips one log file beside the original and uploads it as multipart fields token, deviceid,
	 * type, orgname and uid, with the zip as logdata. The zip is deleted after a completed
	 * response.
	 */
	public void uploadLogData(String filename, int type, String uid) {
		isUploading = true;
		
		try {
						
			String root_folder = "" + Environment.getExternalStorageDirectory();
			//Zip file here:
			File zipFile = null;
			// The zip name drops the last four characters, e.g. "app.log" becomes "app.zip". A
			// name shorter than four characters throws into the outer catch.
			String zipname = filename.substring(0, filename.length() -4) + ".zip";
			// type SYSTEM_LOG selects /Log; any other value selects the second log folder.
			File logFolder = new File(root_folder + ((type == SYSTEM_LOG) ? "/Log" : "/NovoDS_Log"));
			// Both the log and its zip must stay inside the chosen folder, so a name such as
			// "../x.log" is refused and the flag is cleared.
			if (!isInsideFolder(logFolder, new File(logFolder, filename)) || !isInsideFolder(logFolder, new File(logFolder, zipname))) {
				Log.d(LOG_TAG, "INVALID FILE PATH " + filename);
				isUploading = false;
				return;
			}
			if (type == SYSTEM_LOG) {
				Zip.zipFile(root_folder + "/Log/" + filename , root_folder + "/Log/" + zipname);
				zipFile = new File(root_folder + "/Log/" + zipname);
			} else {
				Zip.zipFile(root_folder + "/NovoDS_Log/" + filename , root_folder + "/NovoDS_Log/" + zipname);
				zipFile = new File(root_folder + "/NovoDS_Log/" + zipname );
			}
				
			
			// The upload runs only if zipping produced the file.
			if (zipFile.exists()) {
				Log.e(LOG_TAG, "Start upload data");
				String targetURL = "/api/device/logs/logdata";
				targetURL = m_server_address + targetURL;
		        
		        try {
		            String end = "\r\n";
		            String twoHyphens = "--";
		            String boundary = "---------" + "7d4a6d158c9";
		            
		            URL url = new URL(targetURL);
		            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		            
		            con.setDoOutput(true);
		            con.setDoInput(true);
		            con.setUseCaches(false);
		            con.setRequestMethod("POST");
		            con.setRequestProperty("connection", "Keep-Alive");
		            con.setRequestProperty("user-agent",
		                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; " + "SV1)");
		            con.setRequestProperty("Charsert", "UTF-8");
		            con.setRequestProperty("Content-Type",
		                    "multipart/form-data; boundary=" + boundary);
		            DataOutputStream dos = null;
		            dos = new DataOutputStream(con.getOutputStream());
		            byte[] end_data = (end + twoHyphens + boundary + twoHyphens + end)
		                    .getBytes();

		            StringBuilder s_token_builder = new StringBuilder();
		            s_token_builder.append(twoHyphens + boundary);
		            s_token_builder.append(end);
		            s_token_builder.append("Content-Disposition: form-data;"
		                    + "name=\"token" + "\"" + end + end);
		            s_token_builder.append(m_token);
		            String s_token = s_token_builder.toString();
		            
		            dos.write(s_token.getBytes());
		            dos.write(end.getBytes());
		            
		            // Write deivceid
		            StringBuilder s_deviceid_builder = new StringBuilder();
		            s_deviceid_builder.append(twoHyphens + boundary);
		            s_deviceid_builder.append(end);
		            s_deviceid_builder.append("Content-Disposition: form-data;"
		                    + "name=\"deviceid" + "\"" + end + end);
		            s_deviceid_builder.append(m_device_id);
		            String s_deviceid = s_deviceid_builder.toString();
		            
		            dos.write(s_deviceid.toString().getBytes());
		            dos.write(end.getBytes());
		            
		            // Write type of log file
		            StringBuilder s_type_builder = new StringBuilder();
		            s_type_builder.append(twoHyphens + boundary);
		            s_type_builder.append(end);
		            s_type_builder.append("Content-Disposition: form-data;"
		                    + "name=\"type" + "\"" + end + end);
		            // The numeric type is written as decimal text, e.g. 1 or 2.
		            s_type_builder.append(type);
		            String s_type = s_type_builder.toString();	
		            
		            dos.write(s_type.toString().getBytes());
		            dos.write(end.getBytes());
		            
		            // Write type of original log file
		            StringBuilder s_orgname_builder = new StringBuilder();
		            s_orgname_builder.append(twoHyphens + boundary);
		            s_orgname_builder.append(end);
		            s_orgname_builder.append("Content-Disposition: form-data;"
		                    + "name=\"orgname" + "\"" + end + end);
		            s_orgname_builder.append(filename);
		            String s_orgname = s_orgname_builder.toString();	
		            
		            dos.write(s_orgname.toString().getBytes());
		            dos.write(end.getBytes());
		            
		            // Write UID of Log request
		            StringBuilder s_uid_builder = new StringBuilder();
		            s_uid_builder.append(twoHyphens + boundary);
		            s_uid_builder.append(end);
		            s_uid_builder.append("Content-Disposition: form-data;"
		                    + "name=\"uid" + "\"" + end + end);
		            s_uid_builder.append(uid);
		            String s_uid = s_uid_builder.toString();
		            
		            dos.write(s_uid.toString().getBytes());
		            dos.write(end.getBytes());

		            // start content wrapper:

		            StringBuilder sb = new StringBuilder();
		            sb.append(twoHyphens + boundary);
		            sb.append(end);
		            // The file part carries the zip's name, while orgname above keeps the original
		            // log name.
		            sb.append("Content-Disposition: form-data;"
		                    + "name=\"logdata" + "\";filename=\"" + zipname
		                    + "\"" + end);
		            sb.append("Content-Type:application/zip" + end + end);

		            
		            String s = sb.toString();
		            
		            dos.write(s.getBytes());
		            
		            int bytesInBuffer = 2048;
		            
		            FileInputStream fileInputStream = new FileInputStream(zipFile);
		            byte[] buffArr = new byte[bytesInBuffer];

		            int readBytes = 0;
		            
		            try {
		            while ((readBytes = fileInputStream.read(buffArr)) != -1) {
		            	// The zip is streamed in 2048-byte chunks, and the file is closed in
		            	// finally.
		            	dos.write(buffArr, 0, readBytes);
		            }
		            } finally {
		            	fileInputStream.close();
		            }

		            // end content wrapper:
		            dos.write(end.getBytes());

		            fileInputStream.close();
		           
		            // The closing delimiter ends the multipart body after the zip part.
		            dos.write(end_data);

		            dos.flush();
		            dos.close();
		            
		            // Reading the reply completes the request; only after that is the flag cleared
		            // and the zip deleted.
		            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

		            String line;
		            try {
		            while ((line = reader.readLine()) != null) {
		                System.out.println(line);
		            }
		            } finally {
		            	reader.close();
		            	con.disconnect();
		            }
		            isUploading = false;
		            
		            zipFile.delete();
		
		        }
		        catch (Exception e)
		        {
		        	e.printStackTrace();
		            isUploading = false;
		        }	
			}
			
		} catch (Exception e) {
			isUploading = false;
			e.printStackTrace();
		}
	}	
	
	/**
	 * Posts the upgrade message from a new thread. A connection failure, or an exception while
	 * reading the status, restarts the whole client; 200 and 400 are only logged.
	 */
	public void reportNovoUpgradeMessage(String message) {
		Log.d(LOG_TAG, "Upgrade Message " + message);
		final String report = message;
		new Thread() {
			public void run() {
				
				AndroidHttpClient httpClient = new AndroidHttpClient(m_server_address);
				ParameterMap params = httpClient.newParams().add("deviceid", m_device_id)
						                                    .add("token", m_token)
						                                    .add("message", report);
				httpClient.post("/api/device/upgrade", params, new AsyncCallback() {
					
					@Override
					public void onError(Exception error) {
						resetToUnRegisterState();
						error.printStackTrace();
					}
					
					@Override
					public void onComplete(HttpResponse response) {
						try {
							if (response.getStatus() == 200) 
								Log.d(LOG_TAG, "Response upgrade message 200");
							
							if (response.getStatus() == 400) 
								Log.d(LOG_TAG, "Response upgrade message 400");
											
						} catch (Exception ex) {
							resetToUnRegisterState();
						}
					}
				});
			}
		}.start();		
	}
}
