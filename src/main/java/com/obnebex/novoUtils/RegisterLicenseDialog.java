/*
 * Shows a dialog with a device id and model and takes a license key. On submit, the key goes to
 * RegisterLicense.register along with the stored id, model and location strings. setIDModel
 * supplies those values and writes the id and model into text views that onCreate looks up. It
 * therefore must run after onCreate, which a Dialog calls when first created or shown. A text
 * watcher appends dashes to the key under certain edits.
 */
package com.obnebex.novoUtils;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.RegisterLicense;

public class RegisterLicenseDialog extends Dialog{
	private MainActivity m_MainActivity = null;
	private TextView m_wifi_mac_text  = null;
	private TextView m_model_number_text  = null;
	private EditText m_license_key_edittext  = null;
	private Button m_btn_submit_register = null;
	private Button m_btn_cancel_register = null;
	final String LOG_TAG = "RegisterLicenseDialog";
	private String m_android_id = null;
	private String m_model = null;
	private RegisterLicense m_license = null;
	private RegisterLicenseDialog m_thisObj = null;
	
	/**
	 * The location strings stay empty until setIDModel sets them, and they are passed to register
	 * as they are.
	 */
	private String mCountry = "";
	private String mCity = "";
	private String mState = "";	
	public RegisterLicenseDialog(MainActivity mainActivity ){
		super(mainActivity);
		m_MainActivity = mainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		// The window feature has to be requested before setContentView, which is why this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏title
		this.setContentView(R.layout.register_license_dialog);                     

		getWindow().setBackgroundDrawable(new ColorDrawable(0));//transparent
		// The inner click listeners use this reference to dismiss the dialog.
		m_thisObj = this;
		m_wifi_mac_text = (TextView)findViewById(R.id.wifi_mac_text);
		m_model_number_text = (TextView)findViewById(R.id.model_number_text);

		m_license_key_edittext = (EditText)findViewById(R.id.license_key_edittext);
		TextWatcher tw = new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
				Log.i(LOG_TAG, "beforeTextChanged s:"+s+" start:"+start+" count:"+count+" before:"+before);
				// count is the number of characters inserted by this single change, so typing one
				// character at a time never triggers a dash. Pasting "ABCD" gives count 4 and the
				// text becomes "ABCD-". The setText call fires this method again with count 5, and
				// 5 % 5 is 0, so the dash is not added twice.
				if(count % 5 == 4 && count <= 24){
					m_license_key_edittext.setText(s+"-");
					// setText puts the cursor back at the start, so it is moved to the end here.
					m_license_key_edittext.setSelection(m_license_key_edittext.getText().length());
				}
			}                                                 
		} ;
		m_license_key_edittext.addTextChangedListener(tw);
		m_btn_submit_register = (Button)findViewById(R.id.btn_submit_register);
		m_btn_cancel_register = (Button)findViewById(R.id.btn_cancel_register);
		m_btn_submit_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String license_key = m_license_key_edittext.getText().toString();
				// An empty key does nothing, and the dialog stays open.
				if(license_key.length() > 0){
					// If setIDModel has not supplied a license object, submitting does nothing.
					if(m_license != null){
						m_thisObj.dismiss();
						m_license.register(m_android_id, m_model, license_key,mCountry,mCity,mState);
					}
				}
			}
		});
		m_btn_cancel_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_thisObj.dismiss();	
			}
		});
	}

	/**
	 * The two setText calls need the views found in onCreate. Before onCreate they are still null,
	 * and this method would throw NullPointerException.
	 */
	public void setIDModel(String android_id,String model,RegisterLicense license,String country,String city,String state){
		m_android_id = android_id;
		m_model = model;
		m_license = license;
		mCountry = country;
		mCity = city;
		mState = state;
		m_wifi_mac_text.setText(m_android_id);
		m_model_number_text.setText(m_model);
	}

}
