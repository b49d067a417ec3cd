package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obnebex.novoUtils.SettingsRC;
import com.obnebex.novoUtils.TabletNotSupportDialog;
import com.obnebex.novoUtils.WiFiControl;
import com.obnebex.novoUtils.WiFiSettingsDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class NetworkSettingsTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private static boolean checked(Dialog d, int id) {
		return ((CompoundButton) d.findViewById(id)).isChecked();
	}

	@Test
	public void theNetworkDialogSwitchesWifiAndKeepsTheChoices() throws Exception {
		AppHost host = Ui.start(m_storage.getRoot());
		SharedPreferences prefs = host.main().getSharedPreferences("setting", 0);
		Dialog d = Ui.tap(host, R.id.home_wifi);
		assertTrue(d instanceof WiFiSettingsDialog);
		// opens with the current state: Wi-Fi on, Wi-Fi client mode
		assertTrue(checked(d, R.id.toggleBtn_wifi) && checked(d, R.id.radioBtn_normal_mode));
		// a remote's arrow key moves the highlight onto the Wi-Fi switch
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(View.VISIBLE, d.findViewById(R.id.toggle_border).getVisibility());

		Ui.tap(host, d, R.id.checkBox_hotspotFallback);
		assertTrue(prefs.getBoolean("wifi_retry_policy", false));
		Ui.tap(host, d, R.id.toggleBtn_wifi);
		assertTrue(prefs.getBoolean("user_wifi_off", false));
		WifiManager wifi = (WifiManager) host.main().getSystemService(Context.WIFI_SERVICE);
		assertFalse(wifi.isWifiEnabled());
		TextView status = host.main().findViewById(R.id.home_cloud_status);
		status.setText("");
		Ui.tap(host, d, R.id.toggleBtn_wifi);
		host.pump(300);
		// WiFiControl answers on the main Handler that it starts Wi-Fi
		assertEquals(host.main().getString(R.string.home_wifi_normal_mode), status.getText().toString());
		assertTrue(wifi.isWifiEnabled());

		Ui.tap(host, d, R.id.btnWifiSettingsConfig);
		assertFalse(d.isShowing());
		assertEquals(2, prefs.getInt("wifi_hotspot_type", 0));
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", host.otherAppIntents().get(host.otherAppIntents().size() - 1).getAction());

		// reopened, the fallback box shows the saved policy
		d = Ui.tap(host, R.id.home_wifi);
		assertTrue(checked(d, R.id.checkBox_hotspotFallback));
		// this host is a tablet: the hotspot is refused with the tablet notice
		Ui.tap(host, d, R.id.radioBtn_hotspot_mode);
		Dialog notice = Ui.tap(host, d, R.id.btnWifiSettingsSet);
		assertTrue(notice instanceof TabletNotSupportDialog);
		assertFalse(d.isShowing());
		Ui.tap(host, notice, R.id.ok_tablet_not_support);
		assertFalse(notice.isShowing());
	}

	@Test
	public void onAPlayerTheHotspotChoiceIsKeptForTheNextOpening() throws Exception {
		ShadowBuild.setModel(MainActivity.MODEL_NT2000);
		AppHost host = Ui.start(m_storage.getRoot());
		Dialog d = Ui.tap(host, R.id.home_wifi);
		Ui.tap(host, d, R.id.radioBtn_hotspot_mode);
		Ui.tap(host, d, R.id.btnWifiSettingsSet);
		assertFalse(d.isShowing());
		assertEquals(1, host.main().getSharedPreferences("setting", 0).getInt("wifi_hotspot_type", 0));
		assertTrue(checked(Ui.tap(host, R.id.home_wifi), R.id.radioBtn_hotspot_mode));
		// a remote's Wi-Fi command: the password between the first and the last colon keeps its colons
		SettingsRC.getInstance().execute("[SET_WIFI_connect_to]Lab Net:pa:ss:false");
		assertEquals("pa:ss", ReflectionHelpers.getField(WiFiControl.getInstance(), "m_targetPasskey"));
	}
}
