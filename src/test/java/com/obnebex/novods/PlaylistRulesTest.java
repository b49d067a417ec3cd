package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlaylistRulesTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void unknownSectionsAreLeftOutMissingFilesToldDesignSizeScaledAndAnUnloopedTimelineEnds() throws Exception {
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		// designed for 960x540, shown on 1920x1080; the timeline does not loop: after its last page the player goes home
		TimelineTest.write(m_storage.getRoot(), "Rules", "<NovoDS Width=\"960\" Height=\"540\"><Pages><Page ID=\"A\">"
				+ "<Section Index=\"0\" ContentType=\"Hologram\" X=\"0\" Y=\"0\" Width=\"480\" Height=\"270\"><Content/></Section>"
				+ "<Section Index=\"1\" ContentType=\"Text\" X=\"480\" Y=\"0\" Width=\"480\" Height=\"270\"><Content showType=\"Static\" Text=\"Kept\" fontSize=\"30\"/></Section>"
				+ "<Section Index=\"2\" ContentType=\"Media\" X=\"0\" Y=\"270\" Width=\"480\" Height=\"270\"><Content showType=\"Default\" duration=\"5\">"
				+ "<MediaItem src=\"gone.png\" duration=\"5\" fileSize=\"1\"/></Content></Section>"
				+ "</Page>" + TimelineTest.page("B") + "</Pages><Timeline Looping=\"false\"><Item PageID=\"A\" Duration=\"2\"/><Item PageID=\"B\" Duration=\"1\"/></Timeline></NovoDS>");

		host.main().playPlayList("Rules");
		assertTrue(Screen.waitFor(host, () -> host.top() instanceof PageActivity, 20000));
		host.pump(300);
		PageActivity page = (PageActivity) host.top();
		List<View> sections = TextSectionsTest.sections(page);
		assertEquals(2, sections.size());
		View kept = sections.get(0);
		assertEquals(960, kept.getLeft());
		assertEquals(960, kept.getWidth());
		assertEquals(540, kept.getHeight());
		assertTrue(Screen.waitFor(host, () -> page.getString(R.string.file_not_exist, "gone.png").equals(ShadowToast.getTextOfLatestToast()), 2000));

		assertTrue(Screen.waitFor(host, () -> Screen.shown(page.getWindow().getDecorView(), "Page B") != null, 8000));
		assertTrue(Screen.waitFor(host, () -> host.top() instanceof MainActivity, 6000));
	}
}
