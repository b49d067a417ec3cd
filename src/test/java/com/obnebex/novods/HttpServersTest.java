package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.obnebex.novoUtils.SettingsMgmt;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

/** The open API on HTTP 9880 and the rules the REST API on HTTPS 9443 keeps, on a NovoDS box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpServersTest {
	static final String OPEN_SNAPSHOT = "http://127.0.0.1:9880/novods_open/v1/device/snapshot";

	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private AppHost start() throws Exception {
		ShadowBuild.setModel(MainActivity.MODEL_NT2000);
		return new AppHost(m_storage.getRoot(), Lan.device());
	}

	private static String token(String auth) throws Exception {
		return "token:" + new JSONObject(Lan.rest("GET", "gettoken", null, "auth:" + auth, "description:test").body()).getString("token");
	}

	private static String error(String message) {
		return "{\"message\":\"" + message + "\"}";
	}

	@Test
	public void openApiGivesTheScreenAsJpegOnlyWhileItIsOn() throws Exception {
		start();
		Lan.Reply r = Lan.get(OPEN_SNAPSHOT);
		assertEquals(400, r.code);
		assertEquals(error(" open api disable"), r.body());
		String token = token("any");
		Lan.rest("POST", "openapi/state", "state=on", token);
		r = Lan.get(OPEN_SNAPSHOT);
		assertEquals("image/jpeg", r.type);
		assertTrue(r.data.length > 1000 && (r.data[0] & 0xff) == 0xff && (r.data[1] & 0xff) == 0xd8);
		Lan.rest("POST", "openapi/state", "state=off", token);
		assertEquals(400, Lan.get(OPEN_SNAPSHOT).code);
	}

	@Test
	public void tokensFollowTheApiPasswordAndAreCheckedOnEveryCall() throws Exception {
		start();
		assertEquals(error("auth require"), Lan.rest("GET", "gettoken", null, "description:test").body());
		assertEquals(error("description require"), Lan.rest("GET", "gettoken", null, "auth:any").body());
		assertEquals(error("token require"), Lan.rest("GET", "device/name", null).body());
		assertEquals(error("token error"), Lan.rest("GET", "device/name", null, "token:123").body());
		assertEquals("{\"result\":\"fail\"}", Lan.rest("POST", "revoketoken", "token=123", "auth:any").body());
		// the box's settings app keeps the API password encrypted as it keeps the settings PIN
		SettingsMgmt.getInstance().settings_pin_save("Api12345");
		android.content.ContentResolver cr = MainActivity.instance().getContentResolver();
		Settings.Secure.putString(cr, "EncryptedApiPassword", Settings.Secure.getString(cr, "EncryptedProtectionPassword"));
		assertEquals(error("auth password error"), Lan.rest("GET", "gettoken", null, "auth:any", "description:test").body());
		String token = token("Api12345");
		assertEquals(error("auth password error"), Lan.rest("POST", "revoketoken", "token=" + token.substring(6), "auth:any").body());
		assertEquals(200, Lan.rest("GET", "device/status", null, token).code);
	}

	@Test
	public void badParametersAndUnknownCallsAreRefusedWithTheCodesMessages() throws Exception {
		start();
		String t = token("any");
		assertEquals(error("name empty error"), Lan.rest("POST", "device/name", "name=+", t).body());
		assertEquals(error("name limit error"), Lan.rest("POST", "device/name", "name=abcdefghijklmnopqrstu", t).body());
		assertEquals(error("action require"), Lan.rest("POST", "playlist/action", "", t).body());
		assertEquals(error("action error"), Lan.rest("POST", "playlist/action", "action=pause", t).body());
		assertEquals(error("playlist_name require"), Lan.rest("POST", "playlist/action", "action=play", t).body());
		assertEquals(error("Fail to play Nope"), Lan.rest("POST", "playlist/action", "action=play&playlist_name=Nope", t).body());
		assertEquals(error("playing require"), Lan.rest("GET", "playlist/template?playlist=Nope", null, t).body());
		assertEquals(error("playlist require"), Lan.rest("POST", "playlist/upload", "", t).body());
		assertEquals(error("item error"), Lan.rest("POST", "overlaymessage/show", "item=9&dimension=1&duration=5", t).body());
		assertEquals(error("dimension error"), Lan.rest("POST", "overlaymessage/show", "item=1&dimension=13&duration=5", t).body());
		assertEquals(error("duration error"), Lan.rest("POST", "overlaymessage/show", "item=1&dimension=1&duration=0", t).body());
		assertEquals(error("overlaymessage error"), Lan.rest("POST", "overlaymessage/show", "item=2&dimension=1&duration=5", t).body());
		assertEquals(error("delay error"), Lan.rest("POST", "autoplay/autoplaylist", "enable=true&playlist=[Last Played]&delay=45", t).body());
		assertEquals(error("playlist error"), Lan.rest("POST", "autoplay/autoplaylist", "enable=true&playlist=Nope&delay=30", t).body());
		assertEquals(error("state error"), Lan.rest("POST", "openapi/state", "state=maybe", t).body());
		assertEquals(error("Unsupported function"), Lan.rest("POST", "device/reboot", "", t).body());
		assertEquals(error("Unimplemented function"), Lan.rest("GET", "device/color", null, t).body());
		assertEquals(error("Unimplemented function"), Lan.rest("PUT", "device/name", "name=x", t).body());
		assertEquals("CORS REQUEST", Lan.rest("OPTIONS", "device/name", null).body());
	}
}
