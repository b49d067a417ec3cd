package com.obnebex.novods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import cloudserver.CloudServer;

import com.obnebex.novoUtils.MD5;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CloudContentTest {
	static final String INDEX = "<NovoDS Orientation=\"0\" Width=\"1920\" Height=\"1080\"><Pages><Page ID=\"p1\" BackgroundColor=\"#202020\">"
			+ "<Section Index=\"0\" ContentType=\"Media\" X=\"0\" Y=\"0\" Width=\"1920\" Height=\"1080\"><Content showType=\"Default\" scaleType=\"FIT_CENTER\" duration=\"10\">"
			+ "<MediaItem src=\"photo1.png\" duration=\"10\" fileSize=\"70\"/><AttachmentFiles/></Content></Section></Page></Pages>"
			+ "<Timeline Looping=\"true\"><Item PageID=\"p1\" Duration=\"0\"/></Timeline></NovoDS>";
	static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	/** A playlist folder as the cloud has it: index.xml and its picture. */
	static File playlist(File folder) throws Exception {
		folder.mkdirs();
		Files.write(new File(folder, "index.xml").toPath(), INDEX.getBytes("UTF-8"));
		Files.write(new File(folder, "photo1.png").toPath(), PNG);
		return folder;
	}

	@Test
	public void assignedPlaylistIsDownloadedCheckedAgainstItsMd5AndPlayed() throws Exception {
		CloudServer server = new CloudServer(0, "1234-5678");
		AppHost host = new AppHost(m_storage.newFolder("device"), Collections.singletonMap("open_wizard_on_boot", "false"));
		Cloud.enable(host, server.address(), "1234-5678");
		Cloud.waitFor(host, 20, "online", () -> Cloud.status(host).startsWith("Online"));
		File shop = playlist(m_storage.newFolder("cloud", "shop"));

		// a file whose MD5 does not match what the server listed fails the download, which the device reports
		String md5 = new MD5().md5sum(new File(shop, "photo1.png").getPath());
		server.assign(server.content(1, "shop", shop, 1).replace(md5, "0123456789abcdef0123456789abcdef"));
		Cloud.waitFor(host, 30, "failure reported", () -> server.requests("/api/device/data").stream()
				.anyMatch(r -> "400".equals(r.params.get("result")) && "download playlist fail".equals(r.params.get("errorMessage"))));
		assertFalse(new File(MainActivity.DataCachePath, "shop").exists());
		assertFalse(new File(MainActivity.DataCachePath, "@_@shop").exists());

		server.assign(server.content(1, "shop", shop, 1));
		Cloud.waitFor(host, 30, "playing", () -> host.main().Playing && MainActivity.s_currentPlayList.equals("shop"));
		assertArrayEquals(PNG, Files.readAllBytes(new File(MainActivity.DataCachePath, "shop/photo1.png").toPath()));
		Cloud.waitFor(host, 10, "reported", () -> server.messages().stream().anyMatch(m -> m.contains("\"status\":\"Playing shop\"")));
		server.stop();
	}
}
