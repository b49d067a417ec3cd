package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PickAndPlayTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();
	@Rule
	public TemporaryFolder m_removable = new TemporaryFolder();

	/** A playlist of one page that shows its own name. */
	static void playlist(File root, String name) throws Exception {
		File dir = new File(root, "NovoDS/" + name);
		dir.mkdirs();
		Files.write(new File(dir, "index.xml").toPath(), ("<NovoDS><Pages><Page ID=\"p\"><Section Index=\"0\" ContentType=\"Text\" X=\"0\" Y=\"0\""
				+ " Width=\"1920\" Height=\"300\"><Content showType=\"Static\" Text=\"" + name + "\" fontSize=\"60\"/></Section></Page></Pages>"
				+ "<Timeline Looping=\"true\"><Item PageID=\"p\" Duration=\"0\"/></Timeline></NovoDS>").getBytes());
	}

	/** Opens the picker from the home screen's play control; returns its entries. */
	private Spinner openPicker(AppHost host) throws Exception {
		host.main().findViewById(R.id.home_play).performClick();
		host.pump(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return (Spinner) ((LinearLayout) dialog.findViewById(R.id.content_layout)).getChildAt(0);
	}

	private PageActivity choose(AppHost host, Spinner spinner, int position) throws Exception {
		spinner.setSelection(position);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPlay).performClick();
		assertTrue(Screen.waitFor(host, () -> host.top() instanceof PageActivity, 20000));
		host.pump(500);
		return (PageActivity) host.top();
	}

	@Test
	public void thePlayControlListsEveryStorageAndPlaysTheChoiceOrTheLastPlayed() throws Exception {
		MainActivity.SDCARD1 = new File(m_removable.getRoot(), "sdcard1").getPath();
		MainActivity.USB = new File(m_removable.getRoot(), "usb").getPath();
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		playlist(m_storage.getRoot(), "Lobby");
		playlist(new File(MainActivity.SDCARD1), "Menu");
		playlist(new File(MainActivity.USB), "Promo");
		new File(m_storage.getRoot(), "NovoDS/Empty").mkdirs();

		Spinner spinner = openPicker(host);
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++)
			entries.add(spinner.getItemAtPosition(i).toString());
		assertEquals("[Last Played]", entries.get(0));
		assertEquals(Set.of("[Internal Storage] Lobby", "[microSD] Menu", "[USB Storage] Promo"), new HashSet<>(entries.subList(1, entries.size())));

		int promo = entries.indexOf("[USB Storage] Promo");
		PageActivity page = choose(host, spinner, promo);
		assertEquals(MainActivity.USB + "/NovoDS/Promo", page.getCurrentPlaylistFullPath());
		assertNotNull(Screen.shown(page.getWindow().getDecorView(), "Promo"));
		assertTrue(host.main().Playing);

		page.onBackPressed();
		assertTrue(Screen.waitFor(host, () -> host.top() instanceof MainActivity, 5000));
		assertFalse(host.main().Playing);
		assertFalse(host.service(OverlayService.class).isSimulatorDialogShow()); // the demo notice went with playback

		spinner = openPicker(host);
		assertEquals(promo, spinner.getSelectedItemPosition());
		page = choose(host, spinner, 0);
		assertNotNull(Screen.shown(page.getWindow().getDecorView(), "Promo"));

		// the play-demo control copies the demo that ships with the app into storage and plays it
		page.onBackPressed();
		assertTrue(Screen.waitFor(host, () -> host.top() instanceof MainActivity, 5000));
		host.main().findViewById(R.id.home_play_demo).performClick();
		assertTrue(Screen.waitFor(host, () -> host.top() instanceof PageActivity, 20000));
		assertEquals("Demo", ((PageActivity) host.top()).getCurrentPlaylist());
		assertTrue(new File(m_storage.getRoot(), "NovoDS/Demo/demo.png").isFile());
	}
}
