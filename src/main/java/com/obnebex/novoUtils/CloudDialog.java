/*
 * Dialog that lets the user turn the cloud service on or off, enter a server URL and a two-part
 * client ID, and then hands the result to SettingsMgmt and the main activity. onCreate inflates
 * one of two layouts, binds the views and wires the listeners. post then fills the form from the
 * stored JSON config or, when there is none, from secure system settings; it must run after
 * onCreate, because every view field stays null until then. The enable and disable radio buttons
 * set both the visibility of the info section and the background, and post, clickEnable and
 * clickDisable reuse those handlers through performClick.
 */
package com.obnebex.novoUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

import org.json.JSONObject;

public class CloudDialog extends Dialog {
	
	/**
	 * Not final: onCreate replaces it with the value saved under cloud_default_url in the
	 * "setting" preferences, and because it is static, every instance and every later dialog sees
	 * the change.
	 */
	public static String DEFAULT_URL = "https://www.cloud-server.example";
	
	private static final String LOG_TAG = "CloudDialog";
	private final MainActivity m_MainActivity;
	private CloudDialog m_thisObj;
	private Button      m_btnCloudOk;
	private Button      m_btnCloudCancel;
	private RadioButton m_radioBtn_disable;
	private RadioButton m_radioBtn_enable;
	private LinearLayout m_root_layout;
	private LinearLayout m_cloud_info_layout;
	private EditText     m_server_url;
	private EditText     m_client_id;
	private EditText     m_client_id2;
	
	private CheckBox    m_checkboxDefaultUrl; 
	
	private TextView m_text_device_id;
	private Button    m_btnResetDeviceId;
	
	private String m_server_address;
	
