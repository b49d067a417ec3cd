package com.obnebex.novods;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The program's start (README): runs the app until stopped, or for -Dstart.seconds, with
 * -Dstart.storage as device storage, saving the top screen to -Dstart.screens/screen.png every few
 * seconds. -Dstart.setting.NAME=VALUE puts a value into the app's "setting" preferences first
 * (license_key, which the licence check reads, is refused);
 * license_server defaults to the licence-server stand-in, started here on this machine,
 * broadcast_address to this machine's loopback broadcast (127.255.255.255), update_server and
 * internet_check_url to this machine, and cloud_default_url (CloudDialog's default address) to the
 * cloud stand-in's default address. -Dstart.model=NAME runs the app on a device whose Build.MODEL
 * is NAME (e.g. a NovoDS box). -Dstart.secure.NAME=VALUE puts a value into the device's
 * Settings.Secure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		long seconds = Long.getLong("start.seconds", 0);
		File screens = new File(System.getProperty("start.screens", "target/screens"));
		Map<String, String> settings = new HashMap<>();
		for (String key : System.getProperties().stringPropertyNames())
			if (key.equals("start.setting.license_key")) // the licence check's proof: only the licence server grants it
				System.out.println("refused: " + key + " (a licence comes from the licence server only)");
			else if (key.startsWith("start.setting."))
				settings.put(key.substring("start.setting.".length()), System.getProperty(key));
		if (System.getProperty("start.model") != null)
			ShadowBuild.setModel(System.getProperty("start.model"));
		if (!settings.containsKey("license_server"))
			settings.put("license_server", new licenseserver.LicenseServer(0).address());
		if (!settings.containsKey("broadcast_address"))
			settings.put("broadcast_address", "127.255.255.255");
		for (String name : new String[] {"update_server", "internet_check_url"})
			settings.putIfAbsent(name, "http://127.0.0.1"); // this machine, not the code's public addresses
		settings.putIfAbsent("cloud_default_url", "https://127.0.0.1:8443");
		// -Dstart.secure.NAME=VALUE: a system setting of the device (Settings.Secure), as "adb shell settings put secure" sets it
		for (String key : System.getProperties().stringPropertyNames())
			if (key.startsWith("start.secure."))
				Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), key.substring("start.secure.".length()), System.getProperty(key));
		AppHost host = new AppHost(new File(System.getProperty("start.storage", "target/storage")), settings);
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		while (System.currentTimeMillis() < end) {
			host.pump(3000);
			try {
				host.screenshot(new File(screens, "screen.png"));
				System.out.println("screen saved: " + host.top().getClass().getSimpleName());
			} catch (RuntimeException e) {
				// A section recycled a bitmap its view still shows: a device goes on drawing the view's
				// recorded display list, a software draw fails. The next screen is saved.
				System.out.println("screen not saved: " + e.getMessage());
			}
		}
	}
}
