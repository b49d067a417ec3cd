package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class BootPlayTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void withBootPlayOnTheStartCountsDownAndPlaysTheLastPlayed() throws Exception {
		File config = new File(m_storage.getRoot(), "NovoDS_config");
		config.mkdirs();
		Files.write(new File(config, "playlist_settings.xml").toPath(), ("<PlaySettings enableScheduler=\"false\" enableBootPlayMiniSD=\"false\""
				+ " enableMiniSDPlugPlay=\"false\" enableBootPlay=\"true\" bootPlaySeconds=\"3\" bootPlayPlaylist=\"[Last Played]\""
				+ " lastPlayedPlaylist=\"Lobby\"/>").getBytes());
		PickAndPlayTest.playlist(m_storage.getRoot(), "Lobby");
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		long start = System.currentTimeMillis();
		AppHost host = new AppHost(m_storage.getRoot(), settings);

		host.pump(500);
		assertTrue(host.top() instanceof MainActivity);
		// the home screen's next plays show the boot play and its count-down
		String count = ((TextView) host.main().findViewById(R.id.count_down_text)).getText().toString();
		assertTrue(count, count.matches("[123]"));
		View next = host.main().findViewById(R.id.home_next_run);
		assertNotNull(Screen.shown(next, count));
		assertNotNull(Screen.shown(next, "Lobby"));
		assertTrue(Screen.waitFor(host, () -> host.top() instanceof PageActivity, 20000));
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals("Lobby", ((PageActivity) host.top()).getCurrentPlaylist());
	}
}
