package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obnebex.novoUtils.SettingsRC;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The REST API on HTTPS 9443 as a management program uses it, on a NovoDS box (tokens by the API password). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class RestApiTest {
	static final String INDEX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NovoDS><Pages><Page ID=\"p1\" Row=\"1\" Column=\"1\" Orientation=\"0\">"
			+ "<Section Index=\"0\" ContentType=\"Text\" X=\"0\" Y=\"0\" Width=\"1920\" Height=\"1080\"><Content showType=\"Static\" contentType=\"Text\""
			+ " Text=\"Hello\" Live_Update_ID=\"7\" textColor=\"#FFFFFF\" backgroundColor=\"#0000FF\" fontSize=\"48\"/></Section></Page></Pages>"
			+ "<Timeline Looping=\"true\"><Item PageID=\"p1\" Duration=\"60\"/></Timeline></NovoDS>";

	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();
	private String m_token;

	private String get(String path) throws Exception {
		return Lan.rest("GET", path, null, m_token).body();
	}

	private String post(String path, String form) throws Exception {
		return Lan.rest("POST", path, form, m_token).body();
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry(name));
			z.write(text.getBytes());
		}
		return b.toByteArray();
	}

	@Test
	public void aTokenHolderReadsTheDevicePlaysAnUploadedPlaylistAndChangesItsSettings() throws Exception {
		File storage = m_storage.getRoot();
		write(new File(storage, "NovoDS/@_overlaymessage_@/@_overlaymessage1_@/@_om_@.ndsom"), "<b>Fire drill at 3</b>");
		write(new File(storage, "NovoDS/@_overlaymessage_@/@_overlaymessage1_@/description.txt"), "Drill");
		write(new File(storage, "NovoDS_Log/05_17_2026_NovoDS.log"), "10:00:00,LOG_EVENT,,,Start,OK\n");
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
		ShadowBuild.setModel(MainActivity.MODEL_NT2000);
		AppHost host = new AppHost(storage, Lan.device());

		m_token = "token:" + new JSONObject(Lan.rest("GET", "gettoken", null, "auth:any", "description:signage tool").body()).getString("token");
		assertEquals("{\"name\":\"" + host.main().getDeviceName() + "\"}", get("device/name"));
		assertEquals("{\"state\":\"idle\"}", get("device/status"));
		assertEquals("{\"type\":\"touch\"}", get("device/type"));
		assertEquals(host.main().softwareVersion(), new JSONObject(get("device/appversion")).getString("appVersion"));
		assertEquals("{\"name\":\"" + host.main().getDeviceName() + "\",\"language\":\"ENGLISH\",\"appVersion\":\"1.0\",\"openapi\":\"off\"}", get("device/all"));
		assertTrue(new JSONObject(get("device/datetime")).getBoolean("auto"));
		assertEquals("Asia/Taipei (GMT+8:00)", new JSONObject(get("device/timezone")).getString("timezone"));
		assertEquals(host.main().getLanAddress(), new JSONObject(get("network/information")).getString("Lan-IP"));
		assertEquals("{\"Enable\":\"false\",\"DelayBootStart\":\"10\",\"AutoStartPlaylist\":\"[Not Selected]\"}", get("autoplay/information"));

		assertEquals(200, Lan.upload("playlist/upload", "playlist", "Hello.zip", zip("index.xml", INDEX), m_token).code);
		assertEquals("{\"playlists\":[\"Hello\"]}", get("device/playlist"));
		assertEquals("{\"state\":\"playing\",\"playlist\":\"Hello\"}", post("playlist/action", "action=play&playlist_name=Hello"));
		host.pump(500);
		assertTrue(host.top() instanceof PageActivity);
		assertEquals("{\"state\":\"playing\",\"playlist\":\"Hello\"}", get("device/status"));
		assertEquals(INDEX, get("playlist/template?playlist=Hello"));
		assertEquals("{\"content_list\":[{\"channel_id\":\"7\",\"content\":\"Hello\",\"type\":\"text\",\"property\":\"static\"}]}",
				get("playlist/channelquery?playlist=Hello"));
		assertEquals("{\"state\":\"idle\"}", post("playlist/action", "action=stop"));
		host.pump(500);
		assertSame(host.main(), host.top());
		assertFalse(host.main().Playing);

		assertEquals("", post("device/name", "name=Lobby"));
		host.pump(100);
		assertEquals("Lobby", ((TextView) host.main().findViewById(R.id.home_device_name)).getText().toString());
		assertEquals("", post("autoplay/autoplaylist", "enable=true&playlist=Hello&delay=30"));
		assertEquals("{\"Enable\":\"true\",\"DelayBootStart\":\"30\",\"AutoStartPlaylist\":\"Hello\"}", get("autoplay/information"));
		assertEquals("{\"message\":\"Unsupported function\"}", post("device/password", "old_password=&new_password=Abcdefg1&confirm_password=Abcdefg1"));
		assertEquals("", post("openapi/state", "state=on"));
		assertEquals("{\"openapi\":\"on\"}", get("openapi/state"));
		assertEquals("{\"overlaymessages\":[{\"type\":\"RichText\",\"item\":\"1\",\"description\":\"Drill\"}]}", get("overlaymessage/all"));
		assertEquals("", post("overlaymessage/show", "item=1&dimension=3&duration=20"));
		host.pump(200);
		assertEquals("", post("overlaymessage/hide", ""));
		host.pump(200);
		assertEquals("{\"logs\":[\"2026-05-17\"]}", get("device/log/list"));
		assertEquals("10:00:00,LOG_EVENT,,,Start,OK\n", get("device/log/file?date=2026-05-17"));

		assertEquals("{\"result\":\"success\"}", Lan.rest("POST", "revoketoken", "token=" + m_token.substring(6), "auth:any").body());
		assertEquals("{\"message\":\"token error\"}", get("device/name"));
		// the REST switch (a settings command) turns the whole API off; on again only while a settings PIN is set
		assertEquals("[SET_RESTful_API_Status][OK]", SettingsRC.getInstance().execute("[SET_RESTful_API_Status]false"));
		assertEquals("{\"message\":\"Restful disable\"}", Lan.rest("GET", "gettoken", null, "auth:any", "description:x").body());
		assertEquals("[SET_RESTful_API_Status][ERROR]", SettingsRC.getInstance().execute("[SET_RESTful_API_Status]true"));
	}
}
