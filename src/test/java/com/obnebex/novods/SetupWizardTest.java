package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnebex.novoUtils.TimeZoneObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;

/** The set-up wizard on a new device, step by step, then straight home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class SetupWizardTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private static String until(AppHost host, Supplier<String> text, String expected) throws Exception {
		for (int i = 0; i < 100 && !expected.equals(text.get()); i++)
			host.pump(100);
		return text.get();
	}

	@Test
	public void wizardSetsTheTimeZoneShowsNetworkAndUpdateAndGoesHome() throws Exception {
		HttpServer update = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		update.createContext("/version", x -> {
			x.sendResponseHeaders(200, 4);
			x.getResponseBody().write("1.10".getBytes());
			x.close();
		});
		update.start();
		// installed 1.9: the server's 1.10 is newer, part by part
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		AppHost host = new AppHost(m_storage.getRoot(), Map.of("update_server", "http://127.0.0.1:" + update.getAddress().getPort(),
				"internet_check_url", "http://127.0.0.1:1"));
		Activity wizard = host.top();
		assertTrue(wizard instanceof SetupWizardActivity);

		// Date/Time: pick a time zone from the list and confirm; confirm a date
		ListView zones = wizard.findViewById(R.id.timezone_listview);
		int taipei = 0;
		while (!((TimeZoneObject) zones.getAdapter().getItem(taipei)).id.equals("Asia/Taipei"))
			taipei++;
		zones.performItemClick(null, taipei, taipei);
		wizard.findViewById(R.id.btn_confirm_timezone).performClick();
		assertEquals("Asia/Taipei", TimeZone.getDefault().getID());
		wizard.findViewById(R.id.btn_change_time).performClick();
		wizard.findViewById(R.id.btn_confirm_date).performClick();
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.time_text).getVisibility());

		// Network: Wi-Fi (no Ethernet here) and the internet check's result
		wizard.findViewById(R.id.next_page).performClick();
		assertTrue(((RadioButton) wizard.findViewById(R.id.radio_wifi)).isChecked());
		assertEquals(wizard.getString(R.string.no_internet), until(host, () -> ((TextView) wizard.findViewById(R.id.internet_access_text)).getText().toString(),
				wizard.getString(R.string.no_internet)));

		// Update: the version check's answer
		wizard.findViewById(R.id.update_title_frame).performClick();
		String newer = wizard.getString(R.string.new_firmware_available, "1.10");
		assertEquals(newer, until(host, () -> ((TextView) wizard.findViewById(R.id.update_content_text)).getText().toString(), newer));
		// a rotation, which the wizard handles itself, stays on the update step
		wizard.onConfigurationChanged(wizard.getResources().getConfiguration());
		assertNotNull(wizard.findViewById(R.id.update_content_text));
		assertEquals(newer, until(host, () -> ((TextView) wizard.findViewById(R.id.update_content_text)).getText().toString(), newer));
		update.stop(0);

		// Done: home, and the flag that opens the wizard is cleared
		wizard.findViewById(R.id.next_page).performClick();
		wizard.findViewById(R.id.btn_done).performClick();
		host.pump(200);
		assertTrue(host.top() instanceof MainActivity);
		assertFalse(host.main().getSharedPreferences("setting", 0).getBoolean("open_wizard_on_boot", true));
	}
}
