/*
 * Switches the device's Wi-Fi between client mode, access-point (hotspot) mode and off, and joins
 * a network named by an SSID and passkey. One shared instance holds the Context, the WifiManager,
 * the ConnectivityManager and a Handler, and it reports progress to that Handler as Messages. The
 * public start and connect methods each spawn a worker thread. The connect path runs startScan,
 * which turns on client mode, removes every configured network and polls scan results for the
 * target SSID; connect() then picks the broadcast or the hidden-network routine. Hotspot control
 * goes through reflection on WifiManager methods named getWifiApState and setWifiApEnabled, and
 * the target SSID and passkey are fields that must be set before a connect starts.
 */
package com.obnebex.novoUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class WiFiControl {

	/**
	 * Codes compared against the Integer returned by the reflected getWifiApState call;
	 * enableWifiHotspotMode polls until it sees WIFI_AP_STATE_DISABLED.
	 */
	private static final int WIFI_AP_STATE_FAILED = 14;
	// hotspot is disabling
	private static final int WIFI_AP_STATE_DISABLING = 10;
	// hotspot is disabled
	private static final int WIFI_AP_STATE_DISABLED = 11;
	// hotspot is enabling
	private static final int WIFI_AP_STATE_ENABLING = 12;
	// hotspot is enabled
	private static final int WIFI_AP_STATE_ENABLED = 13;

	private static final int WIFI_AP_STATE_UNKNOWN = -1;

	/**
	 * Written by startScan and read by connect() to choose connect_broadcasting_wifi (true) or
	 * connect_non_broadcasting_wifi (false).
	 */
	private boolean m_found_requested_ssid;
	/**
	 * startScan and check_wifi_connection match this by substring, while connect_broadcasting_wifi
	 * needs an exact match: a target of "Lab" is found in a scanned "Lab-5G", but no network is
	 * added for it.
	 */
	private String m_targetSsid;
	/**
	 * Used as the WEP key or the preSharedKey; it is wrapped in double quotes unless getHexKey
	 * accepts it for WEP.
	 */
	private String m_targetPasskey;

	/**
	 * Process-wide instance, set once by createInstance and returned by getInstance.
	 */
	private static WiFiControl m_instance = null;

	private Context m_context = null;
	private WifiManager m_wifiMgr = null;
	private ConnectivityManager m_connMgr = null;

	private Handler m_msgHandler = null;
	/**
	 * Volatile because startWiFiHotspotMode reads it on the caller's thread while
	 * enableWifiHotspotMode writes it on a worker thread.
	 */
	private volatile boolean m_enablingHotspot = false;
	private volatile boolean m_stopWifi = false;
    /**
     * Set by startScan and consumed by connect(), so each scan allows exactly one connect attempt.
     */
    private boolean m_scanRequested = false;

    private static final String LOG_TAG = null;

	private WiFiControl(Context context, Handler msgHnadler) {
		m_context = context;
		m_wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		m_connMgr = (ConnectivityManager) m_context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		m_msgHandler = msgHnadler;
	}

	/**
	 * Only the first call with a non-null context and handler builds the instance; later calls
	 * ignore their arguments and return the existing one. If no instance exists and either
	 * argument is null, the result is null.
	 */
	public static WiFiControl createInstance(Context context, Handler msgHandler) {
		if (m_instance == null && context != null && msgHandler != null) {
			m_instance = new WiFiControl(context, msgHandler);
		}
		return m_instance;
	}

	/**
	 * Returns null until createInstance has succeeded.
	 */
	public static WiFiControl getInstance() {
		return m_instance;
	}

	/**
	 * Stores the target and returns at once; startScan runs on a new thread. A second call before
	 * that thread reads the fields changes what the first attempt connects to.
	 */
	public void connectWiFiNetwork(String ssid, String password) {

		m_targetSsid = ssid;
		m_targetPasskey = password;

		Thread connectionThread = new Thread() {
			public void run() {

				startScan(); // connect to m_targetSsid and m_targetPasskey

			}
		};
		connectionThread.start();
	}

    /**
     * Only records the target; connectToWiFiNetwork uses it later.
     */
    public void setWiFiNetwork(String ssid, String password) {
        m_targetSsid = ssid;
        m_targetPasskey = password;
    }
    /**
     * Uses whatever SSID and passkey were set last, through setWiFiNetwork or connectWiFiNetwork.
     */
    public void connectToWiFiNetwork() {
        Thread connectionThread = new Thread() {
            public void run() {
                startScan();
            }
        };
        connectionThread.start();
    }

	/**
	 * Does nothing while MainActivity reports Ethernet. This flag check is only a quick exit; the
	 * synchronized check inside enableWifiHotspotMode is what keeps two threads from running the
	 * sequence together.
	 */
	public void startWiFiHotspotMode() {
		Log.i(LOG_TAG, "startWiFiHotspotMode MainActivity.instance().isEthernetConnected():" + MainActivity.instance().isEthernetConnected());
		if(MainActivity.instance().isEthernetConnected())
			return;

		if(m_enablingHotspot)
			return;

		Thread connectionThread = new Thread() {
			public void run() {
				enableWifiHotspotMode();
			}
		};
		connectionThread.start();
	}

	/**
	 * Has no in-progress guard, so each call starts another thread running enableWifiNormalMode.
	 */
	public void startWiFiNormalMode() {
		Log.i(LOG_TAG, "startWiFiNormalMode MainActivity.instance().isEthernetConnected():" + MainActivity.instance().isEthernetConnected());
		if(MainActivity.instance().isEthernetConnected())
			return;
		Thread connectionThread = new Thread() {
			public void run() {
				enableWifiNormalMode();
			}
		};
		connectionThread.start();
	}

	/**
	 * Blocks the calling thread for several seconds. It turns client Wi-Fi off, then turns the AP
	 * off if it is not already disabled, then enables the AP with a null configuration. The
	 * connect routines call it directly on their own thread.
	 */
	public void enableWifiHotspotMode() {
		try {

			// A test-and-set under the instance lock, so a second concurrent caller returns
			// immediately.
			synchronized (this) {
				if(m_enablingHotspot)
					return;

				m_enablingHotspot = true;
			}

			if(m_wifiMgr.isWifiEnabled()){
				m_wifiMgr.setWifiEnabled(false);

				int loopCount = 0;
				// Waits at most 10 × 1 s and then goes on even if Wi-Fi still reports enabled.
				while(m_wifiMgr.isWifiEnabled() && loopCount < 10) {
					loopCount++;
					Thread.sleep(1000);
				}
			}

			// If either method is absent, NoSuchMethodException is caught below and the flag is
			// cleared without enabling the AP.
			Method getWifiApStateMethod = m_wifiMgr.getClass().getMethod("getWifiApState");
			Method setWifiApEnabledMethod = m_wifiMgr.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);

			int wifiApState = (Integer)getWifiApStateMethod.invoke(m_wifiMgr);

			if (wifiApState != WIFI_AP_STATE_DISABLED) {

				setWifiApEnabledMethod.invoke(m_wifiMgr, null, false);

				int loopCount = 0;
				// The do-while sleeps at least once, so turning the AP off costs between 1 s and
				// about 10 s.
				do {
					loopCount++;
					Thread.sleep(1000);
				} while(((Integer)getWifiApStateMethod.invoke(m_wifiMgr)) != WIFI_AP_STATE_DISABLED && loopCount < 10);
			}

			Thread.sleep(1000);
			setWifiApEnabledMethod.invoke(m_wifiMgr, null, true);
			Thread.sleep(1500);
			m_enablingHotspot = false;

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Clears the flag after a caught exception too. The early return inside the synchronized
		// block skips this line, so another thread's claim stays in place.
		m_enablingHotspot = false;
	}


	/**
	 * Sends what = 5 before anything else. Turns client Wi-Fi on if needed, turns the AP off, waits
	 * 1.5 s, then polls up to 5 s. It returns even if Wi-Fi never came up; exceptions are only
	 * printed.
	 */
	private void enableWifiNormalMode() {
		try {

			Message enableNormalModeMessage = new Message();
			// notifies the handler that normal Wi-Fi mode is about to be enabled
			enableNormalModeMessage.what = 5;
			m_msgHandler.sendMessage(enableNormalModeMessage);

			if(! m_wifiMgr.isWifiEnabled()) {
                Log.i(LOG_TAG, "setWifiEnabled true 2");
				m_wifiMgr.setWifiEnabled(true);
			}

			Method method = m_wifiMgr.getClass()
					.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);

			int loopCount = 0;
	    	// The AP is switched off after client Wi-Fi has been requested on; polling for client
	    	// Wi-Fi starts only after the following 1.5 s pause.
	    	method.invoke(m_wifiMgr, null, false);

	    	Thread.sleep(1500);

			do {
				loopCount++;
				Thread.sleep(1000);
			} while(! m_wifiMgr.isWifiEnabled() && loopCount < 5);

		} catch (NoSuchMethodException e) {
		 	e.printStackTrace();
		} catch (IllegalArgumentException e) {
		 	e.printStackTrace();
		} catch (IllegalAccessException e) {
		 	e.printStackTrace();
		} catch (InvocationTargetException e) {
		 	e.printStackTrace();
		} catch (InterruptedException e) {
		 	e.printStackTrace();
		}
	}


	/**
	 * Issues both switch-off calls back to back on the calling thread, without waiting for either
	 * to take effect. A NullPointerException is logged along with the reflection failures instead
	 * of propagating.
	 */
	public void forceDisbleBothWifiNormalModeAndAPModeNoSleep() {

		Log.i("WiFi Controller", "disableBothWifiNormalModeAndAPModeNoSleep() ");

		try {
			m_wifiMgr.setWifiEnabled(false);
			Method method = m_wifiMgr.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.invoke(m_wifiMgr, null, false);

        } catch (NullPointerException localNullPointerException) {
			Log.i("WiFi Controller", "disableBothWifiNormalModeAndAPModeNoSleep NullPointerException ");
			localNullPointerException.printStackTrace();
        } catch (NoSuchMethodException localNoSuchMethodException) {
			Log.i("WiFi Controller", "disableBothWifiNormalModeAndAPModeNoSleep NoSuchMethodException ");
			localNoSuchMethodException.printStackTrace();
        } catch (IllegalArgumentException localIllegalArgumentException) {
			Log.i("WiFi Controller", "disableBothWifiNormalModeAndAPModeNoSleep IllegalArgumentException ");
			localIllegalArgumentException.printStackTrace();
        } catch (IllegalAccessException localIllegalAccessException) {
			Log.i("WiFi Controller", "disableBothWifiNormalModeAndAPModeNoSleep IllegalAccessException ");
			localIllegalAccessException.printStackTrace();
        } catch (InvocationTargetException localInvocationTargetException) {
			Log.i("WiFi Controller", "disableBothWifiNormalModeAndAPModeNoSleep InvocationTargetException ");
			localInvocationTargetException.printStackTrace();
		}
	}

	/**
	 * The status text travels as the Message's obj; the Handler owns how it is shown.
	 */
	private void showStatusMessage(String meesage) {
		Message showMessages = new Message();
		// status text message for the handler
		showMessages.what = 10;
		showMessages.obj = meesage;
		m_msgHandler.sendMessage(showMessages);
	}

	/**
	 * Runs on a worker thread. It reports the status and enables client mode, then clears saved
	 * networks, scans, and finally hands off to connect().
	 */
	private void startScan() {

		m_scanRequested = true;

		showStatusMessage(m_context.getResources().getString(R.string.wifi_connecting_to) + " " + m_targetSsid + " ...");
		enableWifiNormalMode();

		// Every saved network is removed before the new one is added; this also removes networks
		// added by earlier failed attempts.
		List<WifiConfiguration> configuredNetworks = m_wifiMgr.getConfiguredNetworks();
		if(configuredNetworks != null) {
			for(WifiConfiguration configuration : configuredNetworks) {
				m_wifiMgr.removeNetwork(configuration.networkId);
			}
		}
		int i = 0;
		Log.i("WiFi Controller", "start to scan");
		// One scan is requested, and its results are read up to 10 times at 2 s intervals, about
		// 20 s at most.
		m_wifiMgr.startScan();
		m_found_requested_ssid = false;
		while(i < 10){
			i++;
			Log.w("WiFi Controller", "scanning....");

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			List<ScanResult> scanResults = m_wifiMgr.getScanResults();
			for(int n = 0; n < scanResults.size(); n++){
				ScanResult scan = scanResults.get(n);
				if (scan.SSID.contains(m_targetSsid)){
					m_found_requested_ssid = true;
					Log.w("WiFi Controller", "scan: found ssid=" + m_targetSsid);
					System.out.println(scan.toString());
					// Setting i to 10 ends the outer loop after the break. A match on the third
					// poll therefore logs count=10, the same as a timeout.
					i = 10;
					break;
				}
			}
		}
		Log.w("WiFi Controller","Done with scan: " + " count=" + i);

		// The scan outcome decides the route: a found SSID goes to the broadcast routine,
		// otherwise the hidden-network sequence runs.
		connect();

		return;
	}

	private final static int SECURITY_NONE = 0;
	private final static int SECURITY_WEP = 1;
	private final static int SECURITY_PSK = 2;
	private final static int SECURITY_WPA = 3;
	private final static int SECURITY_EAP = 4;

	/**
	 * The first match wins, in the order WEP, PSK, WPA, EAP. "[WPA2-PSK-CCMP]" gives SECURITY_PSK,
	 * and "[WPA2-EAP-CCMP]" gives SECURITY_WPA because it also contains "WPA". SECURITY_EAP is
	 * returned only when none of the earlier tokens appear.
	 */
	private int getSecurity(String b) {
		if (b.contains("WEP"))
			return SECURITY_WEP;
		if (b.contains("PSK"))
			return SECURITY_PSK;
		if (b.contains("WPA"))
			return SECURITY_WPA;
		if (b.contains("EAP"))
			return SECURITY_EAP;
		return SECURITY_NONE;
	}

	/**
	 * Returns true only for strings of length 10, 26 or 58 made entirely of hex digits in either
	 * case. "0123456789" gives true, "012345678g" gives false and null gives false.
	 */
	private boolean getHexKey(String s) {
		if (s == null)
			return false;

		int len = s.length();

		if (len != 10 && len != 26 && len != 58)
			return false;

		for (int i = 0; i < len; ++i) {
			char c = s.charAt(i);

			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
					|| (c >= 'A' && c <= 'F'))
				continue;

			return false;
		}

		return true;
	}

	/**
	 * Reads the existing scan results without starting a new scan. It succeeds only when, in the
	 * same round, the target SSID appears in those results and the network info reports connected.
	 * It runs up to 10 rounds with a 2 s sleep after each failure, about 20 s before returning
	 * false.
	 */
	public boolean check_wifi_connection() {
		List<ScanResult> scanResults;
		boolean ssid_found;
		int count = 10;
		do {
			scanResults = m_wifiMgr.getScanResults();
			ssid_found = false;
			for (int i = 0; i < scanResults.size(); i++) {
				ScanResult scan = scanResults.get(i);
				if (scan.SSID.contains(this.m_targetSsid)) {
					ssid_found = true;
					Log.w("WiFi Controller", "check_wifi_connection: found ssid="
							+ this.m_targetSsid);
					break;
				}
			}

			if ((this.m_connMgr.getNetworkInfo(1).isConnected())
					&& (ssid_found == true)) {
				return true;
			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count--;
		} while (count > 0);

		return false;
	}

	/**
	 * Tries four configurations in turn, each marked as a hidden SSID: open, WPA-style on the
	 * reused object, WEP and the EAP-labelled one. Each attempt adds the network, disconnects,
	 * enables only that network, reconnects and waits up to about 20 s. The first success saves
	 * the configuration and returns true, so the worst case is about 80 s before the hotspot
	 * fallback.
	 */
	public boolean connect_non_broadcasting_wifi() {
		int netId;

		if (!this.m_wifiMgr.isWifiEnabled()) {
            if(m_wifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
                Log.i(LOG_TAG, "setWifiEnabled true 3");
                this.m_wifiMgr.setWifiEnabled(true);
            }
		}

        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.hiddenSSID = true;

		Log.i("WiFi Controller", "SECURITY_NONE");
		WifiConfiguration config = new WifiConfiguration();
			config.hiddenSSID = true;
		config.allowedKeyManagement.set(0);
		config.allowedProtocols.set(1);
		config.allowedProtocols.set(0);
		config.allowedAuthAlgorithms.clear();
		config.allowedPairwiseCiphers.set(2);
		config.allowedPairwiseCiphers.set(1);
		config.allowedGroupCiphers.set(0);
		config.allowedGroupCiphers.set(1);
		config.allowedGroupCiphers.set(3);
		config.allowedGroupCiphers.set(2);
		config.SSID = new StringBuilder().append("\"").append(this.m_targetSsid)
				.append("\"").toString();
		netId = this.m_wifiMgr.addNetwork(config);
		this.m_wifiMgr.disconnect();
		// The true argument asks WifiManager to disable all other configured networks, so only the
		// candidate can associate.
		this.m_wifiMgr.enableNetwork(netId, true);
		this.m_wifiMgr.reconnect();
		if (check_wifi_connection() == true) {
			this.m_wifiMgr.saveConfiguration();
			return true;
		}
		Log.i("WiFi Controller", "SECURITY_WPA");
		// Reuses config from the open attempt, with key management cleared so only bit 1 is set.
		config.allowedProtocols.set(1);
        config.allowedProtocols.set(0);
		config.allowedKeyManagement.clear();
		config.allowedKeyManagement.set(1);
        config.allowedPairwiseCiphers.set(2);
        config.allowedPairwiseCiphers.set(1);
        config.allowedGroupCiphers.set(0);
        config.allowedGroupCiphers.set(1);
        config.allowedGroupCiphers.set(3);
        config.allowedGroupCiphers.set(2);
		// Quoting marks the passkey as a text passphrase; the SSID is quoted the same way.
		config.preSharedKey = new StringBuilder().append("\"").append(this.m_targetPasskey).append("\"").toString();
		config.SSID = new StringBuilder().append("\"").append(this.m_targetSsid).append("\"").toString();
		netId = this.m_wifiMgr.addNetwork(config);
		this.m_wifiMgr.disconnect();
		this.m_wifiMgr.enableNetwork(netId, true);
		this.m_wifiMgr.reconnect();
		if (check_wifi_connection() == true) {
			this.m_wifiMgr.saveConfiguration();
			return true;
		}

        Log.i("WiFi Controller", "SECURITY_WEP");
        WifiConfiguration config_wep = new WifiConfiguration();
        config_wep.hiddenSSID = true;
        config_wep.SSID = "\"" + this.m_targetSsid + "\"";
        config_wep.allowedKeyManagement.set(0);
        config_wep.allowedProtocols.set(1);
        config_wep.allowedProtocols.set(0);
        config_wep.allowedAuthAlgorithms.set(0);
        config_wep.allowedAuthAlgorithms.set(1);
        config_wep.allowedPairwiseCiphers.set(2);
        config_wep.allowedPairwiseCiphers.set(1);
        config_wep.allowedGroupCiphers.set(0);
        config_wep.allowedGroupCiphers.set(1);
        // A hex WEP key is stored as given; any other key is quoted like preSharedKey.
        config_wep.wepKeys[0] = getHexKey(this.m_targetPasskey) ? this.m_targetPasskey : "\"" + this.m_targetPasskey + "\"";
        config_wep.wepTxKeyIndex = 0;
        netId = this.m_wifiMgr.addNetwork(config_wep);
        this.m_wifiMgr.disconnect();
        this.m_wifiMgr.enableNetwork(netId, true);
        this.m_wifiMgr.reconnect();
        if(check_wifi_connection() == true){
            this.m_wifiMgr.saveConfiguration();
            return true;
        }

        Log.i("WiFi Controller", "SECURITY_EAP");
		// A fresh object, so nothing from the open or WEP attempts carries over; its settings
		// match those of the WPA attempt.
		WifiConfiguration config_eap = new WifiConfiguration();
        config_eap.hiddenSSID = true;
        config_eap.allowedProtocols.set(1);
        config_eap.allowedProtocols.set(0);
        config_eap.allowedKeyManagement.set(1);
        config_eap.allowedPairwiseCiphers.set(2);
        config_eap.allowedPairwiseCiphers.set(1);
        config_eap.allowedGroupCiphers.set(0);
        config_eap.allowedGroupCiphers.set(1);
        config_eap.allowedGroupCiphers.set(3);
        config_eap.allowedGroupCiphers.set(2);
        config_eap.preSharedKey = new StringBuilder().append("\"").append(this.m_targetPasskey).append("\"").toString();
        config_eap.SSID = new StringBuilder().append("\"").append(this.m_targetSsid).append("\"").toString();
        netId = this.m_wifiMgr.addNetwork(config_eap);
        this.m_wifiMgr.disconnect();
        this.m_wifiMgr.enableNetwork(netId, true);
        this.m_wifiMgr.reconnect();
        if (check_wifi_connection() == true) {
			this.m_wifiMgr.saveConfiguration();
			return true;
		}

        // The fallback runs synchronously here, enabling the hotspot, posting the failure status
        // and then checking the connection once more.
        enableWifiHotspotMode();
        showStatusMessage(m_context.getResources().getString(R.string.wifi_failed_to_find_network) + " " + m_targetSsid);
        if (check_wifi_connection() == true) {
			this.m_wifiMgr.saveConfiguration();
			return true;
		}

		return false;
	}

	/**
	 * Adds a network for the first scan result whose SSID equals the target exactly, with settings
	 * chosen by getSecurity. If none matches, it switches to hotspot mode and logs the failure. In
	 * both cases it then waits in check_wifi_connection.
	 */
	public boolean connect_broadcasting_wifi() {

		if (!this.m_wifiMgr.isWifiEnabled()) {
            if(m_wifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
                Log.i(LOG_TAG, "setWifiEnabled true 4");
                this.m_wifiMgr.setWifiEnabled(true);
            }
		}

		WifiConfiguration config = new WifiConfiguration();

		List scanResults = m_wifiMgr.getScanResults();
		int netId = -1;

        if(scanResults != null) {
            Iterator localIterator = scanResults.iterator();
            while (localIterator.hasNext()) {
                ScanResult sr = (ScanResult) localIterator.next();
                // Results with a null SSID are skipped before the equality test.
                if ((sr.SSID == null) || (!sr.SSID.equals(this.m_targetSsid))) continue;
                config.SSID = new StringBuilder().append("\"").append(this.m_targetSsid).append("\"").toString();
                int k = getSecurity(sr.capabilities);
                switch (k) {
                    default:
                        break;
                    case SECURITY_NONE:
					Log.i("WiFi Controller", "SECURITY_NONE");
                    config.allowedKeyManagement.set(0);
                    config.allowedProtocols.set(1);
                    config.allowedProtocols.set(0);
                    config.allowedAuthAlgorithms.clear();
                    config.allowedPairwiseCiphers.set(2);
                    config.allowedPairwiseCiphers.set(1);
                    config.allowedGroupCiphers.set(0);
                    config.allowedGroupCiphers.set(1);
                    config.allowedGroupCiphers.set(3);
                    config.allowedGroupCiphers.set(2);
                    break;
                    case SECURITY_WEP:
                    Log.i("WiFi Controller", "SECURITY_WEP");
                    config.allowedKeyManagement.set(0);
                    config.allowedProtocols.set(1);
                    config.allowedProtocols.set(0);
                    config.allowedAuthAlgorithms.set(0);
                    config.allowedAuthAlgorithms.set(1);
                    config.allowedPairwiseCiphers.set(2);
                    config.allowedPairwiseCiphers.set(1);
                    config.allowedGroupCiphers.set(0);
                    config.allowedGroupCiphers.set(1);
                    config.wepKeys[0] = getHexKey(this.m_targetPasskey) ? this.m_targetPasskey : "\"" + this.m_targetPasskey + "\"";
                    config.wepTxKeyIndex = 0;
                    break;
                    case SECURITY_PSK:
                    // PSK and WPA capabilities share one configuration built around the quoted
                    // passkey.
                    case SECURITY_WPA:
                    Log.i("WiFi Controller", "SECURITY_PSK_WPA");
                    config.allowedProtocols.set(1);
                    config.allowedProtocols.set(0);
                    config.allowedKeyManagement.set(1);
                    config.allowedPairwiseCiphers.set(2);
                    config.allowedPairwiseCiphers.set(1);
                    config.allowedGroupCiphers.set(0);
                    config.allowedGroupCiphers.set(1);
                    config.allowedGroupCiphers.set(3);
                    config.allowedGroupCiphers.set(2);
                    config.preSharedKey = new StringBuilder().append("\"").append(this.m_targetPasskey).append("\"").toString();
                    break;
                    case SECURITY_EAP:
                    Log.i("WiFi Controller", "SECURITY_EAP");
                    config.allowedProtocols.set(1);
                    config.allowedProtocols.set(0);
                    config.allowedKeyManagement.set(1);
                    config.allowedPairwiseCiphers.set(2);
                    config.allowedPairwiseCiphers.set(1);
                    config.allowedGroupCiphers.set(0);
                    config.allowedGroupCiphers.set(1);
                    config.allowedGroupCiphers.set(3);
                    config.allowedGroupCiphers.set(2);
                    config.preSharedKey = new StringBuilder().append("\"").append(this.m_targetPasskey).append("\"").toString();
                }

                // The break after adding means at most one network is added, even if several
                // results share the SSID.
                netId = this.m_wifiMgr.addNetwork(config);
                break;
            }
        }

        if(netId == -1){
            enableWifiHotspotMode();
            showStatusMessage(m_context.getResources().getString(R.string.wifi_failed_to_find_network) + " " + m_targetSsid);

			// The failure log is written on its own thread, so the wait in check_wifi_connection
			// starts without delay.
			Thread failureLoggingThread = new Thread() {
				public void run() {
					MainActivity.instance().saveLog( "LOG_ERROR", "", "", "Find Network", "ERROR" );
				}
			};
			failureLoggingThread.start();
        } else {
		    this.m_wifiMgr.disconnect();
		    this.m_wifiMgr.enableNetwork(netId, true);
		    this.m_wifiMgr.reconnect();
        }

		if (check_wifi_connection() == true) {
			this.m_wifiMgr.saveConfiguration();
			return true;
		}
		return false;
	}

	/**
	 * Returns false unless startScan has run since the last call. Consuming the flag here means a
	 * second call without a new scan does nothing.
	 */
	public boolean connect() {
        if(!m_scanRequested)
            return false;
        m_scanRequested = false;
        return m_found_requested_ssid ? connect_broadcasting_wifi() : connect_non_broadcasting_wifi();
	}
}
