package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class BrokenPlaylistTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private static void refused(AppHost host, String name, int message) throws Exception {
		host.main().playPlayList(name);
		host.pump(1000);
		assertEquals(host.main().getString(message, name), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof MainActivity);
		assertFalse(host.main().Playing);
		assertEquals("", host.main().lastPlayedPlaylist()); // "[Last Played]" stays as it was
	}

	@Test
	public void aMissingOrBrokenPlaylistIsRefusedWithAMessageOnTheHomeScreen() throws Exception {
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		File root = m_storage.getRoot();
		new File(root, "NovoDS/NoIndex").mkdirs();
		TimelineTest.write(root, "NotXml", "<NovoDS><Pages><Page ID=\"a\"><Section");
		TimelineTest.write(root, "OtherRoot", "<Playlist/>");
		TimelineTest.write(root, "NoPage", "<NovoDS><Pages>" + TimelineTest.page("A") + "</Pages><Timeline><Item PageID=\"Z\" Duration=\"5\"/></Timeline></NovoDS>");
		TimelineTest.write(root, "NoTimeline", "<NovoDS><Pages>" + TimelineTest.page("A") + "</Pages></NovoDS>");
		// a required Content attribute (a picture's duration) is missing
		TimelineTest.write(root, "NoDuration", "<NovoDS><Pages><Page ID=\"A\"><Section Index=\"0\" ContentType=\"Media\"><Content showType=\"Default\">"
				+ "<MediaItem src=\"a.png\" fileSize=\"1\"/></Content></Section></Page></Pages><Timeline><Item PageID=\"A\"/></Timeline></NovoDS>");

		refused(host, "Nowhere", R.string.home_playlist_missing);
		refused(host, "NoIndex", R.string.home_playlist_missing);
		for (String name : new String[] {"NotXml", "OtherRoot", "NoPage", "NoTimeline", "NoDuration"})
			refused(host, name, R.string.playlist_broken);
	}
}
