/*
 * Lets the user turn the settings PIN lock off or set a new PIN. onCreate reads SettingsMgmt to
 * preset the radio group, show or hide the two PIN fields and choose the matching background; the
 * radio listeners then toggle those fields. Save deletes the PIN when Off is selected. When On is
 * selected, it saves the PIN only if both entries are non-empty and equal; otherwise it shows an
 * error, clears both fields and logs the failure on a background thread. Cancel dismisses without
 * changing anything.
 */
package com.obnebex.novoUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

public class SettingsLockDialog extends Dialog {

    /**
     * The activity is kept only as a Context for resource lookups.
     */
    public SettingsLockDialog(Activity activity) {
        super(activity);
        /** Set the context. */
        m_context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_settings_lock);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Set here rather than in the constructor; the listeners created below read it only after
        // onCreate has run.
        m_thisObj = this;

        m_settingsMgmt = SettingsMgmt.getInstance();

        m_errMsg = (TextView) findViewById(R.id.configureLock_errorMsg);
        // The error text stays hidden until a Save attempt fails.
        m_errMsg.setVisibility(View.GONE);

        root_layout = (LinearLayout) findViewById(R.id.root_layout);

        m_pinCode_line1 = (EditText) findViewById(R.id.et_SettingsLockEnterPIN);
        m_pinCode_line2 = (EditText) findViewById(R.id.et_SettingsLockConfirmPIN);

        // Both fields share one filter that caps input at MAX_PASSWORD_LENGTH characters; longer
        // typed or pasted text is cut off.
        InputFilter[] fa = new InputFilter[1];
        fa[0] = new InputFilter.LengthFilter(MAX_PASSWORD_LENGTH);
        m_pinCode_line1.setFilters(fa);
        m_pinCode_line2.setFilters(fa);

        m_radioBtn_PinOff = (RadioButton) findViewById(R.id.radioBtn_PinOff);
        m_radioBtn_PinOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide the pincode input fields
                m_pinCode_line1.setVisibility(View.GONE);
                // Hiding the error too means a stale message does not reappear when On is chosen
                // again.
                m_pinCode_line2.setVisibility(View.GONE);
                m_errMsg.setVisibility(View.GONE);
                root_layout.setBackgroundResource(R.drawable.close_password_bg);
            }
        });

        m_radioBtn_PinOn = (RadioButton) findViewById(R.id.radioBtn_PinOn);
        m_radioBtn_PinOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the error message as it is; it only shows after a failed Save.
                m_pinCode_line1.setVisibility(View.VISIBLE);
                m_pinCode_line2.setVisibility(View.VISIBLE);
                root_layout.setBackgroundResource(R.drawable.setting_password_bg);
            }
        });

        m_selection = (RadioGroup) findViewById(R.id.radioPINOnOff);

        // RadioGroup.check does not fire the buttons' click listeners, so the field visibility and
        // background are set here as well.
        if (m_settingsMgmt.settings_pin_isEnabled() == true) {
            m_selection.check(R.id.radioBtn_PinOn);
            m_pinCode_line1.setVisibility(View.VISIBLE);
            m_pinCode_line2.setVisibility(View.VISIBLE);
            root_layout.setBackgroundResource(R.drawable.setting_password_bg);
        } else {
            m_selection.check(R.id.radioBtn_PinOff);
            // hide the pincode input fields
            m_pinCode_line1.setVisibility(View.GONE);
            m_pinCode_line2.setVisibility(View.GONE);
            root_layout.setBackgroundResource(R.drawable.close_password_bg);
        }

        Button clear_all_cancel = (Button) findViewById(R.id.btn_settingsLockCancel);
        clear_all_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_thisObj.dismiss();
            }
        });

        Button save = (Button) findViewById(R.id.btn_settingsLockSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_radioBtn_PinOff.isChecked()) {
                    // delete the PIN code
                    m_settingsMgmt.settings_pin_delete();
                    // Returning skips the PIN checks, since Off needs no input.
                    m_thisObj.dismiss();
                    return;
                } else if (m_radioBtn_PinOn.isChecked()) {
                    // Check for valid pincode and write it if valid
                    String pin_text_one = m_pinCode_line1.getText().toString();
                    String pin_text_two = m_pinCode_line2.getText().toString();

                    // If either field is empty the PIN is rejected, even when the other one has
                    // text.
                    if (pin_text_one.isEmpty() || pin_text_two.isEmpty()) {
                        // The log write runs on a new thread so the click handler returns without
                        // waiting on it.
                        new Thread() {
                            public void run() {
                                MainActivity.instance().saveLog("LOG_ERROR", "", "", "Failed to disable password" +
                                        " protection because passwords are empty", "ERROR");
                            }
                        }.start();
                        m_errMsg.setText(m_context.getResources().getString(R.string.ConfigureSettingsLock_emptyPIN));
                        m_errMsg.setVisibility(View.VISIBLE);
                        // Both fields are cleared, so the user must enter the PIN twice again.
                        m_pinCode_line1.setText("");
                        m_pinCode_line2.setText("");
                    } else if (pin_text_one.equals(pin_text_two)) {
                        // if atleast one char, then save PIN enable = true
                        m_settingsMgmt.settings_pin_save(pin_text_one);
                        // The dialog closes only after a successful save; every failed path leaves
                        // it open.
                        m_thisObj.dismiss();
                    } else {
                        new Thread() {
                            public void run() {
                                MainActivity.instance().saveLog("LOG_ERROR", "", "", "Failed to disable password protection because passwords don't match.", "ERROR");
                            }
                        }.start();
                        m_errMsg.setText(m_context.getResources().getString(R.string.ConfigureSettingsLock_unmatchedPIN));
                        m_errMsg.setVisibility(View.VISIBLE);
                        // On a mismatch, both entries are discarded rather than only the
                        // confirmation.
                        m_pinCode_line2.setText("");
                        m_pinCode_line1.setText("");
                    }
                }
            }
        });
    }

    private Context m_context = null;
    private SettingsLockDialog m_thisObj = null;
    private SettingsMgmt m_settingsMgmt = null;
    private RadioGroup m_selection = null;
    private RadioButton m_radioBtn_PinOff = null;
    private RadioButton m_radioBtn_PinOn = null;
    private TextView m_errMsg = null;
    private EditText m_pinCode_line1 = null;
    private EditText m_pinCode_line2 = null;
    /**
     * Maximum PIN length applied through the input filter.
     */
    private static final int MAX_PASSWORD_LENGTH = 12;
    /**
     * Its background switches between the open-lock and closed-lock drawables to match the radio
     * selection.
     */
    private LinearLayout root_layout = null;
}
