package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class RemoteTextTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();
	@Rule
	public TemporaryFolder m_ftpHome = new TemporaryFolder();

	private volatile String m_webText = "Opening hours 9-17";

	private static String section(int index, String liveUpdate) {
		return "<Section Index=\"" + index + "\" ContentType=\"Text\" X=\"" + (index % 3) * 640 + "\" Y=\"" + index / 3 * 540
				+ "\" Width=\"640\" Height=\"540\"><Content showType=\"Static\" Text=\"\" textColor=\"#ffffff\" backgroundColor=\"#003366\""
				+ " fontSize=\"32\" contentType=\"Text\" Live_Update_Frequency=\"1\" " + liveUpdate + "/></Section>";
	}

	@Test
	public void remoteTextFollowsItsSourceAndSignInSourcesShowTheirMessage() throws Exception {
		MockWebServer web = new MockWebServer();
		web.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setBody(m_webText);
			}
		});
		web.start(InetAddress.getByName("127.0.0.1"), 0);
		int ftpPort;
		try (ServerSocket s = new ServerSocket(0)) {
			ftpPort = s.getLocalPort();
		}
		File news = new File(m_ftpHome.getRoot(), "news.txt");
		Files.write(news.toPath(), "Lunch menu".getBytes());
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(ftpPort);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("reader");
		user.setPassword("pw");
		user.setHomeDirectory(m_ftpHome.getRoot().getAbsolutePath());
		factory.getUserManager().save(user);
		FtpServer ftp = factory.createServer();
		ftp.start();

		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		PageActivity page = Screen.play(host, m_storage.getRoot(), "remote",
				section(0, "Live_Update_type=\"6\" Live_Update_path=\"" + web.url("/notes.txt") + "\"")
				+ section(1, "Live_Update_type=\"1\" Live_Update_path=\"ftp://127.0.0.1/news.txt\" Live_Update_port=\"" + ftpPort
						+ "\" Live_Update_userName=\"reader\" Live_Update_password=\"pw\"")
				+ section(2, "Live_Update_type=\"3\" Live_Update_path=\"/Apps/news.txt\"")
				+ section(3, "Live_Update_type=\"4\" Live_Update_path=\"/Documents/news.txt\"")
				+ section(4, "Live_Update_type=\"5\" Live_Update_path=\"/Docs/news.txt\""));
		View root = page.getWindow().getDecorView();

		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, "Opening hours 9-17") != null && Screen.shown(root, "Lunch menu") != null, 20000));
		// the sign-in sources: no Dropbox token, no OneDrive client, no Google account
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, String.format(page.getString(R.string.Failed_to_connect_to_server_3),
				"Dropbox", "Path: /Apps/", "Account: null")) != null, 20000));
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, String.format(page.getString(R.string.Failed_to_download), "/Documents/news.txt")) != null, 20000));
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, String.format(page.getString(R.string.Failed_to_download), "/Docs/news.txt")) != null, 20000));
		assertEquals(page.getString(R.string.account_is_not_set_up_yet, "Google Drive"), ShadowToast.getTextOfLatestToast());

		// the sources change; the next refresh, a minute on, shows the new texts
		m_webText = "Closed today";
		Files.write(news.toPath(), "Soup of the day".getBytes());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, "Closed today") != null && Screen.shown(root, "Soup of the day") != null, 20000));
		ftp.stop();
		web.shutdown();
	}
}
