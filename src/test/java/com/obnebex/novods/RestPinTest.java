package com.obnebex.novods;

import static org.junit.Assert.assertEquals;

import com.obnebex.novoUtils.SettingsMgmt;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On the phone/tablet build the REST API hands out tokens for the settings PIN, which it can change. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class RestPinTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private static String change(String t, String oldPin, String newPin, String confirm) throws Exception {
		return Lan.rest("POST", "device/password", "old_password=" + oldPin + "&new_password=" + newPin + "&confirm_password=" + confirm, t).body();
	}

	@Test
	public void theSettingsPinGetsATokenAndIsChangedByItsRules() throws Exception {
		new AppHost(m_storage.getRoot(), Lan.device());
		assertEquals(MainActivity.MODEL_MOBILE, MainActivity.MODEL_NAME);
		SettingsMgmt.getInstance().settings_pin_save("1234");
		assertEquals("{\"message\":\"auth password error\"}", Lan.rest("GET", "gettoken", null, "auth:0000", "description:test").body());
		String t = "token:" + new JSONObject(Lan.rest("GET", "gettoken", null, "auth:1234", "description:test").body()).getString("token");

		assertEquals("{\"message\":\"password format error\"}", change(t, "1234", "Abcdef1", "Abcdef1"));
		assertEquals("{\"message\":\"password format error\"}", change(t, "1234", "abcdefg1", "abcdefg1"));
		assertEquals("{\"message\":\"password format error\"}", change(t, "1234", "ABCDEFG1", "ABCDEFG1"));
		assertEquals("{\"message\":\"password format error\"}", change(t, "1234", "Abcdefgh", "Abcdefgh"));
		assertEquals("{\"message\":\"password error\"}", change(t, "4321", "Abcdefg1", "Abcdefg1"));
		assertEquals("{\"message\":\"confirm password error\"}", change(t, "1234", "Abcdefg1", "Abcdefg2"));
		assertEquals("", change(t, "1234", "Abcdefg1", "Abcdefg1"));
		assertEquals("{\"message\":\"auth password error\"}", Lan.rest("GET", "gettoken", null, "auth:1234", "description:test").body());
		assertEquals(200, Lan.rest("GET", "gettoken", null, "auth:Abcdefg1", "description:test").code);
	}
}
