package com.obnebex.novods;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnebex.novoUtils.BroadcastIp;
import com.obnebex.novoUtils.ChannelText;
import com.obnebex.novoUtils.CloudDialog;
import com.obnebex.novoUtils.CustomHomeObject;
import com.obnebex.novoUtils.CustomHomeParser;
import com.obnebex.novoUtils.DsFileUtility;
import com.obnebex.novoUtils.MiscSettingsDialog;
import com.obnebex.novoUtils.QuerySlaveServer;
import com.obnebex.novoUtils.RegisterLicenseDialog;
import com.obnebex.novoUtils.RequestFullLicenseDialog;
import com.obnebex.novoUtils.ResetDialog;
import com.obnebex.novoUtils.RevokeLicenseDialog;
import com.obnebex.novoUtils.SdcardConfig;
import com.obnebex.novoUtils.SelectPlaylistDialog;
import com.obnebex.novoUtils.SettingsLockDialog;
import com.obnebex.novoUtils.SettingsMgmt;
import com.obnebex.novoUtils.SettingsPlayDialog;
import com.obnebex.novoUtils.TabletNotSupportDialog;
import com.obnebex.novoUtils.UnlockDialog;
import com.obnebex.novoUtils.UpdateApkDialog;
import com.obnebex.novoUtils.WiFiControl;
import com.obnebex.novoUtils.WiFiSettingsDialog;
import com.obnebex.novoUtils.Zip;
import com.obnebex.novods.DisplaySchedule.DisplayScheduleAlarm;
import com.obnebex.novods.DisplaySchedule.DisplayScheduleObject;
import com.obnebex.novods.DisplaySchedule.DisplayScheduleParser;
import com.obnebex.novods.DisplaySchedule.MoreTime;
import com.obnebex.novods.cap.toolkit.CapObject;
import com.obnebex.novods.overlaymessage.OverlayMessageActivity;
import com.obnebex.novods.restfulserver.LocalUpgrade;
import com.obnebex.novods.restfulserver.ServerService;
import com.obnebex.novods.schedule.Alarm;
import com.obnebex.novods.schedule.AlarmManager;
import com.obnebex.novods.schedule.NextPlay;
import com.obnebex.novods.schedule.NextRunFragment;
import com.obnebex.novods.schedule.Play_Playlist_Item;
import com.obnebex.novods.schedule.ScheduleFragment;
import com.obnebex.novods.widget.counting_camera.CameraClient2;
import com.obnebex.novods.widget.counting_camera.CameraSetting;
import com.obnebex.novods.widget.counting_camera.CountingCamera;
import com.onedrive.sdk.extensions.IOneDriveClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import android_serialport_api.SerialPort;

/**
 * The launcher and home screen of the player. It owns the main Handler that the servers, the cloud
 * client and the dialogs post to, the play settings, the scheduler tick and the services.
 */
public class MainActivity extends Activity {
	private static final String LOG_TAG = "MainActivity";

	public static final String MODEL_MOBILE = "Mobile";
	public static final String MODEL_TABLET = "Tablet";
	public static final String MODEL_ND_K1000 = "ND-K1000";
	public static final String MODEL_NT_C2000 = "C2000";
	public static final String MODEL_NT_C2100 = "C2100";
	public static final String MODEL_NT2000 = "NovoConnect-NT2000";
	public static final String MODEL_X700 = "NovoConnect-NC-X700";
	public static final String MODEL_X900 = "NovoConnect-NC-X900";

	public static String MODEL_NAME = MODEL_MOBILE;
	public static boolean IS_RUN_ON_TABLET = true;
	public static int m_screenWidth = 0;
	public static int m_screenHeight = 0;
	public static boolean m_has_permission = false;
	public static boolean m_checkWiFi = true;

	public static String SDCARD1 = "/storage/sdcard1";
	public static String USB = "/storage/usb";
	public static String DataCachePath = "";
	public static String m_custom_home_folder = "";
	public static String m_custom_home_file_path = "";
	public static String m_display_schedule_file_path = "";
	public static volatile String s_currentPlayList = "";

	public static final String UNLOCK_SETTINGS = "settings";
	private static final int MSG_UNLOCK_SETTINGS = 100;
	private static final int MSG_UNLOCK_SCREEN = 101;
	private static final int MSG_SCHEDULE_TICK = 102;
	private static final int MSG_BOOT_COUNT_DOWN = 103;
	private static final int MSG_DISPLAY_SCHEDULE_TICK = 104;

	private static MainActivity s_instance = null;

	public volatile boolean Playing = false;
	public boolean mInBackground = false;
	public boolean m_user_disabled_wifi = false;
	public boolean m_user_hotspot_fallback_enabled = false;
	public boolean m_user_configuring_wifi_client = false;
	public boolean m_user_configuring_wifi_hotspot = false;
	public boolean m_cloudservice_state = false;
	public boolean m_is_locked_from_cloud = false;
	public IOneDriveClient mOneDriveClient = null;
	public boolean mIsOneDriveAuthProcessing = false;
	public Handler m_overlayHandler_OM;

	private Handler m_handler;
	private SharedPreferences m_prefs;
	private TextView m_txtDeviceName, m_txtAddress, m_txtCloudStatus;
	private View m_btnPlayDemo;
	private ImageView m_customImage;
	private WebView m_customWeb;

	private boolean m_enableScheduler = false;
	private boolean m_enableBootPlayMiniSD = false;
	private boolean m_enableMiniSDPlugPlay = false;
	private boolean m_enableBootPlay = false;
	private int m_bootPlaySeconds = 10;
	private String m_bootPlayPlaylist = "[Not Selected]";
	private String m_lastPlayedPlaylist = "";
	private String m_setupPlaylist = "";
	private boolean m_enablePlayDemo = true;
	private int m_bootCountDown = 0;

	private String m_scheduleName = "";
	private String m_defaultPlaylist = "";
	private int m_defaultPlaylistWaitTime = 5;
	private AlarmManager m_alarmManager = null;
	private Alarm m_runningAlarm = null;
	private int m_runningSeconds = 0;
	private long m_lastScheduleMinute = 0;
	private DisplayScheduleObject m_displaySchedule = null;
	private boolean m_displayOff = false;

	private int m_wifiHotspotType = 2;
	private boolean m_manualStop = false;
	private boolean m_gotoAnotherApp = false;
	private boolean m_openWizardOnBoot = false;
	private boolean m_isOpenSetupWizard = false;
	private int m_openWizardFragmentIndex = 0;
	private boolean m_overlayMessageActivity = false;
	private Bundle m_overlayParams = new Bundle();
	private int m_volumeBeforeMute = -1;
	private int m_autoUpdateFrequency = 15;
	private int m_syncCount = 0;
	private boolean m_canShowSessionInfo = false;
	private long m_idleTime = 0;
	private String m_autoPlayPlaylist = "";
	private boolean m_canAutoPlayFromExternalStorage = false;
	private boolean m_rvaProjecting = false;
	private int m_baudRate = 9600;
	private SerialPort m_serialPort = null;

