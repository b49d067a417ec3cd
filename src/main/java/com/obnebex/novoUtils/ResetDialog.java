/*
 * Asks the user to confirm one of two reset actions, chosen by the constructor's reset type: type
 * 0 reboots through SettingsMgmt and type 1 clears the device ID. Touch clicks go straight to the
 * two button listeners. onKeyDown lets a D-pad move a selection between the buttons, shows a
 * border around the selected one, and fires that button's click on the center key.
 */
package com.obnebex.novoUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

public class ResetDialog extends Dialog{
	private final static  String LOG_TAG = "ResetDialog";

	private ResetDialog m_thisObj = null;
	private TextView m_text_content;
	private TextView m_text_title;
	private ImageView ok_border = null;
	private ImageView cancel_border = null;
	private Button btn_yes_reset = null;
	private Button btn_cancel_reset = null;
	private MainActivity m_activity = null;
	
	final int OK_BUTTON = 1;
	final int CANCEL_BUTTON = 2;
	/**
	 * The selected button: 0 means none yet, then OK_BUTTON or CANCEL_BUTTON. Arrow keys cycle it
	 * and the center key acts on it.
	 */
	int key_index = 0;
	
	// 0: reboot the box on confirm, 1: clear the device ID on confirm
	private final int mResetType;
	
	public ResetDialog(Context context, int reset_type) {
		super(context);
		mResetType = reset_type;
		m_activity = (MainActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_thisObj = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(mResetType == 0){
			setContentView(R.layout.reset_dialog);
		}else if(mResetType == 1){
			setContentView(R.layout.reset_device_id_dialog);
		}
		
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		m_text_title = (TextView)findViewById(R.id.text_title);
		
		m_text_content  = (TextView)findViewById(R.id.text_content);

		btn_yes_reset = (Button) findViewById(R.id.btn_yes_reset);
		btn_cancel_reset = (Button) findViewById(R.id.btn_cancel_reset);
		
		btn_yes_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_thisObj.dismiss();
				if(mResetType == 0){
					SettingsMgmt.getInstance().bsp_reboot();
				}else if(mResetType == 1){
					SettingsMgmt.getInstance().cleanDeviceID();
				}
			}
		});
		btn_cancel_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_thisObj.dismiss();
				// Only the reboot variant tells the activity that the prompt was dismissed;
				// cancelling the device-ID variant just closes the dialog.
				if(mResetType == 0){
					m_activity.dismissReset();
				}
			}
		});

		ok_border = (ImageView) findViewById(R.id.ok_border);
		cancel_border = (ImageView) findViewById(R.id.cancel_border);

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			Log.i(LOG_TAG, "click right or down key");
			// Wraps forward: from 0 or 1 the index goes up by one, and 2 + 1 = 3 exceeds
			// CANCEL_BUTTON, so it returns to 1.
			key_index = key_index + 1;
			if (key_index > CANCEL_BUTTON) {
				key_index = OK_BUTTON;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			Log.i(LOG_TAG, "click left or up key");
			// Wraps backward: 2 goes to 1, while 1 - 1 = 0 and 0 - 1 = -1 are both at most 0 and
			// become CANCEL_BUTTON. The first up or left press therefore selects cancel.
			key_index = key_index - 1;
			if (key_index <= 0) {
				key_index = CANCEL_BUTTON;
			}
		}else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			Log.i(LOG_TAG, "click ok key");
			// While key_index is still 0, no button is selected and the center key clicks nothing.
			switch (key_index) {
			case OK_BUTTON:
				btn_yes_reset.performClick();
				break;
			case CANCEL_BUTTON:
				btn_cancel_reset.performClick();
				break;
			}
		}
		
		// Only arrow keys repaint the selection. Making only the bordered button focusable keeps
		// system focus in step with key_index.
		if ( 
				keyCode == KeyEvent.KEYCODE_DPAD_RIGHT 
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP ) {
			switch (key_index) {
			case OK_BUTTON:
				ok_border.setVisibility(View.VISIBLE);
				cancel_border.setVisibility(View.INVISIBLE);
				btn_cancel_reset.setFocusable(false);
				btn_yes_reset.setFocusable(true);
				btn_yes_reset.requestFocus();
				break;
			case CANCEL_BUTTON:
				ok_border.setVisibility(View.INVISIBLE);
				cancel_border.setVisibility(View.VISIBLE);
				btn_yes_reset.setFocusable(false);
				btn_cancel_reset.setFocusable(true);
				btn_cancel_reset.requestFocus();
				break;
			}
		}
		
		// Every key, handled or not, also reaches the default Dialog handling, so keys such as
		// back keep their usual effect.
		return super.onKeyDown(keyCode, event);
	}
}
