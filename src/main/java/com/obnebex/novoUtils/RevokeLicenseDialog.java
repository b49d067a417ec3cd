/*
 * Lets the user enter a license key to revoke for an ID supplied by the caller. setID stores the
 * ID and the RegisterLicense to call, and shows the ID. Submit then dismisses the dialog and
 * passes the ID and key to revoke.
 */
package com.obnebex.novoUtils;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.RegisterLicense;

public class RevokeLicenseDialog extends Dialog {

	private RevokeLicenseDialog m_thisObj;
	private TextView m_wifi_mac_text;
	private EditText m_license_key_edittext;
	private Button m_btn_submit_revoke;
	private Button m_btn_cancel_revoke;

	private MainActivity m_MainActivity = null;
	private String m_android_id;
	private RegisterLicense m_license;
	
	public RevokeLicenseDialog(MainActivity ctx) {
		super(ctx);
		m_MainActivity = ctx;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.revoke_license_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		m_thisObj = this;
		m_wifi_mac_text = (TextView) findViewById(R.id.wifi_mac_text);
		m_license_key_edittext = (EditText) findViewById(R.id.license_key_edittext);
		m_btn_submit_revoke = (Button) findViewById(R.id.btn_submit_revoke);
		m_btn_cancel_revoke = (Button) findViewById(R.id.btn_cancel_revoke);
		
		m_btn_submit_revoke.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String license_key = m_license_key_edittext.getText().toString();
				// Submit does nothing while the key is empty or while setID has not yet supplied a
				// license.
				if (license_key.length() > 0 && m_license != null) {
					m_thisObj.dismiss();
					m_license.revoke(m_android_id, license_key);
				}
			}
		});
		m_btn_cancel_revoke.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_thisObj.dismiss();
			}
		});
	}
	
	/**
	 * Call this only after onCreate has run, that is after the dialog is first shown, because the
	 * ID's text view is looked up there.
	 */
	public void setID(String id, RegisterLicense license) {
		m_android_id = id;
		m_license = license;
		m_wifi_mac_text.setText(m_android_id);
	}
}
