package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnebex.novoUtils.SettingsRC;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** CAP alerts from a feed on this machine, enabled and disabled by the remote-control commands. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CapTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void enabledCapShowsTheUnexpiredAlertsOfAnAtomFeedUntilDisabled() throws Exception {
		HttpServer feed = feedServer();
		try {
			settings(m_storage.getRoot(), feed, "atom", 60);
			AppHost host = new AppHost(m_storage.getRoot(), OverlayMessageTest.HOME);
			AudioManager audio = (AudioManager) host.main().getSystemService(Context.AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
			assertEquals("[GET_CAP_Status]false", rc(host, "[GET_CAP_Status]"));

			rc(host, "[SET_CAP]true");
			OverlayService overlay = host.service(OverlayService.class);
			waitFor(host, overlay::getCapVisibility);
			assertEquals("Flood Warning", CapTest.<TextView>view(R.id.cap_event).getText().toString());
			assertNotNull(CapTest.<ImageView>view(R.id.cap_severity_icon).getDrawable());
			assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault()).format(new Date(4070908800000L)),
					CapTest.<TextView>view(R.id.cap_expire_date).getText().toString());
			String html = shadowOf(CapTest.<WebView>view(R.id.cap_content)).getLastLoadDataWithBaseURL().data;
			assertTrue(html, html.contains("North County") && html.contains("River rising") && html.contains("Move to higher ground"));
			assertEquals("Weather Service", CapTest.<TextView>view(R.id.cap_sender).getText().toString());
			assertEquals("http://127.0.0.1/flood", CapTest.<TextView>view(R.id.cap_web).getText().toString());
			assertNotNull(CapTest.<ImageView>view(R.id.cap_qr_icon).getDrawable());
			assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
			assertEquals("[GET_CAP_Status]true", rc(host, "[GET_CAP_Status]"));
			// the expired alert never comes round
			host.pump(2500);
			assertEquals("Flood Warning", CapTest.<TextView>view(R.id.cap_event).getText().toString());

			rc(host, "[SET_CAP]false");
			assertFalse(overlay.getCapVisibility());
			assertEquals("[GET_CAP_Status]false", rc(host, "[GET_CAP_Status]"));
			assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		} finally {
			feed.stop(0);
		}
	}

	/** A feed server on 127.0.0.1: an Atom feed of a current and an expired alert, an RSS 2 feed of two current (one without an expiry, as CAP allows) and the expired one. */
	static HttpServer feedServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		StringBuilder atom = new StringBuilder("<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Alerts</title>");
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Alerts</title>");
		for (String a : new String[] {"flood", "old"})
			atom.append("<entry><title>").append(a).append("</title><id>").append(a).append("</id><updated>2024-05-01T10:00:00Z</updated><link href=\"").append(base).append(a).append(".xml\"/></entry>");
		for (String a : new String[] {"flood", "old", "storm"})
			rss.append("<item><title>").append(a).append("</title><link>").append(base).append(a).append(".xml</link></item>");
		serve(server, "/atom", atom.append("</feed>").toString());
		serve(server, "/rss", rss.append("</channel></rss>").toString());
		serve(server, "/flood.xml", alert("Flood Warning", "Severe", "2099-01-01T00:00:00+00:00", "North County", "River rising", "Move to higher ground", "flood"));
		serve(server, "/storm.xml", alert("Storm Watch", "Moderate", null, "Coast", "Gales", "Stay inside", "storm"));
		serve(server, "/old.xml", alert("Old Storm", "Extreme", "2001-01-01T00:00:00+00:00", "Coast", "Gone", "None", "old"));
		server.start();
		return server;
	}

	private static String alert(String event, String severity, String expires, String area, String description, String instruction, String web) {
		return "<?xml version=\"1.0\"?><alert xmlns=\"urn:oasis:names:tc:emergency:cap:1.2\"><identifier>" + web + "</identifier>"
				+ "<sender>alerts@example.org</sender><sent>2024-05-01T10:00:00+00:00</sent><status>Actual</status><msgType>Alert</msgType><scope>Public</scope>"
				+ "<info><event>" + event + "</event><severity>" + severity + "</severity>" + (expires == null ? "" : "<expires>" + expires + "</expires>")
				+ "<senderName>Weather Service</senderName><description>" + description + "</description><instruction>" + instruction + "</instruction>"
				+ "<web>http://127.0.0.1/" + web + "</web><area><areaDesc>" + area + "</areaDesc></area></info></alert>";
	}

	private static void serve(HttpServer server, String path, String body) {
		server.createContext(path, ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}

	/** The CAP settings file @_om_@.cap pointing at one of the feeds, rotating every second. */
	static void settings(File storage, HttpServer feed, String path, int displayMinutes) throws Exception {
		File dir = new File(storage, "NovoDS/@_overlaymessage_@");
		dir.mkdirs();
		Files.write(new File(dir, "@_om_@.cap").toPath(), ("<CAP_SETTINGS isEnabled=\"true\" server=\"http://127.0.0.1:" + feed.getAddress().getPort() + "/" + path + "\""
				+ " displayDuration=\"" + displayMinutes + "\" autoScrollingInterval=\"1\" autoRefreshPeriod=\"5\" instructions=\"true\" areaAffected=\"true\""
				+ " expirationTime=\"true\" sender=\"true\" description=\"true\" webLink_qrCode=\"true\" timestamp=\"true\"/>").getBytes());
	}

	/** A remote-control command, sent from another thread as the transport does. */
	static String rc(AppHost host, String command) throws Exception {
		String[] result = new String[1];
		Thread t = new Thread(() -> result[0] = SettingsRC.getInstance().execute(command));
		t.start();
		while (t.isAlive())
			host.pump(50);
		host.pump(100);
		return result[0];
	}

	/** A view of the app's overlay windows. */
	@SuppressWarnings("unchecked")
	static <T extends View> T view(int id) {
		for (View w : ((ShadowWindowManagerImpl) Shadow.extract(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (w.findViewById(id) != null)
				return (T) w.findViewById(id);
		return null;
	}

	static void waitFor(AppHost host, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.pump(100);
		}
	}
}
