/*
 * Builds and runs a dialog that picks ethernet, mobile hotspot or Wi-Fi client networking and
 * turns Wi-Fi on or off, passing each choice to the owning MainActivity. onCreate inflates the
 * layout and wires every control. pre_init stores the state that Cancel restores, and post_init
 * selects the radio for the current mode and enables or dims the matching controls, so both must
 * run after the dialog is created. The radio, toggle and button listeners set the visibility of
 * three button frames (configure, apply, cancel) and the OK button, and that visibility steers
 * both D-pad movement and which action the confirm key performs. onKeyDown walks an index over
 * eight numbered controls, draws a border image around the current one and clicks it on the center
 * key. Cancel and Configure always call deselectWifi on the activity, Apply does so off tablets,
 * and all three dismiss the dialog.
 */
package com.obnebex.novoUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

/**
 * Holds the owning activity so the listeners can read and write its shared Wi-Fi flags
 * (m_user_disabled_wifi, m_user_hotspot_fallback_enabled and the configuring flags) and call its
 * switch and save methods.
 */
public class WiFiSettingsDialog extends Dialog {

    private static final String LOG_TAG = "WiFiSettingsDialog";

    /**
     * Set to this in onCreate; the anonymous listeners dismiss the dialog through it.
     */
    private Dialog m_thisObj = null;
    private MainActivity m_MainActivity = null;
    private RadioGroup m_selection = null;
    private RadioButton m_radioBtn_ethernetMode;
    private RadioButton m_radioBtn_hotspotMode = null;
    private RadioButton m_radioBtn_normalMode = null;
    private Button m_btn_ok = null;
    private Button m_btn_apply = null;
    private Button m_btn_configure = null;
    private Button m_btn_cancel = null;
    /**
     * The on/off toggle; its checked state, together with the radios, is what showHideButtons and
     * toggleWiFiOnOffSetup read to decide what to show or start.
     */
    private ToggleButton m_toggleWiFiOnOff = null;
    private CheckBox m_checkBoxHotspotFallback = null ;
    /**
     * Written by set_lan_on and pre_init; in the shown code it is read only by the hotspot radio's
     * log line.
     */
    private boolean m_is_lan_enabled = false;
    /**
     * The mode Cancel restores: true reselects hotspot, false reselects Wi-Fi client. pre_init
     * seeds it, and toggleWiFiOnOffSetup overwrites it whenever the toggle turns on with hotspot
     * or client selected.
     */
    private boolean m_is_hotspot_radio_button_set = false;
    /**
     * Fallback checkbox state saved by pre_init; Cancel sets the box back to this value.
     */
    private boolean m_is_hotspot_fallback = false;

    /**
     * Border images drawn around the control that holds the D-pad highlight; for each arrow press
     * onKeyDown shows one and hides the others.
     */
    private ImageView m_toggle_border = null;
    private ImageView m_hotspot_radio_border = null;
    private ImageView m_wifi_radio_border = null;
    private ImageView m_checkbox_border = null;
    private ImageView m_config_button_border = null;
    private ImageView m_cancel_button_border = null;
    /**
     * These frames wrap the Configure, Apply and Cancel buttons; their visibility, not the
     * buttons', decides which of them the D-pad can reach.
     */
    private FrameLayout config_frame = null;
    private FrameLayout apply_frame = null;
    private ImageView m_apply_button_border = null;
    private FrameLayout cancel_frame = null;
    private ImageView m_ok_button_border = null;

    /**
     * Current D-pad position. It starts at 0, which matches no case in onKeyDown, so the center
     * key does nothing until an arrow press moves it into range.
     */
    int key_index = 0;
    /**
     * Positions in D-pad order; onKeyDown caps key_index at OK_BUTTON on forward moves and floors
     * it at TOGGLE_BUTTON on backward moves.
     */
    final int TOGGLE_BUTTON = 1;
    final int RADIO_BUTTON_HOTSPOT = 2;
    final int RADIO_BUTTON_WIFI = 3;
    final int CHECKBOX_BUTTON = 4;
    final int CONFIG_BUTTON = 5;
    final int APPLY_BUTTON = 6;
    final int CANCEL_BUTTON = 7;
    final int OK_BUTTON = 8;



    /**
     * Only stores the activity; every view is looked up in onCreate, so the view fields stay null
     * until the dialog is created.
     */
    public WiFiSettingsDialog(MainActivity ma) {
        super(ma);
        this.m_MainActivity = ma;
    }

    /**
     * Writes the same flag pre_init sets from its is_eth0_connected argument, so whichever of the
     * two runs later wins.
     */
    public void set_lan_on(boolean _is_lan_enabled) {
        this.m_is_lan_enabled = _is_lan_enabled;
    }

