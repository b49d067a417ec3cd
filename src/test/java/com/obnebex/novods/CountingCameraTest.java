package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obnebex.novoUtils.SettingsRC;

import countingcamera.CountingCameraStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CountingCameraTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void countingSectionShowsTheCameraCountsAndReconnects() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		CountingCameraStandIn camera = new CountingCameraStandIn(port, "admin", "secret", "door");
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		PageActivity page = Screen.play(host, m_storage.getRoot(), "counting",
				"<Section Index=\"0\" ContentType=\"CountingCamera\" X=\"0\" Y=\"0\" Width=\"600\" Height=\"600\"><Content"
						+ " calculateMethod=\"default_value\" defaultValue=\"3\" maxCount=\"10\" maximumCapacity=\"Capacity\" textOfCanEnter=\"Please enter\""
						+ " textOfCanNotEnter=\"Please wait\" textOfFull=\"FULL\" textColor=\"#ffffff\" backgroundColor=\"#000040\">"
						+ "<CameraSetting url=\"http://127.0.0.1:" + port + "\" account=\"admin\" password=\"secret\" ruleName=\"door\"/></Content></Section>");
		View root = page.getWindow().getDecorView();
		int green = page.getResources().getColor(R.color.counting_green);
		int red = page.getResources().getColor(R.color.counting_red);

		assertTrue(Screen.waitFor(host, camera::connected, 20000));
		camera.send("door", 4, 0);
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, "7") != null, 20000));
		assertEquals(green, Screen.shown(root, "7").getCurrentTextColor());
		assertNotNull(Screen.shown(root, "Please enter"));
		// counts of another rule are not this section's; people going out are taken off, down to 0
		camera.send("other", 5, 0);
		camera.send("door", 0, 2);
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, "5") != null, 20000));
		camera.send("door", 0, 20);
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, "0") != null, 20000));

		// the remote-control command sets the count the section starts from
		SettingsRC.getInstance().execute("[SET_CountingCamera_InitialValue]10");
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, "FULL") != null, 20000));
		assertEquals(red, Screen.shown(root, "FULL").getCurrentTextColor());
		assertNotNull(Screen.shown(root, "Please wait"));

		// the camera restarts: the section reports the lost connection, then connects again
		camera.stop();
		String failed = page.getString(R.string.network_connection_failed);
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, failed) != null, 20000));
		camera.start();
		assertTrue(Screen.waitFor(host, () -> camera.connected() && Screen.shown(root, failed) == null, 20000));
		camera.send("door", 0, 4);
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, "6") != null, 20000));
		camera.stop();
	}
}
