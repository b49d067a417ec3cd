/*
 * A dialog with no title and a transparent background, with six buttons that each dismiss it and
 * then run one MainActivity action: upgrade, setting, play, lock, register_license or
 * revoke_license. The button and layout fields are assigned only in onCreate, so
 * showRegisteredButton and hideRegisteredButton must be called after the dialog is created, or
 * they dereference null.
 */
package com.obnebex.novoUtils;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

public class MiscSettingsDialog extends Dialog { 
    
    private Dialog m_thisObj  = null;
    private MainActivity m_MainActivity = null;
    
    private Button btn_firmwareUpgrade;
    private Button m_btn_register;
    private Button m_btn_revoke;
    private LinearLayout m_root_layout;

    public MiscSettingsDialog(MainActivity a) {
        super(a);
        
        m_MainActivity = a;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The anonymous listeners below dismiss the dialog through this reference.
        m_thisObj = this;

        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.misc_settings); 
        

        // Color 0 is ARGB 0x00000000, which is fully transparent, so only the layout's own
        // background drawable shows.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        m_root_layout = (LinearLayout)findViewById(R.id.root_layout);
        btn_firmwareUpgrade = (Button)findViewById(R.id.btnMiscFirmwareUpgrade);
        btn_firmwareUpgrade.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
                  // Each listener dismisses first and only then calls into MainActivity, so the
                  // dialog is gone before that action runs.
                  m_thisObj.dismiss();
                  m_MainActivity.clickUpgrade();
        }});
        Button btn_system_settings = (Button)findViewById(R.id.btnMiscSystemSettings);
        btn_system_settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                      m_thisObj.dismiss();
                      m_MainActivity.clickSetting();
            }});
        Button m_btn_play = (Button)findViewById(R.id.btnMiscPlay);
        m_btn_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                      m_thisObj.dismiss();
                      m_MainActivity.clickPlay();
            }});
        Button m_btn_lock = (Button)findViewById(R.id.btnMiscSettingsLock);
        m_btn_lock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                      m_thisObj.dismiss();
                      m_MainActivity.clickLock();
            }});

        // Register dialog
        m_btn_register = (Button)findViewById(R.id.btnMiscRegister);
        // Register and revoke are kept as fields because showRegisteredButton and
        // hideRegisteredButton toggle them later.
        m_btn_revoke = (Button)findViewById(R.id.btnMiscRevoke);
        m_btn_register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                      m_thisObj.dismiss();
                      m_MainActivity.register_license();
            }});
        m_btn_revoke.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                      m_thisObj.dismiss();
                      m_MainActivity.revoke_license();
            }});        
    }      
    
    public void setDemoOnlyVisibility(boolean on) {
    }
    
    public void showRegisteredButton(boolean on) {
        // The firmware upgrade button is hidden whichever value is passed, and nothing in this
        // class shows it again.
        btn_firmwareUpgrade.setVisibility(View.GONE);
        // Exactly one of register or revoke stays visible, and the root background switches to the
        // matching drawable.
        if (on) {
            m_root_layout.setBackgroundResource(R.drawable.setting_dialog_bg_registered);
            m_btn_register.setVisibility(View.GONE);
            m_btn_revoke.setVisibility(View.VISIBLE);
        } else { // unregistered screen
            m_root_layout.setBackgroundResource(R.drawable.setting_dialog_bg);
            m_btn_register.setVisibility(View.VISIBLE);
            m_btn_revoke.setVisibility(View.GONE);
        }
    }

    public void hideRegisteredButton() {
        // Unlike showRegisteredButton, this leaves the background and the firmware upgrade button
        // as they are.
        m_btn_register.setVisibility(View.GONE);
        m_btn_revoke.setVisibility(View.GONE);
    }
}
