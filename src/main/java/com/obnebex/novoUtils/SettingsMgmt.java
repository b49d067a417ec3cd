/*
 * Central singleton that stores and applies the app's device settings. Hotspot, default-app,
 * playlist and multi-device-sync options live as small text or XML files in a config folder on
 * external storage. A settings PIN and an API password are kept as hex AES ciphertext in
 * Settings.Secure. Cloud-service state goes either into a JSON file (mobile tablet builds) or into
 * Settings.Secure keys, and parseCloudConfig returning null is how the update methods pick the
 * Settings path. Hardware actions use PowerManager, sysfs reads through cat, or one-character
 * commands written to a command file. setHomeViewer and MainActivity must be ready before the many
 * methods that use the activity, MainActivity.instance() or its static flags.
 */
package com.obnebex.novoUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import com.obnebex.novods.DS_Client;
import com.obnebex.novods.MainActivity;
import com.obnebex.novods.MultipleDevicesSync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class SettingsMgmt
{
    private static final String LOG_TAG = "SettingsMgmt";
    /**
     * Gates the extra diagnostic logs in the PIN encryption and PIN lookup paths; off by default.
     */
    private static boolean DEBUG = false;

    /**
     * Lazily created by getInstance and shared by every caller; all instance state below is
     * therefore process-wide.
     */
    static private SettingsMgmt sm_instance;
    
    //Property in system
    private static final String DISPLAY_MODE_SYSFS = "/sys/class/display/mode";
    private static final String CEC_CONFIG = "ubootenv.var.cecconfig";
    private static final String writeCecConfig = "/sys/class/amhdmitx/amhdmitx0/cec_config";
    /**
     * Settings.Secure key whose value is the uppercase hex AES ciphertext of the settings PIN;
     * null or empty means no PIN is set.
     */
    static final String ENC_PROTECTION_KEY = "EncryptedProtectionPassword";

    /**
     * Package names written as the value of the DEFAULT entry in the app settings file and used to
     * look up or launch the matching app.
     */
    private static final String APP_PACKAGE_RVA = "com.obnebex.novoconnect.RemoteViewer";
    private static final String APP_PACKAGE_NOVODS = "com.obnebex.novods";

    /**
     * Key of the single "KEY:value;" entry in the app settings file, for example
     * "DEFAULT:com.obnebex.novods;".
     */
    private static final String APP_DEFAULT = "DEFAULT";

    private static String HDMI_OUTPUT = "HDMI_OUTPUT";

    /*
     * PRIVATE interface between Android and BSP
     */
    private static String NOVOCONNECT_TEMP_FOLDER = "/mnt/tmps";
    /**
     * Command file inside the temporary folder; bsp_writeCommand overwrites it with one command
     * code per call.
     */
    private static String COMMAND_FILE = "/mnt/tmps/Cmd.txt";
    private static String LANGUAGE_SETTINGS_FILE = "/mnt/p6/language.settings";
    /**
     * Text file scanned line by line by get_device_model.
     */
    private static String REGION_MODEL_SETTING = "/mnt/p6/region_model.settings";
    private static final String CMD_GET_LICENSE_KEY = "7";
    
    // Settings under the multiple 'Settings' screen
    private static String WIFI_SETTINGS_FILE;   
    /**
     * Both settings paths are relative to the external storage root and are completed in the
     * static block below.
     */
    private static final String APP_SETTINGS_FILE;
    /**
     * Keys of the wifi settings file, one "KEY:value;" entry per line, parsed case-insensitively
     * by wifi_parseUserSettings.
     */
    private static String WIFI_SETTING_AP_MODE = "AP_MODE";
    private static String WIFI_SETTING_AP_NAME = "AP_NAME";    

    //Folder name on the SD card
    public static String NOVOCONNECT_CONFIG_FOLDER = "NovoDS_config";

    /**
     * Application ids accepted by app_setDefaultApp, app_isAppInstalled and app_launch.
     */
    public final static int APP_ID_RVA = 0;
    public final static int APP_ID_NOVODS = 1;

    //SDCard folder and file
    static {
        // Built after NOVOCONNECT_CONFIG_FOLDER is initialized, since static initializers run in
        // text order; the results are "NovoDS_config/wifi_settings" and
        // "NovoDS_config/app_settings".
        WIFI_SETTINGS_FILE = NOVOCONNECT_CONFIG_FOLDER + "/wifi_settings";
        APP_SETTINGS_FILE = NOVOCONNECT_CONFIG_FOLDER + "/app_settings";

    }
    /**
     * Plain-text PIN file in the activity's private files directory, read by settings_pin_init and
     * written by settings_pin_save.
     */
    private static String SETTINGS_PIN_FILE = "settings_pin";
    private static String SDCARD_PATH = "/storage/sdcard1";
    /**
     * Fixed path returned by getSDCardConfigFile; nothing here checks that the card or file
     * exists.
     */
    private static String SDCARD_CONFIGURATION_FILE = SDCARD_PATH + "/NovoConnectConfig.xml";

    /**
     * Relative to the external storage root; get_password_reset_file turns it into a full path.
     */
    private static String NOVO_PASSWORD_RESET_FILE = "Download/NovoPasswordReset.bin";


    /**
     * True when the app settings file names the NovoDS package as default; set by
     * app_parseDefaultApp and app_setDefaultApp, read by app_isNovoDS.
     */
    private static boolean m_launhNovoDS = false;

    /**
     * Decided once in the constructor from the existence of the temporary folder; bsp_writeCommand
     * does nothing while it is false.
     */
    private boolean m_runningOnNovoConnect = false;

    /**
     * Settings.Secure key holding the hex ciphertext of the API password, produced by the same
     * AES_encrypt scheme as the PIN.
     */
    private final String SETTINGS_KEY_ENC_API_PWD = "EncryptedApiPassword";

    private Handler m_msgHandler = null;
    /**
     * Source of the content resolver, files directory and application context for many methods;
     * must be set with setHomeViewer before they are called, or they throw NullPointerException.
     */
    private Activity m_homeViewerActivity = null;

    private static final String MFG_RUNNING_FILE_PATH = "/backup/MFG_running";

    /**
     * Created on the first bsp_wakeLock call and reused afterwards.
     */
    private PowerManager.WakeLock wakeLock = null;
    private boolean m_powerUp = true;

    /**
     * Only the ordinal is used, and only for logging in bsp_setDisplayOrientation (ANGLE_90 logs
     * as 1).
     */
    public static enum DISPLAY_ORIENTATION
    {
        ANGLE_0,
        ANGLE_90,
        ANGLE_180,
        ANGLE_270
    }
    private int m_currScreenWidth = 0;
    private int m_currScreenHeight = 0;

    /**
     * Hotspot state loaded from the wifi settings file; both flags start true until a file entry
     * or wifi_createUniqueAPName changes them.
     */
    private boolean m_wifiHotspotEnabled = true;
    private boolean m_wifiHotspotConfigured = true;
    private String m_wifiHotspotName = null;
    /**
     * A generated name is the four-character "NVC_" prefix plus five characters, so 9 is the only
     * length accepted as valid.
     */
    private final int HOTSPOT_NAME_LEN = 9;

    /**
     * Result of language_getCurrent and input of language_set; UNKNOWN covers any language code
     * not matched.
     */
    static public enum LANGUAGE_OPTION
    {
        ENGLISH,
        CHINESE_TRADITIONAL,
        CHINESE_SIMPLIFIED,
        JAPANESE,
        FRENCH,
        GERMAN,
        SPANISH,
        RUSSIAN,
        POLISH,
        ITALIAN,
        SWEDISH,
        DANISH,
        DUTCH,
        KOREAN,
        TURKISH,
        UNKNOWN;                //For some languages, like Hebrew, currently not supported.
    }

    /**
     * ISO language codes compared against Locale.getDefault().getLanguage() in
     * language_getCurrent.
     */
    private final String LANG_CODE_ENGLISH = "en";
    private final String LANG_CODE_CHINESE = "zh";
    private final String LANG_CODE_JAPANESE = "ja";
    private final String LANG_CODE_FRENCH = "fr";
    private final String LANG_CODE_GERMAN = "de";
    private final String LANG_CODE_SPANISH = "es";
    private final String LANG_CODE_RUSSIAN = "ru";
    private final String LANG_CODE_POLISH = "pl";
    private final String LANG_CODE_ITALIAN = "it";
    private final String LANG_CODE_SWEDISH = "sv";
    private final String LANG_CODE_DANISH = "da";
    private final String LANG_CODE_DUTCH = "nl";
    private final String LANG_CODE_KOREAN = "ko";
    private final String LANG_CODE_TURKISH = "tr";

    /**
     * Country parts paired with the language codes when language_set builds a Locale; only CN is
     * consulted when reading the current language.
     */
    private final String COUNTRY_CODE_US = "US";
    private final String COUNTRY_CODE_TW = "TW";
    private final String COUNTRY_CODE_CN = "CN";
    private final String COUNTRY_CODE_JP = "JP";
    private final String COUNTRY_CODE_FR = "FR";
    private final String COUNTRY_CODE_DE = "DE";
    private final String COUNTRY_CODE_ES = "ES";
    private final String COUNTRY_CODE_RU = "RU";
    private final String COUNTRY_CODE_PL = "PL";
    private final String COUNTRY_CODE_IT = "IT";
    private final String COUNTRY_CODE_SV = "SV";
    private final String COUNTRY_CODE_DA = "DA";
    private final String COUNTRY_CODE_NL = "NL";
    private final String COUNTRY_CODE_KO = "KO";
    private final String COUNTRY_CODE_TR = "TR";


    private static boolean m_enableDisplayBufferConfig = true;

    /**
     * PIN state loaded from the private PIN file by settings_pin_init; m_pinString holds the PIN
     * in plain text.
     */
    private boolean m_pinEnabled = false;
    private String m_pinString = null;

    /**
     * XML settings files relative to the external storage root, each mirrored into
     * SharedPreferences "setting" by its save method.
     */
    private String PLAYLIST_SETTINGS_FILE = NOVOCONNECT_CONFIG_FOLDER + "/playlist_settings.xml";
    private String MULTIPLE_DEVICES_SYNC_SETTINGS_FILE = NOVOCONNECT_CONFIG_FOLDER + "/multiple_devices_sync_settings.xml";

    /**
     * Runs once per process through getInstance.
     */
    private SettingsMgmt()
    {
        // The temporary folder acts as the marker for the board that accepts file commands.
        if(new File(NOVOCONNECT_TEMP_FOLDER).exists())
            m_runningOnNovoConnect = true;
        else
            m_runningOnNovoConnect = false;

        // Creates the config folder up front so later file writes under it do not fail on a
        // missing directory; mkdirs fails quietly without storage permission.
        File configDir = new File(Environment.getExternalStorageDirectory(), NOVOCONNECT_CONFIG_FOLDER);
        if(!configDir.exists())
            configDir.mkdirs();
    }

    /**
     * Not synchronized, so the first call is expected on a single thread, normally the UI thread.
     */
    public static SettingsMgmt getInstance()
    {
        if(sm_instance == null)
            sm_instance = new SettingsMgmt();

        return sm_instance;
    }
    
    /**
     * Deleting the app settings file leaves no DEFAULT entry, so the next app_init keeps
     * m_launhNovoDS at its current value.
     */
    public void app_retoreDefaultApp()
    {
        File sdcardAppFile = new File(Environment.getExternalStorageDirectory(), APP_SETTINGS_FILE);
        if(sdcardAppFile.exists())
            sdcardAppFile.delete();
    }


    public void setMsgHandler(Handler handler)
    {
        m_msgHandler = handler;
    }

    /**
     * Must be called before getCurrentMode, the wifi, PIN, reboot, sleep, wakeup and wake-lock
     * methods, which all dereference this activity.
     */
    public void setHomeViewer(Activity activity)
    {
        m_homeViewerActivity = activity;
    }

    /**
     * Returns "auto" on tablets or when the global auto-output flag is non-zero, the sysfs mode
     * string when the flag is 0, and "" when the setting is missing or the activity is not set,
     * since the exception is swallowed.
     */
    public String getCurrentMode()
    {        
    	if (MainActivity.IS_RUN_ON_TABLET) {
    		return "auto";
    	}
    	
        String mode = "";
        try
        {
            // Settings.Global.getInt without a default throws SettingNotFoundException when the
            // key is absent, which lands in the empty catch and yields "".
            int auto = Settings.Global.getInt(m_homeViewerActivity.getContentResolver(), "display_outputmode_auto");
            if (auto == 0) {
            	mode = GetRealHdmiMode();
            } else {
            	mode = "auto";
            }

        }
        catch(Exception e)
        {

        }
        return mode;
    }
    
    /**
     * Reads the first line of the display-mode sysfs file through a cat process; returns "" on any
     * error and null if cat prints nothing.
     */
    public String GetRealHdmiMode() {
    	String strLine = "";
        try {
            // The file is read by spawning cat rather than opening it directly from Java.
            String[] cmd = { "/system/bin/cat", DISPLAY_MODE_SYSFS };
            ProcessBuilder pb = new ProcessBuilder(cmd);
            Process process = pb.start();
            InputStream is = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            strLine = br.readLine();
            br.close();
            process.destroy();
        } catch (Exception ex) {
            Log.w("Can not get real hdmi mode", ex);                
        }
    	return strLine;
    }
    
    /**
     * Builds a hotspot name "NVC_" plus the last five characters of vendorId, upper-cased, falling
     * back to ANDROID_ID and then to a random hex string; stores it in m_wifiHotspotName and
     * returns it.
     */
    public String wifi_createUniqueAPName(String vendorId)
    {                                
        // Marks the hotspot as not configured and clears the old name before generating a new one.
        m_wifiHotspotConfigured = false;
        m_wifiHotspotName = null;

        int index = 0;
        // Up to five attempts; each attempt whose name is not exactly 9 characters sleeps 1.5
        // seconds, so a persistent failure costs about 7.5 seconds and returns the last short
        // name.
        while(++index <= 5)
        {        	
            // ANDROID_ID is only looked up when the caller passed no id and the activity is
            // available; once filled, vendorId is reused by later attempts.
            if((vendorId == null || vendorId.length() == 0) && m_homeViewerActivity != null)             
                vendorId = Settings.Secure.getString(m_homeViewerActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            if(vendorId == null || vendorId.length() == 0)
            {
                // Integer.toHexString gives one to eight characters; for example "3fa9c1" gives
                // "NVC_FA9C1", while a result such as "a1f" gives the 7-character "NVC_a1f", which
                // fails the length check and triggers another attempt with a fresh UUID.
                String randomString = Integer.toHexString(UUID.randomUUID().hashCode());
                int vlen = randomString.length();   
                if(vlen < 5)
                    m_wifiHotspotName = "NVC_" + randomString;
                else
                    m_wifiHotspotName = "NVC_" + randomString.substring(vlen - 5).toUpperCase(Locale.US);
            }
            else
            {
                // A non-empty id shorter than five characters yields the same short name on every
                // attempt, so all five attempts and sleeps are spent.
                if(vendorId.length() < 5)
                    m_wifiHotspotName = "NVC_" + vendorId;
                else
                    m_wifiHotspotName = "NVC_" + vendorId.substring(vendorId.length() - 5).toUpperCase(Locale.US);
            }

            if(m_wifiHotspotName == null || m_wifiHotspotName.length() != HOTSPOT_NAME_LEN)
            {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else
                break;        
        }        
        
        return m_wifiHotspotName;
    }

    /**
     * Parses one "KEY:value;" line: the key is everything before the first ':' and the value runs
     * to the last ';'. For example "AP_NAME:NVC_1A2B3;" sets the name to "NVC_1A2B3".
     */
    private void wifi_parseUserSettings(String settings)
    {
        String trimed = settings;

        // Lines without ':' or without ';' are ignored; unknown keys are also ignored.
        int separator = trimed.indexOf(':' );
        if(separator < 0)
            return;
        String key = trimed.substring(0, separator);

        int end = trimed.lastIndexOf(';');
        if(end < 0)
            return;
        String value = trimed.substring(separator + 1, end);

        if(key.equalsIgnoreCase(WIFI_SETTING_AP_MODE))
        {
            // Any value other than "true", compared ignoring case, turns the hotspot off.
            if(value.equalsIgnoreCase("true"))
                m_wifiHotspotEnabled = true;
            else
                m_wifiHotspotEnabled = false;
        }
        else if(key.equalsIgnoreCase(WIFI_SETTING_AP_NAME))
        {
            m_wifiHotspotName = value;
        }
    }

    /**
     * Loads hotspot settings from the wifi settings file and, when no valid name results,
     * generates and saves one; without storage permission it returns with the name left null.
     */
    public void wifi_initWifiSettings(String vendorId)
    {
        m_wifiHotspotName = null;

        // The name is cleared before this check, so a caller without permission sees a null
        // hotspot name afterwards.
        if(!MainActivity.m_has_permission)
        	return;
        {
            File f = new File(Environment.getExternalStorageDirectory(), NOVOCONNECT_CONFIG_FOLDER);
            // On first use the folder is only created; nothing is read, and the name is generated
            // below.
            if(!f.exists())
            {
                //There is no NovoDS_config folder on SD card, mostly the first time the app is used.
                f.mkdirs();
            }
            else
            {
                File userSettings = new File(Environment.getExternalStorageDirectory(), WIFI_SETTINGS_FILE);
                if(userSettings.exists())
                {
                    BufferedReader reader;
                    InputStreamReader isreader;
                    try
                    {
                        reader = new BufferedReader(isreader = new InputStreamReader(new FileInputStream(userSettings)));
                        String current = null;
                        // Later lines override earlier ones for the same key, since each line
                        // writes straight into the fields.
                        while((current = reader.readLine()) != null)
                        {
                            wifi_parseUserSettings(current);
                        }

                        reader.close();
                        isreader.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // A stored name shorter than 9 characters is replaced; a longer one is kept as it is.
            if(m_wifiHotspotName == null || m_wifiHotspotName.length() < HOTSPOT_NAME_LEN)
            {
                wifi_createUniqueAPName(vendorId);
                // Only a name of exactly 9 characters is persisted, so a failed generation is
                // retried on the next start.
                if(m_wifiHotspotName != null && m_wifiHotspotName.length() == HOTSPOT_NAME_LEN)
                    wifi_saveWifiSettings(m_wifiHotspotEnabled, m_wifiHotspotName);
            }
        }
    }

    /**
     * Updates the in-memory fields first, even when the file cannot be written for lack of
     * permission.
     */
    public void wifi_saveWifiSettings(boolean wifiHotspotEnabled, String wifiHotspotName)
    {
        m_wifiHotspotName = wifiHotspotName;
        m_wifiHotspotEnabled = wifiHotspotEnabled;

        // Produces two lines, for example "AP_MODE:true;" and "AP_NAME:NVC_1A2B3;", which
        // wifi_parseUserSettings reads back.
        StringBuilder sb = new StringBuilder();
        String newLine = "\n";
        if(wifiHotspotEnabled)
            sb.append(WIFI_SETTING_AP_MODE + ":true;" + newLine);
        else
            sb.append(WIFI_SETTING_AP_MODE + ":false;" + newLine);

        sb.append(WIFI_SETTING_AP_NAME + ":" + wifiHotspotName + ";" + newLine);

        String entries = sb.toString();

        if(!MainActivity.m_has_permission)
        	return;
        {
            File userSettings = new File(Environment.getExternalStorageDirectory(), WIFI_SETTINGS_FILE);
            FileOutputStream fOut;
            try
            {
                // Opening a FileOutputStream truncates any existing file, so the whole settings
                // file is replaced on each save.
                fOut = new FileOutputStream(userSettings);
                OutputStreamWriter osw = new OutputStreamWriter(fOut);

                osw.write(entries);
                osw.flush();
                osw.close();

                fOut.close();
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public boolean wifi_isHotspotEnabled()
    {
        return m_wifiHotspotEnabled;
    }

    /**
     * Set to false by wifi_createUniqueAPName; this class does not set it back to true.
     */
    public boolean wifi_isHotspotConfigured()
    {
        return m_wifiHotspotConfigured;
    }

    public String wifi_getHotspotName()
    {
        return m_wifiHotspotName;
    }

    /**
     * Maps the default locale's language to LANGUAGE_OPTION; any code not listed gives UNKNOWN.
     */
    public LANGUAGE_OPTION language_getCurrent()
    {
        String langStr = Locale.getDefault().getLanguage();
        String countryStr = "";
        

        Log.i(LOG_TAG, "language_getCurrent langStr:" + langStr);
        
        if(langStr.equalsIgnoreCase(LANG_CODE_ENGLISH))
        {
            return LANGUAGE_OPTION.ENGLISH;
        }
        else if (langStr.equals(LANG_CODE_CHINESE)) 
        {
        	// For Chinese only the country decides: "CN" gives simplified, any other country,
        	// including an empty one, gives traditional.
        	countryStr = Locale.getDefault().getCountry();
            if(countryStr.equalsIgnoreCase(COUNTRY_CODE_CN)) {
            	return LANGUAGE_OPTION.CHINESE_SIMPLIFIED;
            } else {
            	return LANGUAGE_OPTION.CHINESE_TRADITIONAL;
            }         	
        } else if(langStr.equalsIgnoreCase(LANG_CODE_JAPANESE))
        {
            return LANGUAGE_OPTION.JAPANESE;
        }
        else if(langStr.equalsIgnoreCase(LANG_CODE_FRENCH))
        {
            return LANGUAGE_OPTION.FRENCH;
        }
        else if(langStr.equalsIgnoreCase(LANG_CODE_GERMAN))
        {
            return LANGUAGE_OPTION.GERMAN;
        }
        else if(langStr.equalsIgnoreCase(LANG_CODE_SPANISH))
        {
            return LANGUAGE_OPTION.SPANISH;
        }
        else if(langStr.equalsIgnoreCase(LANG_CODE_RUSSIAN))
        {
            return LANGUAGE_OPTION.RUSSIAN;
        }
        else if(langStr.equalsIgnoreCase(LANG_CODE_POLISH))
        {
            return LANGUAGE_OPTION.POLISH;
        }
        else if(langStr.equalsIgnoreCase(LANG_CODE_ITALIAN))
        {
            return LANGUAGE_OPTION.ITALIAN;
        }
        else if(langStr.equalsIgnoreCase(LANG_CODE_SWEDISH))
        {
            return LANGUAGE_OPTION.SWEDISH;
        } else if(langStr.equalsIgnoreCase(LANG_CODE_DANISH))
        {
            return LANGUAGE_OPTION.DANISH;
        }
        else if(langStr.equalsIgnoreCase(LANG_CODE_DUTCH))
        {
            return LANGUAGE_OPTION.DUTCH;
        }
        else if(langStr.equalsIgnoreCase(LANG_CODE_KOREAN))
        {
            return LANGUAGE_OPTION.KOREAN;
        }
        else if(langStr.equalsIgnoreCase(LANG_CODE_TURKISH))
        {
            return LANGUAGE_OPTION.TURKISH;
        }

        return LANGUAGE_OPTION.UNKNOWN;
    }

    /**
     * Builds a Locale for the option and returns true; it returns false only for UNKNOWN, which
     * reaches the default branch. A null argument throws NullPointerException at the switch.
     */
    public boolean language_set(LANGUAGE_OPTION lang)
    {
        Locale languageLocal = null;
        switch(lang)
        {
            case ENGLISH:
                languageLocal = new Locale(LANG_CODE_ENGLISH, COUNTRY_CODE_US);
                break;
            case CHINESE_TRADITIONAL:
                languageLocal = new Locale(LANG_CODE_CHINESE, COUNTRY_CODE_TW);
                break;
            case CHINESE_SIMPLIFIED:
                languageLocal = new Locale(LANG_CODE_CHINESE, COUNTRY_CODE_CN);
                break;
            case JAPANESE:
                languageLocal = new Locale(LANG_CODE_JAPANESE, COUNTRY_CODE_JP);
                break;
            case FRENCH:
                languageLocal = new Locale(LANG_CODE_FRENCH, COUNTRY_CODE_FR);
                break;
            case GERMAN:
                languageLocal = new Locale(LANG_CODE_GERMAN, COUNTRY_CODE_DE);
                break;
            case SPANISH:
                languageLocal = new Locale(LANG_CODE_SPANISH, COUNTRY_CODE_ES);
                break;
            case RUSSIAN:
                languageLocal = new Locale(LANG_CODE_RUSSIAN, COUNTRY_CODE_RU);
                break;
            case POLISH:
                languageLocal = new Locale(LANG_CODE_POLISH, COUNTRY_CODE_PL);
                break;

            case ITALIAN:
                languageLocal = new Locale(LANG_CODE_ITALIAN, COUNTRY_CODE_IT);
                break;

            case SWEDISH:
                languageLocal = new Locale(LANG_CODE_SWEDISH, COUNTRY_CODE_SV);
                break;

            case DANISH:
                languageLocal = new Locale(LANG_CODE_DANISH, COUNTRY_CODE_DA);
                break;

            case DUTCH:
                languageLocal = new Locale(LANG_CODE_DUTCH, COUNTRY_CODE_NL);
                break;

            case KOREAN:
                languageLocal = new Locale(LANG_CODE_KOREAN, COUNTRY_CODE_KO);
                break;

            case TURKISH:
                languageLocal = new Locale(LANG_CODE_TURKISH, COUNTRY_CODE_TR);
                break;

            default:
                return false;
        }

        return true;
        
    }

    /**
     * Loads the plain-text PIN from the private PIN file; the file's existence alone marks the PIN
     * as enabled. Requires setHomeViewer to have been called.
     */
    public void settings_pin_init()
    {
        File f = new File(m_homeViewerActivity.getFilesDir(), SETTINGS_PIN_FILE);
        if(f.exists())
        {
            BufferedReader reader;
            InputStreamReader isreader;
            try
            {
                reader = new BufferedReader(isreader = new InputStreamReader(new FileInputStream(f)));
                m_pinString = "";

                // Only the first line is used; an empty file gives a null PIN while m_pinEnabled
                // still becomes true.
                m_pinString = reader.readLine();

                reader.close();
                isreader.close();

                // Reached only after a successful read; on an I/O error m_pinEnabled keeps its
                // previous value.
                m_pinEnabled = true;
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        else
            m_pinEnabled = false;
    }

    /**
     * Returns whether a PIN guard is active. Non-tablet devices and the ND_K1000 tablet model
     * check for a non-empty ciphertext in Settings.Secure; other tablets use the file-based flag
     * from settings_pin_init.
     */
    public boolean settings_pin_isEnabled()
    {  
    	if( !MainActivity.IS_RUN_ON_TABLET ) {    	
    		String encPwd = Settings.Secure.getString(MainActivity.instance().getContentResolver(), ENC_PROTECTION_KEY);
    		// True only for a non-null, non-empty stored ciphertext.
    		if( encPwd != null  && (encPwd == null || !encPwd.isEmpty()) )
    			return true;
    		else
    			return false;    		            		
    	} else {
    		if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
        		String encPwd = Settings.Secure.getString(MainActivity.instance().getContentResolver(), ENC_PROTECTION_KEY);
        		if( encPwd != null  && (encPwd == null || !encPwd.isEmpty()) )
        			return true;
        		else
        			return false;
        	} 
        	
    		return m_pinEnabled;
    	}
    }
    
    /**
     * On the ND_K1000 model this returns the stored hex ciphertext, not the PIN; on other models
     * it returns the plain-text PIN loaded by settings_pin_init, possibly null.
     */
    public String get_settings_pin() {
    	if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
    		String encPwd = Settings.Secure.getString(MainActivity.instance().getContentResolver(), ENC_PROTECTION_KEY);
    		if(DEBUG)
    			Log.d("Jordan", "get_settings_pin() :" + encPwd);
    		return encPwd;
    	}
    	
    	return m_pinString ;
    }

    /**
     * With no stored ciphertext every PIN matches; otherwise the candidate is encrypted with the
     * same device-derived key and IV and the hex strings are compared. A null pin throws
     * NullPointerException.
     */
    public boolean settings_pin_isMatched(final String pin)
    {
    	String encPwd = Settings.Secure.getString(MainActivity.instance().getContentResolver(), ENC_PROTECTION_KEY);
    	if( encPwd == null  || (encPwd != null && encPwd.isEmpty()) )
        {
            return true;
        }
        else {
        	// An empty PIN is rejected outright once a PIN exists.
        	if( pin.isEmpty() )
        		return false;
        	
        	String encryptObj = AES_encrypt(pin);            
            
            // compareToIgnoreCase lets the stored hex match in either letter case; AES_encrypt
            // itself emits uppercase.
            int iRet = encPwd.compareToIgnoreCase(encryptObj);
            
            return ( iRet == 0); 
        }                	                              	
    }
    private Cipher m_cipher;
    /**
     * Encrypts str with AES in CFB mode without padding, so the ciphertext is as long as the
     * input's bytes, and returns it as uppercase hex. Returns "" if the provider is missing or any
     * crypto step fails. The same input on the same device always gives the same output, which is
     * what the PIN comparisons rely on.
     */
    private String AES_encrypt(String str) {        
        
    	// Index 0 and index 1 take the even and odd hex digits of the same MD5 string, giving two
    	// different 16-character strings used as key and IV.
    	String AES_key0 =  generate_AES_key(0);
    	String AES_key1 =  generate_AES_key(1);
    	byte[] bytes = null;
		try {
			try {
				// Requests the "BC" provider explicitly; if it is not registered the method
				// returns "" at once.
				m_cipher = Cipher.getInstance("AES/CFB/NoPadding", "BC");
			} catch (NoSuchProviderException e1) {
				e1.printStackTrace();
				return "";
			}
			
	    	// 16 ASCII characters give 16 bytes, so the key is AES-128.
	    	SecretKeySpec skeySpec =  new SecretKeySpec(AES_key0.getBytes(), "AES");
	    	if(DEBUG) 
	    		Log.d("Jordan", "key.getBytes() = " + byte2Hex(skeySpec.getEncoded()));

	        // CFB needs a 16-byte IV, which the 16-character odd-digit string supplies.
	        IvParameterSpec ivSpec = new IvParameterSpec(AES_key1.getBytes());
	        if(DEBUG) 
	        	Log.d("Jordan", "iv.getBytes() = " + byte2Hex(ivSpec.getIV()));

			m_cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

			// Uses the platform default charset for the input, so a PIN must encode the same way
			// on every call to match.
			bytes =  (byte[]) m_cipher.doFinal(str.getBytes());
			
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		if(bytes == null)
			return "";
       
        if(DEBUG) 
        	Log.d("Jordan", "encByte = 0x" + byte2Hex(bytes));
        
        return byte2Hex(bytes);
    }
    
    /**
     * Derives a 16-character key string from the device's ANDROID_ID. For index 0 it returns the
     * MD5 hex digits at positions 0, 2, ..., 30, and for index 1 those at 1, 3, ..., 31.
     */
    private String generate_AES_key(int index) {
    	// Throws NullPointerException if ANDROID_ID is null, and the next line throws
    	// StringIndexOutOfBoundsException if it has fewer than 9 characters; neither is caught by
    	// the callers.
    	String android_id = Settings.Secure.getString(MainActivity.instance().getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();    	
        // Keeps the last 9 characters; a 16-character id "0123456789ABCDEF" becomes "789ABCDEF".
        android_id = android_id.substring(android_id.length() - 9, android_id.length());
        if(DEBUG) 
        	Log.i("Jordan", "Short Android ID" + android_id);

        // md5 returns 32 uppercase hex characters for the 16-byte digest, or "" if MD5 is
        // unavailable, in which case the loop below yields an empty key.
        String md5_value = md5(android_id);
        
        if(DEBUG) 
        	Log.i("Jordan", "MD5 value : " + md5_value);
        
        // Take every second hex digit, starting at the given index
        String sub_md5 = "";
        char digit;
        for(int idx = index ; idx < md5_value.length() ; idx = idx+2) {
        	digit = md5_value.charAt(idx);
        	sub_md5+= digit;
        }
        if(DEBUG) 
        	Log.i("Jordan", "AES_key" + index +": " + sub_md5);

        return sub_md5;
    }
    
    /**
     * Hex-encodes the MD5 digest of s's default-charset bytes as 32 uppercase characters; "%02X"
     * already yields uppercase, so the final toUpperCase changes nothing.
     */
    private String md5(String s) {

        try {

        // Create MD5 Hash
        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
        digest.update(s.getBytes());

        byte messageDigest[] = digest.digest();

        // Create Hex String
        StringBuffer hexString = new StringBuffer();
        for (int i=0; i<messageDigest.length; i++)

            hexString.append(String.format("%02X", 0xFF & messageDigest[i]));
        return hexString.toString().toUpperCase();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

        }

        return "";

    }
    
    /**
     * Two uppercase hex characters per byte; the 0xFF mask keeps negative bytes from
     * sign-extending, so (byte)-1 gives "FF".
     */
    private String byte2Hex(byte[] date) {
    	String hex = "";
    	for (int idx = 0; idx < date.length; idx++) {
            hex += String.format("%02X", 0xFF & date[idx]);
    	}
    	
    	return hex;
    }
    
    /**
     * Clears the PIN everywhere: the in-memory state, the Settings.Secure ciphertext (set to "",
     * which settings_pin_isEnabled treats as no PIN) and the private PIN file.
     */
    public void settings_pin_delete()
    {
        // Requests the navigation bar only when a PIN was active, matching the hide request made
        // by settings_pin_save.
        if(m_pinEnabled)
            bsp_enableNavigationBar(true);
        m_pinEnabled = false;
        m_pinString = "";
        Settings.Secure.putString(m_homeViewerActivity.getContentResolver(), ENC_PROTECTION_KEY, "");

        File f = new File(m_homeViewerActivity.getFilesDir(), SETTINGS_PIN_FILE);
        f.delete();
    }

    /**
     * Stores the PIN twice: as hex ciphertext in Settings.Secure for the matching and enabled
     * checks, and in plain text in the private PIN file for settings_pin_init.
     */
    public void settings_pin_save(String pin)
    {
        if(!m_pinEnabled)
            bsp_enableNavigationBar(false);
        m_pinEnabled = true;
        m_pinString = pin;
        // Writing Settings.Secure normally needs the WRITE_SECURE_SETTINGS permission; without it
        // putString throws SecurityException, which this method does not catch.
        Settings.Secure.putString(m_homeViewerActivity.getContentResolver(), ENC_PROTECTION_KEY, AES_encrypt(pin));

        File pinFile = new File(m_homeViewerActivity.getFilesDir(), SETTINGS_PIN_FILE);

        FileOutputStream fOut;
        try
        {
            fOut = new FileOutputStream(pinFile);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);

            osw.write(pin);
            osw.flush();
            osw.close();

            fOut.close();
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /*
     * bsp - Board Support Package
     */
    private void bsp_writeCommand(String cmd)
    {
        // File-based command channel to the board support package: each call overwrites the
        // command file with one code, so a command replaced before the other side reads it is
        // lost. It does nothing unless the temporary folder existed at construction.
        if(!m_runningOnNovoConnect)
            return;

        File cmdFile = new File(COMMAND_FILE);

        FileOutputStream fOut;
        try
        {
            fOut = new FileOutputStream(cmdFile);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);

            osw.write(cmd);
            osw.flush();
            osw.close();

            fOut.close();
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Single-character command codes passed to bsp_writeCommand.
     */
    private final static String CMD_INSTALL_UPDATE_APK =    "f";
    private final static String CMD_INSTALL_NEW_APK =       "g";
    private final static String CMD_LANGUAGE_CHANGES =      "l";
    private final static String CMD_UPDATE_KERNEL_CHANGES = "k";
    private final static String CMD_HIDE_NAVIGATION_BAR =   "0";
    private final static String CMD_SHOW_NAVIGATION_BAR =   "1";
    private final static String CMD_RETRIEVE_EDID =         "2";
    private final static String CMD_ENABLE_LED_RED =        "3";
    private final static String CMD_DISABLE_LED_RED =       "4";
    private final static String CMD_ENABLE_LED_GREEN =      "5";
    private final static String CMD_DISABLE_LED_GREEN =     "6";
    private final static String CMD_SET_DISPBUF_1080p =     "a";
    private final static String CMD_SET_DISPBUF_1280x800 =  "b";
    private final static String CMD_SET_DISPBUF_720p =      "c";
    private final static String CMD_SET_DISPBUF_1024x768 =  "d";
    private final static String CMD_GET_HW_SERIAL_NUM =     "8";
    private final static String CMD_REBOOT =                "9";
    private final static String CMD_RESET_SCREEN_PASSWORD = "s";
    private final static String CMD_SET_DISPLAY_AUTO_CONFIG = "t";


    public void bsp_execute_update_apk()
    {
        bsp_writeCommand(CMD_INSTALL_UPDATE_APK);
    }

    public void bsp_execute_install_new_apk()
    {
        bsp_writeCommand(CMD_INSTALL_NEW_APK);
    }

    public void bsp_execute_language_change()
    {
        bsp_writeCommand(CMD_LANGUAGE_CHANGES);
    }

    public void bsp_execute_kernel_change()
    {
        bsp_writeCommand(CMD_UPDATE_KERNEL_CHANGES);
    }

    /**
     * Skips C2100 builds and tablets; on other devices the request is only logged.
     */
    public void bsp_enableNavigationBar(boolean enable)
    {    	
    	if(Build.MODEL.contains("C2100"))
    	   return;

    	if (MainActivity.IS_RUN_ON_TABLET) {
    		return;
    	}
  		
      Log.d(LOG_TAG, "bsp_enableNavigationBar " + (enable?"true":"false"));
    }

    /**
     * Writes code "3" or "4" to the command file; nothing is written unless the command folder
     * exists.
     */
    public void bsp_enableRedLED(boolean isEnable)
    {
        String cmd = null;

        if(isEnable)
            cmd = CMD_ENABLE_LED_RED;
        else
            cmd = CMD_DISABLE_LED_RED;

        bsp_writeCommand(cmd);
    }

    public void bsp_enableGreenLED(boolean isEnable)
    {
        String cmd = null;

        if(isEnable)
            cmd = CMD_ENABLE_LED_GREEN;
        else
            cmd = CMD_DISABLE_LED_GREEN;

        bsp_writeCommand(cmd);
    }

    /**
     * Asks PowerManager to reboot with no reason string; this needs the REBOOT permission, and any
     * Throwable is logged instead of propagated, so a refused reboot returns normally.
     */
    public void bsp_reboot()
    {
        try
        {
            final PowerManager powerManager = (PowerManager)m_homeViewerActivity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            powerManager.reboot(null);
        }
        catch(Throwable e)
        {
            Log.w(LOG_TAG, e);
        }
    }

    /**
     * Reports PowerManager.isScreenOn, the interactive state of the device, rather than reading
     * the HDMI link itself.
     */
    public boolean bsp_isHDMIOn()
    {
        final PowerManager powerManager = (PowerManager)m_homeViewerActivity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
   }

    /**
     * Uses uptimeMillis as the event time the PowerManager call expects; failures of any kind are
     * logged and ignored, as in bsp_wakeup.
     */
    public void bsp_sleep() {
    	try
    	{
    		final PowerManager powerManager = (PowerManager)m_homeViewerActivity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
    		powerManager.goToSleep(SystemClock.uptimeMillis());
    	}
    	catch(Throwable e)
    	{
    		Log.w("bsp_sleep", e);
    	}
    }

    public void bsp_wakeup() {
    	try
    	{
    		final PowerManager powerManager = (PowerManager)m_homeViewerActivity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
    		powerManager.wakeUp(SystemClock.uptimeMillis());
    	}
    	catch(Throwable e)
    	{
    		Log.w("bsp_wakeup", e);
    	}
    }

    public void bsp_reset_screen_password()
    {
        bsp_writeCommand(CMD_RESET_SCREEN_PASSWORD);
    }

    /**
     * Fixed answer; no hardware query is made here, as with the other bsp methods that only return
     * a constant.
     */
    public boolean bsp_HDMIInSignal()
    {
        return false;
    }

    public void bsp_setDensity(int value)
    {
    }
    

    public boolean bsp_getEthHotspotBridge() {
    	return false;
    }
    
    public void bsp_setEthHotspotBridge(boolean en) {
    }
    
    public void bsp_disableUnsupportedResolutionChecking(boolean enable)
    {
    }

    /**
     * Reads the HDMI-in switch state through cat; "1" gives true, any other number false, and a
     * missing file, empty output or non-numeric text throws inside the try and gives false.
     */
    public boolean bsp_getHdmiinState()
    {
    	try {
	        String[] strCmd = new String[]{ "/system/bin/cat", "/sys/class/switch/hdmiin/state" };
	        ProcessBuilder pb = new ProcessBuilder(strCmd);
	        Process process = pb.start();
	        InputStream is = process.getInputStream();
	        InputStreamReader isr = new InputStreamReader(is);
	        BufferedReader br = new BufferedReader(isr);
	        String state = br.readLine();
	        br.close();
	        process.destroy();
	        int s = Integer.parseInt(state);
	        Log.d(LOG_TAG, "HDMIIN state = " + s);

	        return (s == 1 );
		} catch (Exception ex) {
	        Log.w("Can not get real hdmiin state", ex);
	        return false;
		}
	}
    
    public boolean bsp_HDMIInCable() {
    	return false;
    }

    /**
     * Reads the DRM connector status of HDMI-A-1; "connected" gives true, while "disconnected" or
     * "unknown" do not start with "connected" and give false. Any error, including null output,
     * gives false.
     */
    public boolean bsp_getHdmiState() {
    	try {
	        String[] strCmd = new String[]{ "/system/bin/cat", "/sys/devices/platform/display-subsystem/drm/card0/card0-HDMI-A-1/status" };
	        ProcessBuilder pb = new ProcessBuilder(strCmd);
	        Process process = pb.start();
	        InputStream is = process.getInputStream();
	        InputStreamReader isr = new InputStreamReader(is);
	        BufferedReader br = new BufferedReader(isr);
	        String state = br.readLine();
	        br.close();
	        process.destroy();
	        Log.d(LOG_TAG, "HDMI out state = " + state);
	        return state.startsWith("connected");
		} catch (Exception ex) {
	        Log.w(LOG_TAG, ex.getMessage());
	        return false;
		}
    }
    
    /**
     * Fixed paths; whether the card is mounted is not checked here.
     */
    public String getSDCardConfigPath()
    {
        return SDCARD_PATH;
    }

    public String getSDCardConfigFile()
    {
        return SDCARD_CONFIGURATION_FILE;
    }

    /**
     * Same "KEY:value;" format as the wifi file, but the value is trimmed. Only a DEFAULT entry
     * naming the NovoDS package changes state, and it only sets the flag; a line naming the other
     * app leaves it as it was.
     */
    private void app_parseDefaultApp(String line)
    {
        int separator = line.indexOf(':' );
        if(separator < 0)
            return;
        String key = line.substring(0, separator);

        int end = line.lastIndexOf(';');
        if(end < 0)
            return;
        String value = line.substring(separator + 1, end);
        value = value.trim();

        if(key.equalsIgnoreCase(APP_DEFAULT))
        {
            if(value.equalsIgnoreCase(APP_PACKAGE_NOVODS))
                m_launhNovoDS = true;
        }
    }

    /**
     * Loads the default-app choice from the app settings file; without storage permission, or on
     * first run when the folder must be created, the flag keeps its current value.
     */
    public void app_init()
    {
    	if(!MainActivity.m_has_permission)
    		return;

        File f = new File(Environment.getExternalStorageDirectory(), NOVOCONNECT_CONFIG_FOLDER);
        if(!f.exists())
        {
            //There is no NovoDS_config folder on SD card, mostly the first time the app is used.
            f.mkdirs();
        }
        else
        {
            File appSetFile = new File(Environment.getExternalStorageDirectory(), APP_SETTINGS_FILE);
            if(appSetFile.exists())
            {
                FileInputStream fis;
                try {
                    fis = new FileInputStream(appSetFile);
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader reader = new BufferedReader(isr);

                    String current = null;
                    while((current = reader.readLine()) != null)
                    {
                        app_parseDefaultApp(current);
                    }

                    reader.close();
                    // Returns right after a successful read; on IOException the stack trace is
                    // printed and the method falls off the end with whatever lines were already
                    // parsed applied.
                    return;
                } catch (IOException e) {
               	 e.printStackTrace();
                }
            }
        }
    }

    public boolean app_isNovoDS()
    {
        return m_launhNovoDS;
    }
    
    /**
     * Persists the chosen default app and updates the in-memory flag. Any id other than
     * APP_ID_NOVODS, including unknown ids, selects the RVA package.
     */
    public void app_setDefaultApp(int appID)
    {
        String defaultApp = null;
        switch(appID)
        {
            case APP_ID_NOVODS:
                defaultApp = APP_DEFAULT + ":" + APP_PACKAGE_NOVODS  + ";";
                m_launhNovoDS = true;
                break;

            case APP_ID_RVA:
            default:
                defaultApp = APP_DEFAULT + ":" + APP_PACKAGE_RVA  + ";";
                m_launhNovoDS = false;
        }

        // Writes without checking storage permission; on failure the flag has already changed in
        // memory but the file keeps the old choice.
        File sdcardAppFile = new File(Environment.getExternalStorageDirectory(), APP_SETTINGS_FILE);
        FileOutputStream fOut;
        try
        {
            fOut = new FileOutputStream(sdcardAppFile);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);

            osw.write(defaultApp);
            osw.flush();
            osw.close();

            fOut.close();
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Unknown app ids return false without querying the package manager.
     */
    public boolean app_isAppInstalled(int appID, Context context)
    {
        PackageManager pm = context.getPackageManager();

        boolean app_installed = false;
        String packageName = null;

        switch(appID)
        {
            case APP_ID_NOVODS:
                packageName = APP_PACKAGE_NOVODS;
                break;

            case APP_ID_RVA:
                packageName = APP_PACKAGE_RVA;
                break;

            default:
                return false;
        }

        try
        {
            // Flag 1 is PackageManager.GET_ACTIVITIES; only whether the call succeeds or throws
            // NameNotFoundException decides the result.
            PackageInfo info = pm.getPackageInfo(packageName, 1);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }

        return app_installed;
    }

    /**
     * Only APP_ID_NOVODS is handled: it starts that package's launch activity and then kills this
     * process, so code after the call never runs. Other ids do nothing.
     */
    public void app_launch(int appID, Context context)
    {
        switch(appID)
        {
            case APP_ID_NOVODS:
                Intent i = context.getPackageManager().getLaunchIntentForPackage("com.obnebex.novods");
                context.startActivity(i);
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
        }
    }

    /**
     * Loads playlist options from the playlist XML file into MainActivity. A missing file is first
     * created from MainActivity's current values, and an empty file is refilled from the
     * SharedPreferences copy. Returns true only when the file parsed and every option was applied.
     */
    public boolean openPlaySettings() {
        File playSetFile = new File(Environment.getExternalStorageDirectory(), PLAYLIST_SETTINGS_FILE);
        Log.i(LOG_TAG, "openPlaySettings file.exists():" + playSetFile.exists());
        if(!playSetFile.exists()) {
            savePlaySettings();
        }

        // readFile swallows errors and returns "", so an unreadable file is treated the same as an
        // empty one.
        String playlistSettingData = readFile(playSetFile);
        if(playlistSettingData.length() == 0) {
            String playlistSettingXML = MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE).getString("playlist_settings_xml", null);
            Log.i(LOG_TAG, "write playlist_settings_xml data:" + playlistSettingXML);
            if(playlistSettingXML != null) {
                writeToFile(playSetFile, playlistSettingXML);
            }
        }

        // The permission check comes after the existence and restore steps; savePlaySettings and
        // writeToFile fail quietly without permission.
        if (!MainActivity.m_has_permission)
            return false;

        FileInputStream insPlaySet = null;
        try {
            insPlaySet = new FileInputStream(playSetFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        try {
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
            Document dom = domBuilder.parse(insPlaySet);
            // Expects a PlaySettings element; if none exists item(0) is null and getAttribute
            // throws, which is caught and returns false.
            Element root = (Element) dom.getElementsByTagName("PlaySettings").item(0);
            boolean enableScheduler = root.getAttribute("enableScheduler").equals("true");
            boolean enableBootPlayMiniSD = root.getAttribute("enableBootPlayMiniSD").equals("true");
            boolean enableMiniSDPlugPlay = root.getAttribute("enableMiniSDPlugPlay").equals("true");
            boolean enableBootPlay = root.getAttribute("enableBootPlay").equals("true");
            // A missing bootPlaySeconds attribute reads as "" and parseInt throws, so nothing is
            // applied, because all attributes are read before any setter runs.
            int bootPlaySeconds = Integer.parseInt(root.getAttribute("bootPlaySeconds"));
            String bootPlayPlaylist = root.getAttribute("bootPlayPlaylist");
            String lastPlayedPlaylist = root.getAttribute("lastPlayedPlaylist");

            // Boolean options are true only for the exact text "true"; "True" or "1" read as
            // false.
            MainActivity.instance().setEnableScheduler(enableScheduler);
            MainActivity.instance().setEnableBootPlayMiniSD(enableBootPlayMiniSD);
            MainActivity.instance().setEnableMiniSDPlugPlay(enableMiniSDPlugPlay);
            MainActivity.instance().setEnableBootPlay(enableBootPlay);
            MainActivity.instance().setBootPlaySeconds(bootPlaySeconds);
            Log.i(LOG_TAG, "setBootPlayPlaylist 1 bootPlaySeconds:" + bootPlaySeconds);
            Log.i(LOG_TAG, "setBootPlayPlaylist 1 bootPlayPlaylist:" + bootPlayPlaylist);
            MainActivity.instance().setBootPlayPlaylist(bootPlayPlaylist);
            MainActivity.instance().setLastPlayedPlaylist(lastPlayedPlaylist);

        } catch (DOMException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (insPlaySet != null) {
                try {
                    insPlaySet.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Serializes MainActivity's playlist options as attributes of one PlaySettings element,
     * overwriting the file, then stores the file's text in SharedPreferences "setting" under
     * playlist_settings_xml as the backup used by openPlaySettings.
     */
    public void savePlaySettings() {
        File playSetFile = new File(Environment
                .getExternalStorageDirectory(), PLAYLIST_SETTINGS_FILE);

        // The File is built before the permission check, but nothing is touched on disk without
        // permission.
        if (!MainActivity.m_has_permission)
            return;

        try {
            if (!playSetFile.exists()) {
                playSetFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(playSetFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // The output is one element, for example <PlaySettings enableScheduler="false" ...
        // bootPlaySeconds="10" .../>, with the XML declaration written by startDocument.
        XmlSerializer serializer = Xml.newSerializer();
        try {
            //set Document Attribute
            serializer.setOutput(fs, "UTF-8");
            serializer.startDocument(null, false);
            serializer.startTag(null, "PlaySettings");
            serializer.attribute("", "enableScheduler", MainActivity.instance().enableScheduler() ? "true" : "false");
            serializer.attribute("", "enableBootPlayMiniSD", MainActivity.instance().enableBootPlayMiniSD() ? "true" : "false");
            serializer.attribute("", "enableMiniSDPlugPlay", MainActivity.instance().enableMiniSDPlugPlay() ? "true" : "false");
            serializer.attribute("", "enableBootPlay", MainActivity.instance().enableBootPlay() ? "true" : "false");
            serializer.attribute("", "bootPlaySeconds", String.valueOf(MainActivity.instance().getBootPlaySeconds()));
            serializer.attribute("", "bootPlayPlaylist", MainActivity.instance().bootPlayPlaylist(false));
            serializer.attribute("", "lastPlayedPlaylist", MainActivity.instance().lastPlayedPlaylist());
            serializer.endTag(null, "PlaySettings");
            serializer.endDocument();
            serializer.flush();

            // Reads the file back after flush so the backup holds exactly what was written; a
            // failure earlier in the try skips the backup update.
            String playlistSettingsFileData = readFile(playSetFile);
            SharedPreferences preferences = MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("playlist_settings_xml", playlistSettingsFileData);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if(fs != null)
                fs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void bsp_muteHDMI(boolean enable)
    {
    }

    public boolean bsp_isHDMIMute() {        
        return false;
    }

    public void bsp_turnOffTV(boolean isTurnOff) {
        Log.i(LOG_TAG, "bsp_turnOffTV isTurnOff:" + isTurnOff);
    }
    
    public boolean bsp_isEnableCEC() {
    	return false;
    }
    
    /**
     * Reads the display capability list from sysfs, one mode per line. Returns null, not an empty
     * list, when the file is missing or reading fails.
     */
    private List<String> getMonitorResolutions() {
    	List<String> resolutions = new ArrayList<String>();

        try {
            FileReader mFReader = new FileReader("/sys/class/amhdmitx/amhdmitx0/disp_cap");
            BufferedReader mBReader = new BufferedReader(mFReader);
            StringBuilder sb = new StringBuilder();
            String resolution = null;

			try {
				while ((resolution = mBReader.readLine()) != null) {
					// A line containing '*' loses its last character, assuming the marker ends the
					// line, so "mode*" becomes "mode".
					if (resolution.contains("*")) {
						//Remove '*'
			    		resolutions.add(resolution.substring(0, resolution.length()-1));
			    		continue;
			    	} 
					resolutions.add(resolution);					
				}
				mFReader.close();
				mBReader.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
        } catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
        }
        
        return resolutions;
    }        

    /**
     * 删除单个文件
     * @param filePath 要删除的文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    private boolean deleteFile(String filePath) {
        // Returns false both when the file does not exist and when delete fails.
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，则直接删除
        if (file.exists()) {
            return file.delete();        
        }
        return false;
    }

    /**
     * Loads the multi-device sync role and arguments from the sync XML file into
     * MultipleDevicesSync. A missing file is first written from the current MultipleDevicesSync
     * state, and an empty file is restored from the SharedPreferences copy. Returns true only
     * after a successful parse.
     */
    public boolean openMultipleDevicesSyncSettings(boolean start) {
        if (!MainActivity.m_has_permission)
            return false;

        File multipleDevicesSyncSetFile = new File(Environment
                .getExternalStorageDirectory(), MULTIPLE_DEVICES_SYNC_SETTINGS_FILE);
        Log.i(LOG_TAG, "openMultipleDevicesSyncSettings");
        
        // After saveMultipleDevicesSyncSettings writes the file it is parsed below like any
        // existing one.
        if(!multipleDevicesSyncSetFile.exists()) {
            Log.e(LOG_TAG, "openMultipleDevicesSyncSettings file not exist");

            saveMultipleDevicesSyncSettings();
        } else {
            // readFile returns "" for an empty or unreadable file, and both cases trigger the
            // restore.
            String multipleDevicesSyncSettingData = readFile(multipleDevicesSyncSetFile);
            if(multipleDevicesSyncSettingData.length() == 0) {
                String multipleDevicesSyncSettingXML = MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE).getString("multiple_devices_sync_settings_xml", null);
                Log.i(LOG_TAG, "write multiple_devices_sync_settings_xml data:" + multipleDevicesSyncSettingXML);
                if(multipleDevicesSyncSettingXML != null) {
                    writeToFile(multipleDevicesSyncSetFile, multipleDevicesSyncSettingXML);
                }
            }
        }

        if (!MainActivity.m_has_permission)
            return false;

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(multipleDevicesSyncSetFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Even when the file cannot be opened, the group name and master id saved in
            // preferences are applied before returning false.
            SharedPreferences preferences = MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE);
            String groupName = preferences.getString("group_name", "");
            String masterId = preferences.getString("master_id", "");
            MultipleDevicesSync.instance().setGroupName(groupName);
            MultipleDevicesSync.instance().setMasterId(masterId);

            return false;
        }

        try {
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
            Document dom = domBuilder.parse(inputStream);
            Element root = (Element) dom.getElementsByTagName("MultipleDevicesSync").item(0);
            boolean isMaster = root.getAttribute("isMaster").equals("true");
            String args = root.getAttribute("args");

            SharedPreferences preferences = MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE);
            String groupName = preferences.getString("group_name", "");
            String masterId = preferences.getString("master_id", "");

            // Applies isMaster and args together with the caller's start flag; only a non-master
            // takes the group name and master id from preferences, and a missing value defaults to
            // "".
            MultipleDevicesSync.instance().setArgs__M(isMaster, args, start);
            if (!isMaster) {
                MultipleDevicesSync.instance().setGroupName(groupName);
                MultipleDevicesSync.instance().setMasterId(masterId);
            }
            Log.i(LOG_TAG, "#####################openMultipleDevicesSyncSettings group_name:" + MultipleDevicesSync.instance().groupName());
        } catch (DOMException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Overwrites the file with data in the default charset; returns false on any exception,
     * including a null file or data.
     */
    public boolean writeToFile(File settingsFile, String data){
        try{
            FileOutputStream fos = new FileOutputStream(settingsFile);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.append(data);
            osw.flush();
            osw.close();
            fos.close();
            Log.i(LOG_TAG, "writeToFile successfully");

            return true;
        }catch(Exception e){
            Log.e(LOG_TAG, "writeToFile fail");
        }

        return false;
    }

    /**
     * Appends '\n' after every line, so "a\nb" comes back as "a\nb\n"; a missing or unreadable
     * file gives "", which the open methods treat as needing a restore.
     */
    public String readFile(File settingsFile){
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(
                    new FileReader(settingsFile));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

            reader.close();
        } catch (IOException e) {
        }

        return sb.toString();
    }

    /**
     * Returns the first non-empty line, or "" when every line is empty or the file cannot be read.
     */
    public String readPlaylistFromAutoStartSetup(File autoStartSetupSettingsFile){
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(
                    new FileReader(autoStartSetupSettingsFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if(line.length() > 0) {
                    reader.close();
                    return line;
                }
            }

            reader.close();
        } catch (IOException e) {
        }

        return sb.toString();
    }

    /**
     * Concatenates lines with no separator, so "a\nb\n" becomes "ab".
     */
    public String readFileWithoutEnter(File multipleDevicesSyncSetFile){
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(
                    new FileReader(multipleDevicesSyncSetFile));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();
        } catch (IOException e) {
        }

        return sb.toString();
    }

    /**
     * Writes MultipleDevicesSync's isMaster and args as attributes of a MultipleDevicesSync
     * element, overwriting the file, then stores the file's text under
     * multiple_devices_sync_settings_xml in SharedPreferences "setting".
     */
    public void saveMultipleDevicesSyncSettings() {
        if(!MainActivity.m_has_permission)
            return;

        File multipleDevicesSyncSetFile = new File(Environment
                .getExternalStorageDirectory(), MULTIPLE_DEVICES_SYNC_SETTINGS_FILE);
        try {
            if(!multipleDevicesSyncSetFile.exists()) {
                Log.e(LOG_TAG, "saveMultipleDevicesSyncSettings file not exist");
                multipleDevicesSyncSetFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the file cannot be opened, fs stays null, setOutput throws inside the next try, and
        // only the "fail" log line results.
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(multipleDevicesSyncSetFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        XmlSerializer serializer = Xml.newSerializer();
        try {
            //set Document Attribute
            serializer.setOutput(fs, "UTF-8");
            serializer.startDocument(null, false);
            serializer.startTag(null, "MultipleDevicesSync");
            serializer.attribute("", "isMaster", MultipleDevicesSync.instance().isMaster() ? "true" : "false");
            serializer.attribute("", "args", MultipleDevicesSync.instance().args());
            serializer.endTag(null, "MultipleDevicesSync");
            serializer.endDocument();
            serializer.flush();
            fs.close();
            
            Log.i("", "saveMultipleDevicesSyncSettings successfully");
        } catch (Exception e) {
        	Log.i("", "saveMultipleDevicesSyncSettings fail");
            e.printStackTrace();
        }

        // Runs even after a failed write, so the preferences copy always matches whatever text the
        // file holds at this point.
        String multipleDevicesSyncSettingData = readFile(multipleDevicesSyncSetFile);
        SharedPreferences preferences = MainActivity.instance().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("multiple_devices_sync_settings_xml", multipleDevicesSyncSettingData);
        editor.commit();
    }


    /**
     * Writes data[offset, offset + length) to filePath, replacing any existing file; returns true
     * on success. A null array is caught and gives false, but an offset or length outside the
     * array throws IndexOutOfBoundsException, which is not caught.
     */
    public boolean save_customer_upload_file(byte[] data, int offset, int length, String filePath) {
        File file = new File(filePath);
        boolean b=false;
        try {
            FileOutputStream fOut;
            fOut = new FileOutputStream(file);
            fOut.write(data, offset, length);
            fOut.flush();
            fOut.close();
            b = true;
        } catch (NullPointerException e) {
            e.getMessage();
            b=false;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            b=false;
        } catch (IOException e) {
            e.printStackTrace();
            b=false;
        }
        return b;
    }
    
    /**
     * Returns the first line of the region/model settings file that contains the marker text, null
     * when the file is missing or no line matches, since the loop then ends with current null.
     */
    public String get_device_model()
    {
        BufferedReader reader;
        InputStreamReader isreader;
        String current = null;
        File note_nvc = new File(REGION_MODEL_SETTING);
        if(note_nvc!=null && note_nvc.exists()) {
            try
            {
                reader = new BufferedReader(isreader = new InputStreamReader(new FileInputStream(note_nvc)));
                // Non-matching lines are skipped; the match test is only the contains check.
                while((current = reader.readLine()) != null)
                {
                    if(current!="" && current.contains("NovoConnect")!=false) {
                        break;
                    }
                }
                reader.close();
                isreader.close();
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }else {
            return null;
        }
        return current;
    }
    
    /**
     * Wraps one partial wake lock created on first use; this needs the WAKE_LOCK permission and a
     * set activity.
     */
    public void bsp_wakeLock(boolean acquire) {
        if(wakeLock == null) {
            final PowerManager powerManager = (PowerManager)m_homeViewerActivity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"NovoDS");
        }
        // Wake locks are reference-counted by default, so each acquire needs its own release;
        // releasing more often than acquiring throws RuntimeException.
        if(acquire) {
            wakeLock.acquire();
        }
        else {
            wakeLock.release();
        }
    }
    
	/**
	 * Only builds the path under the Download folder of external storage; existence is not
	 * checked.
	 */
	public String get_password_reset_file(){		
		return new File(Environment.getExternalStorageDirectory(), NOVO_PASSWORD_RESET_FILE).getPath();
	}

    /**
     * Ensures cloud settings exist and returns them. On mobile tablet builds with storage
     * permission they come from cloud_config.txt as a JSON object, created with defaults when
     * absent. On C2000, ND_K1000 or touch devices defaults are seeded into Settings.Secure and
     * null is returned. All other cases return null without touching anything, and the update
     * methods below treat null as "use Settings.Secure".
     */
    public JSONObject parseCloudConfig()
    {
        JSONObject json = null;
        // Only this branch yields a non-null result; a mobile tablet without storage permission
        // falls through and gets null.
        if (MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals("Mobile") && MainActivity.m_has_permission)
        {
            try
            {
                JSONObject config;
                StringBuilder text = new StringBuilder();
                File folder_s = new File(Environment.getExternalStorageDirectory(), NOVOCONNECT_CONFIG_FOLDER);
                File cloudconfigFile = new File(Environment.getExternalStorageDirectory() + "/" + NOVOCONNECT_CONFIG_FOLDER + "/" + "cloud_config.txt");
                if (!folder_s.exists()) {
                    folder_s.mkdirs();
                }

                if (cloudconfigFile.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(cloudconfigFile));
                    String line;

                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    br.close();
                    Log.d(LOG_TAG, "CONFIG 2= " + text);
                    // Lines are concatenated without separators before parsing; invalid JSON
                    // throws, is caught below, and yields null.
                    config = new JSONObject(text.toString());

                    //Now we add one more attribute
                    if(!config.has("Cloud-cloud_service"))
                        config.put("Cloud-cloud_service", 2);
                } else {
                    // Default file contents: service enabled, a default server address, empty ids
                    // and token, and Cloud-cloud_service 2.
                    config = new JSONObject();
                    config.put("cloud_service", true);
                    config.put("server_address", "https://signage.example");
                    config.put("client_id", "");
                    config.put("device_id", "");
                    config.put("token", "");
                    config.put("cloud_reset", "");

                    //Now we add one more attribute
                    config.put("Cloud-cloud_service", 2);

                    Log.i(LOG_TAG, "#####path:" + cloudconfigFile.getPath());
                    cloudconfigFile.createNewFile();

                    // With a 16-character id ending "56789" the name is "DS-56789"; ids shorter
                    // than 9 characters are used whole, as "DS-" plus the id.
                    String vendorId = MainActivity.instance().getAndroidId();
                    if(vendorId.length() < 9)
                        config.put("device_name", "DS-" + vendorId);
                    else
                        config.put("device_name", ("DS-" + vendorId.substring(vendorId.length() - 5).toUpperCase(Locale.US)));


                    FileOutputStream out;
                    out = new FileOutputStream(cloudconfigFile);
                    out.write(config.toString().getBytes());
                    out.close();
                }
                json = config;
            } catch (Exception e) {
                Log.d(LOG_TAG, "SYNC CLOUD SETTING ERROR");
                e.printStackTrace();
            }
        }
        else if(MainActivity.MODEL_NAME.equals(MainActivity.MODEL_NT_C2000) ||
                MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000) ||
                MainActivity.instance().isTouch()) {

            // Seeding happens only while Cloud-device_name is missing or empty, so existing values
            // are never overwritten here.
            String device_name = Settings.Secure.getString(
                    MainActivity.instance().getContentResolver(), "Cloud-device_name");

            if (device_name == null || device_name.equals("")) {
                //Cloud Default value
                String vendorId = MainActivity.instance().getAndroidId();
                // The ND_K1000 model uses a different prefix and takes the last five characters
                // without the length-9 check, so it requires an id of at least 5 characters.
                if(MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)) {
                    Settings.Secure.putString(MainActivity.instance().getContentResolver(), "Cloud-device_name", "Novo-" + vendorId.substring(vendorId.length() - 5).toUpperCase(Locale.US));
                }
                else {
                    if(vendorId.length() < 9)
                        Settings.Secure.putString(MainActivity.instance().getContentResolver(), "Cloud-device_name", "DS-" + vendorId);
                    else
                        Settings.Secure.putString(MainActivity.instance().getContentResolver(), "Cloud-device_name", ("DS-" + vendorId.substring(vendorId.length() - 5).toUpperCase(Locale.US)));
                }

                // The seeded service state is 2, which allowStudioConnect treats as allowing
                // connections.
                Settings.Secure.putInt( MainActivity.instance().getContentResolver(), "Cloud-cloud_service", 2 );
                Log.i(LOG_TAG, "NovoDS set Cloud-cloud_service 1 to 2");
                Settings.Secure.putString(MainActivity.instance().getContentResolver(), "Cloud-server_address", "https://signage.example");
                Settings.Secure.putString(MainActivity.instance().getContentResolver(), "Cloud-client_id", "");
                Settings.Secure.putString(MainActivity.instance().getContentResolver(), "Cloud-device_id", "");
                Settings.Secure.putString(MainActivity.instance().getContentResolver(), "Cloud-device_token", "");
                Settings.Secure.putString(MainActivity.instance().getContentResolver(), "Cloud-reset_address", "");

            }
        }

        return json;
    }

    /**
     * Stores the cloud enable flag, server address and client id, then posts message 75 to
     * MainActivity's handler. The Bundle carries isRun, plus needRestart from
     * DS_Client.isNewSettingServer when the service is enabled.
     */
    public void updateCloudService(boolean _service, String _address, String _client)
    {
        try
        {
            File cloudconfigFile = null;
            // The file is non-null exactly when parseCloudConfig can return JSON, because both
            // depend on the mobile tablet condition.
            if (MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE))
                cloudconfigFile = new File(Environment.getExternalStorageDirectory() + "/" + NOVOCONNECT_CONFIG_FOLDER + "/" + "cloud_config.txt");
            JSONObject json = parseCloudConfig();
            Log.i(LOG_TAG, "updateCloudService json:" + json);
            // Settings.Secure path: the service state becomes 1 when enabled and 0 when disabled.
            if (json == null)
            {
                if( _service )
                {
                    Settings.Secure.putInt(MainActivity.instance().getContentResolver(), "Cloud-cloud_service", 1);
                    Log.i(LOG_TAG, "NovoDS set Cloud-cloud_service 2 to 1");
                }
                else
                {
                    Settings.Secure.putInt(MainActivity.instance().getContentResolver(), "Cloud-cloud_service", 0);
                    Log.i(LOG_TAG, "NovoDS set Cloud-cloud_service 3 to 0");
                }
                Settings.Secure.putString(MainActivity.instance().getContentResolver(), "Cloud-server_address", _address);
                Settings.Secure.putString(MainActivity.instance().getContentResolver(), "Cloud-client_id", _client);
            }
            else {
                // File path: both the boolean cloud_service and the numeric Cloud-cloud_service
                // are updated before the whole JSON is rewritten.
                json.put("cloud_service", _service);
                json.put("server_address", _address);
                json.put("client_id", _client);

                if( _service )
                {
                    json.put("Cloud-cloud_service", 1);
                }
                else
                {
                    json.put("Cloud-cloud_service", 0);
                }

                FileOutputStream out;
                out = new FileOutputStream(cloudconfigFile);
                out.write(json.toString().getBytes());
                out.close();
            }

            Message m = new Message();
            m.what = 75;
            Bundle bundle = new Bundle();
            if( _service )
            {
                // Called after the new values are stored; the handler receives whatever this
                // reports for the new address and client.
                boolean needRestart = DS_Client.getInstance().isNewSettingServer(_address, _client);
                bundle.putBoolean("needRestart", needRestart);//client address keep the same or not
                bundle.putBoolean("isRun", _service);
            }
            else
            {
                bundle.putBoolean("isRun", _service);
            }
            m.setData(bundle);
            MainActivity.instance().getMainHandle().sendMessage(m);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the device name to the JSON file when parseCloudConfig returns JSON, otherwise to
     * Settings.Secure Cloud-device_name.
     */
    public void updateDeviceName(String device_name)
    {
        try
        {
            File cloudconfigFile = null;
            if (MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE))
                cloudconfigFile = new File(Environment.getExternalStorageDirectory() + "/" + NOVOCONNECT_CONFIG_FOLDER + "/" + "cloud_config.txt");
            JSONObject json = parseCloudConfig();

            if (json == null)
            {
                Settings.Secure.putString(MainActivity.instance().getContentResolver(), "Cloud-device_name", device_name);
            }
            else {
                json.put("device_name", device_name);
                FileOutputStream out;
                out = new FileOutputStream(cloudconfigFile);
                out.write(json.toString().getBytes());
                out.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * On mobile tablet builds updates device_id in the JSON file, otherwise Cloud-device_id in
     * Settings.Secure.
     */
    public void updateDeviceID(String device_id)
    {
        if ( MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE) )
        {
            try {
                File cloudconfigFile = new File(Environment.getExternalStorageDirectory() + "/" + NOVOCONNECT_CONFIG_FOLDER + "/" + "cloud_config.txt");
                // Without storage permission parseCloudConfig returns null, the put throws
                // NullPointerException, and the catch leaves the id unstored.
                JSONObject json = parseCloudConfig();

                json.put("device_id", device_id);
                FileOutputStream out;
                out = new FileOutputStream(cloudconfigFile);
                out.write(json.toString().getBytes());
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Settings.Secure.putString(
                    MainActivity.instance().getContentResolver(), "Cloud-device_id", device_id);
        }

    }
    
    /**
     * Same routing as updateDeviceID, with the JSON key "token" and the Secure key
     * Cloud-device_token.
     */
    public void updateDeviceToken(String token)
    {
        if ( MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE) )
        {
            try
            {
                File cloudconfigFile = new File(Environment.getExternalStorageDirectory() + "/" + NOVOCONNECT_CONFIG_FOLDER + "/" + "cloud_config.txt");
                JSONObject json = parseCloudConfig();

                json.put("token", token);
                FileOutputStream out;
                out = new FileOutputStream(cloudconfigFile);
                out.write(json.toString().getBytes());
                out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } else {
            Settings.Secure.putString(
                    MainActivity.instance().getContentResolver(), "Cloud-device_token", token);
        }
    }
    
    /**
     * Same rule as settings_pin_isMatched, but against the API password key: no stored password
     * matches everything, an empty pin fails, otherwise the encrypted hex is compared ignoring
     * case.
     */
    public boolean isApiServicePasswordMatch(final String pin) {
    	String encPwd = Settings.Secure.getString(MainActivity.instance().getContentResolver(), SETTINGS_KEY_ENC_API_PWD);
    	if( encPwd == null  || (encPwd != null && encPwd.isEmpty()) )
        {
            return true;
        }
        else {
        	if( pin.isEmpty() )
        		return false;
        	
        	String encryptObj = AES_encrypt(pin);            
            
            int iRet = encPwd.compareToIgnoreCase(encryptObj);
            
            return ( iRet == 0); 
        }      
    }
    
    /**
     * True only when a non-empty API password ciphertext is stored.
     */
    public boolean isApiServiceEnabled() {
    	String encPwd = Settings.Secure.getString(MainActivity.instance().getContentResolver(), SETTINGS_KEY_ENC_API_PWD);
    	if( encPwd != null  && (encPwd != null && !encPwd.isEmpty()) )
            return true;
        else
            return false;
    }

    /**
     * Only logs the ordinal, for example ANGLE_180 logs 2.
     */
    public void bsp_setDisplayOrientation(DISPLAY_ORIENTATION orientation)
    {
        Log.d(LOG_TAG, "bsp_setDisplayOrientation , value = " + orientation.ordinal());
    }

    public String bsp_getEthMacAddress()
    {
        String mac_address = "";

        return mac_address;
    }

    public String bsp_getSoftwareEdition()
    {
        String software_edition = "";

        return software_edition;
    }

    /** The NTP server of the system clock (Settings.Global "ntp_server"); null when unset. */
    public String bsp_getNTPServer()
    {
        return Settings.Global.getString(MainActivity.instance().getContentResolver(), "ntp_server");
    }

    /**
     * Writing Settings.Global requires WRITE_SECURE_SETTINGS; a SecurityException or any other
     * failure is logged and the server stays unchanged.
     */
    public void bsp_setNTPServer(String server)
    {
        Log.d(LOG_TAG, "bsp_setNTPServer , value = " + server);
        try
        {
            Settings.Global.putString(MainActivity.instance().getContentResolver(), "ntp_server", server);
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG, "bsp_setNTPServer " + e);
        }
    }
    
    public boolean bsp_isHDMIPlugged() {    	
        return true;
    }

    /**
     * Returns 0 on mobile tablet builds; elsewhere returns the Secure OpenServer_State value,
     * defaulting to 0 when unset.
     */
    public int enableOpenServer() {

        int x = 0;

        if( !MainActivity.IS_RUN_ON_TABLET || !MainActivity.MODEL_NAME.equals("Mobile") )
        {
            x = Settings.Secure.getInt(MainActivity.instance().getContentResolver(), "OpenServer_State", 0);
        }

        return x;
    }

    public void setOpenServer( int ison ) {

        if( MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals("Mobile") )
        {

        }
        else {
            // Only 0 and 1 are stored; any other value is ignored, as is every call on mobile
            // tablet builds.
            if( ison == 1 || ison == 0 ) {
                Settings.Secure.putInt( MainActivity.instance().getContentResolver(), "OpenServer_State", ison );
            }
        }
    }

    /**
     * Returns false only when the cloud service state is 1 or when reading it fails; 0, 2 or any
     * other value allows the connection.
     */
    public boolean allowStudioConnect() {
        int cloudstate = 0;
        JSONObject settingObject = null;
        try {
            settingObject = parseCloudConfig();
            if (settingObject == null) {
                // Reads the Secure value, defaulting to 2 when unset, so a device without cloud
                // settings returns true.
                cloudstate = Settings.Secure.getInt(MainActivity.instance().getContentResolver(), "Cloud-cloud_service", 2);
            } else {
                cloudstate = settingObject.getInt("Cloud-cloud_service");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // For example a state of 2 written by announceCloudGeneral returns true, while 1 written
        // by announceCloudEnable returns false.
        if( cloudstate == 1 ) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Sets the cloud service state to 1 in the JSON file on mobile tablet builds or in
     * Settings.Secure elsewhere; it returns false in every case.
     */
    public boolean announceCloudEnable() {
        if ( MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals("Mobile") )
        {
            try {
                File configFile = new File(Environment.getExternalStorageDirectory() + "/" + NOVOCONNECT_CONFIG_FOLDER + "/" + "cloud_config.txt");
                JSONObject settingObject = parseCloudConfig();
                settingObject.put("Cloud-cloud_service", 1);
                FileOutputStream out;
                out = new FileOutputStream(configFile);
                out.write(settingObject.toString().getBytes());
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Settings.Secure.putInt(MainActivity.instance().getContentResolver(), "Cloud-cloud_service", 1);
            Log.i(LOG_TAG, "NovoDS set Cloud-cloud_service 4 to 1");
        }

        return false;
    }

    /**
     * Sets the state to 0 in the same way, then posts message 74 to MainActivity's handler with
     * show false, empty text and type 1; it also returns false in every case.
     */
    public boolean announceCloudDisable() {
        if ( MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals("Mobile") )
        {
            try {
                File configFile = new File(Environment.getExternalStorageDirectory() + "/" + NOVOCONNECT_CONFIG_FOLDER + "/" + "cloud_config.txt");
                JSONObject settingObject = parseCloudConfig();
                settingObject.put("Cloud-cloud_service", 0);
                FileOutputStream out;
                out = new FileOutputStream(configFile);
                out.write(settingObject.toString().getBytes());
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Settings.Secure.putInt(MainActivity.instance().getContentResolver(), "Cloud-cloud_service", 0);
            Log.i(LOG_TAG, "NovoDS set Cloud-cloud_service 5 to 0");
        }

        Message m = new Message();
        m.what = 74;
        Bundle bundle = new Bundle();
        bundle.putBoolean( "show", false );
        bundle.putString("text", "");
        bundle.putInt("type", 1);
        m.setData(bundle);
        MainActivity.instance().getMainHandle().sendMessage(m);
        return false;
    }

    /**
     * Sets the state to 2; on the Settings.Secure path it also clears Cloud-client_id, while the
     * JSON path keeps client_id.
     */
    public void announceCloudGeneral() {
        if ( MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals("Mobile") )
        {
            try {
                File configFile = new File(Environment.getExternalStorageDirectory() + "/" + NOVOCONNECT_CONFIG_FOLDER + "/" + "cloud_config.txt");
                JSONObject settingObject = parseCloudConfig();
                settingObject.put("Cloud-cloud_service", 2);
                FileOutputStream out;
                out = new FileOutputStream(configFile);
                out.write(settingObject.toString().getBytes());
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Settings.Secure.putInt(MainActivity.instance().getContentResolver(), "Cloud-cloud_service", 2);
            Log.i(LOG_TAG, "NovoDS set Cloud-cloud_service 6 to 2");
            Settings.Secure.putString(
                    MainActivity.instance().getContentResolver(), "Cloud-client_id", "");
        }
    }

    /**
     * Reads cloud_reset from the JSON file on mobile tablet builds, otherwise Cloud-reset_address
     * from Settings.Secure; any exception, such as a null JSON without permission, yields null.
     */
    public String getResetDeviceIDAddress()
    {
        String reset_address = null;
        try {
            if( MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals("Mobile") )
            {
                JSONObject settingObject = parseCloudConfig();
                reset_address = settingObject.getString("cloud_reset");
            }
            else
            {
                reset_address = Settings.Secure.getString(MainActivity.instance().getContentResolver(), "Cloud-reset_address");
            }
        } catch (Exception e) {

        }

        return reset_address;
    }

    /**
     * Writes the reset address to the JSON file on mobile tablet builds, otherwise to
     * Settings.Secure Cloud-reset_address.
     */
    public void updateResetDeviceAddress(String reset_address)
    {
        if ( MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals("Mobile") )
        {
            try
            {
                File cloudconfigFile = new File(Environment.getExternalStorageDirectory() + "/" + NOVOCONNECT_CONFIG_FOLDER + "/" + "cloud_config.txt");
                JSONObject json = parseCloudConfig();

                json.put("cloud_reset", reset_address);
                FileOutputStream out;
                out = new FileOutputStream(cloudconfigFile);
                out.write(json.toString().getBytes());
                out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } else {
            Settings.Secure.putString(
                    MainActivity.instance().getContentResolver(), "Cloud-reset_address", reset_address);
        }
    }

    /**
     * Unregisters the device from the cloud in a fixed order: remember the current server as the
     * reset address, ask MainActivity to clean the device, clear the device id and token, then
     * send empty message 91 to the main handler.
     */
    public void cleanDeviceID(){

        try
        {
            JSONObject json = parseCloudConfig();
            String serverA = "";
            if (json == null) {
                serverA = Settings.Secure.getString(MainActivity.instance().getContentResolver(), "Cloud-server_address");
            } else {
                serverA = json.getString("server_address");
            }
            // Saved before the id and token are cleared so the reset address is already stored
            // when the clean request runs.
            this.updateResetDeviceAddress( serverA );

            MainActivity.instance().requestToCleanDevice();
            this.updateDeviceID("");
            this.updateDeviceToken("");

            // Sent last, after the id and token updates have been written.
            MainActivity.instance().getMainHandle().sendEmptyMessage(91);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
}
