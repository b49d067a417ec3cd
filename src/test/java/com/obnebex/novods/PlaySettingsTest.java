package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlaySettingsTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();
	@Rule
	public TemporaryFolder m_sd = new TemporaryFolder();
	@Rule
	public TemporaryFolder m_usb = new TemporaryFolder();

	private static void playlist(File root, String name) throws Exception {
		new File(root, "NovoDS/" + name).mkdirs();
		Files.writeString(new File(root, "NovoDS/" + name + "/index.xml").toPath(), "<Playlist/>");
	}

	private String saved() throws Exception {
		File f = new File(m_storage.getRoot(), "NovoDS_config/playlist_settings.xml");
		return f.exists() ? Files.readString(f.toPath()) : "";
	}

	private static Dialog openPlaySettings(AppHost host) throws Exception {
		return Ui.tap(host, Ui.tap(host, R.id.home_settings), R.id.btnMiscPlay);
	}

	@Test
	public void saveStoresThePlaySettingsAndTheNextStartReadsThemBack() throws Exception {
		MainActivity.SDCARD1 = m_sd.getRoot().getPath();
		MainActivity.USB = m_usb.getRoot().getPath();
		playlist(m_storage.getRoot(), "alpha");
		playlist(m_sd.getRoot(), "beta");
		playlist(m_usb.getRoot(), "gamma");
		AppHost host = Ui.start(m_storage.getRoot());
		Dialog d = openPlaySettings(host);
		Ui.tap(host, d, R.id.frame_playlist);
		ListView list = Ui.dropdown(R.id.listview);
		List<Object> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.add(list.getAdapter().getItem(i));
		assertEquals(List.of("[Not Selected]", "[Last Played]"), labels.subList(0, 2));
		assertEquals(Set.of("[Internal Storage] alpha", "[microSD] beta", "[USB Storage] gamma"), new HashSet<>(labels.subList(2, 5)));
		Ui.pick(host, list, labels.indexOf("[microSD] beta"));
		Ui.tap(host, d, R.id.frame_startup_time);
		Ui.pick(host, Ui.dropdown(R.id.listview), 4);
		Ui.tap(host, d, R.id.checkBox_startupPlay);
		Ui.tap(host, d, R.id.btn_settingsPlaySave);
		Ui.later(host, 5);
		assertFalse(d.isShowing());
		String xml = saved();
		assertTrue(xml, xml.contains("enableBootPlay=\"true\"") && xml.contains("bootPlaySeconds=\"300\"")
				&& xml.contains("bootPlayPlaylist=\"" + new File(m_sd.getRoot(), "NovoDS/beta").getAbsolutePath() + "\""));

		AppHost next = Ui.start(m_storage.getRoot());
		d = openPlaySettings(next);
		assertEquals("300", Ui.text(d, R.id.text_startup_time));
		assertEquals("[microSD] beta", Ui.text(d, R.id.text_playlist));
		assertTrue(((CheckBox) d.findViewById(R.id.checkBox_startupPlay)).isChecked());
	}

	@Test
	public void cancelStoresNothing() throws Exception {
		playlist(m_storage.getRoot(), "alpha");
		AppHost host = Ui.start(m_storage.getRoot());
		String before = saved();
		Dialog d = openPlaySettings(host);
		Ui.tap(host, d, R.id.frame_playlist);
		Ui.pick(host, Ui.dropdown(R.id.listview), 2);
		Ui.tap(host, d, R.id.checkBox_startupPlay);
		Ui.tap(host, d, R.id.btn_settingsPlayCancel);
		assertFalse(d.isShowing());
		assertEquals(before, saved());
		assertFalse(host.main().enableBootPlay());
		assertEquals("[Not Selected]", host.main().bootPlayPlaylist(false));
	}
}