	/**
	 * The context must be a MainActivity; any other context fails the cast with ClassCastException
	 * at construction.
	 */
	public CloudDialog(Context activity) {
		super(activity);
		m_MainActivity = (MainActivity)activity;
	}//end CloudDialog
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onCreate");
		// Kept so the button listeners can dismiss the dialog through a field.
		m_thisObj = this;
        super.onCreate(savedInstanceState);
        // The current DEFAULT_URL is the fallback, so without a stored value the URL stays as it
        // was.
        DEFAULT_URL = m_MainActivity.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("cloud_default_url", DEFAULT_URL);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of the layout inflation below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The same tablet-and-mobile-model test recurs in the radio handlers and in
        // cleanButtonToGenral, so the backgrounds match the layout chosen here.
        if(MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE)) {
        	setContentView(R.layout.dialog_cloud_mobile);
        } else {
        	setContentView(R.layout.dialog_cloud);
        }
      
        Window window = getWindow();
        // A transparent window lets the root layout's drawable, which the radio handlers swap,
        // form the visible dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        m_root_layout        = (LinearLayout)findViewById(R.id.root_layout);
        
        m_radioBtn_disable   = (RadioButton) findViewById(R.id.radioBtn_disable);
        m_radioBtn_enable    = (RadioButton) findViewById(R.id.radioBtn_enable);
        m_cloud_info_layout  = (LinearLayout)findViewById(R.id.cloud_info_layout);
        
        m_checkboxDefaultUrl = (CheckBox)findViewById(R.id.checkboxDefaultUrl);
        // The listener reads m_server_url, which is assigned a few lines later; this works because
        // it only runs on a later check change. Unchecking leaves the typed text as it is.
        m_checkboxDefaultUrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(arg1) {
					m_server_url.setText(DEFAULT_URL);
				}
			}
		});
        
        m_server_url         = (EditText)findViewById(R.id.server_url);
        m_client_id          = (EditText)findViewById(R.id.client_id);
        m_client_id2          = (EditText)findViewById(R.id.client_id2);
        // Once the first ID part reaches four characters, focus moves to the second part; for
        // example, typing the fourth digit of 1234 jumps to client_id2.
        m_client_id.addTextChangedListener( new TextWatcher(){
			public boolean isMinus = false;
			@Override
			public void afterTextChanged(Editable s) {
				Log.i(LOG_TAG, "afterTextChanged count:" + s.length());
				if(s.length() == 4) {
					m_client_id2.requestFocus();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				Log.i(LOG_TAG, "beforeTextChanged s:" + s);
				if(s!= null && s.length() == 5) {
					if(s.toString().lastIndexOf("-") >= 0) {
						isMinus = true;
					} else {
						isMinus = false;
					}
				} else {
					isMinus = false;
				}
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.i(LOG_TAG, "onTextChanged count:" + count);
			}

        });

        m_btnCloudOk         = (Button)findViewById(R.id.btnCloudOk);
        m_btnCloudCancel     = (Button)findViewById(R.id.btnCloudCancel);
        m_text_device_id     = (TextView)findViewById(R.id.text_device_id);
        m_btnResetDeviceId   = (Button)findViewById(R.id.btnResetDeviceId);
        
        m_btnResetDeviceId.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_MainActivity.showResetDialog(1);
			}//end OnClick
		}); //end OnClickListener
        
        m_radioBtn_disable.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the server and ID fields and sets both radio states by hand, so exactly
				// one of the pair ends up checked.
				m_cloud_info_layout.setVisibility(View.GONE);
				if(MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE)) {
					m_root_layout.setBackgroundResource(R.drawable.dialog_cloud_disable_mobile);
				} else {
				    m_root_layout.setBackgroundResource(R.drawable.close_password_bg);
				}
				m_radioBtn_disable.setChecked(true);
				m_radioBtn_enable.setChecked(false);
		    }//end onClick
		}); //end OnClickListener
        
        m_radioBtn_enable.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_cloud_info_layout.setVisibility(View.VISIBLE);
				
				if(MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE)) {
					m_root_layout.setBackgroundResource(R.drawable.cloud_dialog_bg_mobile);
				} else {
					m_root_layout.setBackgroundResource(R.drawable.setting_password_bg);
				}
				
				// Mirror of the disable handler: it shows the fields, uses the enabled background
				// and checks only the enable button.
				m_radioBtn_disable.setChecked(false);
				m_radioBtn_enable.setChecked(true);
			}//end void onClick
    	});//end OnClickListener
    	
        m_btnCloudOk.setOnClickListener( new Button.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		String vServerAddress = m_server_url.getText().toString();
        		// A blank URL, after trim, blocks saving only while enabled: the dialog stays open
        		// and a toast asks for the URL. Disabling saves whatever is in the field.
        		if(vServerAddress.trim().length() == 0 && m_radioBtn_enable.isChecked()) {
        			Toast toast = Toast.makeText(m_MainActivity,R.string.enter_url ,Toast.LENGTH_SHORT );
    				toast.show();
        		} else {
        			m_thisObj.dismiss(); 
        			
        			// The two parts are joined with a dash, so 1234 and 5678 give 1234-5678; two
        			// empty fields still give "-".
        			String vClientID = m_client_id.getText().toString();
                    vClientID += "-";
                    vClientID += m_client_id2.getText().toString();
        			
        		    // The untrimmed field text is passed on, so spaces around the address reach
        		    // the stored value.
        		    SettingsMgmt.getInstance().updateCloudService(m_radioBtn_enable.isChecked(),vServerAddress, vClientID);
        		    m_MainActivity.showCloudStatus(m_radioBtn_enable.isChecked());
        		    
        		    // The screenshot thread is stopped only when the cloud is being enabled;
        		    // disabling does not restart it here.
        		    if(m_radioBtn_enable.isChecked()) m_MainActivity.stopScreenshotThread();
        		    m_MainActivity.isEnableCloud();
        		}// end if
           }//end onClick
		});//end OnClickListener
        
        m_btnCloudCancel.setOnClickListener( new Button.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		m_thisObj.dismiss();
           }//end onClick
		});//end OnClickListener
        
	}//end onCreate
    
    
    public void post() {
    	try {
    		int vCloudService;
    		String vClientId;
    		// A null config means nothing was saved through SettingsMgmt, so the Settings.Secure
    		// values are read instead, with the cloud service flag defaulting to 2 when that key
    		// is absent.
    		JSONObject json = SettingsMgmt.getInstance().parseCloudConfig();
    		Log.i(LOG_TAG, "post json:" + json);
    		if(json == null) {
    			m_server_address = Settings.Secure.getString(MainActivity.instance().getContentResolver(),
                        "Cloud-server_address");
    			vClientId = Settings.Secure.getString(MainActivity.instance().getContentResolver(),
                        "Cloud-client_id");
    			vCloudService = Settings.Secure.getInt(MainActivity.instance().getContentResolver(),
                        "Cloud-cloud_service", 2);
    			
    		} else {
    			m_server_address = json.getString("server_address");
    			vClientId = json.getString("client_id");
    			// The JSON branch reads the service flag under the prefixed key but the address
    			// and ID under plain keys. A missing key throws JSONException, which the catch
    			// below discards, leaving the rest of the form unfilled.
    			vCloudService = json.getInt("Cloud-cloud_service");
    		}//end if
    		
    		Log.i(LOG_TAG, "post Cloud-cloud_service:" + vCloudService);
    		// 1 = enabled, 0 = disabled, 2 = not configured yet
    		if(vCloudService == 1) {
    			// performClick runs the radio handler, so layout visibility and background follow
    			// the stored state. Values other than 0, 1 or 2 leave the radio buttons untouched.
    			m_radioBtn_enable.performClick();
    		} else if(vCloudService == 0) {
    			m_radioBtn_disable.performClick();
    		} else if(vCloudService == 2) {
    			cleanButtonToGenral();
    		}
    		Log.i(LOG_TAG, "post m_server_address:" + m_server_address);
    		// A null or empty stored address falls back to DEFAULT_URL.
    		if(m_server_address != null && m_server_address.length() > 0) {
    			m_server_url.setText(m_server_address);
    		} else {
    			m_server_url.setText(DEFAULT_URL);
    		}
    		// Only an ID that splits into exactly two parts fills the fields: 12-34 gives 12 and
    		// 34. By contrast, 1-2-3 yields three parts and 1234- yields one, because split drops
    		// trailing empty strings, and both leave the fields as they were.
    		if(vClientId != null && vClientId.contains("-")) {
            	String[] vCliendId = vClientId.split("-");
            	if(vCliendId != null && vCliendId.length == 2) {
            		m_client_id.setText(vCliendId[0]);
            		m_client_id2.setText(vCliendId[1]);
            	}
            }
    		
    	} catch(Exception e) {
    	}
    }
    
    /**
     * The null check here and in clickDisable makes a call made before onCreate has bound the
     * views do nothing.
     */
    public void clickEnable() {
    	if(m_radioBtn_enable != null) {
    	    m_radioBtn_enable.performClick();
    	}
    }
    
    public void clickDisable() {
    	Log.i(LOG_TAG, "clickDisable m_radioBtn_disable:" + m_radioBtn_disable);
    	if(m_radioBtn_disable != null) {
    	    m_radioBtn_disable.performClick();
    	}
    }
    
    /**
     * Shows the not-configured state used when the service flag is 2: fields hidden, disabled
     * background, and neither radio button checked.
     */
    public void cleanButtonToGenral() {
    	m_cloud_info_layout.setVisibility(View.GONE);
		if(MainActivity.IS_RUN_ON_TABLET && MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE)) {
			m_root_layout.setBackgroundResource(R.drawable.dialog_cloud_disable_mobile);
		} else {
		    m_root_layout.setBackgroundResource(R.drawable.close_password_bg);
		}
			
		m_radioBtn_disable.setChecked(false);
		m_radioBtn_enable.setChecked(false);
    }
    
    /**
     * A null or empty ID shows a dash placeholder and hides the reset button, so no reset can be
     * started.
     */
    public void updateDeviceId( String device_id ) {
    	if(device_id != null && device_id.length() > 0) {
    		m_text_device_id.setText(device_id);
    		m_btnResetDeviceId.setVisibility(View.VISIBLE);
    	} else {
    		m_text_device_id.setText("--------");
    		m_btnResetDeviceId.setVisibility(View.GONE);
    	}//end if
    }
    
}//end CloudDialog
