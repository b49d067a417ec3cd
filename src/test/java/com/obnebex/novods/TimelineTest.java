package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;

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
public class TimelineTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	static String page(String id) {
		return "<Page ID=\"" + id + "\"><Section Index=\"0\" ContentType=\"Text\" X=\"0\" Y=\"0\" Width=\"1920\" Height=\"300\">"
				+ "<Content showType=\"Static\" Text=\"Page " + id + "\" fontSize=\"60\"/></Section></Page>";
	}

	static void write(File storage, String name, String xml) throws Exception {
		File dir = new File(storage, "NovoDS/" + name);
		dir.mkdirs();
		Files.write(new File(dir, "index.xml").toPath(), xml.getBytes());
	}

	private static boolean showing(AppHost host, String text) {
		return host.top() instanceof PageActivity && Screen.shown(host.top().getWindow().getDecorView(), text) != null;
	}

	@Test
	public void pagesFollowTheTimelineAndLoopUntilStopped() throws Exception {
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		write(m_storage.getRoot(), "Loop", "<NovoDS><Pages>" + page("A") + page("B") + "</Pages><Timeline Looping=\"true\">"
				+ "<Item PageID=\"A\" Duration=\"1\"/><Item PageID=\"B\" Duration=\"2\"/></Timeline></NovoDS>");

		host.main().playPlayList("Loop");
		assertTrue(Screen.waitFor(host, () -> showing(host, "Page A"), 20000));
		long a = SystemClock.uptimeMillis(); // the device's clock: the page timer's
		assertTrue(Screen.waitFor(host, () -> showing(host, "Page B"), 6000));
		long b = SystemClock.uptimeMillis();
		assertTrue(Screen.waitFor(host, () -> showing(host, "Page A"), 8000));
		assertTrue(SystemClock.uptimeMillis() - b > b - a); // B stays 2 s, A 1 s
		assertTrue(host.main().Playing);
		assertEquals("Loop", MainActivity.getCurrentPlayList());

		// the back key stops and goes home
		host.top().onBackPressed();
		assertTrue(Screen.waitFor(host, () -> host.top() instanceof MainActivity, 5000));
		assertFalse(host.main().Playing);

		// so does a stop sent to the main handler (REST and cloud stop)
		host.main().playPlayList("Loop");
		assertTrue(Screen.waitFor(host, () -> showing(host, "Page A"), 20000));
		host.main().getMainHandle().sendEmptyMessage(25);
		assertTrue(Screen.waitFor(host, () -> host.top() instanceof MainActivity, 5000));
		assertFalse(host.main().Playing);
		assertNotNull(host.main().findViewById(R.id.home_play));
		assertEquals(View.VISIBLE, host.main().findViewById(R.id.home_play).getVisibility());
	}
}
