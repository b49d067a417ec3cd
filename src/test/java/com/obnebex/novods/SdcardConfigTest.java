package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.obnebex.novoUtils.SettingsMgmt;
import com.obnebex.novoUtils.UnlockDialog;
import com.obnebex.novoUtils.WiFiControl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** The SD card's provisioning file, present at the start, connects Wi-Fi and locks the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class SdcardConfigTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void provisioningFileConnectsWifiAndSetsTheSettingsPassword() throws Exception {
		// the card: a folder of its own in place of /storage/sdcard1
		File card = m_storage.newFolder("sdcard1");
		File config = new File(card, "NovoConnectConfig.xml");
		Files.writeString(config.toPath(), "<NovoConnect><WiFi-SSID> Lab Net </WiFi-SSID><wifi-password>secret</wifi-password>"
				+ "<settings-password>2468</settings-password><screen-password>1357</screen-password></NovoConnect>");
		ReflectionHelpers.setStaticField(SettingsMgmt.class, "SDCARD_CONFIGURATION_FILE", config.getPath());
		AppHost host = new AppHost(m_storage.newFolder("storage"), Map.of("open_wizard_on_boot", "false"));

		// Wi-Fi: the network handed to WiFiControl to connect to; not found in a scan (20 s), it is added as a hidden one
		assertEquals("Lab Net", ReflectionHelpers.getField(WiFiControl.getInstance(), "m_targetSsid"));
		assertEquals("secret", ReflectionHelpers.getField(WiFiControl.getInstance(), "m_targetPasskey"));
		WifiManager wifi = (WifiManager) host.main().getSystemService(Context.WIFI_SERVICE);
		assertTrue(Screen.waitFor(host, () -> wifi.getConfiguredNetworks().stream().anyMatch(c -> c.SSID.equals("\"Lab Net\"")), 30000));
		host.main().WiFi_connect_to("Lab Net", "secret"); // the home screen names the network at once
		assertEquals("Connecting to Lab Net ...", ((TextView) host.main().findViewById(R.id.home_cloud_status)).getText().toString());
		assertTrue(SettingsMgmt.getInstance().settings_pin_isMatched("2468"));
		host.main().findViewById(R.id.home_settings).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof UnlockDialog);
	}
}
