package com.obnebex.novods;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.obnebex.novoUtils.ISO8601Utils;
import com.obnebex.novods.cap.toolkit.Area;
import com.obnebex.novods.cap.toolkit.CapObject;
import com.obnebex.novods.cap.toolkit.ObservableWebView;
import com.obnebex.qrcodegen.QRCodeEncoder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import teaonly.rk.droidipcam.ICameraCrashService;

public class OverlayService extends Service {
	private final static String LOG_TAG = "OverlayService";
	private View m_overlay_view = null;
	private WebView m_webView = null;
	private ImageView m_dsImageView = null;
	/**
	 * Layout of the full-screen content overlay; it dims what lies behind by half, and setupWindow
	 * later replaces its full-screen size with explicit pixels.
	 */
	private WindowManager.LayoutParams params = null;// 声明一个变量来接收LayoutParams类的值
	/**
	 * Starts at 300x100 dp in onCreate, but showSimulatorDialog replaces it with a new object
	 * sized from the screen width each time the dialog is shown.
	 */
	private WindowManager.LayoutParams simulator_params = null;// 声明一个变量来接收LayoutParams类的值
	private WindowManager.LayoutParams m_cap_params = null;
	private WindowManager.LayoutParams m_loading_cap_params = null;
	private WindowManager.LayoutParams m_back_of_ds_params = null;
	private WindowManager.LayoutParams m_session_info_params = null;
	// declaring required variables
	private WindowManager m_wm = null;// 声明一个变量来接收WindowManager类的值
	private View m_simulator_view = null;
	private View m_cap_view = null;
	private View m_loading_cap_view = null;
	private View m_back_of_ds_view = null;
	private View m_session_info_view = null;

	private LinearLayout m_cap_title_layout = null;
	private ImageView m_cap_icon = null;
	private LinearLayout m_cap_content_layout = null;
	private LinearLayout m_cap_bottom_layout = null;
	private TextView m_cap_event = null;
	private ImageView m_cap_severity_icon = null;
	private TextView m_cap_expire_date_title = null;
	private TextView m_cap_expire_date = null;
	private ObservableWebView m_cap_content = null;
	
	private ImageView m_cap_qr_icon = null;
	private TextView m_cap_sender = null;
	private TextView m_cap_sent = null;
	private TextView m_cap_web = null;
	
	private ScrollView m_cap_web_scrollview = null;
	
	private TextView mTextTitle;
	private TextView m_demo_only_text;
	private TextView m_ok_simulator_btn;
	private TextView m_get_license_btn;

	private Handler m_cap_handler = null;
	private Handler m_cap_hide_handler = null;
	private Handler m_content_handler = null;
	private Handler m_cap_url_handler = null;
	private Handler m_cap_update_handler = null;
	
	private String m_desccription = "";
	private String m_instruction = "";

	/**
	 * Replaced whole by updateCap; m_event_index is the entry m_cap_runnable shows next, wrapped
	 * back to 0 once it runs past the end.
	 */
	private ArrayList<CapObject>	m_cap_list;
	private int						m_event_index = 0;
	
	
	private Thread m_thread = null;
	/**
	 * Seconds left on the overlay countdown, guarded by this service's monitor; the thread fires
	 * only when it is exactly 0, so -1 (the idle value) never triggers it.
	 */
	private int m_count = -1;
	private boolean mIsShowHDMIIn = false;
	private boolean mIsHDMIINAudioSource = false;
	private MyAbsoluteLayout.LayoutParams mHdmiinLayoutParam;


	private ImageView m_back_icon;
	private ImageView m_img_qrcode;
	private LinearLayout m_layout_device;
	private LinearLayout m_layout_lan;
	private LinearLayout m_layout_wifi;
	private LinearLayout m_layout_pin;
	private TextView m_text_dev_name;
	private TextView m_text_lan;
	private TextView m_text_wifi;
	private TextView m_text_ssid;
	private TextView m_text_pin;
	
	/**
	 * Display preferences kept so a later parseSessionInfoUrl or showSessionInfo honours them; all
	 * start true.
	 */
	private boolean m_pin_show = true;
	private boolean m_device_name_show = true;
	private boolean m_qr_code_show = true;
	private boolean m_ethernet_ip_show = true;
	private boolean m_wifi_ip_show = true;


	private HdmiinBrocastReceiver mHdmiinReceiver;
	private SurfaceView mSurfaceView;
	private View m_hdmiin_view;
	private WindowManager.LayoutParams m_hdmiin_view_params;
	/**
	 * Set and cleared by the ServiceConnection callbacks in createHDMIService; the receiver checks
	 * it for null before use.
	 */
	private ICameraCrashService mService = null;
	
	/**
	 * Shared by the capture and playback sides of recordSound so samples are written out at the
	 * rate they are read.
	 */
	static final int SAMPLE_RATE_HZ = 44100; 
	private int m_out_buf_size;
	private AudioTrack m_out_trk;
	/**
	 * Loop condition of the recordSound thread; EnableHDMIInAudio(false) clears it so the loop
	 * ends after its current read returns.
	 */
	private boolean isRecording = true;
	private Thread record;
	/**
	 * Task brought to the front when the floating back button is tapped; set from outside through
	 * setTaskId.
	 */
	private int mTaskId;
	private AudioManager mAudioManager;
	/**
	 * When true, m_cap_runnable still fills in the alert panel but does not show it; hideCapWindow
	 * sets it and setIsDisplayTimeUp sets it from outside.
	 */
	private boolean m_is_display_time_up;
	/**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Hands callers the enclosing service itself, so they call its public methods directly
		 * instead of through IPC.
		 */
		public OverlayService getService() {
			// Return this instance of LocalService so clients can call public
			// methods
			return OverlayService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same LocalBinder, and so the same service instance.
		return mBinder;
	}

	// This is the object that clients will receive when they connect to our
	// service
	// It will be passed to clients on service connections
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Only hides the card; its window stays attached so showSessionInfo can bring it back.
	 */
	public void hideSessionInfo() {
		Log.i(LOG_TAG, "hideSessionInfo");
		m_session_info_view.setVisibility(View.GONE);
		
	}

	/**
	 * Stores the flag for later parses, but parseSessionInfoUrl clears this text and replaces it
	 * with the PIN value from the URL when one is present.
	 */
	public void setPin(String pin, boolean pin_show) {
		m_text_pin.setText(pin);
		m_pin_show = pin_show;
		setPinLayoutVisibility(m_pin_show);
	}


