package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class OverlayMessageTest {
	/** Starts on the home screen rather than in the setup wizard. */
	static final Map<String, String> HOME = Map.of("open_wizard_on_boot", "false");

	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void restShowsAWebPageOrRichTextWindowOfTheAskedSizeWithTheSoundOff() throws Exception {
		File om = new File(m_storage.getRoot(), "NovoDS/@_overlaymessage_@");
		new File(om, "@_overlaymessage1_@").mkdirs();
		Files.write(new File(om, "@_overlaymessage1_@/@_om_@.wp").toPath(), "127.0.0.1:1/page".getBytes());
		new File(om, "@_overlaymessage2_@").mkdirs();
		Files.write(new File(om, "@_overlaymessage2_@/@_om_@.ndsom").toPath(), "<p style=\"font-weight:600\">Fire drill</p>".getBytes());
		ShadowBuild.setModel(MainActivity.MODEL_NT2000);
		AppHost host = new AppHost(m_storage.getRoot(), HOME);
		AudioManager audio = (AudioManager) host.main().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		OverlayService overlay = host.service(OverlayService.class);
		String token = token(host);

		// a web page, half the screen's width and height, for two seconds
		rest(host, "overlaymessage/show?item=1&dimension=4&duration=2", token);
		WebView web = CapTest.view(R.id.webview);
		assertTrue(overlay.isWindowVisible());
		assertEquals("http://127.0.0.1:1/page", shadowOf(web).getLastLoadedUrl());
		assertEquals(960, web.getRootView().getLayoutParams().width);
		assertEquals(540, web.getRootView().getLayoutParams().height);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		CapTest.waitFor(host, () -> !overlay.isWindowVisible());
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// rich text in a square a third of the screen's height, until hidden
		rest(host, "overlaymessage/show?item=2&dimension=1&duration=-1", token);
		assertTrue(overlay.isWindowVisible());
		assertEquals("<p style=\"font-weight:bold\">Fire drill</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertEquals(356, web.getRootView().getLayoutParams().width);
		assertEquals(356, web.getRootView().getLayoutParams().height);
		host.pump(2500);
		assertTrue(overlay.isWindowVisible());
		rest(host, "overlaymessage/hide", token);
		assertFalse(overlay.isWindowVisible());
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	static String token(AppHost host) throws Exception {
		return new JSONObject(rest(host, "GET", "gettoken", null)).getString("token");
	}

	/** Posts a command to the REST server. */
	static String rest(AppHost host, String path, String token) throws Exception {
		return rest(host, "POST", path, token);
	}

	/** Sends a request to the REST server on 127.0.0.1:9443 while the main looper keeps running. */
	private static String rest(AppHost host, String method, String path, String token) throws Exception {
		String[] result = new String[1];
		Thread t = new Thread(() -> {
			try {
				String[] headers = token == null ? new String[] {"auth:x", "description:test"} : new String[] {"auth:x", "description:test", "token:" + token};
				result[0] = Lan.rest(method, path, method.equals("POST") ? "" : null, headers).body();
			} catch (Exception e) {
				result[0] = e.toString();
			}
		});
		t.start();
		while (t.isAlive())
			host.pump(50);
		host.pump(100);
		return result[0];
	}
}