    /**
     * The hotspot and fallback values saved here are what Cancel restores, and the fallback box
     * opens set to its value; the ethernet flag comes from is_eth0_connected. The dialog must
     * already be created.
     */
    public void pre_init(boolean is_wifi_on,
                         boolean is_hotspot_radio_button_set, boolean is_hotspot_fallback, boolean is_eth0_connected) {
        m_is_lan_enabled = is_eth0_connected;
        m_is_hotspot_radio_button_set = is_hotspot_radio_button_set;
        m_is_hotspot_fallback = is_hotspot_fallback;
        // setChecked fires the checkbox listener when the value changes, so this also writes the
        // activity's fallback flag and calls save_wifi_retry_policy.
        m_checkBoxHotspotFallback.setChecked(is_hotspot_fallback);
    }

    /**
     * type selects the mode: 0 ethernet, 1 mobile hotspot, 2 Wi-Fi client; any other value skips
     * the mode step and only applies the tablet rule at the end. Each performClick runs that
     * radio's own click listener, so the frame visibility follows the chosen mode.
     */
    public void post_init(int type){

        /* on ethernet would disable hotspot and wifi client on same time  */
        switch (type) {
            case 0:
                /* ethernet */
                if(MainActivity.instance().isEthernetConnected()) {
                    // The click checks the ethernet radio and shows the Apply frame, so Apply with
                    // this radio set turns both Wi-Fi and hotspot off.
                    m_radioBtn_ethernetMode.performClick();
                    enableEthernetUI();
                    disableWifiUI();
                } else {
                    /* no ethernet: restore the saved hotspot / wifi mode */
                    int wifiHotspotType = MainActivity.instance().getWifiHotspotType();

                    MainActivity.instance().setWifiHospotType(wifiHotspotType);
                    // Type 1 reselects hotspot and 2 reselects Wi-Fi client, the same values Apply
                    // and Configure pass to saveWifiHotspotType; any other stored value leaves the
                    // radios unchanged.
                    if(wifiHotspotType == 1){
                        m_radioBtn_hotspotMode.performClick();
                    } else if( wifiHotspotType == 2){
                        m_radioBtn_normalMode.performClick();
                    }
                }
                break;
            case 1:
                /* mobile hot spot */
                m_radioBtn_hotspotMode.performClick();
                // Hotspot mode enables the hotspot, Wi-Fi and fallback controls and dims the
                // ethernet radio, while the on/off toggle is dimmed and unchecked.
                disableEthernetUI();
                disableWifiUI();
                break;
            case 2:
                /* wifi */
                m_radioBtn_normalMode.performClick();
                disableEthernetUI();
                enableWifiUI();
                // The toggle is set from the live Wi-Fi state. If this changes it, the toggle
                // listener runs, which calls switchWifi with the same value and updates the
                // activity flags through toggleWiFiOnOffSetup.
                WifiManager wifiManager = (WifiManager)m_MainActivity.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {
                    m_toggleWiFiOnOff.setChecked(true);
                } else {
                    m_toggleWiFiOnOff.setChecked(false);
                }

                break;
        }


        // On a tablet build the ethernet radio is hidden when the device reports a tablet and is
        // registered, and shown when it is an unregistered tablet; in all other cases its
        // visibility is left as it is.
        if(MainActivity.IS_RUN_ON_TABLET) {
            if(MainActivity.instance().isTablet()) {
                if(MainActivity.instance().isRegistered() == true) {
                    m_radioBtn_ethernetMode.setVisibility(View.GONE);
                } else {
                    m_radioBtn_ethernetMode.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void enableSelections(boolean isEnabled) {
        if(isEnabled) {
            m_radioBtn_hotspotMode.setVisibility(View.VISIBLE);
            m_radioBtn_normalMode.setVisibility(View.VISIBLE);
            m_checkBoxHotspotFallback.setVisibility(View.VISIBLE);
        } else {
            m_radioBtn_hotspotMode.setVisibility(View.INVISIBLE);
            m_radioBtn_normalMode.setVisibility(View.INVISIBLE);
            m_checkBoxHotspotFallback.setVisibility(View.INVISIBLE);
        }

        m_radioBtn_hotspotMode.setEnabled(true);
        int color = m_radioBtn_normalMode.getCurrentTextColor();
        m_radioBtn_hotspotMode.setTextColor(color);
    }

    /**
     * Sets the frames from the current toggle and radio state. Toggle on with hotspot shows Apply
     * and Cancel, toggle on with Wi-Fi client shows Configure and Cancel, toggle off hides all
     * three. With the toggle on and ethernet selected no branch matches, so the frames keep what
     * the ethernet click set.
     */
    private void showHideButtons(boolean isEnabled) {
        if (m_toggleWiFiOnOff.isChecked() && m_radioBtn_hotspotMode.isChecked()) {
            config_frame.setVisibility(View.GONE);
            apply_frame.setVisibility(View.VISIBLE);
            cancel_frame.setVisibility(View.VISIBLE);
        }
        else if (m_toggleWiFiOnOff.isChecked() && m_radioBtn_normalMode.isChecked()) {
            config_frame.setVisibility(View.VISIBLE);
            apply_frame.setVisibility(View.GONE);
            cancel_frame.setVisibility(View.VISIBLE);
        }
        else if (!m_toggleWiFiOnOff.isChecked()){
            config_frame.setVisibility(View.GONE);
            apply_frame.setVisibility(View.GONE);
            cancel_frame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned first so every listener wired below can dismiss through it.
        m_thisObj = this;
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wifi_settings);
        // A transparent window background means the dialog shows only what the layout itself
        // draws.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        m_radioBtn_ethernetMode = (RadioButton) findViewById(R.id.radioBtn_ethernet_mode);
        m_radioBtn_hotspotMode = (RadioButton) findViewById(R.id.radioBtn_hotspot_mode);
        m_radioBtn_normalMode = (RadioButton) findViewById(R.id.radioBtn_normal_mode);
        // The radios start unfocusable; their highlight comes from the border images that
        // onKeyDown shows.
        m_radioBtn_hotspotMode.setFocusable(false);
        m_radioBtn_normalMode.setFocusable(false);
        m_radioBtn_hotspotMode.setEnabled(true);
        // Copies the Wi-Fi radio's text colour onto the hotspot radio so both labels look alike.
        int color = m_radioBtn_normalMode.getCurrentTextColor();
        m_radioBtn_hotspotMode.setTextColor(color);

        m_selection = (RadioGroup) findViewById(R.id.radioWiFiModeSelection);
        // Runs on every check change in the group, including those caused by performClick and
        // setChecked. The fallback checkbox is disabled while hotspot is selected and enabled for
        // the other two modes.
        m_selection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int checkedId) {

                showHideButtons(!m_MainActivity.m_user_disabled_wifi);

                if (m_radioBtn_hotspotMode.isChecked()) {
                    m_checkBoxHotspotFallback.setEnabled(false);
                } else {
                    m_checkBoxHotspotFallback.setEnabled(true);
                }
            }
        });

        // A click checks the radio before this listener runs, so the group listener's frame choice
        // is then replaced by the visibilities set here. Each radio's handler sets all three
        // radios itself and hides OK.
        m_radioBtn_ethernetMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_radioBtn_ethernetMode.setChecked(true);
                m_radioBtn_hotspotMode.setChecked(false);
                m_radioBtn_normalMode.setChecked(false);
                // Ethernet shows Apply only; the Cancel frame keeps its previous visibility.
                config_frame.setVisibility(View.GONE);
                apply_frame.setVisibility(View.VISIBLE);
                m_btn_ok.setVisibility(View.GONE);
            }
        });


        m_radioBtn_hotspotMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "click radio hotspot m_is_lan_enabled:" + m_is_lan_enabled);
                m_radioBtn_ethernetMode.setChecked(false);
                m_radioBtn_hotspotMode.setChecked(true);
                m_radioBtn_normalMode.setChecked(false);
                config_frame.setVisibility(View.GONE);
                apply_frame.setVisibility(View.VISIBLE);
                cancel_frame.setVisibility(View.VISIBLE);
                m_btn_ok.setVisibility(View.GONE);
            }
        });


        m_radioBtn_normalMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "click radio wifi");
                m_radioBtn_ethernetMode.setChecked(false);
                m_radioBtn_hotspotMode.setChecked(false);
                m_radioBtn_normalMode.setChecked(true);
                // Wi-Fi client shows Configure and Cancel but not Apply, so this mode is committed
                // through Configure rather than Apply.
                config_frame.setVisibility(View.VISIBLE);
                m_btn_ok.setVisibility(View.GONE);
                apply_frame.setVisibility(View.GONE);
                cancel_frame.setVisibility(View.VISIBLE);
            }
        });


        m_checkBoxHotspotFallback = (CheckBox)findViewById(R.id.checkBox_hotspotFallback);
        // Every change is written to the activity flag and saved at once, so Cancel restores the
        // old value by setting the box back, which saves again.
        m_checkBoxHotspotFallback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    m_MainActivity.m_user_hotspot_fallback_enabled = true;
                } else {
                    m_MainActivity.m_user_hotspot_fallback_enabled = false;
                }
                m_MainActivity.save_wifi_retry_policy(m_MainActivity.m_user_hotspot_fallback_enabled);
            }
        });


        m_toggleWiFiOnOff = (ToggleButton) findViewById(R.id.toggleBtn_wifi);
        // Order matters: the flag is written first, toggleWiFiOnOffSetup then saves or acts on it,
        // and only then is Wi-Fi switched. Turning on shows Configure and Cancel whatever radio is
        // set; turning off leaves only Cancel and the OK button.
        m_toggleWiFiOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_MainActivity.m_user_disabled_wifi = !isChecked;

                toggleWiFiOnOffSetup();

                if (isChecked) {
                    m_MainActivity.switchWifi(true);
                    config_frame.setVisibility(View.VISIBLE);
                    apply_frame.setVisibility(View.GONE);
                    cancel_frame.setVisibility(View.VISIBLE);
                    m_btn_ok.setVisibility(View.GONE);
                } else {
                    m_MainActivity.switchWifi(false);
                    config_frame.setVisibility(View.GONE);
                    apply_frame.setVisibility(View.GONE);
                    cancel_frame.setVisibility(View.VISIBLE);
                    m_btn_ok.setVisibility(View.VISIBLE);
                }
            }
        });

        // OK closes without touching any setting. In this code it is made visible only when the
        // toggle turns off, and every radio click hides it.
        m_btn_ok = (Button) findViewById(R.id.btn_ok);
        m_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_thisObj.dismiss();
            }
        });

        // Frames and buttons are looked up after the listeners that use them, which works because
        // those listeners only run on later clicks.
        apply_frame = (FrameLayout) findViewById(R.id.apply_frame);
        m_btn_apply = (Button) findViewById(R.id.btnWifiSettingsSet);
        m_btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "click apply");

                // On a tablet build Apply changes nothing except showing the unsupported notice,
                // and the dialog is still dismissed.
                if(MainActivity.IS_RUN_ON_TABLET) {
                   m_MainActivity.showTabletNotSupportDialog();
                } else {
                    // Ethernet turns Wi-Fi and hotspot off. Hotspot turns Wi-Fi off before hotspot
                    // on and saves type 1, the value post_init reads back. With Wi-Fi client
                    // selected no switch happens here.
                    if (m_radioBtn_ethernetMode.isChecked()) {
                        Log.i(LOG_TAG, "apply ethernet");
                        m_MainActivity.switchWifi(false);
                        m_MainActivity.switchHotspot(false);

                    } else if (m_radioBtn_hotspotMode.isChecked()) {
                        Log.i(LOG_TAG, "apply hotspot");
                        m_MainActivity.switchWifi(false);
                        m_MainActivity.switchHotspot(true);
                        m_MainActivity.saveWifiHotspotType(1);

                    }
                    m_MainActivity.deselectWifi();
                }
                m_thisObj.dismiss();

            }
        });

        m_btn_cancel = (Button) findViewById(R.id.btnWifiSettingsCancel);
        m_btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel replays the saved mode's radio click and restores the fallback box; it
                // does not change the toggle or switch Wi-Fi.
                if (m_is_hotspot_radio_button_set) {
                    m_radioBtn_hotspotMode.performClick();
                } else {
                    m_radioBtn_normalMode.performClick();
                }
                m_checkBoxHotspotFallback.setChecked(m_is_hotspot_fallback);
                m_MainActivity.deselectWifi();
                m_thisObj.dismiss();
            }
        });

        config_frame = (FrameLayout) findViewById(R.id.config_frame);
        m_btn_configure = (Button) findViewById(R.id.btnWifiSettingsConfig);
        m_btn_configure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG,"click config");
                // The dialog is dismissed first; then type 2 is saved and Wi-Fi is forced on
                // before the system network picker is started from the activity.
                m_thisObj.dismiss();
                m_MainActivity.deselectWifi();

                m_MainActivity.setManualStop(true);
                m_MainActivity.saveWifiHotspotType(2);
                m_MainActivity.switchWifi(true);
                m_MainActivity.setIsGotoAnotherApp(true);
                SettingsMgmt.getInstance().bsp_enableNavigationBar(true);       // turn on navigation bar
                // The standard Wi-Fi picker action; startActivity throws ActivityNotFoundException
                // if no activity handles it.
                Intent wifiPickerIntent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                m_MainActivity.startActivity(wifiPickerIntent);
                // Set after the picker is launched; toggleWiFiOnOffSetup sets the same flag when
                // the toggle turns on in client mode.
                m_MainActivity.m_user_configuring_wifi_client = true;

            }
        });

        cancel_frame = (FrameLayout) findViewById(R.id.cancel_frame);

        m_toggle_border = (ImageView) findViewById(R.id.toggle_border);
        m_hotspot_radio_border = (ImageView) findViewById(R.id.hotspot_radio_border);
        m_wifi_radio_border = (ImageView) findViewById(R.id.wifi_radio_border);
        m_checkbox_border = (ImageView) findViewById(R.id.checkbox_border);
        m_config_button_border = (ImageView) findViewById(R.id.config_button_border);
        m_apply_button_border = (ImageView) findViewById(R.id.apply_button_border);
        m_cancel_button_border = (ImageView) findViewById(R.id.cancel_button_border);
        // A detached view, so the OK highlight steps in onKeyDown always have a target.
        m_ok_button_border = new ImageView(getContext());
    }

    /**
     * Moves key_index on arrow keys, clicks the indexed control on the center key, and redraws the
     * highlight after each arrow key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        int step = 0;

        Log.i(LOG_TAG, "onKeyDown keyCode:"+keyCode);
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // DPAD right / down
            Log.i(LOG_TAG,"click right or down key");

            // Forward order skips the hidden button: with Configure showing, 5 jumps to 7 past
            // Apply; with Apply showing, 4 jumps to 6 past Configure. From 0 with Configure
            // showing, presses give 1, 2, 3, 4, 5, 7, 8. When neither frame is showing, the index
            // does not move.
            if (config_frame.getVisibility() == View.VISIBLE) {
                if (key_index == CONFIG_BUTTON) {
                    key_index += 2;
                } else
                    key_index++;
            } else
            if(apply_frame.getVisibility() == View.VISIBLE) {
                if(key_index == CHECKBOX_BUTTON) {
                    key_index += 2;
                } else
                    key_index++;
            }
            // Repeated presses past the end stay on OK_BUTTON (8).
            key_index = Math.min(key_index, OK_BUTTON);

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // DPAD left / up
            Log.i(LOG_TAG,"click left or up key");
            // This mirrors the forward skip. With Configure showing, left from CANCEL_BUTTON (7)
            // returns to CONFIG_BUTTON (5), and with Apply showing, left from APPLY_BUTTON (6)
            // returns to CHECKBOX_BUTTON (4); every other case steps back by one.
            if ((key_index == CANCEL_BUTTON && config_frame.getVisibility() == View.VISIBLE)
                    || (key_index == APPLY_BUTTON && apply_frame.getVisibility() == View.VISIBLE)) {
                step = 2;
            } else {
                step = 1;
            }
            // For example, from 3, two left presses give 2 and then 1, and further presses stay at
            // 1.
            key_index = Math.max(key_index - step, TOGGLE_BUTTON);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // DPAD center

            switch (key_index) {
                // Center clicks the indexed control through performClick, so the same listeners
                // run as for a touch; index 0 and OK_BUTTON click nothing.
                case TOGGLE_BUTTON:
                    m_toggleWiFiOnOff.performClick();
                    break;

                case RADIO_BUTTON_HOTSPOT:
                    m_radioBtn_hotspotMode.performClick();
                    break;
                case RADIO_BUTTON_WIFI:
                    m_radioBtn_normalMode.performClick();
                    break;
                case CHECKBOX_BUTTON:
                    m_checkBoxHotspotFallback.performClick();
                    break;
                case CONFIG_BUTTON:
                    m_btn_configure.performClick();
                    break;
                case APPLY_BUTTON:
                    m_btn_apply.performClick();
                    break;
                case CANCEL_BUTTON:
                    m_btn_cancel.performClick();
                    break;
            }
        }

        // Only arrow keys redraw: one border is shown and the rest hidden, the controls not
        // highlighted are made unfocusable, and focus is requested on the highlighted one.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {

            switch (key_index) {

                case TOGGLE_BUTTON:
                    m_toggle_border.setVisibility(View.VISIBLE);
                    m_hotspot_radio_border.setVisibility(View.INVISIBLE);
                    m_wifi_radio_border.setVisibility(View.INVISIBLE);
                    m_checkbox_border.setVisibility(View.INVISIBLE);
                    m_config_button_border.setVisibility(View.INVISIBLE);
                    m_apply_button_border.setVisibility(View.INVISIBLE);
                    m_cancel_button_border.setVisibility(View.INVISIBLE);
                    m_ok_button_border.setVisibility(View.INVISIBLE);

                    m_radioBtn_hotspotMode.setFocusable(false);
                    m_radioBtn_normalMode.setFocusable(false);
                    m_checkBoxHotspotFallback.setFocusable(false);
                    m_btn_configure.setFocusable(false);
                    m_btn_apply.setFocusable(false);
                    m_btn_cancel.setFocusable(false);
                    m_toggleWiFiOnOff.setFocusable(true);
                    m_toggleWiFiOnOff.requestFocus();
                    break;

                case RADIO_BUTTON_HOTSPOT:
                    m_toggle_border.setVisibility(View.INVISIBLE);
                    m_hotspot_radio_border.setVisibility(View.VISIBLE);
                    m_wifi_radio_border.setVisibility(View.INVISIBLE);
                    m_checkbox_border.setVisibility(View.INVISIBLE);
                    m_config_button_border.setVisibility(View.INVISIBLE);
                    m_apply_button_border.setVisibility(View.INVISIBLE);
                    m_cancel_button_border.setVisibility(View.INVISIBLE);
                    m_ok_button_border.setVisibility(View.INVISIBLE);

                    m_toggleWiFiOnOff.setFocusable(false);
                    m_radioBtn_normalMode.setFocusable(false);
                    m_checkBoxHotspotFallback.setFocusable(false);
                    m_btn_configure.setFocusable(false);
                    m_btn_apply.setFocusable(false);
                    m_btn_cancel.setFocusable(false);
                    m_radioBtn_hotspotMode.setFocusable(false);
                    m_radioBtn_hotspotMode.requestFocus();
                    break;

                case RADIO_BUTTON_WIFI:
                    m_toggle_border.setVisibility(View.INVISIBLE);
                    m_hotspot_radio_border.setVisibility(View.INVISIBLE);
                    m_wifi_radio_border.setVisibility(View.VISIBLE);
                    m_checkbox_border.setVisibility(View.INVISIBLE);
                    m_config_button_border.setVisibility(View.INVISIBLE);
                    m_apply_button_border.setVisibility(View.INVISIBLE);
                    m_cancel_button_border.setVisibility(View.INVISIBLE);
                    m_ok_button_border.setVisibility(View.INVISIBLE);

                    m_toggleWiFiOnOff.setFocusable(false);
                    m_radioBtn_hotspotMode.setFocusable(false);
                    m_checkBoxHotspotFallback.setFocusable(false);
                    m_btn_configure.setFocusable(false);
                    m_btn_apply.setFocusable(false);
                    m_btn_cancel.setFocusable(false);
                    m_radioBtn_normalMode.setFocusable(false);
                    m_radioBtn_normalMode.requestFocus();
                    break;

                case CHECKBOX_BUTTON:
                    m_toggle_border.setVisibility(View.INVISIBLE);
                    m_hotspot_radio_border.setVisibility(View.INVISIBLE);
                    m_wifi_radio_border.setVisibility(View.INVISIBLE);
                    m_checkbox_border.setVisibility(View.VISIBLE);
                    m_config_button_border.setVisibility(View.INVISIBLE);
                    m_apply_button_border.setVisibility(View.INVISIBLE);
                    m_cancel_button_border.setVisibility(View.INVISIBLE);
                    m_ok_button_border.setVisibility(View.INVISIBLE);

                    m_toggleWiFiOnOff.setFocusable(false);
                    m_radioBtn_hotspotMode.setFocusable(false);
                    m_radioBtn_normalMode.setFocusable(false);
                    m_btn_configure.setFocusable(false);
                    m_btn_apply.setFocusable(false);
                    m_btn_cancel.setFocusable(false);
                    m_checkBoxHotspotFallback.setFocusable(true);
                    m_checkBoxHotspotFallback.requestFocus();
                    break;

                case CONFIG_BUTTON:
                    m_toggle_border.setVisibility(View.INVISIBLE);
                    m_hotspot_radio_border.setVisibility(View.INVISIBLE);
                    m_wifi_radio_border.setVisibility(View.INVISIBLE);
                    m_checkbox_border.setVisibility(View.INVISIBLE);
                    m_config_button_border.setVisibility(View.VISIBLE);
                    m_apply_button_border.setVisibility(View.INVISIBLE);
                    m_cancel_button_border.setVisibility(View.INVISIBLE);
                    m_ok_button_border.setVisibility(View.INVISIBLE);

                    m_toggleWiFiOnOff.setFocusable(false);
                    m_radioBtn_hotspotMode.setFocusable(false);
                    m_radioBtn_normalMode.setFocusable(false);
                    m_checkBoxHotspotFallback.setFocusable(false);
                    m_btn_apply.setFocusable(false);
                    m_btn_cancel.setFocusable(false);
                    m_btn_configure.setFocusable(true);
                    m_btn_configure.requestFocus();
                    break;

                case APPLY_BUTTON:
                    m_toggle_border.setVisibility(View.INVISIBLE);
                    m_hotspot_radio_border.setVisibility(View.INVISIBLE);
                    m_wifi_radio_border.setVisibility(View.INVISIBLE);
                    m_checkbox_border.setVisibility(View.INVISIBLE);
                    m_config_button_border.setVisibility(View.INVISIBLE);
                    m_apply_button_border.setVisibility(View.VISIBLE);
                    m_cancel_button_border.setVisibility(View.INVISIBLE);
                    m_ok_button_border.setVisibility(View.INVISIBLE);

                    m_toggleWiFiOnOff.setFocusable(false);
                    m_radioBtn_hotspotMode.setFocusable(false);
                    m_radioBtn_normalMode.setFocusable(false);
                    m_checkBoxHotspotFallback.setFocusable(false);
                    m_btn_configure.setFocusable(false);
                    m_btn_cancel.setFocusable(false);
                    m_btn_apply.setFocusable(true);
                    m_btn_apply.requestFocus();
                    break;

                case CANCEL_BUTTON:
                    m_toggle_border.setVisibility(View.INVISIBLE);
                    m_hotspot_radio_border.setVisibility(View.INVISIBLE);
                    m_wifi_radio_border.setVisibility(View.INVISIBLE);
                    m_checkbox_border.setVisibility(View.INVISIBLE);
                    m_config_button_border.setVisibility(View.INVISIBLE);
                    m_apply_button_border.setVisibility(View.INVISIBLE);
                    m_cancel_button_border.setVisibility(View.VISIBLE);
                    m_ok_button_border.setVisibility(View.INVISIBLE);

                    m_toggleWiFiOnOff.setFocusable(false);
                    m_radioBtn_hotspotMode.setFocusable(false);
                    m_radioBtn_normalMode.setFocusable(false);
                    m_checkBoxHotspotFallback.setFocusable(false);
                    m_btn_configure.setFocusable(false);
                    m_btn_apply.setFocusable(false);
                    m_btn_cancel.setFocusable(true);
                    m_btn_cancel.requestFocus();
                    break;

                // The OK border is the detached image created in onCreate, so making it visible
                // draws nothing on screen; this case only clears focusability from the other
                // controls.
                case OK_BUTTON:
                    m_toggle_border.setVisibility(View.INVISIBLE);
                    m_hotspot_radio_border.setVisibility(View.INVISIBLE);
                    m_wifi_radio_border.setVisibility(View.INVISIBLE);
                    m_checkbox_border.setVisibility(View.INVISIBLE);
                    m_config_button_border.setVisibility(View.INVISIBLE);
                    m_apply_button_border.setVisibility(View.INVISIBLE);
                    m_cancel_button_border.setVisibility(View.INVISIBLE);
                    m_ok_button_border.setVisibility(View.VISIBLE);

                    m_toggleWiFiOnOff.setFocusable(false);
                    m_radioBtn_hotspotMode.setFocusable(false);
                    m_radioBtn_normalMode.setFocusable(false);
                    m_checkBoxHotspotFallback.setFocusable(false);
                    m_btn_configure.setFocusable(false);
                    m_btn_apply.setFocusable(false);
                    m_btn_cancel.setFocusable(false);

                    break;
            }
        }

        // Passing every key on to the superclass keeps Back and other keys working as they do in
        // any Dialog.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Called from the toggle listener after m_user_disabled_wifi is written. Off saves the
     * user-off flag. On with hotspot starts hotspot mode and records hotspot as Cancel's mode; on
     * with Wi-Fi client records client as Cancel's mode and flags client configuration. On with
     * ethernet selected does nothing here.
     */
    private void toggleWiFiOnOffSetup(){

        if(m_toggleWiFiOnOff.isChecked() == false) {
            m_MainActivity.m_user_disabled_wifi = true;
            m_MainActivity.save_user_wifi_off(m_MainActivity.m_user_disabled_wifi);
        }

        else if(m_toggleWiFiOnOff.isChecked()) {
            m_MainActivity.m_user_disabled_wifi = false;
            if (m_radioBtn_hotspotMode.isChecked()) {
                WiFiControl.getInstance().startWiFiHotspotMode();
                m_MainActivity.m_user_configuring_wifi_hotspot = true;
                m_is_hotspot_radio_button_set = true;
                m_MainActivity.m_user_disabled_wifi = false;
                Log.i("toggleWiFiOnOffSetup", " startWiFiHotspotMode() ");
            }

            else if (m_radioBtn_normalMode.isChecked()) {
                m_is_hotspot_radio_button_set = false;
                m_MainActivity.m_user_disabled_wifi = false;
                m_MainActivity.m_user_configuring_wifi_client = true;
                Log.i("toggleWiFiOnOffSetup", " startWiFiNormalMode() ");
            }
        }
    }

    private View.OnClickListener m_setListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            m_thisObj.dismiss();


            if (MainActivity.IS_RUN_ON_TABLET) {

                m_MainActivity.showTabletNotSupportDialog();
            }

            else if (m_toggleWiFiOnOff.isChecked() == false) {
                m_MainActivity.m_user_disabled_wifi = true;
                Log.i(LOG_TAG, "stop all wifi 5");
                m_MainActivity.save_user_wifi_off(m_MainActivity.m_user_disabled_wifi);

            } else if (m_toggleWiFiOnOff.isChecked()) {
                m_MainActivity.m_user_disabled_wifi = false;
                if (m_radioBtn_hotspotMode.isChecked() && !m_is_hotspot_radio_button_set) {
                    if (m_radioBtn_hotspotMode.isEnabled()) {
                        WiFiControl.getInstance().startWiFiHotspotMode();
                        m_MainActivity.m_user_configuring_wifi_hotspot = true;
                        m_is_hotspot_radio_button_set = true;
                        m_MainActivity.m_user_disabled_wifi = false;
                    }
                    Log.i("WiFi Controller", "startWiFiHotspotMode()");
                } else if (m_radioBtn_normalMode.isChecked() && m_is_hotspot_radio_button_set) {
                    m_is_hotspot_radio_button_set = false;
                    m_MainActivity.m_user_disabled_wifi = false;
                    m_MainActivity.m_user_configuring_wifi_client = true;
                    Log.i("WiFi Controller", "startWiFiNormalMode() ");
                } else if ((m_is_hotspot_radio_button_set) && (m_radioBtn_hotspotMode.isChecked())) {
                    Log.i("WiFi Controller", "No Change 1 ");
                } else if ((!m_is_hotspot_radio_button_set) && (m_radioBtn_normalMode.isChecked())) {
                    Log.i("WiFi Controller", "No Change 2 ");
                }

            }
            m_MainActivity.deselectWifi();
        }
    };


    /**
     * The null checks make this a no-op before onCreate. It disables the ethernet radio and dims
     * it to 30% opacity, and gives the hotspot, Wi-Fi and fallback controls full opacity and
     * enables them.
     */
    public void disableEthernetUI(){
        if(m_radioBtn_ethernetMode != null && m_radioBtn_hotspotMode != null &&
                m_radioBtn_normalMode != null && m_checkBoxHotspotFallback != null) {
            m_radioBtn_ethernetMode.setEnabled(false);
            m_radioBtn_ethernetMode.setAlpha(0.3f);
            m_radioBtn_hotspotMode.setEnabled(true);
            m_radioBtn_normalMode.setEnabled(true);
            m_checkBoxHotspotFallback.setEnabled(true);
            m_radioBtn_hotspotMode.setAlpha(1f);
            m_radioBtn_normalMode.setAlpha(1f);
            m_checkBoxHotspotFallback.setAlpha(1f);

        }
    }

    /**
     * Clicks the ethernet radio, which checks it and shows the Apply frame, then disables the
     * hotspot, Wi-Fi and fallback controls and dims them to 30% opacity.
     */
    public void enableEthernetUI(){
        if(m_radioBtn_ethernetMode != null) {
            m_radioBtn_ethernetMode.performClick();
        }

        if(m_radioBtn_ethernetMode != null && m_radioBtn_hotspotMode != null
                && m_radioBtn_normalMode != null && m_checkBoxHotspotFallback != null) {
            m_radioBtn_ethernetMode.setEnabled(true);
            m_radioBtn_ethernetMode.setAlpha(1f);
            m_radioBtn_ethernetMode.performClick();
            m_radioBtn_hotspotMode.setEnabled(false);
            m_radioBtn_normalMode.setEnabled(false);
            m_checkBoxHotspotFallback.setEnabled(false);
            m_radioBtn_hotspotMode.setAlpha(0.3f);
            m_radioBtn_normalMode.setAlpha(0.3f);
            m_checkBoxHotspotFallback.setAlpha(0.3f);
        }
    }

    /**
     * Has no null check, so the dialog must be created first. If the toggle was on, unchecking it
     * fires the toggle listener, which switches Wi-Fi off and saves the user-off flag.
     */
    public void disableWifiUI() {
        m_toggleWiFiOnOff.setAlpha(0.3f);
        m_toggleWiFiOnOff.setEnabled(false);
        m_toggleWiFiOnOff.setChecked(false);
    }

    /**
     * Re-enables the toggle without changing whether it is checked; for Wi-Fi client mode,
     * post_init sets that from the live Wi-Fi state.
     */
    public void enableWifiUI() {
        m_toggleWiFiOnOff.setAlpha(1f);
        m_toggleWiFiOnOff.setEnabled(true);
    }
}