	public void showSessionInfo(String content, Activity activity) {
		Log.i(LOG_TAG, "showSessionInfo text:" + content);
		
			if(MainActivity.MODEL_NAME.equals(MainActivity.MODEL_ND_K1000)){

				if(content.contains("0.0.0.0")){
					Bitmap icon =BitmapFactory.decodeResource(getResources(), R.drawable.icon_warning);  
					m_img_qrcode.setImageBitmap(icon);
					Log.i(LOG_TAG, "showSessionInfo bitmap warning");
				}
				else{
					QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(content, null, "TEXT_TYPE",
							BarcodeFormat.QR_CODE.toString(), 150, true);
					try {
						Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
						m_img_qrcode.setImageBitmap(bitmap);
						Log.i(LOG_TAG, "showSessionInfo bitmap:" + bitmap);
					} catch (WriterException e) {
						e.printStackTrace();
					}
				}
				
				
				// Runs after the QR image is set so the rows and the QR/background choice reflect
				// this same content string.
				parseSessionInfoUrl(content);
				
				DisplayMetrics dm = new DisplayMetrics();
		        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				int screenH = dm.heightPixels;
				int screenW = dm.widthPixels;
				
				// Recomputed on every call, so any position the user dragged the card to is reset
				// here.
				m_session_info_params.x = (screenW/2);
				m_session_info_params.y = screenH/2;
	
				m_wm.updateViewLayout(m_session_info_view, m_session_info_params);
	
				m_session_info_view.setVisibility(View.VISIBLE);
				
				Log.i(LOG_TAG, "showSessionInfo m_pin_show:" + m_pin_show);
				Log.i(LOG_TAG, "showSessionInfo m_device_name_show:" + m_device_name_show);
				Log.i(LOG_TAG, "showSessionInfo m_qr_code_show:" + m_qr_code_show);
				
				// Every section is switched off, so showing the card would leave only an empty
				// background.
				if(m_ethernet_ip_show == false && m_wifi_ip_show == false && m_pin_show == false && m_device_name_show == false && m_qr_code_show == false){
					m_session_info_view.setVisibility(View.GONE);
				}
			}
		
	}
	

	private void parseSessionInfoUrl(String content){
		Log.i(LOG_TAG, "parseSessionInfoUrl text:" + content);
		// Applied before the early returns so the QR preference takes effect even when the content
		// has no usable query.
		setQrCodeVisibility(m_qr_code_show);
		
		if(content == null || content.length() <= 0 || !content.contains("?")){
			return;
		}
		
		String paramString = content.substring(content.indexOf("?")+1);
		Log.i(LOG_TAG, "parseSessionInfoUrl paramString:" + paramString);
		// Expected format: LAN_IP=...&WiFi_IP=...&SSID=...&PIN=...&ROOM_NAME=...
		if(paramString == null || paramString.length() <= 0 || !paramString.contains("&")){
			return;
		}
		String[] params = paramString.split("&");
		if(params == null || params.length <= 0){
			return;
		}
		
		// Every row is hidden and every text emptied first, so values from a previous call never
		// remain for keys that are absent now.
		m_layout_device.setVisibility(View.GONE);
		m_layout_lan.setVisibility(View.GONE);
		m_layout_wifi.setVisibility(View.GONE);
		m_layout_pin.setVisibility(View.GONE);
		
		m_text_dev_name.setText("");
		m_text_lan.setText("");
		m_text_wifi.setText("");
		m_text_ssid.setText("");
		m_text_pin.setText("");
		for(String temp:params){
			if(!temp.contains("=")){
				continue;
			}
			
			String[] keyValue = temp.split("=");
			// String.split drops trailing empty strings, so an empty value such as "PIN=" gives
			// one part and is skipped; a value that itself contains '=' gives more than two parts
			// and is skipped too.
			if(keyValue == null || keyValue.length != 2){
				continue;
			}
			
			String key = keyValue[0];
			String value = keyValue[1];
			Log.i(LOG_TAG, "parseSessionInfoUrl key:" + key + " value:" + value);
			
			if(key.equals("LAN_IP")){
				if(m_ethernet_ip_show){
					if(!value.equals("0.0.0.0")){
						m_layout_lan.setVisibility(View.VISIBLE);
					}
				}
				m_text_lan.setText(value);
			}
			else if(key.equals("WiFi_IP")){
				if(m_wifi_ip_show){
					m_layout_wifi.setVisibility(View.VISIBLE);
				}
				m_text_wifi.setText(value);
			}
			else if(key.equals("SSID")){
				// The SSID sits inside another row and has no visibility switch of its own.
				m_text_ssid.setText(value);
			}
			else if(key.equals("PIN")){
				// The PIN and room-name rows follow the stored preferences only when their keys
				// appear; otherwise they stay hidden from the reset above.
				setPinLayoutVisibility(m_pin_show);
				m_text_pin.setText(value);
			}
			else if(key.equals("ROOM_NAME")){
				setDeviceNameVisibility(m_device_name_show);
				m_text_dev_name.setText(value);
			}
		}
	}
	
	
	