	private SelectPlaylistDialog m_selectPlaylistDialog = null;
	private ResetDialog m_resetDialog = null;
	private UnlockDialog m_cloudLockDialog = null;
	BroadcastIp m_broadcastIp = null;
	private ScreenShotSenderThread m_screenShotThread = null;
	private OverlayService m_overlayService = null;
	private final ServiceConnection m_overlayConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			m_overlayService = ((OverlayService.LocalBinder) service).getService();
			m_overlayService.setTaskId(getTaskId());
			CAP_changed(); // CAP started before the service was bound
		}

		public void onServiceDisconnected(ComponentName name) {
			m_overlayService = null;
		}
	};

	public static MainActivity instance() {
		return s_instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		s_instance = this;
		super.onCreate(savedInstanceState);

		decideModel();
		File ext = Environment.getExternalStorageDirectory();
		DataCachePath = ext + "/NovoDS/";
		m_custom_home_folder = ext + "/" + SettingsMgmt.NOVOCONNECT_CONFIG_FOLDER + "/CustomHome/";
		m_custom_home_file_path = m_custom_home_folder + "Custom.xml";
		m_display_schedule_file_path = ext + "/" + SettingsMgmt.NOVOCONNECT_CONFIG_FOLDER + "/DisplaySchedule.xml";
		new File(DataCachePath).mkdirs();
		new File(m_custom_home_folder).mkdirs();
		m_prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);

		m_handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleMainMessage(msg);
			}
		};
		m_overlayHandler_OM = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleOverlayMessage(msg);
			}
		};

		setContentView(R.layout.activity_main);
		m_txtDeviceName = findViewById(R.id.home_device_name);
		m_txtAddress = findViewById(R.id.home_address);
		m_txtCloudStatus = findViewById(R.id.home_cloud_status);
		m_btnPlayDemo = findViewById(R.id.home_play_demo);
		m_customImage = findViewById(R.id.home_custom_image);
		m_customWeb = findViewById(R.id.home_custom_web);
		findViewById(R.id.home_settings).setOnClickListener(v -> openSettings());
		findViewById(R.id.home_play).setOnClickListener(v -> showSelectPlaylist());
		findViewById(R.id.home_wifi).setOnClickListener(v -> openWifiSettings());
		findViewById(R.id.home_cloud).setOnClickListener(v -> openCloudSettings());
		findViewById(R.id.home_reboot).setOnClickListener(v -> showResetDialog(0));
		m_btnPlayDemo.setOnClickListener(v -> playDemo());
		getFragmentManager().beginTransaction().add(R.id.home_schedule, new ScheduleFragment()).add(R.id.home_next_run, new NextRunFragment()).commit();

		m_has_permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!m_has_permission)
			requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		start();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !m_has_permission) {
			m_has_permission = true;
			initSettings();
		}
	}

	/** The start order that the callers need: settings first, then services, servers, content and cloud. */
	private void start() {
		initSettings();
		WiFiControl.createInstance(this, m_handler);
		bindService(new Intent(this, OverlayService.class), m_overlayConnection, Context.BIND_AUTO_CREATE);
		startService(new Intent(this, CursorService.class));
		startService(new Intent(this, ServerService.class));

		DataExchangeServer.getInstance();
		UtpServer_RC.getInstance().set_handle(m_handler);
		new Discovery().start();
		m_broadcastIp = new BroadcastIp(m_handler);
		new QuerySlaveServer().start();
		MultipleDevicesSync.instance();

		m_alarmManager = new AlarmManager();
		parseDisplaySchedule();
		parseCustomHome(true);
		CAP.getInstance().start();
		LocalUpgrade.getInstance().start();
		readSdcardConfig();

		if (isCloudServiceOn())
			startCloud(false);
		else
			showCloudStatus(false);

		m_screenShotThread = new ScreenShotSenderThread();
		m_screenShotThread.startThread();
		m_screenShotThread.setHandler(m_handler);

		m_handler.sendEmptyMessageDelayed(MSG_SCHEDULE_TICK, 1000);
		m_handler.sendEmptyMessageDelayed(MSG_DISPLAY_SCHEDULE_TICK, 1000);
		if (m_openWizardOnBoot) {
			startActivity(new Intent(this, SetupWizardActivity.class));
		} else if (m_enableBootPlay && !bootPlayPlaylist(false).equals("[Not Selected]")) {
			m_bootCountDown = m_bootPlaySeconds;
			m_handler.sendEmptyMessage(MSG_BOOT_COUNT_DOWN);
		}
		showHome();
	}

	private void initSettings() {
		SettingsMgmt sm = SettingsMgmt.getInstance();
		sm.setHomeViewer(this);
		sm.setMsgHandler(m_handler);
		sm.settings_pin_init();
		sm.app_init();
		sm.wifi_initWifiSettings(getAndroidId());
		sm.openPlaySettings();
		sm.openMultipleDevicesSyncSettings(true);
		sm.parseCloudConfig();
		m_wifiHotspotType = m_prefs.getInt("wifi_hotspot_type", 2);
		m_user_disabled_wifi = m_prefs.getBoolean("user_wifi_off", false);
		m_user_hotspot_fallback_enabled = m_prefs.getBoolean("wifi_retry_policy", false);
		m_openWizardOnBoot = m_prefs.getBoolean("open_wizard_on_boot", true);
		m_enablePlayDemo = m_prefs.getBoolean("enable_play_demo", true);
	}

	private void decideModel() {
		String model = Build.MODEL;
		if (model.equals(MODEL_ND_K1000)) {
			MODEL_NAME = MODEL_ND_K1000;
			IS_RUN_ON_TABLET = true;
		} else if (model.equals(MODEL_NT2000) || model.equals(MODEL_X700) || model.equals(MODEL_X900)) {
			MODEL_NAME = model;
			IS_RUN_ON_TABLET = false;
		} else if (model.contains(MODEL_NT_C2000) || model.contains(MODEL_NT_C2100)) {
			MODEL_NAME = MODEL_NT_C2000;
			IS_RUN_ON_TABLET = false;
		} else {
			IS_RUN_ON_TABLET = true;
			MODEL_NAME = isMobile() ? MODEL_MOBILE : MODEL_TABLET;
		}
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(size);
		m_screenWidth = size.x;
		m_screenHeight = size.y;
	}

	public Handler getMainHandle() {
		return m_handler;
	}

	public SettingsMgmt getSettingsMgmt() {
		return SettingsMgmt.getInstance();
	}

	// ---------------------------------------------------------------- home screen

	private void showHome() {
		m_txtDeviceName.setText(getDeviceName());
		String address = getLanAddress();
		if (address.equals("0.0.0.0") && getWifiIpAddress() != null)
			address = getWifiIpAddress();
		m_txtAddress.setText(address);
		controlPlayDemoVisible(m_enablePlayDemo);
	}

	private void showStatusText(String text, boolean show) {
		m_txtCloudStatus.setText(text == null ? "" : text);
		m_txtCloudStatus.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	private void openSettings() {
		if (SettingsMgmt.getInstance().settings_pin_isEnabled())
			new UnlockDialog(this, m_handler, MSG_UNLOCK_SETTINGS).show();
		else
			showMiscSettings();
	}

	private void showMiscSettings() {
		MiscSettingsDialog dialog = new MiscSettingsDialog(this);
		dialog.show();
		dialog.showRegisteredButton(isRegistered());
	}

	private void openWifiSettings() {
		WiFiSettingsDialog dialog = new WiFiSettingsDialog(this);
		dialog.show();
		WifiManager wm = getWifiManager();
		boolean wifiOn = wm != null && wm.isWifiEnabled();
		dialog.pre_init(wifiOn, m_wifiHotspotType == 1, m_user_hotspot_fallback_enabled, isEthernetConnected());
		dialog.post_init(isEthernetConnected() ? 0 : m_wifiHotspotType);
	}

	private void openCloudSettings() {
		CloudDialog dialog = new CloudDialog(this);
		dialog.show();
		dialog.post();
		dialog.updateDeviceId(cloudValue("device_id"));
	}

	public void clickSetting() {
		setIsGotoAnotherApp(true);
		startActivity(new Intent(Settings.ACTION_SETTINGS));
	}

	public void clickPlay() {
		SettingsPlayDialog dialog = new SettingsPlayDialog(this);
		dialog.show();
		dialog.setRegister(isRegistered());
	}

	private void showSelectPlaylist() {
		m_selectPlaylistDialog = new SelectPlaylistDialog(this);
		m_selectPlaylistDialog.show();
	}

	public void clickLock() {
		new SettingsLockDialog(this).show();
	}

	public void clickUpgrade() {
		new UpdateApkDialog(this).show();
	}

	public void deselectAll() {
		findViewById(R.id.home_settings).setSelected(false);
		deselectWifi();
	}

	public void deselectWifi() {
		findViewById(R.id.home_wifi).setSelected(false);
	}

	public void showTabletNotSupportDialog() {
		new TabletNotSupportDialog(this).show();
	}

	public void showResetDialog(int type) {
		m_resetDialog = new ResetDialog(this, type);
		m_resetDialog.show();
	}

	public void dismissReset() {
		if (m_resetDialog != null)
			m_resetDialog.dismiss();
		m_resetDialog = null;
	}

	public void resetPassword(String resetFilePath) {
		byte[] data = new byte[64];
		int r = new SdcardConfig().readResetPasswordFile(new File(resetFilePath), data);
		String mac = getLanMac();
		if (mac.isEmpty())
			mac = getMacAddr();
		// r: the number of bytes decrypted, 0 when the decryption failed; they are the MACs the file is for
		if (r > 0 && java.util.Arrays.asList(new String(data, 0, r).toUpperCase().split(" ")).contains(mac)) {
			SettingsMgmt.getInstance().settings_pin_delete();
			SettingsMgmt.getInstance().bsp_reset_screen_password();
			saveLog("LOG_OPERATION", "", "", "Reset password by file", "OK");
		} else {
			saveLog("LOG_ERROR", "", "", "Invalid password reset file", "ERROR");
		}
	}

	// ---------------------------------------------------------------- main handler

	private void handleMainMessage(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {
		case 0:
		case 74:
			if (data.getInt("type", 1) != 3)
				showStatusText(data.getString("text"), data.getBoolean("show", true));
			break;
		case 1: // a screenshot was sent: give the sender the next one
			if (m_screenShotThread != null)
				m_screenShotThread.setBitmapForDisplay(getSnapshotForRestful());
			break;
		case 5:
			showStatusText(getString(R.string.home_wifi_normal_mode), true);
			break;
		case 10:
			showStatusText((String) msg.obj, true);
			break;
		case 11: // the master's schedule ran out
		case 47:
		case 25:
		case 77:
			stopPlaying();
			break;
		case 23:
			if (m_overlayService != null)
				m_overlayService.hideOverlay();
			break;
		case 27:
			playPlayList((String) msg.obj);
			break;
		case 46:
		case 61:
			stopPlaying();
			startPage((String) msg.obj, msg.arg1, msg.arg2);
			break;
		case 48:
			if (!Playing)
				startPage((String) msg.obj, msg.arg1, 0);
			break;
		case 49:
			m_syncCount++;
			break;
		case 52:
			leaveGroup();
			break;
		case 53:
			generateTurnOffHDMIMessage();
			break;
		case 54:
			generateTurnOnHDMIMessage();
			break;
		case 67:
			if (m_displayOff)
				generateTurnOnHDMIMessage();
			else
				generateTurnOffHDMIMessage();
			break;
		case 62:
			m_overlayParams = data;
			break;
		case 71:
		case 89:
			showCloudStatus(isCloudServiceOn());
			break;
		case 91:
			if (isCloudServiceOn())
				startCloud(false);
			else
				showCloudStatus(false);
			break;
		case 72:
			SettingsMgmt.getInstance().bsp_reboot();
			break;
		case 75:
			if (data.getBoolean("isRun")) {
				startCloud(data.getBoolean("needRestart"));
			} else {
				m_cloudservice_state = false;
				DS_Client.getInstance().stop();
				showCloudStatus(false);
			}
			break;
		case 76:
			if (msg.arg1 == 0) {
				m_alarmManager.clear();
				m_alarmManager.update();
				stopScheduleItem();
			} else {
				m_alarmManager.reloadContent();
			}
			break;
		case 78:
			stopScheduleItem();
			m_alarmManager.clear();
			m_alarmManager.update();
			break;
		case 79:
			m_is_locked_from_cloud = msg.arg1 == 1;
			if (m_is_locked_from_cloud && (m_cloudLockDialog == null || !m_cloudLockDialog.isShowing())) {
				m_cloudLockDialog = new UnlockDialog(this, m_handler, MSG_UNLOCK_SCREEN);
				m_cloudLockDialog.show();
			} else if (!m_is_locked_from_cloud && m_cloudLockDialog != null) {
				m_cloudLockDialog.dismiss();
				m_cloudLockDialog = null;
			}
			break;
		case 81:
			if (msg.arg1 == 0)
				cleanDisplaySchedule();
			else
				parseDisplaySchedule();
			break;
		case 83:
			parseCustomHome(true);
			break;
		case 88:
			broadcastStopToRVA();
			break;
		case MSG_UNLOCK_SETTINGS:
			if (msg.arg1 == 0)
				showMiscSettings();
			break;
		case MSG_UNLOCK_SCREEN:
			if (msg.arg1 == 0)
				m_is_locked_from_cloud = false;
			else if (m_is_locked_from_cloud)
				m_cloudLockDialog.show();
			break;
		case MSG_SCHEDULE_TICK:
			scheduleTick();
			m_handler.sendEmptyMessageDelayed(MSG_SCHEDULE_TICK, 1000);
			break;
		case MSG_DISPLAY_SCHEDULE_TICK:
			displayScheduleTick();
			m_handler.sendEmptyMessageDelayed(MSG_DISPLAY_SCHEDULE_TICK, 30000);
			break;
		case MSG_BOOT_COUNT_DOWN:
			bootCountDown();
			break;
		case 888888: // the status query was answered: refresh the home screen
			showHome();
			break;
		}
	}

	private void handleOverlayMessage(Message msg) {
		int duration = m_overlayParams.getInt("duration", 10);
		switch (msg.what) {
		case 1: // a slideshow, fetched by FTP from the sender (obj: its address) into a window sized by message 62
			Intent intent = new Intent(this, OverlayMessageActivity.class);
			intent.putExtra("Args", msg.obj + ";[Slideshow];" + m_overlayParams.getFloat("dimension2", 0.5f) + ";"
					+ m_overlayParams.getString("dimension1", "Rectangle") + ";" + duration);
			set_to_OVERLAY_MESSAGE_ACTIVITY(true);
			startActivity(intent);
			break;
		case 4:
		case 5:
			if (m_overlayService == null)
				break;
			setupOverlayWindow();
			if (msg.what == 4)
				m_overlayService.loadWebPage((String) msg.obj);
			else
				m_overlayService.loadHTML((String) msg.obj);
			m_overlayService.setDuration(duration);
			m_overlayService.showOverlay();
			break;
		case 6:
			saveLog("LOG_EVENT", "", "", "CAP profile: " + msg.obj, "OK");
			CAP.getInstance().parse(); // the cloud rewrote the settings file
			break;
		}
	}

	/** Sizes the overlay window from message 62 as OverlayMessageActivity does: the ratio of each screen side, a square takes the shorter. */
	private void setupOverlayWindow() {
		float ratio = m_overlayParams.getFloat("dimension2", 0.5f);
		int width = (int) (m_screenWidth * ratio), height = (int) (m_screenHeight * ratio);
		if ("Square".equals(m_overlayParams.getString("dimension1")))
			width = height = Math.min(width, height);
		m_overlayService.setupWindow(width, height);
	}

	// ---------------------------------------------------------------- device identity

	public static boolean isMobile() {
		DisplayMetrics dm = s_instance.getResources().getDisplayMetrics();
		return Math.min(dm.widthPixels, dm.heightPixels) / dm.density < 600;
	}

	public boolean isTablet() {
		return IS_RUN_ON_TABLET && !MODEL_NAME.equals(MODEL_MOBILE);
	}

	public boolean isMobilePortrait() {
		return MODEL_NAME.equals(MODEL_MOBILE) && m_screenHeight > m_screenWidth;
	}

	public boolean isMini() {
		return !IS_RUN_ON_TABLET && Build.MODEL.contains("Mini");
	}

	public boolean isTouch() {
		return !IS_RUN_ON_TABLET && Build.MODEL.contains("Touch");
	}

	public String getModel() {
		String model = SettingsMgmt.getInstance().get_device_model();
		return model != null ? model : MODEL_NAME;
	}

	public String softwareVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getDeviceName() {
		JSONObject json = SettingsMgmt.getInstance().parseCloudConfig();
		if (json != null)
			return json.optString("device_name");
		String name = Settings.Secure.getString(getContentResolver(), "Cloud-device_name");
		if (name == null || name.isEmpty()) {
			String id = getAndroidId();
			name = "DS-" + id.substring(id.length() - 5).toUpperCase(Locale.US);
			SettingsMgmt.getInstance().updateDeviceName(name);
		}
		return name;
	}

	public void updateDeviceName(String name) {
		SettingsMgmt.getInstance().updateDeviceName(name);
		m_txtDeviceName.post(() -> m_txtDeviceName.setText(name));
	}

	public String getFeatureList() {
		return "CAP;Schedule;DisplaySchedule;CustomHome;OverlayMessage;MultipleDevicesSync;Cloud;RESTful";
	}

	public String getStorageStatus() {
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return "Total:" + fs.getTotalBytes() + "|Free:" + fs.getAvailableBytes();
	}

	// ---------------------------------------------------------------- storage

	public boolean isUsbPath(String path) {
		return path.startsWith(USB) || path.toLowerCase(Locale.US).contains("/usb");
	}

	public boolean isSdPath(String path) {
		return path.startsWith(SDCARD1) || path.toLowerCase(Locale.US).contains("/sdcard1");
	}

	public void deleteRecursive(File f) {
		DsFileUtility.deleteDir(f);
	}

	public Drawable getDrawbleFromFile(String path) {
		return Drawable.createFromPath(path);
	}

	public void parseCustomHome(boolean b) {
		CustomHomeObject home = null;
		File f = new File(m_custom_home_file_path);
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				home = new CustomHomeParser().parse(in);
			} catch (Exception e) {
				Log.e(LOG_TAG, "parseCustomHome " + e);
			}
		}
		m_customImage.setVisibility(View.GONE);
		m_customWeb.setVisibility(View.GONE);
		if (home == null || home.type == null)
			return;
		if (home.type.equals("image")) {
			m_customImage.setImageDrawable(getDrawbleFromFile(m_custom_home_folder + home.image_file_name));
			m_customImage.setVisibility(View.VISIBLE);
		} else if (home.type.equals("url")) {
			m_customWeb.loadUrl(home.url);
			m_customWeb.setVisibility(View.VISIBLE);
		} else if (home.type.equals("file")) {
			String zip = m_custom_home_folder + home.html_zip_file_name;
			String dir = zip.replaceAll("\\.zip$", "") + "/";
			if (!new File(dir).exists())
				Zip.unzip(zip, dir);
			m_customWeb.loadUrl(Uri.fromFile(new File(dir, "index.html")).toString());
			m_customWeb.setVisibility(View.VISIBLE);
		}
	}

	private void readSdcardConfig() {
		File f = new File(SettingsMgmt.getInstance().getSDCardConfigFile());
		if (!f.exists())
			return;
		SdcardConfig config = new SdcardConfig();
		config.presess_sdcard_configuration(f);
		if (!config.getWifiSSID().isEmpty())
			WiFi_connect_to(config.getWifiSSID(), config.getWiFiPassword());
		if (!config.getSettingPassword().isEmpty())
			SettingsMgmt.getInstance().settings_pin_save(config.getSettingPassword());
	}

	// ---------------------------------------------------------------- network

	public void switchWifi(boolean on) {
		if (on)
			WiFiControl.getInstance().startWiFiNormalMode();
		else
			WiFiControl.getInstance().forceDisbleBothWifiNormalModeAndAPModeNoSleep();
	}

	public void switchHotspot(boolean on) {
		if (on)
			WiFiControl.getInstance().startWiFiHotspotMode();
		else
			WiFiControl.getInstance().forceDisbleBothWifiNormalModeAndAPModeNoSleep();
	}

	public void WIFI_set_to_hotspot() {
		WiFiControl.getInstance().startWiFiHotspotMode();
	}

	public void WiFi_connect_to(String ssid, String password) {
		showStatusText(getString(R.string.wifi_connecting_to) + " " + ssid + " ...", true);
		WiFiControl.getInstance().connectWiFiNetwork(ssid, password);
	}

	public void saveWifiHotspotType(int type) {
		m_wifiHotspotType = type;
		m_prefs.edit().putInt("wifi_hotspot_type", type).apply();
	}

	public void setWifiHospotType(int type) {
		m_wifiHotspotType = type;
	}

	public int getWifiHotspotType() {
		return m_wifiHotspotType;
	}

	public void save_user_wifi_off(boolean off) {
		m_user_disabled_wifi = off;
		m_prefs.edit().putBoolean("user_wifi_off", off).apply();
	}

	public void save_wifi_retry_policy(boolean hotspotFallback) {
		m_user_hotspot_fallback_enabled = hotspotFallback;
		m_prefs.edit().putBoolean("wifi_retry_policy", hotspotFallback).apply();
	}

	public void setManualStop(boolean b) {
		m_manualStop = b;
	}

	public void setIsGotoAnotherApp(boolean b) {
		m_gotoAnotherApp = b;
	}

	private NetworkInfo networkInfo(int type) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getNetworkInfo(type);
	}

	public boolean isEthernetConnected() {
		NetworkInfo info = networkInfo(ConnectivityManager.TYPE_ETHERNET);
		return info != null && info.isConnected();
	}

	public String getLanMac() {
		return macOf("eth0");
	}

	public static String getMacAddr() {
		return macOf("wlan0");
	}

	private static String macOf(String name) {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.getName().equalsIgnoreCase(name) || nif.getHardwareAddress() == null)
					continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : nif.getHardwareAddress())
					sb.append(String.format("%02X:", b));
				return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "macOf " + e);
		}
		return "";
	}

	public String getLanAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (nif.isLoopback() || !nif.isUp() || nif.getName().startsWith("wlan"))
					continue;
				for (java.net.InetAddress a : Collections.list(nif.getInetAddresses()))
					if (a instanceof java.net.Inet4Address)
						return a.getHostAddress();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getLanAddress " + e);
		}
		return "0.0.0.0";
	}

	public String getWifiIpAddress() {
		WifiManager wm = getWifiManager();
		if (wm == null || wm.getConnectionInfo() == null || wm.getConnectionInfo().getIpAddress() == 0)
			return null;
		int ip = wm.getConnectionInfo().getIpAddress();
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}

	public String getSSID() {
		WifiManager wm = getWifiManager();
		if (wm == null || !wm.isWifiEnabled())
			return "----";
		WifiInfo info = wm.getConnectionInfo();
		return info == null || info.getNetworkId() == -1 ? null : info.getSSID().replace("\"", "");
	}

	public String getHotspotSsid() {
		return SettingsMgmt.getInstance().wifi_getHotspotName();
	}

	public WifiManager getWifiManager() {
		return (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** The LAN broadcast address from the "broadcast_address" setting; the code's own address when it is not set. */
	public String broadcastAddress(String address) {
		return m_prefs.getString("broadcast_address", address);
	}

	// ---------------------------------------------------------------- licence

	public boolean isRegistered() {
		return RegisterLicense.getInstance().isRegistered();
	}

	public void register_license() {
		RegisterLicenseDialog dialog = new RegisterLicenseDialog(this);
		dialog.show();
		dialog.setIDModel(getAndroidId(), getModel(), RegisterLicense.getInstance(), Locale.getDefault().getCountry(), "", "");
	}

	public void revoke_license() {
		RevokeLicenseDialog dialog = new RevokeLicenseDialog(this);
		dialog.show();
		dialog.setID(getAndroidId(), RegisterLicense.getInstance());
	}

	public void requestFullLicense() {
		new RequestFullLicenseDialog(this).show();
	}

	public void submitFullLicense(String first, String last, String email, String phone, String company, int regionIdx, int count) {
		RegisterLicense.getInstance().requestFull(getAndroidId(), first, last, email, phone, company, regionIdx, count);
	}

	// ---------------------------------------------------------------- playlists and playback

	public static String getCurrentPlayList() {
		return s_currentPlayList;
	}

	public boolean PlaylistExists(String nameOrPath) {
		File f = nameOrPath.startsWith("/") ? new File(nameOrPath) : new File(DataCachePath + nameOrPath);
		return new File(f, "index.xml").exists();
	}

	public void playPlayList(String playlist) {
		startPage(playlist, 0, 0);
	}

	private void startPage(String playlist, int timelineIndex, int delay) {
		if (playlist == null || playlist.isEmpty())
			return;
		if (!PlaylistExists(playlist)) {
			Toast.makeText(this, getString(R.string.home_playlist_missing, playlist), Toast.LENGTH_LONG).show();
			return;
		}
		if (Playing && PageActivity.instance() != null)
			PageActivity.instance().handleStopAction(true, "", false, false);
		s_currentPlayList = playlist;
		Playing = true;
		Intent intent = new Intent(this, PageActivity.class);
		intent.putExtra("playlist", playlist);
		intent.putExtra("timeline_index", timelineIndex);
		intent.putExtra("delay", delay);
		startActivity(intent);
		// an unregistered simulator plays as a demo: the overlay says so and offers a licence
		if (IS_RUN_ON_TABLET && !MODEL_NAME.equals(MODEL_ND_K1000) && !isRegistered() && m_overlayService != null)
			m_overlayService.showSimulatorDialog();
	}

	private void stopPlaying() {
		if (PageActivity.instance() != null)
			PageActivity.instance().handleStopAction(true, "", false, false);
		Playing = false;
	}

	public ArrayList<String> getAllPlaylists() {
		ArrayList<String> list = new ArrayList<>();
		for (String root : new String[] {DataCachePath, SDCARD1 + "/NovoDS/", USB + "/NovoDS/"}) {
			File[] dirs = new File(root).listFiles();
			if (dirs == null)
				continue;
			for (File d : dirs)
				if (d.isDirectory() && !d.getName().startsWith("@_") && new File(d, "index.xml").exists())
					list.add(d.getAbsolutePath());
		}
		Collections.sort(list);
		return list;
	}

	public void deletePlaylist(String name) {
		if (Playing && name.equals(s_currentPlayList))
			stopPlaying();
		deleteRecursive(new File(DataCachePath + name));
	}

	public String lastPlayedPlaylist() {
		return m_lastPlayedPlaylist;
	}

	public void setLastPlayedPlaylist(String s) {
		m_lastPlayedPlaylist = s;
	}

	public String getSetupPlaylist() {
		return m_setupPlaylist;
	}

	public void setSetupPlaylist(String s) {
		m_setupPlaylist = s;
	}

	/** The picker hands over a bare name; the "[storage] " prefix of the setup playlist tells its root. */
	public void playSetupPlaylist(String s) {
		if (m_setupPlaylist.startsWith("[" + getString(R.string.microSD) + "]"))
			s = SDCARD1 + "/NovoDS/" + s;
		else if (m_setupPlaylist.startsWith("[" + getString(R.string.usb_storage) + "]"))
			s = USB + "/NovoDS/" + s;
		playPlayList(s);
	}

	public void hideSetupPlaylistDialog() {
		if (m_selectPlaylistDialog != null)
			m_selectPlaylistDialog.dismiss();
		m_selectPlaylistDialog = null;
	}

	public void setAutoUpdateFrequency(int f) {
		m_autoUpdateFrequency = f;
	}

	private static final String[][] CHANNELS = {
		// section ContentType, widgetType or text contentType, attribute holding the channel's content
		{"Text", "Text", "Text"}, {"Web Page", null, "URL"}, {"Text", "RSS", "rssURL"}, {"Misc", "Twitter", "Twitter_Account"},
		{"Youtube", null, "param"}, {"Misc", "RTSP", "RTSP_URL"}, {"Misc", "Weather", null}};
	private static final int CH_TEXT = 0, CH_WEB = 1, CH_RSS = 2, CH_TWITTER = 3, CH_YOUTUBE = 4, CH_IP = 5, CH_WEATHER = 6;

	/** The Content elements of the playlist's sections of one channel kind that carry a Live_Update_ID. */
	private List<org.w3c.dom.Element> channelContents(org.w3c.dom.Document doc, int kind) {
		List<org.w3c.dom.Element> list = new ArrayList<>();
		org.w3c.dom.NodeList sections = doc.getElementsByTagName("Section");
		for (int i = 0; i < sections.getLength(); i++) {
			org.w3c.dom.Element section = (org.w3c.dom.Element) sections.item(i);
			org.w3c.dom.NodeList contents = section.getElementsByTagName("Content");
			if (!section.getAttribute("ContentType").equals(CHANNELS[kind][0]) || contents.getLength() == 0)
				continue;
			org.w3c.dom.Element content = (org.w3c.dom.Element) contents.item(0);
			String sub = CHANNELS[kind][1];
			String type = kind == CH_TEXT || kind == CH_RSS ? content.getAttribute("contentType") : content.getAttribute("widgetType");
			boolean match = sub == null || (kind == CH_TEXT ? !type.equals("RSS") : type.equals(sub));
			if (match && content.hasAttribute("Live_Update_ID"))
				list.add(content);
		}
		return list;
	}

	private org.w3c.dom.Document readIndex(String playlist) {
		try {
			return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(DataCachePath + playlist + "/index.xml"));
		} catch (Exception e) {
			Log.e(LOG_TAG, "readIndex " + e);
			return null;
		}
	}

	private ArrayList<ChannelText> channels(String playlist, int kind) {
		ArrayList<ChannelText> list = new ArrayList<>();
		org.w3c.dom.Document doc = readIndex(playlist);
		if (doc == null)
			return list;
		for (org.w3c.dom.Element content : channelContents(doc, kind)) {
			ChannelText c = new ChannelText();
			c.channel_id = content.getAttribute("Live_Update_ID");
			if (kind == CH_WEATHER) {
				c.weather_query_type = content.getAttribute("Weather_Type").equals("GeographicCoordinates") ? 1 : 0;
				c.text = c.weather_query_type == 1 ? content.getAttribute("Weather_Latitude") + ";" + content.getAttribute("Weather_Longitude")
						: content.getAttribute("Weather_Country") + ";" + content.getAttribute("Weather_City");
			} else {
				c.text = content.getAttribute(CHANNELS[kind][2]);
			}
			String show = content.getAttribute("showType");
			c.text_type = show.equals("QR Code") ? 4 : show.startsWith("Vertical") ? 3 : show.startsWith("Horizontal") ? 2 : 1;
			c.isPlaylist = kind == CH_YOUTUBE && c.text.contains("list=");
			list.add(c);
		}
		return list;
	}

	public ArrayList<ChannelText> getAllChannelText(String playlist) {
		return channels(playlist, CH_TEXT);
	}

	public ArrayList<ChannelText> getAllChannelWeb(String playlist) {
		return channels(playlist, CH_WEB);
	}

	public ArrayList<ChannelText> getAllChannelRss(String playlist) {
		return channels(playlist, CH_RSS);
	}

	public ArrayList<ChannelText> getAllChannelTwitter(String playlist) {
		return channels(playlist, CH_TWITTER);
	}

	public ArrayList<ChannelText> getAllChannelYoutube(String playlist) {
		return channels(playlist, CH_YOUTUBE);
	}

	public ArrayList<ChannelText> getAllChannelIpStreaming(String playlist) {
		return channels(playlist, CH_IP);
	}

	public ArrayList<ChannelText> getAllChannelWeather(String playlist) {
		return channels(playlist, CH_WEATHER);
	}

	/**
	 * Writes new content into the channel's section of index.xml and replays the playlist when it
	 * is the one playing. type: 1-3 text, 5 web, 6 rss, 7 ip streaming, 8 youtube, 9 twitter, 10
	 * weather (weatherByCoordinates 1: "lat;lon", else "country;city").
	 */
	public boolean updateChannelContent(String playlist, String channelId, int a3, String content, int type, Object a6, Object a7, int a8, int weatherByCoordinates) {
		int kind = type <= 4 ? CH_TEXT : type == 5 ? CH_WEB : type == 6 ? CH_RSS : type == 7 ? CH_IP : type == 8 ? CH_YOUTUBE : type == 9 ? CH_TWITTER : CH_WEATHER;
		org.w3c.dom.Document doc = readIndex(playlist);
		if (doc == null)
			return false;
		for (org.w3c.dom.Element e : channelContents(doc, kind)) {
			if (!e.getAttribute("Live_Update_ID").equals(channelId))
				continue;
			if (kind == CH_WEATHER) {
				String[] parts = content.split(";");
				boolean coords = weatherByCoordinates == 1;
				e.setAttribute("Weather_Type", coords ? "GeographicCoordinates" : "City");
				e.setAttribute(coords ? "Weather_Latitude" : "Weather_Country", parts[0]);
				e.setAttribute(coords ? "Weather_Longitude" : "Weather_City", parts[parts.length - 1]);
			} else {
				e.setAttribute(CHANNELS[kind][2], content);
			}
			try {
				javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(new javax.xml.transform.dom.DOMSource(doc),
						new javax.xml.transform.stream.StreamResult(new File(DataCachePath + playlist + "/index.xml")));
			} catch (Exception ex) {
				Log.e(LOG_TAG, "updateChannelContent " + ex);
				return false;
			}
			if (Playing && playlist.equals(s_currentPlayList))
				m_handler.obtainMessage(27, playlist).sendToTarget();
			return true;
		}
		return false;
	}

	public boolean isEnablePlayDemo() {
		return m_enablePlayDemo;
	}

	public void hidePlayDemo(boolean hide) {
		controlPlayDemoVisible(!hide);
	}

	public void controlPlayDemoVisible(boolean visible) {
		m_enablePlayDemo = visible;
		m_prefs.edit().putBoolean("enable_play_demo", visible).apply();
		m_btnPlayDemo.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Copies the demo playlist that ships in the assets into storage and plays it. */
	private void playDemo() {
		File demo = new File(DataCachePath + "Demo");
		if (!new File(demo, "index.xml").exists()) {
			demo.mkdirs();
			try {
				for (String name : getAssets().list("Demo"))
					try (InputStream in = getAssets().open("Demo/" + name); OutputStream out = new java.io.FileOutputStream(new File(demo, name))) {
						in.transferTo(out);
					}
			} catch (IOException e) {
				Log.e(LOG_TAG, "playDemo " + e);
			}
		}
		playPlayList("Demo");
	}

	// ---------------------------------------------------------------- boot play settings

	public boolean enableBootPlay() {
		return m_enableBootPlay;
	}

	public void setEnableBootPlay(boolean b) {
		m_enableBootPlay = b;
	}

	public int getBootPlaySeconds() {
		return m_bootPlaySeconds;
	}

	public void setBootPlaySeconds(int s) {
		m_bootPlaySeconds = s;
	}

	public String bootPlayPlaylist(boolean b) {
		return m_bootPlayPlaylist;
	}

	public void setBootPlayPlaylist(String s) {
		m_bootPlayPlaylist = s;
	}

	public boolean enableBootPlayMiniSD() {
		return m_enableBootPlayMiniSD;
	}

	public void setEnableBootPlayMiniSD(boolean b) {
		m_enableBootPlayMiniSD = b;
	}

	public boolean enableMiniSDPlugPlay() {
		return m_enableMiniSDPlugPlay;
	}

	public void setEnableMiniSDPlugPlay(boolean b) {
		m_enableMiniSDPlugPlay = b;
	}

	public void setCanShowSessionInfo(boolean b) {
		m_canShowSessionInfo = b;
	}

	public void setIdleTime(long seconds) {
		m_idleTime = seconds;
	}

	public void setAutoPlayPlaylist(String s) {
		m_autoPlayPlaylist = s;
	}

	public void setCanAutoPlayFromExternalStorage(boolean b) {
		m_canAutoPlayFromExternalStorage = b;
	}

	public String getPlaySettingsOfNovoDisplay() {
		return m_canShowSessionInfo + ":" + m_idleTime + ":" + m_autoPlayPlaylist + ":" + m_canAutoPlayFromExternalStorage;
	}

	private void bootCountDown() {
		if (Playing)
			return;
		NextRunFragment next = NextRunFragment.instance();
		if (m_bootCountDown > 0) {
			if (next != null && next.getView() != null) {
				next.reLoadListView(false);
				next.setCountDown(m_bootCountDown);
			}
			m_bootCountDown--;
			m_handler.sendEmptyMessageDelayed(MSG_BOOT_COUNT_DOWN, 1000);
			return;
		}
		if (next != null && next.getView() != null) {
			next.hideCountDown();
			next.reLoadListView(false);
		}
		String playlist = m_bootPlayPlaylist.equals("[Last Played]") ? lastPlayedPlaylist() : m_bootPlayPlaylist;
		playPlayList(playlist);
	}

	// ---------------------------------------------------------------- scheduler

	public AlarmManager getAlarmManager() {
		return m_alarmManager;
	}

	public boolean enableScheduler() {
		return m_enableScheduler;
	}

	public void setEnableScheduler(boolean b) {
		m_enableScheduler = b;
	}

	public void setDefaultPlaylist(String playlist, int waitTime) {
		m_defaultPlaylist = playlist;
		m_defaultPlaylistWaitTime = waitTime;
	}

	public void setScheduleName(String name) {
		m_scheduleName = name;
	}

	public void resetScheduleTimer() {
		m_lastScheduleMinute = System.currentTimeMillis() - 60000;
		if (NextRunFragment.instance() != null)
			NextRunFragment.instance().reLoadListView(m_runningAlarm != null);
	}

	public boolean to_Playlist_Activity() {
		return !Playing;
	}

	public void cleanSlaveSchedule() {
		stopScheduleItem();
		if (m_alarmManager != null) {
			m_alarmManager.clear();
			m_alarmManager.update();
		}
	}

	public ArrayList<NextPlay> getNextPlays() {
		ArrayList<NextPlay> list = new ArrayList<>();
		if (m_bootCountDown > 0) {
			// the boot play counting down is the next play
			NextPlay np = new NextPlay();
			np.isBootPlay = true;
			np.playlist = m_bootPlayPlaylist.equals("[Last Played]") ? lastPlayedPlaylist() : m_bootPlayPlaylist;
			np.msTime = System.currentTimeMillis() + m_bootCountDown * 1000L;
			np.time = new SimpleDateFormat("yyyy.MM.dd-HH:mm", Locale.US).format(new Date(np.msTime));
			list.add(np);
		}
		if (m_alarmManager == null)
			return list;
		ArrayList<Alarm> alarms = m_alarmManager.Alarms();
		for (int i = 0; i < alarms.size(); i++) {
			Alarm a = alarms.get(i);
			if (!a.Enabled || a.NextRunTime == null || a.NextRunTime == Alarm.never() || a.NextRunTime == Alarm.pending())
				continue;
			NextPlay np = new NextPlay();
			np.playlist = a.Playlist;
			np.msTime = a.NextRunTime.getTime();
			np.time = new SimpleDateFormat("yyyy.MM.dd-HH:mm", Locale.US).format(a.NextRunTime);
			np.AlarmIndex = i;
			list.add(np);
		}
		list.sort((x, y) -> Long.compare(x.msTime, y.msTime));
		return list;
	}

	/**
	 * Once a second: steps a running schedule item, stopping it when the alarm's Duration (s) is
	 * over, or starts the alarm whose minute has come.
	 */
	private void scheduleTick() {
		if (m_alarmManager == null || !m_enableScheduler)
			return;
		if (m_runningAlarm != null) {
			int step = m_alarmManager.run_schedule_step();
			if (++m_runningSeconds >= m_runningAlarm.Duration)
				step = AlarmManager.RT_SI_STOP;
			if (step == AlarmManager.RT_SI_PLAY) {
				playPlayList(m_alarmManager.get_next_play_playlist());
			} else if (step == AlarmManager.RT_SI_STOP) {
				stopScheduleItem();
				if (!m_defaultPlaylist.isEmpty())
					m_handler.postDelayed(() -> playPlayList(m_defaultPlaylist), m_defaultPlaylistWaitTime * 1000L);
			}
			return;
		}
		long now = System.currentTimeMillis();
		for (Alarm a : m_alarmManager.Alarms()) {
			if (a.NextRunTime == null || a.NextRunTime == Alarm.never() || a.NextRunTime == Alarm.pending() || now < a.NextRunTime.getTime())
				continue;
			long due = a.NextRunTime.getTime();
			a.recalculateNextRunTime();
			if (a.Enabled && due > m_lastScheduleMinute) {
				m_lastScheduleMinute = due;
				for (Play_Playlist_Item item : a.Play_playlist_items) {
					item.exist = PlaylistExists(item.Playlist);
					item.Real_Duration = item.Duration;
				}
				String playlist = m_alarmManager.start_schedule_item(a);
				if (!playlist.isEmpty()) {
					m_runningAlarm = a;
					m_runningSeconds = 0;
					a.ActiveUI = true; // ScheduleFragment shows it running, then lists it again by its next run
					a.runCount = 15;
					playPlayList(playlist);
				}
				if (NextRunFragment.instance() != null)
					NextRunFragment.instance().reLoadListView(m_runningAlarm != null);
				break;
			}
		}
	}

	private void stopScheduleItem() {
		if (m_runningAlarm == null || m_alarmManager == null)
			return;
		m_runningAlarm = null;
		m_alarmManager.stop_schedule_item();
		stopPlaying();
		if (NextRunFragment.instance() != null)
			NextRunFragment.instance().reLoadListView(false);
	}

	// ---------------------------------------------------------------- display schedule

	public String readDisplaySchedule() {
		File f = new File(m_display_schedule_file_path);
		return f.exists() ? SettingsMgmt.getInstance().readFile(f) : "";
	}

	public void parseDisplaySchedule() {
		m_displaySchedule = null;
		File f = new File(m_display_schedule_file_path);
		if (!f.exists())
			return;
		try (InputStream in = new FileInputStream(f)) {
			m_displaySchedule = new DisplayScheduleParser().parse(in);
		} catch (Exception e) {
			Log.e(LOG_TAG, "parseDisplaySchedule " + e);
		}
		displayScheduleTick();
	}

	public void cleanDisplaySchedule() {
		new File(m_display_schedule_file_path).delete();
		m_displaySchedule = null;
		if (m_displayOff)
			generateTurnOnHDMIMessage();
	}

	private void displayScheduleTick() {
		if (m_displaySchedule == null)
			return;
		Boolean on = displayOnAt(m_displaySchedule.dsa, Calendar.getInstance());
		if (on == null)
			return;
		if (on && m_displayOff)
			generateTurnOnHDMIMessage();
		else if (!on && !m_displayOff)
			generateTurnOffHDMIMessage();
	}

	private static int minutes(String time) {
		String[] p = time.trim().split(":");
		return Integer.parseInt(p[0]) * 60 + (p.length > 1 ? Integer.parseInt(p[1]) : 0);
	}

	/** On while now falls in one of today's StartTime-EndTime pairs, off outside them, null when today has none. */
	static Boolean displayOnAt(DisplayScheduleAlarm dsa, Calendar now) {
		if (dsa == null || dsa.more_time_list == null)
			return null;
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		Boolean on = null;
		for (MoreTime mt : dsa.more_time_list) {
			if (mt.weekday != now.get(Calendar.DAY_OF_WEEK))
				continue;
			for (int i = 0; i < Math.min(mt.StartTimeArray.length, mt.EndTimeArray.length); i++) {
				if (mt.StartTimeArray[i].trim().isEmpty())
					continue;
				if (minutes(mt.StartTimeArray[i]) <= minute && minute < minutes(mt.EndTimeArray[i]))
					return true;
				on = false;
			}
		}
		return on;
	}

	public void generateTurnOffHDMIMessage() {
		m_displayOff = true;
		SettingsMgmt.getInstance().bsp_sleep();
	}

	public void generateTurnOnHDMIMessage() {
		m_displayOff = false;
		SettingsMgmt.getInstance().bsp_wakeup();
	}

	public boolean isSleepModeEnabled() {
		return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0) < Integer.MAX_VALUE;
	}

	public void saveAutoRebootTime(String time) {
		m_prefs.edit().putString("auto_reboot_time", time).apply();
	}

	public String getAutoRebootTime() {
		return m_prefs.getString("auto_reboot_time", "");
	}

	// ---------------------------------------------------------------- display output

	public boolean getHDMIPlugin() {
		return SettingsMgmt.getInstance().bsp_isHDMIPlugged();
	}

	public boolean isSupportHDMIIn() {
		return MODEL_NAME.equals(MODEL_ND_K1000);
	}

	public String getCurrentResolution() {
		String mode = SettingsMgmt.getInstance().getCurrentMode();
		return mode != null ? mode : m_screenWidth + " x " + m_screenHeight;
	}

	public void rotateScreen(SettingsMgmt.DISPLAY_ORIENTATION orientation) {
		SettingsMgmt.getInstance().bsp_setDisplayOrientation(orientation);
	}

	// ---------------------------------------------------------------- broadcasts to the sibling apps

	private void broadcast(String action, Bundle extras) {
		Intent intent = new Intent(action);
		intent.putExtras(extras);
		sendBroadcast(intent);
	}

	public void broadcastAutoPlayToRVA(boolean showInfo, long idle, String playlist, boolean extStorage) {
		Bundle b = new Bundle();
		b.putBoolean("show_info", showInfo);
		b.putLong("idle_time", idle);
		b.putString("playlist", playlist);
		b.putBoolean("external_storage", extStorage);
		broadcast("com.obnebex.novods.AUTO_PLAY", b);
	}

	public void broadcastDownloadingToRVA(boolean downloading, String info) {
		Bundle b = new Bundle();
		b.putBoolean("downloading", downloading);
		b.putString("info", info);
		broadcast("com.obnebex.novods.DOWNLOADING", b);
	}

	public void broadcastHDMIINtoRVA(boolean on) {
		Bundle b = new Bundle();
		b.putBoolean("hdmi_in", on);
		broadcast("com.obnebex.novods.HDMI_IN", b);
	}

	public void broadcastStopToRVA() {
		m_rvaProjecting = false;
		broadcast("com.obnebex.novods.STOP", new Bundle());
	}

	public void broadcastResolutionToNtSetting(String resolution) {
		Bundle b = new Bundle();
		b.putString("resolution", resolution);
		broadcast("com.obnebex.novods.RESOLUTION", b);
	}

	public void broadcastScalingToNtSetting(int percent) {
		Bundle b = new Bundle();
		b.putInt("scaling", percent);
		broadcast("com.obnebex.novods.SCALING", b);
	}

	public boolean getRvaProjectStatus() {
		return m_rvaProjecting;
	}

	// ---------------------------------------------------------------- multiple devices sync

	public void broadcastTimezone(String tzId) {
		MultipleDevicesSync mds = MultipleDevicesSync.instance();
		if (mds.isMaster())
			m_broadcastIp.broadcastSync("master_id:" + getAndroidId() + ";group_name:" + mds.groupName() + ";cmd:set_timezone;timezone_id:" + tzId);
	}

	public void broadcastDateTime(boolean auto) {
		MultipleDevicesSync mds = MultipleDevicesSync.instance();
		if (mds.isMaster())
			m_broadcastIp.broadcastSync("master_id:" + getAndroidId() + ";group_name:" + mds.groupName() + ";cmd:set_date_time;isAutoNetworkTime:" + auto
					+ ";master_time:" + System.currentTimeMillis() + ";timezone_id:" + TimeZone.getDefault().getID());
	}

	public void stopBroadcast() {
		m_broadcastIp.stopBroadcast();
	}

	public void leaveGroup() {
		MultipleDevicesSync mds = MultipleDevicesSync.instance();
		mds.setGroupName("");
		mds.setMasterId("");
		mds.disableMaster();
		SettingsMgmt.getInstance().saveMultipleDevicesSyncSettings();
	}

	public int get_sync_count() {
		return m_syncCount;
	}

	public void saveMasterPlaylist(String s) {
		m_prefs.edit().putString("master_playlist", s).apply();
	}

	public void saveBroadcastDifferentPlaylistArg(String s) {
		m_prefs.edit().putString("broadcast_different_playlist_arg", s).apply();
	}

	public void saveIsSyncDifferentPlaylist(boolean b) {
		m_prefs.edit().putBoolean("is_sync_different_playlist", b).apply();
	}

	// ---------------------------------------------------------------- date and time

	public void setTimeZone(String tzId) {
		((android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE)).setTimeZone(tzId);
		TimeZone.setDefault(TimeZone.getTimeZone(tzId));
	}

	public void setDateTimeFromNetwork() {
		Settings.Global.putInt(getContentResolver(), Settings.Global.AUTO_TIME, 1);
	}

	public void setDateTimeByManual(long epochMs) {
		Settings.Global.putInt(getContentResolver(), Settings.Global.AUTO_TIME, 0);
		((android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE)).setTime(epochMs);
	}

	public boolean getIsAutoNetworkTime() {
		return Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
	}

	// ---------------------------------------------------------------- CAP and overlay messages

	/** CAP was enabled or disabled, or its settings changed: fetch the feed (and refresh it), or hide the CAP windows. */
	public void CAP_changed() {
		runOnUiThread(() -> {
			if (m_overlayService == null)
				return;
			CAP cap = CAP.getInstance();
			if (cap.isEnabled()) {
				m_overlayService.setIsDisplayTimeUp(false);
				m_overlayService.setExpirasVisibility(cap.show_expiration_time());
				m_overlayService.setSenderVisibility(cap.show_sender());
				m_overlayService.setLinkVisibility(cap.show_webLink_qrCode());
				m_overlayService.setSentVisibility(cap.show_sent());
				m_overlayService.showLoadingCap();
				new Thread(() -> cap.check(false)).start();
				m_overlayService.updateCapByFrequency();
			} else {
				m_overlayService.hideCapWindow();
				m_overlayService.hideLoadingCap();
			}
		});
	}

	public void CAP_hide_Window() {
		runOnUiThread(() -> {
			if (m_overlayService != null)
				m_overlayService.hideCapWindow();
		});
	}

	public void download_CAP_setting_file(String serialNumber) {
		DS_Client.getInstance().sendCloudActivity("cap_setting:" + serialNumber);
	}

	/** Called from CAP's fetching thread: the CAP window is shown on the UI thread. */
	public void updateCap(ArrayList<CapObject> list, boolean resetIndex) {
		runOnUiThread(() -> {
			if (m_overlayService != null)
				m_overlayService.updateCap(list, resetIndex);
		});
	}

	public void hideLoadingCap() {
		runOnUiThread(() -> {
			if (m_overlayService != null)
				m_overlayService.hideLoadingCap();
		});
	}

	public boolean getCapStatus() {
		return m_overlayService != null && m_overlayService.getCapStatus();
	}

	public boolean getCapVisibility() {
		return m_overlayService != null && m_overlayService.getCapVisibility();
	}

	/** 0 after [SET_CAP]true has set the preference: CAP starts as at boot; 1 after false. */
	public void setCapVisible(int v) {
		if (v == 0) {
			CAP.getInstance().start();
		} else {
			CAP.getInstance().set_isEnabled(false);
			CAP_changed();
		}
	}

	public boolean isOverlayShow() {
		return m_overlayService != null && m_overlayService.isWindowVisible();
	}

	public void set_to_OVERLAY_MESSAGE_ACTIVITY(boolean b) {
		m_overlayMessageActivity = b;
	}

	// ---------------------------------------------------------------- volume

	private AudioManager audio() {
		return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Sound off while an overlay or the CAP window shows. Not counted: the CAP window mutes on every
	 * update and unmutes once when it hides, and hideOverlay unmutes twice.
	 */
	public void mute() {
		if (m_volumeBeforeMute < 0) {
			m_volumeBeforeMute = audio().getStreamVolume(AudioManager.STREAM_MUSIC);
			audio().setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
	}

	public void unmute() {
		if (m_volumeBeforeMute >= 0) {
			audio().setStreamVolume(AudioManager.STREAM_MUSIC, m_volumeBeforeMute, 0);
			m_volumeBeforeMute = -1;
		}
	}

	public void setVolume(int v) {
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
	}

	public String getVolumeStatus() {
		return "Volume|Max:" + audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "|Current:" + audio().getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	// ---------------------------------------------------------------- logs

	private File logFolder(boolean system) {
		return new File(Environment.getExternalStorageDirectory(), system ? "Log" : "NovoDS_Log");
	}

	/** Appends one line to today's log file, NovoDS_Log/MM_dd_yyyy_NovoDS.log. Called from any thread. */
	public synchronized void saveLog(String type, String arg2, String playlist, String message, String result) {
		File folder = logFolder(false);
		folder.mkdirs();
		Date now = new Date();
		File f = new File(folder, new SimpleDateFormat("MM_dd_yyyy", Locale.US).format(now) + "_NovoDS.log");
		try (FileWriter w = new FileWriter(f, true)) {
			w.write(new SimpleDateFormat("HH:mm:ss", Locale.US).format(now) + "," + type + "," + arg2 + "," + playlist + "," + message + "," + result + "\n");
		} catch (IOException e) {
			Log.e(LOG_TAG, "saveLog " + e);
		}
	}

	public String getLogList(boolean system) {
		StringBuilder sb = new StringBuilder();
		File[] files = logFolder(system).listFiles();
		if (files != null)
			for (File f : files)
				sb.append(sb.length() > 0 ? "#" : "").append(f.getName());
		return sb.toString();
	}

	public void uploadLog(String fileName, boolean system) {
		File f = new File(logFolder(system), fileName);
		if (!f.exists())
			return;
		try {
			JSONObject json = new JSONObject();
			json.put("filename", fileName);
			json.put("filesize", f.length());
			json.put("type", system ? 1 : 2);
			DS_Client.getInstance().startUploadLogsList(new JSONArray(), new JSONArray().put(json));
		} catch (Exception e) {
			Log.e(LOG_TAG, "uploadLog " + e);
		}
	}

	// ---------------------------------------------------------------- cloud and screenshots

	private boolean isCloudServiceOn() {
		JSONObject json = SettingsMgmt.getInstance().parseCloudConfig();
		if (json != null)
			return json.optInt("Cloud-cloud_service", 0) == 1;
		return Settings.Secure.getInt(getContentResolver(), "Cloud-cloud_service", 0) == 1;
	}

	/** A cloud setting: from cloud_config.txt on the mobile build (where the token is "token"), else Settings.Secure "Cloud-" + key. */
	private String cloudValue(String key) {
		JSONObject json = SettingsMgmt.getInstance().parseCloudConfig();
		if (json != null)
			return json.optString(key.equals("device_token") ? "token" : key);
		String v = Settings.Secure.getString(getContentResolver(), "Cloud-" + key);
		return v == null ? "" : v;
	}

	private void startCloud(boolean restart) {
		m_cloudservice_state = true;
		DS_Client client = DS_Client.getInstance();
		client.setDeviceData(cloudValue("device_id"), getDeviceName(), cloudValue("device_token"));
		client.isNewSettingServer(cloudValue("server_address"), cloudValue("client_id"));
		client.start(restart);
		showCloudStatus(true);
	}

	/** On, the status line shows what DS_Client last reported; off, that the service is off. */
	public void showCloudStatus(boolean on) {
		if (on)
			m_txtCloudStatus.setVisibility(View.VISIBLE);
		else
			showStatusText(getString(R.string.home_cloud_off), true);
	}

	public boolean isEnableCloud() {
		boolean on = isCloudServiceOn();
		showCloudStatus(on);
		return on;
	}

	public void requestToCleanDevice() {
		String address = SettingsMgmt.getInstance().getResetDeviceIDAddress();
		if (address == null || address.isEmpty())
			return;
		String deviceId = cloudValue("device_id");
		new Thread(() -> {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(address + "/api/device/clean?device_id=" + Uri.encode(deviceId)).openConnection();
				Log.i(LOG_TAG, "requestToCleanDevice " + con.getResponseCode());
				con.disconnect();
				SettingsMgmt.getInstance().updateResetDeviceAddress("");
			} catch (IOException e) {
				Log.e(LOG_TAG, "requestToCleanDevice " + e);
			}
		}).start();
	}

	public void factoryResetDevice() {
		SettingsMgmt.getInstance().cleanDeviceID();
		SettingsMgmt.getInstance().settings_pin_delete();
		for (String name : new String[] {"playlist_settings_xml", "multiple_devices_sync_settings_xml"})
			m_prefs.edit().remove(name).apply();
		deleteRecursive(new File(DataCachePath));
		SettingsMgmt.getInstance().bsp_reboot();
	}

	public void cloudSendUpgrade() {
		saveLog("LOG_OPERATION", "", "", "Cloud upgrade", "OK");
		clickUpgrade();
	}

	public void sendToWebServer(int type) {
		if (type == 5)
			m_handler.post(() -> DS_Client.getInstance().postScreenshot(getSnapshotForRestful()));
	}

	public void stopScreenshotThread() {
		if (m_screenShotThread != null) {
			m_screenShotThread.stopRun();
			m_screenShotThread.stopThread();
		}
	}

	public int getScreenshotDuration() {
		return m_prefs.getInt("screenshot_duration", 1);
	}

	/** The top screen (the playlist while one plays) drawn into a bitmap. */
	public Bitmap getSnapshotForRestful() {
		Activity top = Playing && PageActivity.instance() != null ? PageActivity.instance() : this;
		View root = top.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : Math.max(m_screenWidth, 1);
		int h = root.getHeight() > 0 ? root.getHeight() : Math.max(m_screenHeight, 1);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		return bmp;
	}

	// ---------------------------------------------------------------- RESTful switch

	public boolean getIsRestfulEnabled() {
		return m_prefs.getBoolean("restful_enabled", true);
	}

	public void setIsRestfulEnabled(boolean b) {
		m_prefs.edit().putBoolean("restful_enabled", b).apply();
	}

	// ---------------------------------------------------------------- serial port

	public void setBoudRate(int rate) {
		m_baudRate = rate;
	}

	public SerialPort serialPort(int baud, int dataBits, int stopBits, String parity, String flowCtrl, String channel) {
		closeSerialPort();
		String dev = "usb".equals(channel) ? "/dev/ttyUSB0" : MODEL_NAME.equals(MODEL_ND_K1000) ? "/dev/ttyXRM1"
				: Build.MODEL.equals(MODEL_X900) ? "/dev/ttyS4" : "/dev/ttyS2";
		dev = m_prefs.getString("serial_device", dev);
		try {
			m_serialPort = new SerialPort(new File(dev), baud > 0 ? baud : m_baudRate, 0, dataBits, stopBits, parity, flowCtrl);
		} catch (Exception e) {
			Log.e(LOG_TAG, "serialPort " + e);
			m_serialPort = null;
		}
		return m_serialPort;
	}

	public boolean writeSerialPort(String s) {
		return writeSerialPort(s.getBytes());
	}

	public boolean writeSerialPort(byte[] b) {
		if (m_serialPort == null)
			return false;
		try {
			m_serialPort.getOutputStream().write(b);
			m_serialPort.getOutputStream().flush();
			return true;
		} catch (IOException e) {
			Log.e(LOG_TAG, "writeSerialPort " + e);
			return false;
		}
	}

	public boolean closeSerialPort() {
		if (m_serialPort == null)
			return false;
		m_serialPort.close();
		m_serialPort = null;
		return true;
	}

	// ---------------------------------------------------------------- counting camera

	/**
	 * Opens the camera's count WebSocket at the address its section names (ws for http, wss for
	 * https), starting from the in/out counts already read from the camera.
	 */
	public void testWebSocket(String account, String password, String host, int in, int out, String ruleName, CameraSetting setting) {
		String url = setting.url.replaceFirst("^http", "ws").replaceAll("/+$", "") + "/";
		setting.cameraClient2 = new CameraClient2(url, host, in, out, ruleName);
		setting.cameraClient2.connect(url, account, password);
	}

	public void testWebSocketDisconnect(CameraClient2 client) {
		if (client != null)
			client.close();
	}

	/** The camera's count report has the shape of its WebSocket messages: it counts before the live counts follow. */
	public void parseCameraRestfulJson(String url, String account, String password, String json, String ruleName, CameraSetting setting) {
		testWebSocket(account, password, Uri.parse(url).getHost(), 0, 0, ruleName, setting);
		setting.cameraClient2.parseJson(json);
	}

	/** A reconnect attempt of a camera whose WebSocket failed: a new connection replaces the old. */
	public void reconnectCountingCamera(String host) {
		ArrayList<CameraSetting> settings = CountingCamera.instance().cameraSettingArrayList;
		synchronized (settings) {
			for (CameraSetting setting : settings) {
				if (setting.cameraClient2 == null || !host.equals(Uri.parse(setting.url).getHost()))
					continue;
				CameraClient2 old = setting.cameraClient2;
				old.notifyReconnectSuccess();
				old.close();
				testWebSocket(setting.account, setting.password, host, 0, 0, setting.ruleName, setting);
			}
		}
	}

	// ---------------------------------------------------------------- remote media and Facebook

	public void startRemoteMedia() {
		if (Playing)
			playPlayList(getCurrentPlayList());
	}

	public boolean getFbLogin() {
		return m_prefs.getBoolean("fb_login", false);
	}

	public void setFbLogin(boolean b) {
		m_prefs.edit().putBoolean("fb_login", b).apply();
	}

	// ---------------------------------------------------------------- setup wizard and firmware

	public void setIsOpenSetupWizard(boolean b) {
		m_isOpenSetupWizard = b;
	}

	public void setOpenWizardFragmentIndex(int i) {
		m_openWizardFragmentIndex = i;
	}

	public void setOpenWizardOnBoot(boolean b) {
		m_openWizardOnBoot = b;
		m_prefs.edit().putBoolean("open_wizard_on_boot", b).apply();
	}

	public void checkServerVersion() {
		new Thread(() -> {
			String version = null;
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(m_prefs.getString("update_server", "https://update.signage.example") + "/version").openConnection();
				con.setConnectTimeout(5000);
				try (InputStream in = con.getInputStream()) {
					version = new String(in.readAllBytes()).trim();
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "checkServerVersion " + e);
			}
			final String v = version;
			m_handler.post(() -> {
				SetupWizardActivity wizard = SetupWizardActivity.instance();
				if (wizard == null)
					return;
				if (v == null)
					wizard.showCheckVersionFail();
				else if (compareVersions(v, softwareVersion()) > 0)
					wizard.showNewVersion(v);
				else
					wizard.showNoUpdateFound();
			});
		}).start();
	}

	/** Compares dotted versions part by part, numeric parts as numbers: 1.10 is newer than 1.9. */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			int d = p.matches("\\d+") && q.matches("\\d+") ? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareTo(q);
			if (d != 0)
				return d;
		}
		return 0;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mInBackground = true;
		if (m_gotoAnotherApp && m_overlayService != null)
			m_overlayService.showBackOfDS(this); // the floating button that brings this task back
	}

	@Override
	protected void onResume() {
		super.onResume();
		mInBackground = false;
		m_gotoAnotherApp = false;
		if (m_overlayService != null) {
			m_overlayService.hideBackOfDS();
			m_overlayService.hideSimulatorDialog(); // playback has stopped: the demo notice goes with it
		}
		if (m_txtDeviceName != null)
			showHome();
	}
}
