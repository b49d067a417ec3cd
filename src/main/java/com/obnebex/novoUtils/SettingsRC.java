/*
 * Turns remote-control text commands of the form "[TAG]payload" into actions and reply strings.
 * Its parts are the main activity, settings management, the multi-device sync group, the counting
 * camera and the serial port. execute is the single entry point. It logs the command, finds the
 * branch whose tag starts the command, strips the tag to get the payload and calls the matching
 * helper or activity method. Most replies echo the tag followed by a value, "[OK]" or "[ERROR]"
 * with a numeric code. The only state kept here is the singleton, the two cached collaborators
 * captured in the constructor, and two flags written by the device wake-up command.
 */
package com.obnebex.novoUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.obnebex.novods.CAP;
import com.obnebex.novods.MainActivity;
import com.obnebex.novods.MultipleDevicesSync;
import com.obnebex.novods.PageActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.widget.counting_camera.CountingCamera;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SettingsRC {

	/**
	 * Lazily created by getInstance on first use and returned unchanged on every later call.
	 */
	private static SettingsRC s_instance;
	private static final String LOG_TAG				    = "SettingsRC";

	/**
	 * Starts true; the wake-up command sets it false for payload "false" and true for payload
	 * "true".
	 */
	private boolean m_is_wake_up = true;
	/**
	 * Snapshot of MainActivity.Playing taken just before the wake-up command turns HDMI off; read
	 * and overwritten through the public getter and setter below.
	 */
	private boolean m_isPlaying_before_turn_off_hdmi;
	/**
	 * Reply markers appended after a command tag, or returned alone by some branches; RC_ERROR is
	 * also execute's default reply when no branch sets one.
	 */
	private final String RC_OK = "[OK]";
	private final String RC_ERROR = "[ERROR]";
	
	/**
	 * Every tag ends with "]", so no tag is a prefix of a different tag and the startsWith order
	 * in execute never changes which branch matches; the payload starts right after the closing
	 * bracket.
	 */
	private final String RC_GET_ALL = "[GET_All]";
    private final String RC_GET_Version = "[GET_Version]";
	private final String RC_GET_Network = "[GET_Network]";
	private final String RC_GET_ScreenOrientation = "[GET_ScreenOrientation]";
	private final String RC_GET_ScreenZoomPercent = "[GET_ScreenZoomPercent]";
	private final String RC_GET_Language = "[GET_Language]";
	private final String RC_GET_DisplayFormat = "[GET_DisplayFormat]";
	private final String RC_GET_Play_Settings = "[GET_Play_Settings]";
	private final String RC_GET_NovoDisplay_Playlist_Settings = "[GET_NovoDisplay_Playlist_Settings]";
	private final String RC_SET_NovoDisplay_Playlist_Settings = "[SET_NovoDisplay_Playlist_Settings]";
	/**
	 * The literal carries an "RC_" prefix inside the brackets, so a client must send exactly
	 * "[RC_GET_HDMI_CEC]" for this branch to match.
	 */
	private final String RC_GET_HDMI_CEC = "[RC_GET_HDMI_CEC]";
	private final String RC_GET_CAP_Status = "[GET_CAP_Status]";
	private final String RC_GET_DEVICE_TYPE = "[GET_Device_Type]";
	private final String RC_GET_RESTful_API_Status = "[GET_RESTful_API_Status]";
	/**
	 * The wire tag says WakeUp_Status while the reply value comes from bsp_isHDMIOn.
	 */
	private final String RC_GET_Device_State = "[GET_Device_WakeUp_Status]";
	private final String RC_GET_HDMI_Plugin = "[GET_HDMI_Cable_plugin]";
	private final String RC_GET_CURRENT_PLAYING_NAME = "[Current_Playing_Playlist_Name]";
	private final String RC_PLAY_INSIDE_PlAYLIST = "[Play_Inside_Playlist]";
	private final String RC_SET_RebootDevice = "[RC_SET_RebootDevice]";
    
    private final String RC_SET_COUNTRINGCAMERA_INIT_VALUE = "[SET_CountingCamera_InitialValue]";
    private final String RC_SET_WIFI_set_to_hotspot = "[SET_WIFI_set_to_hotspot]";
    private final String RC_SET_WIFI_connect_to = "[SET_WIFI_connect_to]";
    private final String RC_SET_WIFI_turn_off = "[SET_WIFI_turn_off]";
    private final String RC_SET_HOTSPOT_turn_off = "[SET_Hotspot_turn_off]";
    private final String RC_SET_ScreenOrientation = "[SET_ScreenOrientation]";
    private final String RC_SET_ScreenZoomPercent = "[SET_ScreenZoomPercent]";
    private final String RC_SET_Language = "[SET_Language]";
    private final String RC_SET_DisplayFormat = "[SET_DisplayFormat]";
    private final String RC_SET_HDMI_CEC = "[SET_HDMI_CEC]";
    private final String RC_SET_Play_enableBootPlay_All = "[SET_Play_enableBootPlay_All]";
    private final String RC_SET_Play_enableBootPlay = "[SET_Play_enableBootPlay]";
    private final String RC_SET_Play_bootPlaySeconds = "[SET_Play_bootPlaySeconds]";
    private final String RC_SET_Play_bootPlayPlaylist = "[SET_Play_bootPlayPlaylist]";
    private final String RC_SET_Play_enableBootPlayMiniSD = "[SET_Play_enableBootPlayMiniSD]";
    private final String RC_SET_Play_enableMiniSDPlugPlay = "[SET_Play_enableMiniSDPlugPlay]";
    private final String RC_HIDE_Play_Demo_Button = "[HIDE_Play_Demo_Button]";
    private final String RC_SET_Device_State = "[SET_Device_WakeUp_Status]";
    private final String RC_SET_RESTful_API_Status = "[SET_RESTful_API_Status]";
    private final String RC_SET_SERIORT_PORT_CLOSE = "[SET_Serial_Port_Close]";
	private final String GET_TIMEZONE = "[GET_TimeZone]";
	private final String SET_TIMEZONE = "[SET_TimeZone]";
    private final String GET_DATETIME = "[GET_Date_Time]";
    private final String SET_DATETIME = "[SET_Date_Time]";
    
    private final String SET_CAP = "[SET_CAP]";
    private final String SET_HDMI_SCHEDULE_CONTENT = "[SET_HDMI_Schedule_Content]";
    private final String GET_HDMI_SCHEDULE_CONTENT = "[GET_HDMI_Schedule_Content]";
    private final String GET_HDMI_SCHEDULE_EXIST = "[CHECK_HDMI_Schedule_Exist]";
    private final String SET_HOMESCREEN_CONTENT = "[SET_HomeScreen_Content]";
    private final String GET_HOMESCREEN_CONTENT = "[GET_HomeScreen_Content]";
    private final String SET_LEAVE_GROUP = "[SET_Leave_From_SyncGroup]";
    private final String GET_LOG_LIST = "[GET_Log_List]";
    private final String GET_LOG_FILES = "[GET_Log_Files]";
    private final String GET_SYSTEM_LOG_LIST = "[GET_System_Log_List]";
    private final String GET_SYSTEM_LOG_FILES = "[GET_System_Log_Files]";
    private final String GET_STORAGE_STATUS = "[GET_Storage_Status]";
    private final String GET_FEATURE_LIST = "[GET_Feature_List]";
    private final String SET_DEVICE_NAME = "[SET_Device_Name]";
    private final String GET_DEVICE_NAME = "[GET_Device_Name]";
    private final String SET_AUTO_REBOOT_TIME = "[SET_Auto_Reboot_Time]";
    private final String GET_AUTO_REBOOT_TIME = "[GET_Auto_Reboot_Time]";
    
    
    private final String GET_VOLUME_STATUS = "[GET_Volume_Status]";
    private final String SET_VOLUME_CURRENT = "[SET_Volume_Current]";
    private final String GET_NTP_URL = "[GET_NTP_URL]";
    private final String SET_NTP_URL = "[SET_NTP_URL]";
    
	/**
	 * Declared public static, unlike the other tags, so code outside this class can reference the
	 * serial tags without an instance.
	 */
	public final static String RC_SET_SERIORT_PORT = "[SET_Serial_Port_Settings]";
	public final static String RC_SET_SERIORT_PORT_CMD = "[SEND_Serial_Command]";
	
	private SettingsMgmt m_settingsMgmt;
	private MainActivity m_mainActivity;
	
	//Constructor
	public SettingsRC()
	{
		// Both collaborators are captured once, on the first getInstance call; many branches of
		// execute still call MainActivity.instance() directly instead of using m_mainActivity.
		m_settingsMgmt = SettingsMgmt.getInstance();
		m_mainActivity = MainActivity.instance();
	}
		
	/**
	 * Creates the instance on the first call with no locking, so later callers always get the
	 * object built by that first call.
	 */
	static public SettingsRC getInstance() {
	    if (s_instance == null) {
	    	s_instance = new SettingsRC();
	    }
	    
	    return s_instance;
	 }
	
	/**
	 * Returns the playback state saved by the last "[SET_Device_WakeUp_Status]false" command, or
	 * by the setter below.
	 */
	public boolean getIsPlayingBeforeTurnOffHDMI() {
		return m_isPlaying_before_turn_off_hdmi;
	}
	
	public void setIsPlayingBeforeTurnOffHDMI(boolean flag) {
		m_isPlaying_before_turn_off_hdmi = flag ;
	}
	
	/**
	 * Dispatches one command and returns its reply. A branch either returns at once or sets
	 * result, which is returned at the end; branches that set nothing reply with plain RC_ERROR.
	 * Numeric payloads go through Integer.parseInt or Long.parseLong, and most of those calls are
	 * not guarded. A malformed number therefore throws NumberFormatException out of this method,
	 * except in the counting-camera branch, which catches it.
	 */
	public String execute(String command) {
		// Commands that are not answered explicitly fall through to an error reply
		String result = RC_ERROR ; 
		
		// The WiFi connect command carries the password, so only its header is logged
		if (command.startsWith(RC_SET_WIFI_connect_to)) {
			// Only the tag is logged here, so the payload after it never reaches the log.
			Log.i(LOG_TAG, "execute cmd:"+RC_SET_WIFI_connect_to);
		} else {
			Log.i(LOG_TAG, "execute cmd:"+command);
		}
        
		if (command.startsWith(RC_GET_ALL)) {
            // Returns at once, so the aggregate reply is logged here and skips the common return
            // at the end.
            result = RC_GET_ALL + GET_ALL() ; 
            Log.i(LOG_TAG, "get_all result:"+result);
            return result ;
        } else if (command.startsWith(RC_GET_CURRENT_PLAYING_NAME)){
        	if (MainActivity.instance().Playing) {
        		// The absolute playlist path decides the storage label. The internal storage root
        		// is tested first, then the microSD root, then the USB root. For a playing
        		// playlist on USB the reply is "[Current_Playing_Playlist_Name][USB]" plus its
        		// name. If no root matches, control leaves the branch with result still RC_ERROR.
        		String playlist_path = MainActivity.DataCachePath+MainActivity.getCurrentPlayList();
        		if (playlist_path.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
        			return RC_GET_CURRENT_PLAYING_NAME+"[Internal]"+MainActivity.getCurrentPlayList();
        		} else if (playlist_path.contains(MainActivity.SDCARD1)){
        			return RC_GET_CURRENT_PLAYING_NAME+"[microSD]"+ MainActivity.getCurrentPlayList();
        		} else if (playlist_path.contains(MainActivity.USB)) {
        			return RC_GET_CURRENT_PLAYING_NAME+"[USB]"+ MainActivity.getCurrentPlayList();
        		}
        	} else {
        		// When nothing is playing, the reply is the bare tag with no storage label or
        		// name.
        		return RC_GET_CURRENT_PLAYING_NAME;
        	}
        } else if (command.startsWith(RC_GET_Version)) {
			result = RC_GET_Version + GET_Version();
        } else if(command.startsWith(RC_GET_DEVICE_TYPE)) {
        	result =RC_GET_DEVICE_TYPE  + getDeviceType();
        } else if (command.startsWith(RC_GET_Network)) {
			result = RC_GET_Network + GET_Network();
		} else if (command.startsWith(RC_GET_ScreenZoomPercent)) {
      		Log.i(LOG_TAG, "RC_GET_ScreenZoomPercent");
			result = RC_GET_ScreenZoomPercent + GET_ScreenZoomPercent();
      } else if (command.startsWith(RC_GET_Language)) {
      		result = RC_GET_Language + GET_Language();
      } else if (command.startsWith(RC_GET_HDMI_CEC)) {
    	  	result = RC_GET_HDMI_CEC + GET_HDMI_CEC();
      } else if (command.startsWith(RC_GET_DisplayFormat)) {
      		Log.i(LOG_TAG, "RC_GET_DisplayFormat Build.MODEL:"+Build.MODEL);
      		// Only the X700 and X900 models answer with the current resolution; every other model
      		// keeps the default RC_ERROR.
      		if (Build.MODEL.equals(MainActivity.MODEL_X700) || Build.MODEL.equals(MainActivity.MODEL_X900)) {
      			Log.i(LOG_TAG, "RC_GET_DisplayFormat MainActivity.instance().getCurrentResolution():"+MainActivity.instance().getCurrentResolution());
      			result = RC_GET_DisplayFormat + MainActivity.instance().getCurrentResolution() ;
      		}
      } else if (command.startsWith(RC_GET_Play_Settings)) {
			result = RC_GET_Play_Settings + GET_Play_Settings();
		} else if (command.startsWith(RC_GET_Device_State)) {
			result = RC_GET_Device_State + SettingsMgmt.getInstance().bsp_isHDMIOn();
		} else if(command.startsWith(RC_GET_HDMI_Plugin)) {
			// Tablets reporting the mobile model always answer false without asking the activity
			// about the cable.
			if ((MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE))) {
				return RC_GET_HDMI_Plugin + false ;
			} else {
				boolean isPlug = MainActivity.instance().getHDMIPlugin();
				Log.i(LOG_TAG, "RC_GET_HDMI_Plugin isPlug:"+isPlug);
				result = RC_GET_HDMI_Plugin + isPlug ; 
			}
		} else if(command.startsWith(RC_GET_CAP_Status)) {
			result = RC_GET_CAP_Status + MainActivity.instance().getCapStatus();
		} else if (command.startsWith(GET_HDMI_SCHEDULE_CONTENT)) {
	        /** Get Display Schedule XML. */
	        String xml_string = MainActivity.instance().readDisplaySchedule();
 	        // A null or empty schedule is reported as "N/A", the same literal the schedule setter
 	        // accepts to clear the schedule.
 	        if (xml_string != null && xml_string.length()>0) {
				result = GET_HDMI_SCHEDULE_CONTENT + xml_string;
			} else {
				result = GET_HDMI_SCHEDULE_CONTENT + "N/A";
			}
	        
		} else if (command.startsWith(GET_HDMI_SCHEDULE_EXIST)) {
	        /** Get Display Schedule XML. */
	        String xml_string = MainActivity.instance().readDisplaySchedule();
 	        // Existence is judged only by whether the schedule text is non-empty; the text itself
 	        // is not returned.
 	        if (xml_string != null && xml_string.length()>0) {
				result = GET_HDMI_SCHEDULE_EXIST + "true" ;
			} else {
				result = GET_HDMI_SCHEDULE_EXIST + "false";
			}
	        
		} else if (command.startsWith(GET_SYSTEM_LOG_LIST)) { 
	        // The true argument selects the system log list; the plain log list branch below
	        // passes false.
	        String log_content = MainActivity.instance().getLogList(true); 
	        result = GET_SYSTEM_LOG_LIST + log_content; 
		} else if (command.startsWith(GET_SYSTEM_LOG_FILES)) { 
			// The payload is a "#"-separated list of file names. String.split never returns null
			// and yields at least one element, so the loop always runs. An empty payload calls
			// uploadLog once with an empty name, and the reply is OK whatever each upload does.
			String value = command.substring(new String(GET_SYSTEM_LOG_FILES).length());
			Log.i(LOG_TAG, "GET_SYSTEM_LOG_FILES value:"+value);
			
			String[] filenames = value.split("#"); 
			Log.i(LOG_TAG, "GET_SYSTEM_LOG_FILES filenames:"+filenames);
			if(filenames!=null && filenames.length>0){ 
				Log.i(LOG_TAG, "GET_SYSTEM_LOG_FILES filenames length:"+filenames.length);
				for(String file_name:filenames) { 
					Log.i(LOG_TAG, "GET_SYSTEM_LOG_FILES upload file_name:"+file_name);
					MainActivity.instance().uploadLog(file_name, true); 
					} 
				result = GET_SYSTEM_LOG_FILES + RC_OK; }
		
		} else if (command.startsWith(GET_LOG_LIST)) { 
	            String log_content = MainActivity.instance().getLogList(false); 
	            result = GET_LOG_LIST + log_content; 
		} else if (command.startsWith(GET_LOG_FILES)) { 
			// Same format as the system-log upload above, but each name is passed to uploadLog
			// with false.
			String value = command.substring(new String(GET_LOG_FILES).length());
			System.out.println("GET_LOG_FILES value:"+value);
			String[] filenames = value.split("#"); 
			Log.i(LOG_TAG, "GET_LOG_FILES filenames:"+filenames);
			if(filenames!=null && filenames.length>0){ 
				for(String file_name:filenames) { 
					MainActivity.instance().uploadLog(file_name, false); //send log to remote end 
					}
				result = GET_LOG_FILES + RC_OK; }
	        
		} else if (command.startsWith(GET_STORAGE_STATUS)) { 
	        String log_content = MainActivity.instance().getStorageStatus(); 
	        result = GET_STORAGE_STATUS + log_content; 
	        
		} else if (command.startsWith(GET_FEATURE_LIST)) { 
	        String log_content = MainActivity.instance().getFeatureList(); 
	        result = GET_FEATURE_LIST + log_content; 
		} else if (command.startsWith(GET_VOLUME_STATUS)) { 
	        // Returns at once so the reply can be logged; the value is passed through as the
	        // activity formats it.
	        String vol_content = MainActivity.instance().getVolumeStatus(); 
	        result = GET_VOLUME_STATUS + vol_content; 
	        Log.i(LOG_TAG, "GET_VOLUME_STATUS return:"+result);
	        return result;
		} else if (command.startsWith(SET_VOLUME_CURRENT)) {
			// The payload must be a plain decimal integer; "[SET_Volume_Current]12" calls
			// setVolume(12). Any other text throws NumberFormatException.
			String vol_content = command.substring(new String(SET_VOLUME_CURRENT).length());
			int vol = Integer.parseInt(vol_content);
			MainActivity.instance().setVolume(vol);
			result = SET_VOLUME_CURRENT + RC_OK;
		} else if (command.startsWith(SET_NTP_URL)) {
			// The server string is forwarded without validation and the reply is always OK.
			String ntp_url = command.substring(new String(SET_NTP_URL).length());
			Log.i(LOG_TAG, "SET_NTP_URL "+ntp_url);
			m_settingsMgmt.bsp_setNTPServer(ntp_url);
			result = SET_NTP_URL + RC_OK;
		} else if (command.startsWith(GET_NTP_URL)) {
			String ntp_url = m_settingsMgmt.bsp_getNTPServer();
	        // A missing server is reported as the bare tag instead of the text "null".
	        if(ntp_url == null)
	        	ntp_url = "";
	        result = GET_NTP_URL + ntp_url; 
	        Log.i(LOG_TAG, "GET_NTP_URL return:"+result);
	        return result;
		} else if (command.startsWith(SET_AUTO_REBOOT_TIME)) {
			// The time text is passed to saveAutoRebootTime unparsed; only tablets reporting the
			// mobile model are refused.
			String  time = command.substring(new String(SET_AUTO_REBOOT_TIME).length());
			Log.i(LOG_TAG, "SET_AUTO_REBOOT_TIME time:"+time);
			if ((MainActivity.IS_RUN_ON_TABLET&&MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE))) {
				return SET_AUTO_REBOOT_TIME + RC_ERROR;
			}
			MainActivity.instance().saveAutoRebootTime(time);
			return SET_AUTO_REBOOT_TIME + RC_OK ; 
		} else if (command.startsWith(GET_AUTO_REBOOT_TIME)) { 
	      String log_content = MainActivity.instance().getAutoRebootTime(); 
	      result = GET_AUTO_REBOOT_TIME + log_content; 
	    } else if (command.startsWith(SET_DEVICE_NAME)) { 
			// Only the MODEL_ND_K1000 model renames the device; other models leave this branch and
			// get plain RC_ERROR.
			if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
		       	String deviceName = command.substring(new String(SET_DEVICE_NAME).length());
				Log.i(LOG_TAG, "SET_DEVICE_NAME deviceName:"+deviceName);
				MainActivity.instance().updateDeviceName(deviceName);
				result = SET_DEVICE_NAME + RC_OK; 
				return result ; 
			} 
		} else if (command.startsWith(GET_DEVICE_NAME)) {
					result = GET_DEVICE_NAME + MainActivity.instance().getDeviceName();
		} else if (command.startsWith(SET_HOMESCREEN_CONTENT)) {
	        String String_xml = command.substring(new String(SET_HOMESCREEN_CONTENT).length());
	        // substring never returns null, so only an empty payload skips the write. The reply is
	        // OK either way. The file is written before parseCustomHome(false) so the parse reads
	        // the new content.
	        if(String_xml!=null && String_xml.length()>0) {
				/** Write Custom Home File. */
				File custom_home_file = new File(MainActivity.m_custom_home_file_path);
				Log.i(LOG_TAG, "custom home:"+custom_home_file.getPath());
				SettingsMgmt.getInstance().writeToFile(custom_home_file, String_xml); // Write File
				MainActivity.instance().parseCustomHome(false);
	        }
	        result = SET_HOMESCREEN_CONTENT + RC_OK;
		} else if (command.startsWith(GET_HOMESCREEN_CONTENT)) {
			/** Read Customized Home screen file. */
			File custom_home_file = new File(MainActivity.m_custom_home_file_path);
			// If the custom home file does not exist, control leaves the branch and the reply is
			// plain RC_ERROR.
			Log.i(LOG_TAG, "GET_HOMESCREEN_CONTENT MainActivity.m_custom_home_file_path:"+MainActivity.m_custom_home_file_path);
			if(custom_home_file!=null && custom_home_file.exists()) {
				String xml_string = SettingsMgmt.getInstance().readFile(custom_home_file);
				result = GET_HOMESCREEN_CONTENT + xml_string;
				return result;
			}
		} else if (command.startsWith(RC_GET_RESTful_API_Status)) {
			result = RC_GET_RESTful_API_Status + MainActivity.instance().getIsRestfulEnabled();
		
        } else if (command.startsWith(RC_PLAY_INSIDE_PlAYLIST)) {
			String playlist_path = command.substring(new String(RC_PLAY_INSIDE_PlAYLIST).length());
			// Drops everything up to and including the first "]" plus one more character. The
			// payload "[m] Promo" has "]" at index 2, so substring(4) gives "Promo". Without any
			// "]", indexOf is -1 and only the first character is dropped.
			String playlist = playlist_path.substring(playlist_path.indexOf("]")+2);	//for getting the playlist name without play mode
			Log.i(LOG_TAG, "RC_PLAY_INSIDE_PlAYLIST playlist:"+playlist);
			// Playback starts only for a playlist the activity reports as existing; otherwise the
			// reply is the tag plus RC_ERROR and nothing is played.
			if(MainActivity.instance().PlaylistExists(playlist)) 	{
				Log.i(LOG_TAG, "RC_PLAY_INSIDE_PlAYLIST exist");
				MainActivity.instance().playPlayList(playlist);
			}
			else {
				Log.i(LOG_TAG, "RC_PLAY_INSIDE_PlAYLIST not exist");
				result = RC_PLAY_INSIDE_PlAYLIST + RC_ERROR; 
				return result ; 
			}
			result = RC_PLAY_INSIDE_PlAYLIST + RC_OK; 
		} else if (command.startsWith(RC_SET_RebootDevice)) {
			// Tablets refuse with a bare RC_ERROR; other devices reply OK only after bsp_reboot
			// returns.
			if (MainActivity.IS_RUN_ON_TABLET) {
				return RC_ERROR;
			} else {	
				m_settingsMgmt.bsp_reboot();
				return RC_OK ; 
			}
		
		} else if (command.startsWith(SET_CAP)) {
        	String value = command.substring(new String(SET_CAP).length());
        	// "true" and "false" are the only payloads that change anything. In both cases the
        	// flag is committed synchronously to the "setting" preferences before the visibility
        	// changes. Enabling passes 0 to setCapVisible and disabling passes 1, and disabling
        	// first clears the RSS content. Any other payload still gets an OK reply.
        	if (value.equals("true")) {
				SharedPreferences.Editor editor = MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE).edit() ;
				editor.putBoolean("isEnableCap", true) ;
				editor.commit() ;
				MainActivity.instance().setCapVisible(0);
				// saveLog runs on a new thread, so execute does not wait for the log write before
				// replying.
				new Thread() {
					public void run() {
						MainActivity.instance().saveLog("LOG_OPERATION", "", "", "Enable CAP", "OK");
					}
				}.start();
			} else if (value.equals("false")){
				CAP.getInstance().cleanRssContent();
				SharedPreferences.Editor editor = MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE).edit() ;
				editor.putBoolean("isEnableCap", false) ;
				editor.commit() ;
				MainActivity.instance().setCapVisible(1);
				new Thread() {
					public void run() {
						MainActivity.instance().saveLog("LOG_OPERATION", "", "", "Disable CAP", "OK");
					}
				}.start();
			}
			return SET_CAP + RC_OK;
		} else if (command.startsWith(SET_HDMI_SCHEDULE_CONTENT)) {
			// The rejection checks run in this order and the first one that fails returns. The
			// order is: mobile-model tablet, touch device, MODEL_ND_K1000 with sleep mode on, then
			// a device in a named sync group that is not its master. Each check appends its own
			// numeric code after RC_ERROR.
			if (MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE)) {
				return SET_HDMI_SCHEDULE_CONTENT + RC_ERROR + "91114";
			}
			if (MainActivity.instance().isTouch()) {
				return SET_HDMI_SCHEDULE_CONTENT + RC_ERROR + "91114";
			}
			if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000) && MainActivity.instance().isSleepModeEnabled()) {
				return SET_HDMI_SCHEDULE_CONTENT + RC_ERROR + "91117";
			}
			MultipleDevicesSync mlps = MultipleDevicesSync.instance();
			if(!mlps.isMaster() && mlps.groupName().length() != 0 ) {
				return SET_HDMI_SCHEDULE_CONTENT + RC_ERROR + "91109";
			}
			String xml_string = command.substring(new String(SET_HDMI_SCHEDULE_CONTENT).length());
			System.out.println("SET_HDMI_SCHEDULE_CONTENT xml_string:"+xml_string);
			// substring never returns null, so this check always passes. The payload "N/A" clears
			// the schedule, and any other text is stored as the new schedule XML.
			if (xml_string != null) {
				if (!xml_string.equals("N/A")) {
					// A schedule containing ScheduleType="1" is refused on mini devices before
					// anything is written, so the stored schedule stays as it was.
					if (xml_string.contains("ScheduleType=\"1\"") && MainActivity.instance().isMini()) {
						new Thread() {
							public void run() {
								MainActivity.instance().saveLog("LOG_OPERATION", "", "", "mini does not support rs232 schedule.", "ERROR");
							}
						}.start();
						return SET_HDMI_SCHEDULE_CONTENT + RC_ERROR + "91112";
					}
					/** Write Display Schedule File. */
					File scheduler_file = new File(MainActivity.m_display_schedule_file_path);
					// The file is written before parseDisplaySchedule so the parser reads the new
					// XML.
					SettingsMgmt.getInstance().writeToFile(scheduler_file, xml_string);
					MainActivity.instance().parseDisplaySchedule();
				} else {
					MainActivity.instance().cleanDisplaySchedule();
				}
			}
			return SET_HDMI_SCHEDULE_CONTENT + RC_OK;
		} else if (command.startsWith(RC_SET_COUNTRINGCAMERA_INIT_VALUE)) {
    		Log.i(LOG_TAG, "RC_SET_COUNTRINGCAMERA_INIT_VALUE ");
	        String count_init_value = command.substring(new String(RC_SET_COUNTRINGCAMERA_INIT_VALUE).length());
	        int count;
			try {
				// A non-numeric payload is caught below and only logged, so this branch replies OK
				// even when the count was never set.
				count = Integer.parseInt(count_init_value);
				Log.i(LOG_TAG, "RC_SET_COUNTRINGCAMERA_INIT_VALUE count:"+count);
				// During playback the count goes to the page activity; otherwise it goes straight
				// to the counting camera instance.
				if (MainActivity.instance().Playing) {
					PageActivity.instance().setCountOfCountingCamera(count);
				} else {
					CountingCamera.instance().setCount(count);
				}
			} catch (NumberFormatException e) {
				Log.i(LOG_TAG, "RC_SET_COUNTRINGCAMERA_INIT_VALUE NumberFormatException");
				e.printStackTrace();
			}
	        return RC_OK;
	        
        } else if (command.startsWith(RC_SET_WIFI_set_to_hotspot)) {
    		// Tablets refuse with a bare RC_ERROR; other devices start hotspot mode and reply OK
    		// without checking the outcome.
    		if (MainActivity.IS_RUN_ON_TABLET) {
    			return RC_ERROR;
    		} else {
        		WIFI_set_to_hotspot();
        		return RC_OK;
    		}
		} else if (command.startsWith(RC_SET_WIFI_connect_to)) {
        	if (MainActivity.IS_RUN_ON_TABLET) {
        		return RC_ERROR;
    		} else {
				String value = command.substring(new String(RC_SET_WIFI_connect_to).length());
				// The payload format is "ssid:password:enterprise". The SSID is the text before
				// the first colon and the flag is the text after the last colon. The password is
				// everything in between, so it may contain colons. "Home:a:b:false" gives SSID
				// "Home", password "a:b" and flag false. A payload with fewer than two colons
				// throws StringIndexOutOfBoundsException.
				String[] segs = value.split(":");
				int flag = value.lastIndexOf(':');	// the password between the first and the last colon may hold colons
				WIFI_connect_to(segs[0], value.substring(segs[0].length() + 1, flag), value.substring(flag + 1).equals("true")? true: false);
				return RC_OK;
        	}
        } else if (command.startsWith(RC_SET_WIFI_turn_off)) {
        	// Unlike the hotspot and connect commands, turning WiFi off has no tablet check.
        	WIFI_turn_off();
        	return RC_OK;
		} else if (command.startsWith(RC_SET_HOTSPOT_turn_off)) {
			m_mainActivity.switchHotspot(false);
        	return RC_OK;
		} else if (command.startsWith(RC_SET_ScreenOrientation)) { 
	        String orientation = command.substring(new String(RC_SET_ScreenOrientation).length());
	        // Portrait maps to 270 degrees, Portrait-R to 90, Landscape to 0 and Landscape-R to
	        // 180. An unrecognised value rotates nothing but still replies OK.
	        if(orientation.equals("Portrait")) {
	        	m_mainActivity.rotateScreen(SettingsMgmt.DISPLAY_ORIENTATION.ANGLE_270);
	        	return RC_OK ; 
	        } else if(orientation.equals("Portrait-R")) {
	        	m_mainActivity.rotateScreen(SettingsMgmt.DISPLAY_ORIENTATION.ANGLE_90);
	        	return RC_OK ; 
	        } else if (orientation.equals("Landscape")) {
	        	m_mainActivity.rotateScreen(SettingsMgmt.DISPLAY_ORIENTATION.ANGLE_0);
	        	return RC_OK ; 
	        } else if (orientation.equals("Landscape-R")){
	        	m_mainActivity.rotateScreen(SettingsMgmt.DISPLAY_ORIENTATION.ANGLE_180);
	        }
    		return RC_OK ; 
    		
    
        } else if (command.startsWith(RC_SET_ScreenZoomPercent)) {
        	// Non-tablet devices reply OK without applying anything. On tablets, only X700 and
        	// X900 broadcast the parsed percentage, and other models get RC_ERROR.
        	if (!MainActivity.IS_RUN_ON_TABLET) {
        		return RC_OK ; 
        	} else {
	        	String percent = command.substring(new String(RC_SET_ScreenZoomPercent).length());
	        	if (Build.MODEL.equals(MainActivity.MODEL_X700) || Build.MODEL.equals(MainActivity.MODEL_X900)) {
	    			MainActivity.instance().broadcastScalingToNtSetting(Integer.parseInt(percent));
	    			result = RC_OK ;
	    		} else {
	    			return RC_ERROR ; 
	    		}
        	}
        } else if (command.startsWith(RC_SET_Language)) {
                if (MainActivity.IS_RUN_ON_TABLET&&MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE)) {
                        return RC_ERROR ;
                }
				// The payload is an index into SettingsMgmt.LANGUAGE_OPTION, the same ordinal that
				// GET_Language reports. Tablets reporting the mobile model are refused first.
				int lang_id = Integer.parseInt(command.substring(new String(RC_SET_Language).length()));
				Language_set(lang_id);


				result = RC_OK ;
		} else if (command.startsWith(RC_SET_DisplayFormat)) {
                // Only X700 and X900 broadcast the resolution, but every model gets RC_OK.
                String resolution = command.substring(new String(RC_SET_DisplayFormat).length());
        	    if (Build.MODEL.equals(MainActivity.MODEL_X700) || Build.MODEL.equals(MainActivity.MODEL_X900)) {
    			  MainActivity.instance().broadcastResolutionToNtSetting(resolution);
    		    }

        		result = RC_OK ;
    	} else if (command.startsWith(RC_SET_HDMI_CEC)) {
    			// No CEC setting is changed here and the payload is ignored. The reply is RC_ERROR
    			// on tablets and RC_OK elsewhere.
    			if ((MainActivity.IS_RUN_ON_TABLET)) {
    				result = RC_ERROR;
    			} else {
    				 result = RC_OK ;
    			}
    	} else if (command.startsWith(RC_SET_Device_State)) {
    			String state = command.substring(new String(RC_SET_Device_State).length());
    			Log.i(LOG_TAG, "RC_SET_Device_State value:"+state);
    			// Turning off first records whether playback was running, then clears m_is_wake_up
    			// and asks the activity to generate the HDMI-off message. Payloads other than
    			// "true" or "false" change nothing but still reply OK.
    			if (state.equals("false")) {
    				m_isPlaying_before_turn_off_hdmi = MainActivity.instance().Playing;
    				m_is_wake_up = false;
    				MainActivity.instance().generateTurnOffHDMIMessage();
    			} else if (state.equals("true")) {
    				m_is_wake_up = true;
    				MainActivity.instance().generateTurnOnHDMIMessage();
    			}
    			return RC_SET_Device_State + RC_OK;
    	} else if (command.startsWith(RC_SET_RESTful_API_Status)) {
    			String status = command.substring(new String(RC_SET_RESTful_API_Status).length());
    			Log.i(LOG_TAG, "RC_SET_RESTful_API_Status value:"+status);
    			if (status.equals("true")) {
    				Log.i(LOG_TAG, "RC_SET_RESTful_API_Status m_settingsMgmt.settings_pin_isEnabled():"+m_settingsMgmt.settings_pin_isEnabled());
    				// Enabling is allowed only while the settings PIN is enabled. Disabling has no
    				// such condition, and any other payload falls through to plain RC_ERROR.
    				if (m_settingsMgmt.settings_pin_isEnabled()) {
    					MainActivity.instance().setIsRestfulEnabled(true);
    					return RC_SET_RESTful_API_Status + RC_OK;
    				}
    				return RC_SET_RESTful_API_Status + RC_ERROR;
    			} else if (status.equals("false")) {
    				MainActivity.instance().setIsRestfulEnabled(false);
    				return RC_SET_RESTful_API_Status + RC_OK;
    			}
    	} else if (command.startsWith(RC_SET_Play_enableBootPlay_All)) {
    			// MODEL_ND_K1000 replies OK without changing anything, and other models are
    			// refused while a playlist is playing.
    			if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
    				Log.i(LOG_TAG, "dont support RC_SET_Play_enableBootPlay_All for NovoDisplay");
    				return RC_OK;
    			} 
    			if(MainActivity.instance().Playing) {
					Log.i(LOG_TAG, "return [SET_Play_enableBootPlay_All][ERROR]91101");
					return RC_SET_Play_enableBootPlay_All + RC_ERROR + "91101";
				}
				String value = command.substring(new String(RC_SET_Play_enableBootPlay_All).length());				
				// The payload format is "enable:seconds:playlist", for example "true:10:[Last
				// Played]". With fewer than three segments the array access throws. A playlist
				// name containing a colon is cut at that colon.
				String[] segs = value.split(":");
				String playlist_name = segs[2];
				// Bracketed names in English or in the current UI language are rewritten to the
				// English tokens "[Last Played]" and "[Not Selected]", so the stored value does
				// not depend on the client language.
				if (playlist_name.startsWith("[")) {
					String lang_last_played;
					String lang_not_selected;
					lang_last_played = MainActivity.instance().getResources().getString(R.string.last_played);
					lang_not_selected = MainActivity.instance().getResources().getString(R.string.not_selected);
					if(segs[2].equals("[Last Played]") || segs[2].equals("[" + lang_last_played + "]")) {
						segs[2] = "[Last Played]";
					} else if(segs[2].equals("[Not Selected]") || segs[2].equals("[" + lang_not_selected + "]")) {
						segs[2] = "[Not Selected]";
					}
				}
				final String playlist = segs[2];
				Log.i(LOG_TAG, "RC_SET_Play_enableBootPlay_All playlist:"+playlist);
				final int boot_play_seconds = Integer.parseInt(segs[1]);
				final boolean isEnable = segs[0].equals("true")? true : false;
				// The three log lines use the final copies taken above, so the thread sees the
				// already normalised playlist name.
				new Thread() {
					public void run() {
						if(isEnable) {
							MainActivity.instance().saveLog("LOG_OPERATION", "", "", "Enable auto-start after boot-up", "OK");
							MainActivity.instance().saveLog("LOG_OPERATION", "", "", "Set auto-start playlist:"+playlist, "OK");
							MainActivity.instance().saveLog("LOG_OPERATION", "", "", "Set delay start after boot-up:"+boot_play_seconds+" seconds", "OK");
						} else {
							MainActivity.instance().saveLog("LOG_OPERATION", "", "", "Disable auto-start after boot-up", "OK");
						}
					}
				}.start();
				// Each setter calls savePlaySettings on its own, so this command saves the play
				// settings three times, once after each field.
				Play_setEnableBootPlay(segs[0].equals("true") ? true : false);
				Play_setBootPlaySeconds(Integer.parseInt(segs[1]));
				Play_setBootPlayPlaylist(segs[2]);
				return RC_OK;
		} else if (command.startsWith(RC_SET_Play_enableBootPlay)) {
			String enable = command.substring(new String(RC_SET_Play_enableBootPlay).length());
			Play_setEnableBootPlay(enable.equals("true") ? true : false);
			return RC_OK;
		} else if (command.startsWith(RC_SET_Play_bootPlaySeconds)) {
			String seconds = command.substring(new String(RC_SET_Play_bootPlaySeconds).length());
			Play_setBootPlaySeconds(Integer.parseInt(seconds));
			return RC_OK;
		} else if (command.startsWith(RC_SET_Play_bootPlayPlaylist)) {
			String playlist_name = command.substring(new String(RC_SET_Play_bootPlayPlaylist).length());
			Play_setBootPlayPlaylist(playlist_name);
			return RC_OK;
		} else if (command.startsWith(RC_SET_Play_enableBootPlayMiniSD)) {
			// MODEL_ND_K1000 replies OK without applying the microSD boot-play setting; other
			// models store whether the payload equals "true".
			if(MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
				Log.i(LOG_TAG, "RC_SET_Play_enableBootPlayMiniSD dont support NovoDisplay");
				return  RC_OK; 
			}
			String enable_str = command.substring(new String(RC_SET_Play_enableBootPlayMiniSD).length());
			Play_setEnableBootPlayMiniSD(enable_str.equals("true")? true:false);
			return RC_OK;
		} else if (command.startsWith(RC_SET_Play_enableMiniSDPlugPlay)) {	
			if(MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
				Log.i(LOG_TAG, "RC_SET_Play_enableMiniSDPlugPlay dont support NovoDisplay");
				return  RC_OK;
			}
			String enable_str = command.substring(new String(RC_SET_Play_enableMiniSDPlugPlay).length());
			Play_setEnableMiniSDPlugPlay(enable_str.equals("true")? true:false);
			return RC_OK;
		} else if (command.startsWith(RC_HIDE_Play_Demo_Button)) {	
			// Only "true" and "false" change the demo button. Other payloads, and MODEL_ND_K1000,
			// still get a tagged or plain OK.
			if(MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
				Log.i(LOG_TAG, "RC_HIDE_Play_Demo_Button dont support NovoDisplay");
				return  RC_OK;
			}
			String status = command.substring(new String(RC_HIDE_Play_Demo_Button).length());
			if(status.equals("true")) {
				MainActivity.instance().hidePlayDemo(true);
			} else if(status.equals("false")) {
				MainActivity.instance().hidePlayDemo(false);
			}
			return RC_HIDE_Play_Demo_Button + RC_OK;
		} else if (command.startsWith(RC_SET_NovoDisplay_Playlist_Settings)) {
			
			String setting_str = command.substring(new String(RC_SET_NovoDisplay_Playlist_Settings).length());
			Log.i(LOG_TAG, "RC_SET_NovoDisplay_Playlist_Settings value:"+setting_str);
			// The payload format is "showSessionInfo:idleTime:playlist[:autoPlayExternal]".
			// Boolean.parseBoolean turns anything but "true" (in any case) into false, and the
			// fourth field defaults to true when it is absent. With fewer than three segments
			// control leaves the branch with RC_ERROR.
			String[] segs = setting_str.split(":");
			
			if(segs!=null && segs.length>=3) {
			boolean isShowSessionInfo = Boolean.parseBoolean(segs[0]);
			long idle_time = Long.parseLong(segs[1]);
			String playlist = segs[2];
			boolean canAutoPlayFromExternalStorage = true;
			if(segs.length>=4) { 
				canAutoPlayFromExternalStorage = Boolean.parseBoolean(segs[3]);
			} 
			
			Log.i(LOG_TAG, "RC_SET_NovoDisplay_Playlist_Settings downloading false");
			Log.i(LOG_TAG, "RC_SET_NovoDisplay_Playlist_Settings isShowSessionInfo:"+isShowSessionInfo);
			Log.i(LOG_TAG, "RC_SET_NovoDisplay_Playlist_Settings idle_time:"+idle_time);
			Log.i(LOG_TAG, "RC_SET_NovoDisplay_Playlist_Settings playlist:"+playlist);
			Log.i(LOG_TAG, "RC_SET_NovoDisplay_Playlist_Settings canAutoPlayFromExternalStorage:"+canAutoPlayFromExternalStorage);
			MainActivity.instance().setCanShowSessionInfo(isShowSessionInfo);
			MainActivity.instance().setIdleTime(idle_time);
			MainActivity.instance().setAutoPlayPlaylist(playlist);
			MainActivity.instance().setCanAutoPlayFromExternalStorage(canAutoPlayFromExternalStorage);
			
			// The activity setters get the idle time as sent, while the broadcast gets it
			// multiplied by 1000 when positive. An idle time of 30 is stored as 30 and broadcast
			// as 30000. Zero or negative values are broadcast unchanged.
			if(idle_time>0) idle_time = idle_time*1000;
			MainActivity.instance().broadcastAutoPlayToRVA(isShowSessionInfo, idle_time, playlist, canAutoPlayFromExternalStorage);
			return RC_OK;
			}
		} else if (command.startsWith(RC_SET_SERIORT_PORT)) {
			// Mini devices are refused before the payload is parsed, and the failure is logged on
			// a background thread.
			if (MainActivity.instance().isMini()) {
				new Thread() {
					public void run() {
						MainActivity.instance().saveLog("LOG_OPERATION", "", "", "Connect to Serial Sort", "ERROR");
					}
				}.start();
				return RC_SET_SERIORT_PORT + RC_ERROR + "91104" ;
			} else {
				String serial_port_setting = command.substring(new String(RC_SET_SERIORT_PORT).length());
				// The payload format is "baud#dataBits#parity#stopBits#flowControl[#channel]",
				// with baud, data bits and stop bits as decimal integers and the rest passed on as
				// raw strings. With fewer than five fields, result stays plain RC_ERROR. The
				// channel is read only when there are exactly six fields, so a seventh field
				// leaves it null.
				String [] serial_port_setting_items = serial_port_setting.split("#");
				if (serial_port_setting_items != null && serial_port_setting_items.length >= 5) {
					int boudRate = Integer.parseInt(serial_port_setting_items[0]);
					int dataBits = Integer.parseInt(serial_port_setting_items[1]);
					String parity = serial_port_setting_items[2];
					int stopBits = Integer.parseInt(serial_port_setting_items[3]);
					String flowCtrl = serial_port_setting_items[4];
					String serialPhysicalChannel = null; 
					if (serial_port_setting_items.length == 6) {
						serialPhysicalChannel = serial_port_setting_items[5];
					}
					Log.i(LOG_TAG, "rs232 boudRate:"+boudRate);
					Log.i(LOG_TAG, "rs232 dataBits:"+dataBits);
					Log.i(LOG_TAG, "rs232 parity:"+parity);
					Log.i(LOG_TAG, "rs232 stopBits:"+stopBits);
					Log.i(LOG_TAG, "rs232 flowControl:"+flowCtrl);
					Log.i(LOG_TAG, "rs232 type:"+serialPhysicalChannel);
					// The baud rate is handed to the activity before the port is opened. A null
					// SerialPort from the activity counts as failure.
					m_mainActivity.setBoudRate(boudRate);
					SerialPort sp = m_mainActivity.serialPort(boudRate, 
							dataBits, 
							stopBits, 
							parity, 
							flowCtrl,
							serialPhysicalChannel);
					Log.i(LOG_TAG, "rs232 RC_SET_SERIORT_PORT sp:"+sp);
					if (sp != null) {
						result = RC_SET_SERIORT_PORT + RC_OK;
						new Thread() {
							public void run() {
								MainActivity.instance().saveLog("LOG_OPERATION", "", "", "Connect to Serial Sort", "OK");
							}
						}.start();			
					} else {
						new Thread() {
							public void run() {
								MainActivity.instance().saveLog("LOG_OPERATION", "", "", "Connect to Serial Sort", "ERROR");
							}
						}.start();
						result = RC_SET_SERIORT_PORT + RC_ERROR + "91104" ;
					}
				}
			}
		} else if (command.startsWith(RC_SET_SERIORT_PORT_CMD)) {
			String serial_cmd = command.substring((RC_SET_SERIORT_PORT_CMD).length());
			Log.i(LOG_TAG, "serial_cmd:"+serial_cmd);
			// The marker is found with contains but removed by cutting its length from the start,
			// so it must lead the payload. A failed string write also closes the port. A payload
			// with neither marker leaves result as plain RC_ERROR.
			if (serial_cmd.contains("[Format_String]")) {
				serial_cmd = serial_cmd.substring(new String("[Format_String]").length()); 
				Log.i(LOG_TAG, "write string:"+serial_cmd);
				result = RC_SET_SERIORT_PORT_CMD + RC_OK;
				boolean rtn_str = m_mainActivity.writeSerialPort(serial_cmd);
				if (!rtn_str) {
					result = RC_SET_SERIORT_PORT_CMD + RC_ERROR + "91106" ;
					m_mainActivity.closeSerialPort();
				}
			}  else if(serial_cmd.contains("[Format_Hex]")) {
				Log.i(LOG_TAG, "write hex:"+serial_cmd);
				serial_cmd = serial_cmd.substring(new String("[Format_Hex]").length()); 
				// The payload is space-separated hex bytes without a prefix. "0A FF" decodes to 10
				// and 255, which are stored as bytes 0x0A and -1. A non-hex token, or an empty
				// token from a double space, makes Integer.decode throw NumberFormatException.
				String segs[] = serial_cmd.split(" ");
				byte[] hex = null;
				if (segs != null && segs.length > 0) {
					hex = new byte[segs.length];
					String showss = "";
					for (int i = 0; i < segs.length; i++) {
						int hex_int = Integer.decode("0x" + segs[i]);
						hex[i] = (byte) hex_int; 
						Log.i(LOG_TAG, "hex_int:" + hex_int);
						char cc = (char) hex_int;
						Log.i(LOG_TAG, "cc:" + cc);
						showss += cc;
					}
					if (showss.length() > 0) {
						Log.i(LOG_TAG, "write hex string:" + showss);
					}
					result = RC_SET_SERIORT_PORT_CMD + RC_OK;
					boolean rtn_hex = m_mainActivity.writeSerialPort(hex);
					Log.i(LOG_TAG, "writeSerialPort result:" + rtn_hex);
					// On a failed hex write the error is returned at once, and unlike the string
					// format the port is left open.
					if (!rtn_hex) {
						result = RC_SET_SERIORT_PORT_CMD + RC_ERROR + "91106" ;
						return result;
					}
				}
			} 
		}else if (command.startsWith(RC_SET_SERIORT_PORT_CLOSE)) {
			// The reply follows the boolean from closeSerialPort, and the outcome is logged on a
			// background thread either way.
			if (m_mainActivity.closeSerialPort()) {
				new Thread() {
					public void run() {
						MainActivity.instance().saveLog("LOG_OPERATION", "", "", "Close Serial Sort", "OK");
					}
				}.start();
				result = RC_SET_SERIORT_PORT_CLOSE + RC_OK; 
			} else {
				new Thread() {
					public void run() {
						MainActivity.instance().saveLog("LOG_OPERATION", "", "", "Close Serial Sort", "ERROR");
					}
				}.start();
				result = RC_SET_SERIORT_PORT_CLOSE + RC_ERROR + "91105";
			}
        } else if (command.startsWith(GET_TIMEZONE)) { 
			// Reports the ID of the JVM default time zone.
			result = GET_TIMEZONE + TimeZone.getDefault().getID();
		} else if (command.startsWith(SET_TIMEZONE)) { 
			String id = command.substring(new String(SET_TIMEZONE).length());
			Log.i(LOG_TAG, "timezone id:"+id);
			
			MultipleDevicesSync mlps = MultipleDevicesSync.instance();
			// A device that belongs to a named sync group but is not its master may not change the
			// time zone. The master applies the zone locally and then broadcasts it to the group.
			if(!mlps.isMaster() && mlps.groupName().length() != 0 ) {
				result = SET_TIMEZONE + RC_ERROR + "91108";
				return result;
			}
			
			MainActivity.instance().setTimeZone(id);
			if(mlps.isMaster()) {
				MainActivity.instance().broadcastTimezone(id);
			}
			
			result = SET_TIMEZONE + RC_OK ; 
       } else if (command.startsWith(GET_DATETIME)) {
            
            		// The time is formatted as an eight-digit date, an underscore, then hours and
            		// minutes. The prefix "True#" or "False#" reflects whether the global
            		// AUTO_TIME setting equals 1. If that setting is missing, the reply is a bare
            		// RC_ERROR.
            		SimpleDateFormat df= new SimpleDateFormat("yyyyMMdd_HH:mm");
            		Calendar c = Calendar.getInstance();
            		String date_time = df.format(c.getTime());
            		
            		try {
            			if(Settings.Global.getInt(m_mainActivity.getContentResolver(), Settings.Global.AUTO_TIME)==1) {
            				result = GET_DATETIME + "True#" + date_time;
            				Log.i(LOG_TAG, "enable auto date time");
            			} else {
            				result = GET_DATETIME + "False#" + date_time;
            				Log.i(LOG_TAG, "disable auto date time");
            			} 
            		 } catch (Settings.SettingNotFoundException e) {
            			e.printStackTrace();
            			Log.i(LOG_TAG, "GET_DATETIME:"+date_time);
            			result = RC_ERROR ; 
            		}
            
            		  return result;  
 
			    } else if (command.startsWith(SET_DATETIME)) { 
					  MultipleDevicesSync mlps = MultipleDevicesSync.instance();
					  // The same sync-group rule as the time zone command applies, with the same
					  // numeric code.
					  if(!mlps.isMaster() && mlps.groupName().length() != 0 ) {
						  return SET_DATETIME + RC_ERROR + "91108";
					}
					  
					  String date_time = command.substring(new String(SET_DATETIME).length());
					  // "False#" must be followed by a date in the same format that GET_Date_Time
					  // returns. A parse failure is only printed, and the reply is still OK with
					  // the clock unchanged.
					  if(date_time.startsWith("False#")) {
						  Log.i(LOG_TAG, "pc disble auto date time");
						  date_time = date_time.substring(new String("False#").length());
						    SimpleDateFormat simpleDateFormat =   new SimpleDateFormat("yyyyMMdd_HH:mm");
					     Calendar calendar = Calendar.getInstance();
					     try
					     {
					    	 Date date = simpleDateFormat.parse(date_time);
					    	 System.out.println(date);
					    	 calendar.setTime(date);
					    	 //Set datetime here
					    	 MainActivity.instance().setDateTimeByManual(calendar.getTimeInMillis());
					    	 if(mlps.isMaster()) {
								 MainActivity.instance().broadcastDateTime(false);
							}
					    	 
					     } catch (ParseException e) {
					      e.printStackTrace();
					     }
						return SET_DATETIME + RC_OK ; 
					  } else if(date_time.startsWith("True#")) {
						  Log.i(LOG_TAG, "pc enable auto date time");
						  MainActivity.instance().setDateTimeFromNetwork();
						  if(mlps.isMaster()) {
							  MainActivity.instance().broadcastDateTime(true);
						  }
						  return SET_DATETIME + RC_OK ; 
					  } 
			    } else if (command.startsWith(SET_LEAVE_GROUP)) { 
	        		// The activity leaves the group before the reply is built; only the log write
	        		// runs on another thread.
	        		MainActivity.instance().leaveGroup();
	        		new Thread() {
	        			public void run() {
	        				MainActivity.instance().saveLog("LOG_OPERATION", "", "", "Leave group", "OK");
	        			}
	        		}.start();
	        		return SET_LEAVE_GROUP + RC_OK ; 
			     }
		
		// Reached by every branch that did not return early; it carries that branch's result, or
		// RC_ERROR when none was set.
		return result;
	}
	
	private String GET_ScreenZoomPercent()
	{
		// Other models always report "100". X700 and X900 report the content of scaling.txt when
		// the file exists, with its lines joined without separators. If reading fails, whatever
		// was read so far is returned, possibly an empty string.
		String scalar = String.valueOf(100);
        if (Build.MODEL.equals(MainActivity.MODEL_X700) || Build.MODEL.equals(MainActivity.MODEL_X900)) {
        	String dial_path = Environment.getExternalStorageDirectory() + "/NovoDS_config/scaling.txt";
        	File scaling_file = new File(dial_path);
    		if(scaling_file!=null && scaling_file.exists()) {
    			StringBuilder text = new StringBuilder();
    			try {
	    		    BufferedReader br = new BufferedReader(new FileReader(scaling_file));
	    		    String line;
	    		    while ((line = br.readLine()) != null) {
	    		        text.append(line);
	    		    }
	    		    br.close();
    			} catch (IOException e) {
    				
    			}
    			scalar = text.toString();
    		}
		}
        
        return scalar;
	}
	
	private String  GET_ALL()
	{
		// Builds one comma-joined list of tag-plus-value pairs that reuses the single-field
		// getters. MODEL_ND_K1000 reports the playlist-settings block under its own tag in place
		// of the play settings block. The display format is taken from getCurrentResolution for
		// every model, unlike the single GET_DisplayFormat command.
		String result = ""; 
         String deviceType = getDeviceType();
         String return_storage_status = MainActivity.instance().getStorageStatus();
         String return_play_settings = "";
         if(MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
         	return_play_settings = MainActivity.instance().getPlaySettingsOfNovoDisplay();
         	return_play_settings = RC_GET_NovoDisplay_Playlist_Settings + return_play_settings;
         } else {
        	 return_play_settings = GET_Play_Settings();
        	 return_play_settings = RC_GET_Play_Settings + return_play_settings;
         }
         
         Log.i(LOG_TAG, "resultOfGetPlaySettings:"+return_play_settings); 
         String return_version = GET_Version();
         String return_network = GET_Network();
         String return_screen_zoom_percent = GET_ScreenZoomPercent();
         String return_language = GET_Language();
         String return_display_format = MainActivity.instance().getCurrentResolution();
         String return_hdmi_cec = GET_HDMI_CEC();
         String return_cap_status = GET_CAP_STATUS(); 
         String return_restful_api_status = String.valueOf(MainActivity.instance().getIsRestfulEnabled());
         String return_device_name = MainActivity.instance().getDeviceName();
         
         result = RC_GET_Version + return_version + "," +RC_GET_Network + return_network + "," +RC_GET_ScreenZoomPercent + return_screen_zoom_percent
              + "," + RC_GET_Language + return_language + "," + RC_GET_DisplayFormat + return_display_format
             + "," +return_play_settings
             + "," + RC_GET_HDMI_CEC + return_hdmi_cec 
             + "," + RC_GET_CAP_Status + return_cap_status     
             + "," + RC_GET_DEVICE_TYPE+deviceType
             + "," + RC_GET_RESTful_API_Status+return_restful_api_status
             + "," + GET_STORAGE_STATUS+return_storage_status
             + "," + GET_DEVICE_NAME+return_device_name
             ; 
         return result ;
	}
	
	public String getDeviceType() {
		// Non-tablet devices, and tablets reporting MODEL_ND_K1000, keep the default type string;
		// every other tablet reports "Simulator".
		String device_type="NovoDS";
		if(MainActivity.IS_RUN_ON_TABLET) {
			if(MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
				device_type="NovoDS";
			} else {
				device_type="Simulator";
			}
		}
		Log.i(LOG_TAG, "getDeviceType device_type:"+device_type);
		return device_type;
	}
	
	private String GET_Version(){
		  // Four colon-separated fields: software version, model, Build.DISPLAY and the BSP
		  // software edition.
		  String result_version = m_mainActivity.softwareVersion()+":"+ MainActivity.instance().getModel() +
	    		  ":" + Build.DISPLAY + ":" + SettingsMgmt.getInstance().bsp_getSoftwareEdition();
		  Log.i(LOG_TAG, "GET_Version ret:"+result_version);
		  return result_version;
	}
	
	private String GET_Network()	{
		  return WIFI_getInfos();
	}
	
	private String GET_Language(){
		  return String.valueOf(Language_get());
	}
	
	private String GET_HDMI_CEC(){
		  // The ternary already yields a String, so String.valueOf returns "true" or "false"
		  // unchanged.
		  return String.valueOf(m_settingsMgmt.bsp_isEnableCEC() ? "true" : "false");
	}
	
	private String GET_CAP_STATUS(){
		// Concatenating with "" turns the getCapVisibility value into its text form.
		return MainActivity.instance().getCapVisibility() + "";
	}
	
	private String GET_Play_Settings(){
		String return_play_settings = "";
		
		// Builds six colon-separated fields: boot play, delay seconds, playlist, microSD boot
		// play, microSD plug play and demo hidden. An example is "true:10:Promo:false:false:true".
		String s1 = Play_enableBootPlay() ? "true":"false"; 
		String s2 = String.valueOf(Play_bootPlaySeconds());
		String s3 = Play_bootPlayPlaylist();
		
		String playlist_name = s3;
		String lang_last_played;
		lang_last_played = MainActivity.instance().getResources().getString(R.string.last_played);
		
		// "[Last Played]" in English or the UI language passes through unchanged. A playlist that
		// no longer exists is reported as "[Not Selected]", and an existing one given as a path is
		// reduced to its file name.
		if(!s3.equals("[Last Played]") && !s3.equals("[" + lang_last_played + "]")) {
			if(!MainActivity.instance().PlaylistExists(playlist_name)) {
				s3 = "[Not Selected]";
			} else if(playlist_name.contains("/")) {
				File file = new File(playlist_name);
				s3 = file.getName();
			}
		}
		
		Log.i(LOG_TAG, "GET_Play_Settings s3:"+s3);
		String s4 = Play_enableBootPlayMiniSD() ? "true":"false";
		String s5 = Play_enableMiniSDPlugPlay() ? "true":"false";
		// The value is inverted, so "true" means the demo button is hidden, matching the payload
		// of the hide-demo command.
		String s6 = MainActivity.instance().isEnablePlayDemo()? "false" : "true";
		
		return_play_settings = s1+":"+s2+":"+s3+":"+s4+":"+s5+":"+s6;
		Log.i(LOG_TAG, "GET_Play_Settings ret:"+return_play_settings);
		return return_play_settings;
	}
	
	// Language settings
	public int Language_get() {
		// Reports the ordinal of the current language option, the same index that Language_set
		// accepts.
		return m_settingsMgmt.language_getCurrent().ordinal();
	}
	
	public void Language_set(int i) {
		// An index outside the enum range throws ArrayIndexOutOfBoundsException. language_set is
		// called only when the requested option differs from the current one.
		SettingsMgmt.LANGUAGE_OPTION lang = SettingsMgmt.LANGUAGE_OPTION.values()[i];
		SettingsMgmt.LANGUAGE_OPTION curr = m_settingsMgmt.language_getCurrent();
		Log.i(LOG_TAG, "Language_set currLang:"+curr+" newLang:"+lang);
		if(curr!=lang) { 
			 m_settingsMgmt.language_set(lang);
		}
	}
		
	public boolean Play_enableBootPlay() {
		return m_mainActivity.enableBootPlay(); 
	}
	
	public void Play_setEnableBootPlay(boolean enable) {
		// Each Play_set method updates the activity first and then calls savePlaySettings, so the
		// save includes the new value.
		m_mainActivity.setEnableBootPlay(enable); 
		m_settingsMgmt.savePlaySettings();
	}
	
	public int Play_bootPlaySeconds() {
   		return m_mainActivity.getBootPlaySeconds(); 
   	}
	
	public void Play_setBootPlaySeconds(int seconds) {
		m_mainActivity.setBootPlaySeconds(seconds); 
		m_settingsMgmt.savePlaySettings();
	}
   	
	public String Play_bootPlayPlaylist() {
   		// Returns the raw stored playlist; GET_Play_Settings adds the existence check and path
   		// shortening on top of it.
   		return m_mainActivity.bootPlayPlaylist(false);
   	}
	
	public void Play_setBootPlayPlaylist(String playlist) {
		Log.i(LOG_TAG, "setBootPlayPlaylist 2 playlist:"+playlist);
		m_mainActivity.setBootPlayPlaylist(playlist);
		m_settingsMgmt.savePlaySettings();
	}
   	
    //Autup-play from Mini SD
	public boolean Play_enableBootPlayMiniSD() {
   		// The microSD pair below follows the same pattern: read from the activity, and on set
   		// update it and then save the play settings.
   		return m_mainActivity.enableBootPlayMiniSD(); 
   	}
	
	public void Play_setEnableBootPlayMiniSD(boolean enable) {
		m_mainActivity.setEnableBootPlayMiniSD(enable); 
		m_settingsMgmt.savePlaySettings();
   	}
	
	public boolean Play_enableMiniSDPlugPlay() {
   		return m_mainActivity.enableMiniSDPlugPlay(); 
   	}
	
	public void Play_setEnableMiniSDPlugPlay(boolean enable) {
		m_mainActivity.setEnableMiniSDPlugPlay(enable); 
		m_settingsMgmt.savePlaySettings();
   	}

	 //Format: WiFi status#SSID#WiFi IP address#LAN IP address#MAC address
	public String WIFI_getInfos() {
		 //Ethernet connect and WiFi connect.
		 String wifi_ip = "";
		 String wifi_ssid = "";
		 String lan_ip = "";
		 String lan_mac = "";
		 String wifi_status = "";
		 
		 // With Ethernet up, LAN MAC and address come from the activity. Only MODEL_ND_K1000 and
		 // MODEL_NT_C2000 also report WiFi, and other models report "WiFi Off" with 0.0.0.0.
		 // Hotspot type 1 gives "HotSpot" with a fixed address, and type 2 gives client mode with
		 // the live IP and SSID. Any other type leaves status and SSID empty.
		 boolean isLanConnected = MainActivity.instance().isEthernetConnected();
		 Log.i(LOG_TAG, "WIFI_getInfos isLanConnected:"+isLanConnected);
		 if (isLanConnected ) {
			 lan_mac = m_mainActivity.getLanMac();
			 lan_ip = m_mainActivity.getLanAddress();
			 if ( (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)
				|| MainActivity.MODEL_NAME.equals(MainActivity.MODEL_NT_C2000 ) ) ) {
				 int type = m_mainActivity.getWifiHotspotType();
				 Log.i(LOG_TAG, "WIFI_getInfos type:"+type);
				 if (type == 1) {
					 wifi_status = "HotSpot";
					 wifi_ip = "192.168.43.1";
					 wifi_ssid = m_mainActivity.getHotspotSsid();
				 } else if (type ==2 ) {
					 wifi_status = "WiFi Client mode";
					 wifi_ip = m_mainActivity.getWifiIpAddress();
					 wifi_ssid = m_mainActivity.getSSID();
				 } 
				 // An SSID containing "----" overrides whatever status the type chose with "WiFi
				 // Off".
				 if (wifi_ssid !=null && wifi_ssid.contains("----")) {
		 			wifi_status = "WiFi Off";
		 		}
			 } else {
				 wifi_ssid = "";
				 wifi_ip = "0.0.0.0";
				 wifi_status = "WiFi Off";
			 }
		 } else {
			 lan_mac = MainActivity.getMacAddr();
			 lan_ip = "0.0.0.0";
			 int type = m_mainActivity.getWifiHotspotType();
			 if (type == 1) {
				 wifi_status = "HotSpot";
				 wifi_ip = "192.168.43.1";
				 wifi_ssid = m_mainActivity.getHotspotSsid();
			 } else if (type ==2 ) {
				 wifi_status = "WiFi Client mode";
				 wifi_ip = m_mainActivity.getWifiIpAddress();
				 wifi_ssid = m_mainActivity.getSSID();
			 } 
			 if (wifi_ssid !=null && wifi_ssid.contains("----")) {
	 				wifi_status = "WiFi Off";
	 			}
		 }
		 
		 String wifi_infos = wifi_status + "#"+ wifi_ssid + "#" + wifi_ip + "#" + lan_ip + "#" + lan_mac;
		 Log.i(LOG_TAG, wifi_infos);
		 return wifi_infos;
	}
	
	public void WIFI_set_to_hotspot() {
		m_mainActivity.WIFI_set_to_hotspot();
	}
	
	/**
	 * Package-private, unlike the other WiFi helpers; it only asks the activity to switch WiFi
	 * off.
	 */
	void WIFI_turn_off() {
		m_mainActivity.switchWifi(false);
	}
	
	public void WIFI_connect_to(String ssid, String password, boolean isEnterPriseMode) {
		// When the enterprise flag is true, this calls WIFI_set_to_hotspot and the SSID and
		// password go unused. Only the non-enterprise path connects to the given network.
		if(isEnterPriseMode) {
			WIFI_set_to_hotspot();
		} else { 
			m_mainActivity.WiFi_connect_to(ssid, password);
		}
	}
	
}