	/**
	 * Unlike the other setters, this one does not store the flag; setPin stores it.
	 */
	private void setPinLayoutVisibility(boolean isShow){
		if(isShow){
			m_layout_pin.setVisibility(View.VISIBLE);
		}else{
			m_layout_pin.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stores the flag so the next parse of a ROOM_NAME key honours it.
	 */
	public void setDeviceNameVisibility(boolean is_show) {
		m_device_name_show = is_show;
		if(is_show){
			m_layout_device.setVisibility(View.VISIBLE);
		}else{
			m_layout_device.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Besides toggling the QR image, this swaps the card background between a full drawable and a
	 * half drawable, so the card's backdrop matches the content it holds.
	 */
	public void setQrCodeVisibility(boolean is_show) {
		m_qr_code_show = is_show;
		if(is_show){
			m_img_qrcode.setVisibility(View.VISIBLE);
			m_session_info_view.setBackgroundResource(R.drawable.session_info);
		}else{
			m_img_qrcode.setVisibility(View.GONE);
			m_session_info_view.setBackgroundResource(R.drawable.session_info_half);
		}
	}
	
	/**
	 * is_show is a master switch that hides both address rows. When it is on, a row is shown only
	 * if its own flag is set and a previous parse left non-empty text; when the flag is set but
	 * the text is empty, the row keeps whatever state it had.
	 */
	public void setIpVisibility(boolean is_show, boolean ethernet_ip_show, boolean wifi_ip_show) {
		m_ethernet_ip_show = ethernet_ip_show;
		m_wifi_ip_show = wifi_ip_show;
		if(is_show){
			if(wifi_ip_show){
				if(m_text_wifi.getText().toString().length() > 0 ){
					m_layout_wifi.setVisibility(View.VISIBLE);
				}
			}else{
				m_layout_wifi.setVisibility(View.GONE);
			}
			
			if(ethernet_ip_show){
				if(m_text_lan.getText().toString().length() > 0){
					m_layout_lan.setVisibility(View.VISIBLE);
				}
			}else{
				m_layout_lan.setVisibility(View.GONE);
			}
		}else{

			
			m_layout_wifi.setVisibility(View.GONE);
			m_layout_lan.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Cleared from outside to let m_cap_runnable show the panel again after hideCapWindow set it.
	 */
	public void setIsDisplayTimeUp(boolean is_display_time_up) {
		m_is_display_time_up = is_display_time_up;
	}
	
	/**
	 * Places the back button half a screen left of and half a screen below its default position:
	 * on a 1920x1080 display x=-960 and y=540. This overwrites any position left by dragging,
	 * because the drag listener writes to the same params object.
	 */
	public void showBackOfDS(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenH = dm.heightPixels;
		int screenW = dm.widthPixels;
		
		m_back_of_ds_params.x = (screenW/2) * -1;
		m_back_of_ds_params.y = screenH/2;

		m_wm.updateViewLayout(m_back_of_ds_view, m_back_of_ds_params);

		m_back_of_ds_view.setVisibility(View.VISIBLE);
		
	}


	public void hideBackOfDS() {
		m_back_of_ds_view.setVisibility(View.GONE);
	}


	public void setTaskId(int nTaskId) {
		mTaskId = nTaskId;
	}

	/**
	 * Interrupting the countdown thread makes its sleep throw, which ends its loop. Pending
	 * runnables on all five handlers are dropped so none touch views after they are removed. The
	 * HDMI view is removed only while shown, because it is attached only by showHDMIIn.
	 */
	@Override
	public void onDestroy() {
		m_thread.interrupt();
		m_cap_handler.removeCallbacksAndMessages(null);
		m_cap_hide_handler.removeCallbacksAndMessages(null);
		m_content_handler.removeCallbacksAndMessages(null);
		m_cap_url_handler.removeCallbacksAndMessages(null);
		m_cap_update_handler.removeCallbacksAndMessages(null);
		m_wm.removeView(m_cap_view);
		m_wm.removeView(m_loading_cap_view);
		m_wm.removeView(m_overlay_view);
		m_wm.removeView(m_simulator_view);
		m_wm.removeView(m_back_of_ds_view);
		m_wm.removeView(m_session_info_view);
		if (mIsShowHDMIIn) {
			mIsShowHDMIIn = false;
			m_wm.removeViewImmediate(m_hdmiin_view);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		m_cap_handler = new Handler();
		m_cap_hide_handler = new Handler();
		m_content_handler = new Handler();
		m_cap_url_handler = new Handler();
		m_cap_update_handler = new Handler();
		
		// Overlays need TYPE_APPLICATION_OVERLAY on Android 8.0 (API 26) and later, where
		// TYPE_SYSTEM_ALERT is deprecated for apps; older releases still use the alert type.
		int LAYOUT_FLAG;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		
		// Not focusable, so key input stays with the app underneath; not touch-modal, so touches
		// outside the window pass through; FLAG_DIM_BEHIND together with dimAmount shades the
		// screen behind.
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

		params.dimAmount = (float) 0.5;

		// Initial simulator size in density pixels; on a density-2.0 screen this is 600x200 pixels
		// until showSimulatorDialog resizes it.
		simulator_params = new WindowManager.LayoutParams(dpToPixel(300),
													dpToPixel(100),
													LAYOUT_FLAG,
													WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
													WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
													WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
													PixelFormat.TRANSLUCENT);
		
		m_cap_params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
		
		m_loading_cap_params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
		
		m_wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		m_desccription = getResources().getString(R.string.description);
		m_instruction = getResources().getString(R.string.instruction);
		

		// Each window is inflated, its child views are looked up, and it is hidden and added at
		// once, so the show methods later only flip visibility.
		m_cap_view = vi.inflate(R.layout.cap, null);
		
		m_cap_title_layout = (LinearLayout) m_cap_view.findViewById(R.id.cap_title_layout);
		m_cap_icon = (ImageView) m_cap_view.findViewById(R.id.cap_icon);
		m_cap_content_layout = (LinearLayout) m_cap_view.findViewById(R.id.cap_content_layout);
		m_cap_bottom_layout = (LinearLayout) m_cap_view.findViewById(R.id.cap_bottom_layout);
		m_cap_event = (TextView) m_cap_view.findViewById(R.id.cap_event);
		m_cap_severity_icon = (ImageView) m_cap_view.findViewById(R.id.cap_severity_icon);
		m_cap_expire_date_title = (TextView) m_cap_view.findViewById(R.id.cap_expire_date_title);
		m_cap_expire_date = (TextView) m_cap_view.findViewById(R.id.cap_expire_date);
		m_cap_content = (ObservableWebView) m_cap_view.findViewById(R.id.cap_content);
		
		m_cap_qr_icon = (ImageView) m_cap_view.findViewById(R.id.cap_qr_icon);
		m_cap_sender = (TextView) m_cap_view.findViewById(R.id.cap_sender);
		m_cap_sent = (TextView) m_cap_view.findViewById(R.id.cap_sent);
		m_cap_web = (TextView) m_cap_view.findViewById(R.id.cap_web);
		
		m_cap_web_scrollview = (ScrollView) m_cap_view.findViewById(R.id.cap_web_scrollview);
		
    	// Adds the underline flag to the existing paint flags so the web address looks like a
    	// link.
    	m_cap_web.setPaintFlags(m_cap_web.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		m_cap_view.setVisibility(View.GONE);
		m_wm.addView(m_cap_view, m_cap_params);
		
		
		m_loading_cap_view = vi.inflate(R.layout.loading_cap, null);
		m_loading_cap_view.setVisibility(View.GONE);
		m_wm.addView(m_loading_cap_view, m_loading_cap_params);
		
		// Must follow addView, because WindowManager.updateViewLayout throws for a view that is
		// not attached.
		setupLoadingCapWindow();

		m_overlay_view = vi.inflate(R.layout.overlayservice, null);
		m_webView = (WebView) m_overlay_view.findViewById(R.id.webview);
		m_dsImageView = (ImageView) m_overlay_view.findViewById(R.id.dsImageView);

		// Returning true claims every touch that reaches the overlay root, so the gesture stays in
		// this window instead of being ignored.
		m_overlay_view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		m_overlay_view.setVisibility(View.GONE);
		m_wm.addView(m_overlay_view, params);
		
		m_simulator_view = vi.inflate(R.layout.simulator_dialog, null);
		m_simulator_view.setVisibility(View.GONE);
		mTextTitle = (TextView) m_simulator_view.findViewById(R.id.text_title);
		m_demo_only_text = (TextView) m_simulator_view.findViewById(R.id.demo_only_text);
		m_ok_simulator_btn = (TextView) m_simulator_view.findViewById(R.id.ok_simulator_btn);
		m_get_license_btn = (TextView) m_simulator_view.findViewById(R.id.get_license_btn);
		// Closing the dialog also asks PageActivity to change its system bar, but only while
		// MainActivity is playing and the page has no YouTube content.
		m_ok_simulator_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				m_simulator_view.setVisibility(View.GONE);
				
				if(MainActivity.instance().Playing == true && !PageActivity.instance().getHasYoutube())
					PageActivity.instance().controlSystemBar(false);
				
			}
		});
		
		// Runs the OK button's logic first, so the dialog is hidden and the system bar is handled
		// before playback is stopped.
		m_get_license_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				m_ok_simulator_btn.performClick();
				PageActivity.instance().handleStopAction(true, "", false, true);
				
			}
		});
		
		m_wm.addView(m_simulator_view, simulator_params);
		
		m_back_of_ds_view = vi.inflate(R.layout.back_of_ds, null);
		m_back_icon = (ImageView) m_back_of_ds_view.findViewById(R.id.back_icon);
		m_back_of_ds_view.setVisibility(View.GONE);
		
		m_back_of_ds_params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				LAYOUT_FLAG, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT);

		m_wm.addView(m_back_of_ds_view, m_back_of_ds_params);

		// Drag rule: on press, the window position and the raw finger position are saved; on move,
		// the window goes to the saved position plus the finger's travel. For example, a window at
		// (-960, 540) pressed at (500, 300) and moved to (530, 320) goes to (-930, 560). A release
		// within 10 pixels of the press on both axes counts as a tap.
		m_back_of_ds_view.setOnTouchListener(new View.OnTouchListener() {
			// This is the same object as m_back_of_ds_params, so drags and showBackOfDS write to
			// one shared position.
			WindowManager.LayoutParams updatedParameters = m_back_of_ds_params;
			double x;
			double y;
			double pressedX;
			double pressedY;

			double upX;
			double upY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.i(LOG_TAG, "m_back_of_ds_view ACTION_DOWN");
					x = updatedParameters.x;
					y = updatedParameters.y;

					pressedX = event.getRawX();
					pressedY = event.getRawY();
					
					m_back_icon.setImageResource(R.drawable.btn_back_selected);

					break;
				case MotionEvent.ACTION_MOVE:
					Log.i(LOG_TAG, "m_back_of_ds_view ACTION_MOVE");
					updatedParameters.x = (int) (x + (event.getRawX() - pressedX));
					updatedParameters.y = (int) (y + (event.getRawY() - pressedY));
					Log.i(LOG_TAG, "updatedParameters.x:" + updatedParameters.x);
					m_wm.updateViewLayout(m_back_of_ds_view, updatedParameters);
					break;
				case MotionEvent.ACTION_UP:
					Log.i(LOG_TAG, "m_back_of_ds_view ACTION_UP");
					upX = event.getRawX();
					upY = event.getRawY();
					m_back_icon.setImageResource(R.drawable.btn_back);

					// treat as a click only when the finger barely moved
					if(!(Math.abs(upX - pressedX) > 10) &&
							!(Math.abs(upY - pressedY) > 10)){
						m_back_of_ds_view.setVisibility(View.GONE);
						
						ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
				        // Brings back the task whose id was given to setTaskId, with no extra
				        // flags.
				        am.moveTaskToFront(mTaskId, 0);
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
		

		m_session_info_view = vi.inflate(R.layout.session_info, null);
		m_session_info_view.setVisibility(View.GONE);
		
		m_session_info_params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				LAYOUT_FLAG, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT);

	
		m_wm.addView(m_session_info_view, m_session_info_params);
		
		// Same drag arithmetic as the back button, but with no tap handling; the params object is
		// shared with showSessionInfo, which resets the position.
		m_session_info_view.setOnTouchListener(new View.OnTouchListener() {
			WindowManager.LayoutParams updatedParameters = m_session_info_params;
			double x;
			double y;
			double pressedX;
			double pressedY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
						x = updatedParameters.x;
						y = updatedParameters.y;

						pressedX = event.getRawX();
						pressedY = event.getRawY();
	                    break;
	                case MotionEvent.ACTION_MOVE:
						updatedParameters.x = (int) (x + (event.getRawX() - pressedX));
						updatedParameters.y = (int) (y + (event.getRawY() - pressedY));
						Log.i(LOG_TAG, "updatedParameters.x:" + updatedParameters.x);
						m_wm.updateViewLayout(m_session_info_view, updatedParameters);
	                    break;
	            }
	            return true;
			}
		});
		m_img_qrcode = (ImageView) m_session_info_view.findViewById(R.id.img_qrcode);
		m_layout_device = (LinearLayout) m_session_info_view.findViewById(R.id.layout_device);
		m_text_dev_name = (TextView) m_session_info_view.findViewById(R.id.text_dev_name);
		m_layout_lan = (LinearLayout) m_session_info_view.findViewById(R.id.layout_lan);
		m_text_lan = (TextView) m_session_info_view.findViewById(R.id.text_lan);
		m_layout_wifi = (LinearLayout) m_session_info_view.findViewById(R.id.layout_wifi);
		m_text_wifi = (TextView) m_session_info_view.findViewById(R.id.text_wifi);
		m_text_ssid = (TextView) m_session_info_view.findViewById(R.id.text_ssid);
		m_layout_pin = (LinearLayout) m_session_info_view.findViewById(R.id.layout_pin);
		m_text_pin = (TextView) m_session_info_view.findViewById(R.id.text_pin);
		


		// Each second, while holding the service monitor, the thread sends a message with what=23
		// to MainActivity if m_count is exactly 0, then decrements the count. After setDuration(3)
		// the count is checked at 3, 2, 1 and 0, so the message goes out on the fourth check, then
		// the count runs on to -1, -2 and so on and never fires again until setDuration is called.
		m_thread = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						synchronized (OverlayService.this) {
							if (m_count == 0) {
								Message msg = new Message();
								msg.what = 23;
								MainActivity.instance().getMainHandle()
										.sendMessage(msg);
							}

							m_count--;
						}
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};

		m_thread.start();
		
		// Inflated but not added here; showHDMIIn attaches it with position and size taken from
		// the caller.
		m_hdmiin_view = vi.inflate(R.layout.hdmi, null);
		m_hdmiin_view.setVisibility(View.GONE);
		mSurfaceView = (SurfaceView) m_hdmiin_view.findViewById(R.id.surface_camera);

		Log.i(LOG_TAG, "OverlayService oncreate");
		// Created once and registered only by createHDMIService, so hideHDMIIn may be asked to
		// unregister a receiver that was never registered.
		mHdmiinReceiver = new HdmiinBrocastReceiver();
	}
	/**
	 * Stores the layout and the audio choice, then registers the HDMI receiver. The
	 * ServiceConnection built here wraps the binder through the AIDL stub on connect and starts or
	 * stops audio pass-through to match.
	 */
	public void createHDMIService(Activity activity, MyAbsoluteLayout.LayoutParams layoutParams, boolean isHDMIINAudioSource) {
		mHdmiinLayoutParam = layoutParams;
		mIsHDMIINAudioSource = isHDMIINAudioSource;
		registerHdmiinBrocastReceiver();
		ServiceConnection cameraConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(LOG_TAG, "Create_HDMI_In onServiceConnected=====");
				mService = ICameraCrashService.Stub.asInterface(service);
				EnableHDMIInAudio(mIsHDMIINAudioSource);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(LOG_TAG, "Create_HDMI_In onServiceDisconnected=====");
				mService = null;
				EnableHDMIInAudio(false);
			}
		};
	}
	
	/**
	 * true starts a new recordSound thread on every call. false only clears the loop flag, so a
	 * running thread stops on its own, and it also sends an HDMIin_enable=false parameter string
	 * to AudioManager.
	 */
	private void EnableHDMIInAudio(boolean isHDMIINAudioSource){
		Log.i(LOG_TAG, "EnableHDMIInAudio enable:" + isHDMIINAudioSource);
		if (isHDMIINAudioSource){
			isRecording = true;
			record = new Thread(new recordSound());
			record.start();
		} else {
			isRecording = false;
			mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setParameters("HDMIin_enable=false");
		}
	}
	/**
	 * The flag stops a second call from adding a view that is already attached, which
	 * WindowManager rejects. Top-left gravity makes x and y pixel offsets from the screen's
	 * top-left corner, copied with the size from the caller's absolute-layout params.
	 */
	public void showHDMIIn(MyAbsoluteLayout.LayoutParams layoutParams) {
		Log.i(LOG_TAG, "showHDMIIn x:" + layoutParams.x + " y:" + layoutParams.y + " width:" + layoutParams.width + " height:" + layoutParams.height + " mIsShowHDMIIn:" + mIsShowHDMIIn);
		if(mIsShowHDMIIn == true){
			return;
		}
		mIsShowHDMIIn = true;
			
		m_hdmiin_view_params = new WindowManager.LayoutParams(  
                WindowManager.LayoutParams.WRAP_CONTENT,  
                WindowManager.LayoutParams.WRAP_CONTENT,  
                WindowManager.LayoutParams.TYPE_PHONE,  
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
                PixelFormat.TRANSLUCENT);
		m_hdmiin_view_params.gravity = Gravity.LEFT|Gravity.TOP;
		m_hdmiin_view_params.x = layoutParams.x;
		m_hdmiin_view_params.y = layoutParams.y;
		
		m_hdmiin_view_params.width = layoutParams.width;
		m_hdmiin_view_params.height= layoutParams.height;
		
		m_wm.addView(m_hdmiin_view, m_hdmiin_view_params);
		m_hdmiin_view.setVisibility(View.VISIBLE);
		
		
	}
	public void hideHDMIIn() {
		Log.i(LOG_TAG, "hideHDMIIn");
		if(mIsShowHDMIIn == false){
			return;
		}
		mIsShowHDMIIn = false;
		try {
			// Any exception from unregistering is swallowed, including the one for a receiver that
			// is not registered.
			unregisterReceiver(mHdmiinReceiver);
		} catch (Exception e) {
		}
		
		// Removes the view at once rather than on the next frame; the view must be attached here,
		// which the mIsShowHDMIIn guard ensures.
		m_wm.removeViewImmediate(m_hdmiin_view);
		m_hdmiin_view.setVisibility(View.GONE);
		MainActivity.instance().broadcastHDMIINtoRVA(true);
	}
	
	private void registerHdmiinBrocastReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("bestom.hdmiin");
		
		filter.addAction(PageActivity.HDMIIN_DETECT);
		try {
			// Registration errors are swallowed, so a failure here leaves HDMI broadcasts unheard
			// without any sign.
			registerReceiver(mHdmiinReceiver, filter);
		}catch(Exception e) {
		}
	}
	
	/**
	 * Pins the loading indicator to offset 0,0 and lets it wrap its content instead of filling the
	 * screen.
	 */
	private void setupLoadingCapWindow(){
        m_loading_cap_params.x = 0;
        m_loading_cap_params.y = 0;
        m_loading_cap_params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        m_loading_cap_params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        
        m_wm.updateViewLayout(m_loading_cap_view, m_loading_cap_params);
	}
	
	public void showLoadingCap() {
		m_loading_cap_view.setVisibility(View.VISIBLE);
	}
	
	public void hideLoadingCap() {
		m_loading_cap_view.setVisibility(View.GONE);
	}
	
	/**
	 * Sets the overlay's pixel size and puts it back at offset 0,0; getOverlayBmp depends on this
	 * explicit size.
	 */
	public void setupWindow(int width, int height) {
		Log.i(LOG_TAG, "setupWindow");
        params.x = 0;
        params.y = 0;
        params.width = width;
        params.height = height;
        
        m_wm.updateViewLayout(m_overlay_view, params);
	}

	/**
	 * Only the window uses the width; every inner size comes from height. For height 1080 the
	 * title row is 216 high with a top margin of 72; the icon is 129 square with margins of 32;
	 * text size is 129/3 (43 in integer division) times 0.9, so 38 pixels; the content area is 490
	 * high; the bottom row is 237 high; the QR icon is 237 square; the sender and sent margins are
	 * 11; and the link scroller is 118.
	 */
	public void setupCapWindow(int width, int height) {
        m_cap_params.x = 0;
        m_cap_params.y = 0;
        m_cap_params.width = width;
        m_cap_params.height = height;
        
        m_wm.updateViewLayout(m_cap_view, m_cap_params);
        
        
        // The inner views' layout params are edited in place, so they take effect at the view
        // tree's next layout pass.
        m_cap_title_layout.getLayoutParams().height = height / 5;
        ((LinearLayout.LayoutParams) m_cap_title_layout.getLayoutParams()).topMargin = m_cap_title_layout.getLayoutParams().height / 3;
        m_cap_title_layout.setPadding(m_cap_title_layout.getLayoutParams().height / 5, 
        		0, 
        		m_cap_title_layout.getLayoutParams().height / 4, 
        		m_cap_title_layout.getLayoutParams().height / 5);
        
        m_cap_icon.getLayoutParams().width = (int) (m_cap_title_layout.getLayoutParams().height * 0.6);
        m_cap_icon.getLayoutParams().height = (int) (m_cap_title_layout.getLayoutParams().height * 0.6);
        LinearLayout.LayoutParams tempLayoutParams = (LinearLayout.LayoutParams) m_cap_icon.getLayoutParams();
        tempLayoutParams.leftMargin = tempLayoutParams.width / 4;
        tempLayoutParams.rightMargin = tempLayoutParams.width / 4;
		
        int textSize = (int) (tempLayoutParams.width / 3 * 0.9);
        m_cap_event.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        m_cap_expire_date.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        m_cap_expire_date_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        
        m_cap_content_layout.getLayoutParams().height = (int) (height / 2.2);
        m_cap_content_layout.setPadding(m_cap_title_layout.getLayoutParams().height / 11, 
        		m_cap_title_layout.getLayoutParams().height / 4, 
        		m_cap_title_layout.getLayoutParams().height / 12, 
        		m_cap_title_layout.getLayoutParams().height / 4);

        m_cap_bottom_layout.getLayoutParams().height = (int) (m_cap_title_layout.getLayoutParams().height * 1.1);
        m_cap_bottom_layout.setPadding(m_cap_title_layout.getLayoutParams().height / 5, 
        		0, 
        		m_cap_title_layout.getLayoutParams().height / 4, 
        		m_cap_title_layout.getLayoutParams().height / 6);
        m_cap_qr_icon.getLayoutParams().width = m_cap_bottom_layout.getLayoutParams().height;
        m_cap_qr_icon.getLayoutParams().height = m_cap_bottom_layout.getLayoutParams().height;
        tempLayoutParams = (LinearLayout.LayoutParams) m_cap_qr_icon.getLayoutParams();
        tempLayoutParams.leftMargin = m_cap_qr_icon.getLayoutParams().width / 4;
        tempLayoutParams.rightMargin = m_cap_qr_icon.getLayoutParams().width / 4;
        
        
        m_cap_sender.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        m_cap_sent.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        m_cap_web.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        
        tempLayoutParams = (LinearLayout.LayoutParams) m_cap_sender.getLayoutParams();
        tempLayoutParams.topMargin = (int) (m_cap_bottom_layout.getLayoutParams().height * 0.05);
        tempLayoutParams.bottomMargin = (int) (m_cap_bottom_layout.getLayoutParams().height * 0.05);
        tempLayoutParams = (LinearLayout.LayoutParams) m_cap_sent.getLayoutParams();
        tempLayoutParams.bottomMargin = (int) (m_cap_bottom_layout.getLayoutParams().height * 0.05);
        m_cap_web_scrollview.getLayoutParams().height = m_cap_bottom_layout.getLayoutParams().height / 2;
        
	}
	

	/**
	 * Mutes only when the overlay goes from hidden to shown, so repeated calls do not mute again.
	 */
	public void showOverlay() {
		Log.i(LOG_TAG, "showOverlay");
		if(m_overlay_view.getVisibility() != View.VISIBLE)
			MainActivity.instance().mute();
		m_overlay_view.setVisibility(View.VISIBLE);
	}

	/**
	 * Held under the monitor because the countdown thread reads and decrements the same field.
	 */
	public void setDuration(int duration) {
		synchronized (this) {
			m_count = duration;
		}
	}
	

	/**
	 * A count of -1 can never reach 0, so the pending countdown message is cancelled. A loaded
	 * page is replaced by about:blank to stop it. Sound is restored only when the alert panel,
	 * which mutes on its own, is not showing.
	 */
	public void hideOverlay() {
		Log.i(LOG_TAG, "hideOverlay");
		synchronized (this) {
			m_count = -1;
		}
		if (m_webView.getUrl() != null && m_webView.getUrl().length() > 0)
			m_webView.loadUrl("about:blank");

		m_overlay_view.setVisibility(View.GONE);
		
		if(m_cap_view.getVisibility() != View.VISIBLE){
			MainActivity.instance().unmute();
			MainActivity.instance().unmute();
		}
	}
	
	/**
	 * In mobile portrait the dialog is 85% of the screen width wide and a third of that high;
	 * otherwise it is a third of the screen width wide and a third of that high. For a 1920-pixel
	 * landscape width the window is 640x213, the title text is 213/8 (26 in integer division)
	 * times 1.1, so 28 pixels, the demo text is 20, the button text is 16 and the button padding
	 * is 28 by 7.
	 */
	public void showSimulatorDialog() {
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		
		int windowWidth = 0;
		int windowHeight = 0;
		
		if(MainActivity.instance().isMobilePortrait()){
			windowWidth = (int) (MainActivity.m_screenWidth * 0.85);
			windowHeight = windowWidth / 3;
		}
		else{
			windowWidth = MainActivity.m_screenWidth/3;
			windowHeight = windowWidth/3;
		}
		
		// A fresh params object is built each time, so the window's flags, gravity and offsets go
		// back to defaults.
		simulator_params = new WindowManager.LayoutParams(windowWidth,
				windowHeight,
				LAYOUT_FLAG,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		
		m_wm.updateViewLayout(m_simulator_view, simulator_params);

		int textSize = (int) (windowHeight / 8 * 1.1);
		mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		m_demo_only_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize * 0.6 * 1.2));
		m_ok_simulator_btn.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		m_ok_simulator_btn.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
		m_ok_simulator_btn.setPadding(textSize, textSize/4, textSize, textSize/4);
		m_get_license_btn.setPadding(textSize, textSize/4, textSize, textSize/4);
		
		
		// The cast requires the license button to sit directly in a ConstraintLayout, or a
		// ClassCastException is thrown.
		ConstraintLayout.LayoutParams tempLayoutParams=  (ConstraintLayout.LayoutParams) m_get_license_btn.getLayoutParams();
		tempLayoutParams.rightMargin = (int) (textSize / 2);
		m_get_license_btn.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		m_get_license_btn.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
		m_ok_simulator_btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize * 0.6));
		m_get_license_btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize * 0.6));
		
		Log.i(LOG_TAG, "showSimulatorDialog");
		m_simulator_view.setVisibility(View.VISIBLE);
	}
	
	public void hideSimulatorDialog() {
		Log.i(LOG_TAG, "hideSimulatorDialog");
		m_simulator_view.setVisibility(View.GONE);
	}
	
	/**
	 * True only while VISIBLE; INVISIBLE and GONE both count as not shown.
	 */
	public boolean isSimulatorDialogShow(){
		
		return m_simulator_view.getVisibility() == View.VISIBLE ? true : false;
		
	}

	/**
	 * Rewrites each "font-weight:600" to bold before loading the markup as UTF-8 text/html with
	 * JavaScript enabled and an empty base URL.
	 */
	public void loadHTML(String html) {
		m_webView.setVisibility(View.VISIBLE);
		m_dsImageView.setVisibility(View.GONE);
		
		String newString = html.replace("font-weight:600", "font-weight:bold");
		Log.e(LOG_TAG, "loadHTML html:" + newString);
		m_webView.setBackgroundColor(Color.TRANSPARENT);
		m_webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = m_webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        m_webView.loadDataWithBaseURL("", newString, "text/html", "UTF-8", "");
        
	}

	/**
	 * Uses the system display density and truncates: 300 dp is 600 pixels at density 2.0 and 450
	 * at density 1.5.
	 */
	public int dpToPixel(float dp) {
	    float density = Resources.getSystem().getDisplayMetrics().density;
	    return (int) (dp * density);
	}
	
	public void loadWebPage(String url) {
		m_webView.clearCache(true);
		m_webView.setVisibility(View.VISIBLE);
		m_dsImageView.setVisibility(View.GONE);
		Log.e(LOG_TAG, "loadWebPage url:" + url);
		WebSettings webSettings;

		if (url.toLowerCase().startsWith("http") == false)
			url = "http://" + url;

		webSettings = m_webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDomStorageEnabled(true);

		// 载入网页自适应屏幕
		webSettings.setLoadWithOverviewMode(true);

		// With a WebViewClient set, links the page follows open inside this WebView instead of an
		// external browser.
		m_webView.setWebViewClient(new WebViewClient());

		m_webView.loadUrl(url);
	}

	/**
	 * The image and the web view share the overlay, so showing one hides the other.
	 */
	public void updateImage(Bitmap bitmap) {
		m_webView.setVisibility(View.GONE);
		m_dsImageView.setVisibility(View.VISIBLE);
		m_dsImageView.setImageBitmap(bitmap);
	}
	
	public boolean isWindowVisible() {
		return m_overlay_view.getVisibility() == View.VISIBLE;
	}

	/**
	 * Renders the overlay off-screen at its layout-params size. That size must already be set in
	 * pixels by setupWindow, since MATCH_PARENT is -1 and Bitmap.createBitmap throws for a
	 * non-positive size. The view is measured exactly, laid out at the origin and drawn into a new
	 * ARGB_8888 bitmap.
	 */
	public Bitmap getOverlayBmp() {

        Bitmap bitmap = Bitmap.createBitmap(m_overlay_view.getLayoutParams().width, m_overlay_view.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); 
        m_overlay_view.measure(View.MeasureSpec.makeMeasureSpec(m_overlay_view.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(m_overlay_view.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        m_overlay_view.layout(0, 0, m_overlay_view.getMeasuredWidth(), m_overlay_view.getMeasuredHeight()); 

        m_overlay_view.draw(canvas);
        
		return bitmap;
	}
	
	/**
	 * Shows one alert per run, then schedules the next. When CAP is disabled it removes itself and
	 * stops; when the list is empty it returns without rescheduling, so rotation stays stopped
	 * until updateCap posts it again. With three entries the index goes 0, 1, 2, then wraps to 0.
	 * A null entry leaves the panel as it was but still advances the index.
	 */
	Runnable m_cap_runnable = new Runnable() {
		public void run() {

			if(CAP.getInstance().isEnabled() == false){
				m_cap_handler.removeCallbacks(m_cap_runnable);
				return;
			}
			
			if(m_cap_list == null || m_cap_list.size() <= 0){
				return;
			}
			
			if(m_event_index >= m_cap_list.size()){
				m_event_index = 0;
			}
	        
			Log.i(LOG_TAG, "updateCap m_cap_runnable m_event_index: " + m_event_index + " m_cap_list size:" + m_cap_list.size());
	        
			CapObject tempData = m_cap_list.get(m_event_index);
			Bitmap bitmap = null;
			if(tempData != null){
				m_cap_event.setText(tempData.event);
				
	        	// Severity is matched case-insensitively against five fixed levels; any other
	        	// value leaves the previous icon in place because bitmap stays null.
	        	if(tempData.severity.equalsIgnoreCase("Extreme"))
	        		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.severity_4);
	        	else if(tempData.severity.equalsIgnoreCase("Severe"))
	        		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.severity_3);
	        	else if(tempData.severity.equalsIgnoreCase("Moderate"))
	        		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.severity_2);
	        	else if(tempData.severity.equalsIgnoreCase("Minor"))
	        		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.severity_1);
	        	else if(tempData.severity.equalsIgnoreCase("Unknown"))
	        		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.severity_0);
		        if(bitmap != null){
		        	m_cap_severity_icon.setImageBitmap(bitmap);
		        }
		        
		        // Falls back to the raw expiry text when the ISO 8601 parse fails and
		        // convertDateToLocal returns null.
		        String localDate = convertDateToLocal(tempData.expires);
		        if(localDate != null){
		        	m_cap_expire_date.setText(localDate);
		        }else{
		        	m_cap_expire_date.setText(tempData.expires);
		        }
		        
		        String content = "";
		        ArrayList<Area> area_list = tempData.area;
		        Log.i(LOG_TAG, "m_cap_runnable CAP.getInstance().show_area_affected():" + CAP.getInstance().show_area_affected());
		        // Every area description is HTML-escaped before it goes into the list, so markup
		        // in feed data is shown as text.
		        if(CAP.getInstance().show_area_affected() && area_list != null && area_list.size() > 0){
			        content+= "";
			        content+= "<ul type=\"square\">";
					for(int i = 0 ; i < area_list.size() ; i++){
			        	content+= "<li>" + htmlText(area_list.get(i).areaDesc) + "</li>";
			        }
					content+= "</ul>";
		        }
				if(CAP.getInstance().show_description()){
			        content+= "<blockquote><h3>" + m_desccription + "</h3>";
			        content+= htmlText(tempData.description);
	
			        content+= "</blockquote>";
				}
				 if(CAP.getInstance().show_instructions()){
				        content+= "<blockquote><h3>" + m_instruction + "</h3>";
				        content+= htmlText(tempData.instruction);
		
				        content+= "</blockquote>";
				 }
				        m_cap_content.setBackgroundColor(Color.TRANSPARENT);
				        m_cap_content.loadDataWithBaseURL(null, content, "text/html","utf-8", null);

				     
				        // Posted on every rotation, but the scroll runnable removes its own
				        // pending copies before posting itself again, so at most one scroll chain
				        // survives.
				        m_content_handler.post(mCapContent_runnable);
		        
		        m_cap_sender.setText(tempData.senderName);
		        localDate = convertDateToLocal(tempData.sent);
		        if(localDate != null){
		        	m_cap_sent.setText(localDate);
		        }else{
		        	m_cap_sent.setText(tempData.sent);
		        }
		        m_cap_web.setText(tempData.web);
		        m_cap_url_handler.post(m_cap_url_runnable);
		        
		        // The QR code always encodes the event's web field, whether or not
		        // setLinkVisibility has hidden the link.
		        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(tempData.web, null, "TEXT_TYPE",
		                BarcodeFormat.QR_CODE.toString(), 150, true);
		        try {
		            Bitmap qr_bitmap = qrCodeEncoder.encodeAsBitmap();
		            m_cap_qr_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		            m_cap_qr_icon.setImageBitmap(qr_bitmap);
		        } catch (WriterException e) {
		            e.printStackTrace();
		        }
				
				Log.i(LOG_TAG, "updateCap m_cap_runnable expired:" + m_cap_expire_date.getText() + " title:" + m_cap_event.getText() + " web:" + tempData.web);
				if(m_is_display_time_up == false){
					showCap();
					hideLoadingCap();
				}
				
				
			}
			m_event_index++;
			
			// Removing first keeps at most one pending rotation, even if updateCap posted the
			// runnable while a delayed run was still queued.
			m_cap_handler.removeCallbacks(m_cap_runnable);
			// The setting is in seconds: an interval of 10 becomes a 10000 ms delay.
			int period = CAP.getInstance().auto_scrolling_interval() * 1000;
			m_cap_handler.postDelayed(m_cap_runnable, period);
		}
	};
	
	/**
	 * String.valueOf turns null into the text "null", and htmlEncode then escapes characters such
	 * as <, >, & and quotes.
	 */
	private static String htmlText(String text) {
		return TextUtils.htmlEncode(String.valueOf(text));
	}
	
	/**
	 * Scrolls the alert text one pixel every 50 ms, about 20 pixels a second, until hideCapWindow
	 * removes it.
	 */
	private Runnable mCapContent_runnable = new Runnable() {
		
		@Override
		public void run() {
			m_cap_content.scrollBy(0, 1);
			m_content_handler.removeCallbacks(mCapContent_runnable);
			m_content_handler.postDelayed(mCapContent_runnable, 50);
		}
	};
	
	
	/**
	 * Same one-pixel, 50 ms crawl for the web-address scroller.
	 */
	private Runnable m_cap_url_runnable = new Runnable() {
		
		@Override
		public void run() {
			m_cap_web_scrollview.scrollBy(0, 1);
			m_cap_url_handler.removeCallbacks(m_cap_url_runnable);
			m_cap_url_handler.postDelayed(m_cap_url_runnable, 50);
		}
	};
	
	/**
	 * Fired by the timer set in showCap; besides hiding the panel it disables CAP, which makes
	 * m_cap_runnable and updateCap return early afterwards.
	 */
	private Runnable m_cap_hide_runnable = new Runnable() {
		
		@Override
		public void run() {
			hideCapWindow();
			CAP.getInstance().set_isEnabled(false);
		}
	};
	
	/**
	 * Makes the panel visible directly, without the CAP-enabled and background checks or the hide
	 * timer that showCap applies.
	 */
	public void showCapView() {
		m_cap_view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * While Playing, PageActivity's background flag decides whether the panel may show; otherwise
	 * MainActivity's flag does. The hide timer is set only when the panel goes from hidden to
	 * shown, with minutes turned into ms: a duration of 5 becomes 300000. When CAP is disabled the
	 * panel is hidden, but pending timers are left in place.
	 */
	public void showCap() {
		CAP tempCap = CAP.getInstance();
		Log.i(LOG_TAG, "showCap isEnabled:" + tempCap.isEnabled() + " MainActivity.instance().mInBackground:" + MainActivity.instance().mInBackground);
		if(tempCap.isEnabled()){
			if(MainActivity.instance().Playing){
				if(PageActivity.instance().mInBackground){
					return;
				}
			}else{
				if(MainActivity.instance().mInBackground){
					return;
				}
			}
			if(m_cap_view.getVisibility() != View.VISIBLE){
				int display_duration = CAP.getInstance().display_duration() * 60 * 1000;
				m_cap_hide_handler.removeCallbacks(m_cap_hide_runnable);
				m_cap_hide_handler.postDelayed(m_cap_hide_runnable, display_duration);
			}
			m_cap_view.setVisibility(View.VISIBLE);
		}else{
			m_cap_view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the time-up flag so later rotations keep the panel hidden, then cancels the feed
	 * refresh, the rotation and both scroll chains; the hide timer is not cancelled here.
	 */
	public void hideCapWindow() {
		Log.i(LOG_TAG, "hideCapWindow");
		m_is_display_time_up = true;
		MainActivity.instance().unmute();
		m_cap_update_handler.removeCallbacks(m_cap_update_runnable);
		m_cap_handler.removeCallbacks(m_cap_runnable);
		m_cap_view.setVisibility(View.GONE);
		
		m_content_handler.removeCallbacks(mCapContent_runnable);
		
		m_cap_url_handler.removeCallbacks(m_cap_url_runnable);
	}
	
	/**
	 * Hides only the view; timers, rotation and the time-up flag stay as they are.
	 */
	public void hideCapView() {
		m_cap_view.setVisibility(View.GONE);
	}

	class HdmiinBrocastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			// Missing state extras count as 0, so an HDMI detect broadcast without the extra is
			// handled as a removal.
			int status = intent.getIntExtra("state", 0);
			Log.i(LOG_TAG, "detect hdmiin action = " + action + " hdmiin: " +
					 status );
			// The first filtered action stops recording on the camera service when it is
			// connected; exceptions from that remote call are only printed.
			if (action.equals("bestom.hdmiin")) {
				try {
					if (mService != null){
						mService.stopRecording();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if(action.equals(PageActivity.HDMIIN_DETECT) && status == 1) {
				Log.d(LOG_TAG, ">>>>set visible surface  hdmiin status: " + status );
				String hdmiResolution = null;
				Log.i(LOG_TAG, "HDMIIN insert " + "hdmiResolution:" + hdmiResolution);
			} else if (action.equals(PageActivity.HDMIIN_DETECT) && status == 0) {
				Log.d(LOG_TAG, ">>>>set invisible surface");
			}
		}
	}

	/**
	 * Copies audio from the camcorder source to a music-stream track in 16-bit stereo at
	 * SAMPLE_RATE_HZ, using each side's minimum buffer size. The loop blocks in read, so clearing
	 * isRecording ends it only after a read returns; then both ends are stopped, released and
	 * nulled.
	 */
	class recordSound implements Runnable {
		@Override
		public  void run() {
			synchronized (this) {
				//准备开始播放和录音
				m_out_buf_size = AudioTrack.getMinBufferSize(SAMPLE_RATE_HZ,
						AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

				m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC,
						SAMPLE_RATE_HZ,
						AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT,
						m_out_buf_size,
						AudioTrack.MODE_STREAM);

				int in_buf_size = AudioRecord.getMinBufferSize(SAMPLE_RATE_HZ,
						AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

				Log.i(LOG_TAG,"out min: "+ m_out_buf_size+", in min: "+ in_buf_size);

				m_in_rec = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
						SAMPLE_RATE_HZ,
						AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT,
						in_buf_size);

				byte[] buffer = new byte[in_buf_size];
				m_in_rec.startRecording();//开始录音
				m_out_trk.play();//开始播放
				while (isRecording) {
					int size = m_in_rec.read(buffer, 0, buffer.length);
					// Only positive read counts are written; zero or negative error codes from
					// read are skipped.
					if (size > 0 && m_out_trk != null) {
						m_out_trk.write(buffer, 0, size);
					}
				}
			}
			m_out_trk.stop();
			m_out_trk.release();
			m_out_trk=null;

			m_in_rec.stop();
			m_in_rec.release();
			m_in_rec=null;
		}
		/**
		 * Each recordSound instance owns its own recorder, so every thread started by
		 * EnableHDMIInAudio opens a separate one.
		 */
		private AudioRecord m_in_rec ;
	}
	
	/**
	 * True only while the alert panel itself is visible; the loading indicator is not counted.
	 */
	public boolean getCapVisibility() {
		return m_cap_view.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Unlike getCapVisibility, this also reports true while only the loading indicator is showing.
	 */
	public boolean getCapStatus() {
		return (m_cap_view.getVisibility() == View.VISIBLE || m_loading_cap_view.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Parses an ISO 8601 timestamp from the start of the string and formats it with a short date
	 * and a medium time in the default locale. It returns null when parsing throws ParseException,
	 * and callers then show the raw text.
	 */
	protected String convertDateToLocal(String date) {
	    Date d = null;
	    String str=null;
	    try {
	    	Log.i(LOG_TAG, "org date:" + date);
	        d = ISO8601Utils.parse(date, new ParsePosition(0));
	        DateFormat df = DateFormat.getDateTimeInstance(
	                DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());

	        str = df.format(d);
	        Log.i(LOG_TAG, "convert date:" + str);
	    } catch (ParseException e) {
	        e.printStackTrace();
	    }
	    return str;
	}
	
	/**
	 * Does nothing while CAP is disabled; otherwise cap_list must not be null, because its size is
	 * logged before any check. The panel becomes a square whose side is the smaller screen
	 * dimension: 1080x1080 on a 1920x1080 screen. The rotation is started only when the panel is
	 * hidden, because a visible panel already has a chain scheduled that reads the new list on its
	 * next run.
	 */
	public void updateCap(ArrayList<CapObject> cap_list, boolean isResetIndex) {
		if(CAP.getInstance().isEnabled() == false){
			return;
		}
		Log.i(LOG_TAG, "updateCap cap_list size:" + cap_list.size() + " isResetIndex:" + isResetIndex);
		
		if(isResetIndex){
			m_event_index = 0;
		}
		
		m_cap_list = cap_list;
		
        if(MainActivity.m_screenWidth > MainActivity.m_screenHeight)
        	setupCapWindow(MainActivity.m_screenHeight, MainActivity.m_screenHeight);
        else
        	setupCapWindow(MainActivity.m_screenWidth, MainActivity.m_screenWidth);
        
        MainActivity.instance().mute();

        if(m_cap_list != null && m_cap_list.size() > 0){
        	if(m_cap_view.getVisibility() != View.VISIBLE){
    			m_cap_handler.post(m_cap_runnable);
    		}
        }
	}
	
	/**
	 * Stops only the periodic feed refresh; the panel's rotation and timers keep running.
	 */
	public void stopUpdateCapByFrequency(){
		Log.i(LOG_TAG, "stopUpdateCapByFrequency");
		m_cap_update_handler.removeCallbacks(m_cap_update_runnable);
	}
	
    /**
     * Refreshes the feed on a new background thread so the network work stays off the main thread,
     * then reschedules itself, so it repeats until it is removed from its handler.
     */
    Runnable m_cap_update_runnable = new Runnable() {
        public void run() {
        	Log.v(LOG_TAG, "###########################################################m_cap_update_runnable" + " enable:" + CAP.getInstance().isEnabled());
        	new Thread()
            {
                public void run()
                {
                	if(CAP.getInstance().isEnabled())
                		CAP.getInstance().updateRss();
                }
            }.start();
        	
        	updateCapByFrequency();
        }
    };
    
	/**
	 * The refresh period is in minutes: 15 becomes a 900000 ms delay. Removing first means
	 * repeated calls leave one pending refresh rather than several.
	 */
	public void updateCapByFrequency() {
		int auto_refresh_period = CAP.getInstance().get_auto_refresh_period();

		int update_duration = auto_refresh_period * 60 * 1000;
		Log.i(LOG_TAG, "updateCap update_duration:" + update_duration);
        m_cap_update_handler.removeCallbacks(m_cap_update_runnable);
        m_cap_update_handler.postDelayed(m_cap_update_runnable, update_duration);
	}
	
	/**
	 * INVISIBLE keeps the expiry date's space in the layout, so hiding it does not shift the other
	 * views.
	 */
	public void setExpirasVisibility(boolean show_expires){
		if(show_expires){
			m_cap_expire_date.setVisibility(View.VISIBLE);
		}else{
			m_cap_expire_date.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Hidden with INVISIBLE, like the other alert-field setters, so the bottom row keeps its
	 * shape.
	 */
	public void setSenderVisibility(boolean show_sender){
		if(show_sender){
			m_cap_sender.setVisibility(View.VISIBLE);
		}else{
			m_cap_sender.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Hides the QR code and the address together, since both come from the same web field.
	 */
	public void setLinkVisibility(boolean show_link){ 
		if(show_link){
			m_cap_qr_icon.setVisibility(View.VISIBLE);
			m_cap_web.setVisibility(View.VISIBLE);
		}else{
			m_cap_qr_icon.setVisibility(View.INVISIBLE);
			m_cap_web.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Also uses INVISIBLE, so the sent time's space stays reserved.
	 */
	public void setSentVisibility(boolean show_sent){
		if(show_sent){
			m_cap_sent.setVisibility(View.VISIBLE);
		}else{
			m_cap_sent.setVisibility(View.INVISIBLE);
		}
		
	}

}
