package com.obnebex.novods;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obnebex.novods.widget.hikvision_camera.HikvisionCamera;

import hikvisioncamera.HikvisionStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class HikvisionCameraTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private static String section(int port, String password) {
		return "<Section Index=\"0\" ContentType=\"HikvisionCamera\" X=\"0\" Y=\"0\" Width=\"960\" Height=\"540\"><Content defaultValue=\"0\""
				+ " maxCount=\"20\" maximumCapacity=\"Capacity\" textOfCanEnter=\"Welcome\" textOfCanNotEnter=\"Wait\" textOfFull=\"FULL\">"
				+ "<CameraSetting url=\"http://127.0.0.1:" + port + "\" account=\"admin\" password=\"" + password + "\"/></Content></Section>";
	}

	@Test
	public void hikvisionSectionShowsCountsBehindDigestAuthentication() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		long started = System.currentTimeMillis();
		HikvisionStandIn camera = new HikvisionStandIn(port, "admin", "12345");
		camera.enter = 7;
		camera.exit = 2;
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);

		// a wrong password: the camera refuses the digest answer, no count comes and the section shows the camera error
		PageActivity page = Screen.play(host, m_storage.getRoot(), "wrong", section(port, "wrong"));
		assertTrue(Screen.waitFor(host, () -> camera.refused > 0, 20000));
		host.pump(500);
		View wrong = page.getWindow().getDecorView();
		assertNotNull(Screen.shown(wrong, "0"));
		assertNull(Screen.shown(wrong, "5"));
		String failed = page.getString(R.string.network_connection_failed);
		assertTrue(Screen.waitFor(host, () -> Screen.shown(wrong, failed) != null, 5000));

		// the right one: the camera's people in less people out
		page = Screen.play(host, m_storage.getRoot(), "right", section(port, "12345"));
		View root = page.getWindow().getDecorView();
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, "5") != null, 20000));
		assertNotNull(Screen.shown(root, "Welcome"));

		// two people pass at once, well clear of the camera's 10 s repeat: the alerts come close
		// together and the last one gives the count
		assertTrue(Screen.waitFor(host, () -> (System.currentTimeMillis() - started) % 10000 > 1000
				&& (System.currentTimeMillis() - started) % 10000 < 3000, 20000));
		camera.enter = 9;
		camera.send();
		camera.exit = 3;
		camera.send();
		camera.send();
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, "6") != null, 5000));
		camera.stop();
	}

	@Test
	public void httpsHikvisionSectionLeavesTheAppsOtherHttpsChecksAlone() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);

		// no camera on the https port: the stream attempts fail until the section shows the camera error
		PageActivity page = Screen.play(host, m_storage.getRoot(), "https", section(port, "12345").replace("http://", "https://"));
		View root = page.getWindow().getDecorView();
		String failed = page.getString(R.string.network_connection_failed);
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, failed) != null, 20000));
		HikvisionCamera.instance().stopHttpStream();
		// the camera's trust-all stays on its own connection: the process defaults are untouched
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
	}
}
