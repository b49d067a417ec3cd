/*
 * Network page of the setup wizard, recorded as page index 1. It shows Ethernet or Wi-Fi as the
 * active choice from MainActivity's Ethernet state, and lets the user open the system Wi-Fi
 * picker. After either choice it starts a background thread that probes a configurable URL. That
 * thread posts the result to mHandler, which updates a status text on the thread that created the
 * fragment. Outside code can call setEthernetConnected to redo the choice and the probe.
 */
package com.obnebex.novods.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.SetupWizardActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkFragment extends Fragment {
    final String LOG_TAG = "NetworkFragment";
    /**
     * Value used in Message.what. The two constants below are the values used in Message.arg1.
     */
    final int MSG_INTERNET_ACCESS = 1;
    final int INTERNET_ACCESS_FAIL = 0;
    final int INTERNET_ACCESS_SUCCESS = 1;

    private SetupWizardActivity mActivity;
    private ImageView m_next_page;
    private ImageView m_previous_page;
    private TextView m_internet_access_text;
    private ToggleButton m_toggle_wifi;
    private RadioGroup m_radio_group;
    private RadioButton m_radio_ethernet;
    private RadioButton m_radio_wifi;
    Button m_btn_apply;
    Button m_btn_config;
    Button m_btn_cancel;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructed the fragment. That keeps checkInternet's worker thread from touching views. It
     * needs onCreateView to have run first, since it uses m_internet_access_text and mActivity.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_INTERNET_ACCESS) {
                m_internet_access_text.setVisibility(View.VISIBLE);
                // An arg1 other than the two known values makes the text visible but leaves its
                // old content.
                if (msg.arg1 == INTERNET_ACCESS_FAIL) {
                    m_internet_access_text.setText(mActivity.getResources().getString(R.string.no_internet));
                } else if (msg.arg1 == INTERNET_ACCESS_SUCCESS) {
                    m_internet_access_text.setText(mActivity.getResources().getString(R.string.internet_available));
                }
            }
        }
    };

    public NetworkFragment() {
        // Required empty public constructor
    }

    public static NetworkFragment newInstance() {
        NetworkFragment fragment = new NetworkFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mActivity must be set before the enableEthernet or disableEthernet call at the end,
        // because both start checkInternet, which reads it.
        mActivity = (SetupWizardActivity) getActivity();
        MainActivity.instance().setIsOpenSetupWizard(true);
        MainActivity.instance().setOpenWizardFragmentIndex(1);
        View view = inflater.inflate(R.layout.network_fragment, container, false);
        m_btn_apply = (Button) view.findViewById(R.id.btn_apply);
        m_btn_config = (Button)view.findViewById(R.id.btn_config);
        m_btn_cancel = (Button)view.findViewById(R.id.btn_cancel);

        m_internet_access_text = (TextView)view.findViewById(R.id.internet_access_text);
        m_radio_group = (RadioGroup) view.findViewById(R.id.radio_group);
        m_radio_ethernet = (RadioButton) view.findViewById(R.id.radio_ethernet);
        m_radio_wifi = (RadioButton) view.findViewById(R.id.radio_wifi);
        m_toggle_wifi = (ToggleButton) view.findViewById(R.id.toggle_wifi);

        m_previous_page = (ImageView)view.findViewById(R.id.previous_page);
        m_next_page = (ImageView)view.findViewById(R.id.next_page);

        // The arrows move to the date/time page and the display page, so this page sits between
        // those two.
        m_previous_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.clickDateTimeTab();
            }
        });
        m_next_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.clickDisplayTab();
            }
        });

        // Before opening the system Wi-Fi picker, MainActivity is told that this is a manual stop,
        // the hotspot type is saved, Wi-Fi is switched on and leaving for another app is marked.
        // m_user_configuring_wifi_client is set only after the picker activity is started.
        m_btn_config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.instance().setManualStop(true);
                MainActivity.instance().saveWifiHotspotType(2);
                MainActivity.instance().switchWifi(true);
                MainActivity.instance().setIsGotoAnotherApp(true);
                Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                MainActivity.instance().startActivity(intent);
                MainActivity.instance().m_user_configuring_wifi_client = true;
            }
        });
        // The initial choice comes from MainActivity, and later changes arrive through
        // setEthernetConnected.
        if (MainActivity.instance().isEthernetConnected()) {
            enableEthernet();
        } else {
            disableEthernet();
        }
        return view;
    }

    /**
     * Each call starts a new unmanaged thread, so repeated calls can run several probes at once.
     * Each probe then posts its own result, and the last one to finish sets the text.
     */
    public void checkInternet() {
        new Thread() {
            public void run() {
                // This blocks for up to about 10 s, which is why it runs off the UI thread.
                boolean connect_to_The_internet = isConnectingToInternet();
                Log.i(LOG_TAG, "isConnectingToInternet result:" + connect_to_The_internet);
                Message msg = new Message();
                msg.what = MSG_INTERNET_ACCESS;
                if (connect_to_The_internet) {
                    msg.arg1 = INTERNET_ACCESS_SUCCESS;
                } else {
                    msg.arg2 = INTERNET_ACCESS_FAIL;
                }
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Blocking. Returns true only when some network reports CONNECTED and an HTTP request to the
     * "internet_check_url" setting answers 200. Only the first connected network is probed, because
     * the loop returns on it either way. The worst case is about 10 s: a 5 s connect timeout plus a 5 s read
     * timeout.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        HttpURLConnection urlc = null;
                        try {
                            // The URL is read from the "setting" preferences on each probe, so a
                            // changed "internet_check_url" takes effect on the next check without
                            // a restart.
                            URL url = new URL(mActivity.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("internet_check_url", "http://www.baidu.com/"));
                            urlc = (HttpURLConnection) url.openConnection();
                            urlc.setRequestProperty("User-Agent", "Test");
                            urlc.setRequestProperty("Connection", "close");
                            urlc.setConnectTimeout(5 * 1000);
                            urlc.setReadTimeout(5 * 1000);
                            urlc.connect();
                            urlc.getResponseCode();
                            int statuscode = urlc.getResponseCode();
                            if (statuscode == 200) {
                                return true;
                            } else {
                                return false;
                            }
                        } catch (IOException e) {
                            // A timeout, an unknown host or a malformed URL in the preference all
                            // end here as "no internet", not as a crash.
                            return false;
                        } finally {
                            if (urlc != null) {
                                urlc.disconnect();
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Wi-Fi mode: Ethernet is dimmed to 0.3 alpha and disabled, Wi-Fi is selected, and the
     * configure button replaces apply.
     */
    private void disableEthernet() {
        m_radio_ethernet.setAlpha(0.3f);
        m_radio_ethernet.setEnabled(false);
        m_radio_wifi.setAlpha(1.0f);
        m_radio_wifi.setEnabled(true);
        m_radio_group.check(R.id.radio_wifi);
        m_btn_config.setVisibility(View.VISIBLE);
        m_btn_apply.setVisibility(View.GONE);
        checkInternet();
    }

    /**
     * Ethernet mode: Ethernet is selected, Wi-Fi is dimmed and disabled, and apply replaces the
     * configure button. Like the Wi-Fi case, it ends with a fresh internet probe.
     */
    private void enableEthernet() {
        m_radio_group.check(R.id.radio_ethernet);
        m_radio_wifi.setAlpha(0.3f);
        m_radio_wifi.setEnabled(false);
        m_radio_ethernet.setAlpha(1.0f);
        m_radio_ethernet.setEnabled(false);
        m_btn_config.setVisibility(View.GONE);
        m_btn_apply.setVisibility(View.VISIBLE);
        checkInternet();
    }

    /**
     * Public entry point for connectivity changes. It needs the view to exist, since both branches
     * touch the views bound in onCreateView.
     */
    public void setEthernetConnected(boolean is_connected) {
        if (is_connected) {
            enableEthernet();
        } else {
            disableEthernet();
        }
    }
}
