package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

/** The CAP rules: an RSS 2 feed read as such, expired alerts left out, one without an expiry shown, the rotation, the display duration. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CapFeedTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void rssAlertsRotateUntilTheDisplayDurationEnds() throws Exception {
		HttpServer feed = CapTest.feedServer();
		try {
			CapTest.settings(m_storage.getRoot(), feed, "rss", 1);
			AppHost host = new AppHost(m_storage.getRoot(), OverlayMessageTest.HOME);
			AudioManager audio = (AudioManager) host.main().getSystemService(Context.AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
			CapTest.rc(host, "[SET_CAP]true");
			OverlayService overlay = host.service(OverlayService.class);
			CapTest.waitFor(host, overlay::getCapVisibility);
			TextView event = CapTest.view(R.id.cap_event);
			Set<String> shown = new TreeSet<>();
			for (int i = 0; i < 30; i++) {
				shown.add(event.getText().toString());
				host.pump(100);
			}
			assertEquals(Set.of("Flood Warning", "Storm Watch"), shown);

			// displayDuration is in minutes: a minute later the window hides itself and CAP stops
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			assertFalse(overlay.getCapVisibility());
			assertFalse(CAP.getInstance().isEnabled());
			assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		} finally {
			feed.stop(0);
		}
	}
}
