package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.obnebex.novoUtils.SettingsRC;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A Custom.xml of type image, url or file changes the home screen; default restores it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CustomHomeTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private static String custom(String type, String text) {
		return "<Custom><HomeScreen type=\"" + type + "\">" + text + "</HomeScreen></Custom>";
	}

	@Test
	public void customHomeScreenShowsImageUrlOrPageThenTheDefault() throws Exception {
		AppHost host = new AppHost(m_storage.getRoot(), Map.of("open_wizard_on_boot", "false"));
		MainActivity main = host.main();
		ImageView image = main.findViewById(R.id.home_custom_image);
		WebView web = main.findViewById(R.id.home_custom_web);
		File folder = new File(MainActivity.m_custom_home_folder);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "logo.png"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "site.zip")))) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write("<html><body>Welcome</body></html>".getBytes());
		}
		SettingsRC rc = SettingsRC.getInstance();

		assertEquals("[SET_HomeScreen_Content][OK]", rc.execute("[SET_HomeScreen_Content]" + custom("image", "logo.png")));
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotNull(image.getDrawable());
		assertEquals(View.GONE, web.getVisibility());

		rc.execute("[SET_HomeScreen_Content]" + custom("url", "127.0.0.1:8080/welcome"));
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, image.getVisibility());
		assertEquals("http://127.0.0.1:8080/welcome", shadowOf(web).getLastLoadedUrl());

		rc.execute("[SET_HomeScreen_Content]" + custom("file", "site.zip"));
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/CustomHome/site/index.html"));
		assertTrue(new File(folder, "site/index.html").exists());
		assertEquals("[GET_HomeScreen_Content]" + custom("file", "site.zip"), rc.execute("[GET_HomeScreen_Content]").trim());

		// the cloud's "homescreen" command writes the default and sends message 83
		Files.writeString(new File(MainActivity.m_custom_home_file_path).toPath(), custom("default", ""));
		main.getMainHandle().sendEmptyMessage(83);
		host.pump(100);
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.GONE, image.getVisibility());
	}
}
