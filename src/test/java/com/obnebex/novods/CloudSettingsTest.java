package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentResolver;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CloudSettingsTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void theCloudSettingsAreKeptAndStartOrStopTheCloudClient() throws Exception {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// a cloud server on this machine that takes the connection and never answers
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		String url = "127.0.0.1:" + server.getLocalPort();
		AppHost host = Ui.start(m_storage.getRoot());
		TextView status = host.main().findViewById(R.id.home_cloud_status);
		Dialog d = Ui.tap(host, R.id.home_cloud);
		Ui.tap(host, d, R.id.radioBtn_enable);
		Ui.type(d, R.id.server_url, " ");
		Ui.tap(host, d, R.id.btnCloudOk);
		assertEquals(host.main().getString(R.string.enter_url), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertNull(Settings.Secure.getString(cr, "Cloud-server_address"));

		Ui.type(d, R.id.server_url, url);
		Ui.type(d, R.id.client_id, "AB12");
		Ui.type(d, R.id.client_id2, "CD34");
		Ui.tap(host, d, R.id.btnCloudOk);
		assertFalse(d.isShowing());
		assertEquals(1, Settings.Secure.getInt(cr, "Cloud-cloud_service", -1));
		assertEquals(url, Settings.Secure.getString(cr, "Cloud-server_address"));
		assertEquals("AB12-CD34", Settings.Secure.getString(cr, "Cloud-client_id"));
		// message 75 started the cloud client on the saved server, which it reports in its own words
		assertEquals(host.main().getString(R.string.cloud_connect_server, "https://" + url), status.getText().toString());

		d = Ui.tap(host, R.id.home_cloud);
		assertTrue(((RadioButton) d.findViewById(R.id.radioBtn_enable)).isChecked());
		assertEquals(url, Ui.text(d, R.id.server_url));
		assertEquals("AB12", Ui.text(d, R.id.client_id));
		Ui.tap(host, d, R.id.radioBtn_disable);
		Ui.tap(host, d, R.id.btnCloudOk);
		assertEquals(0, Settings.Secure.getInt(cr, "Cloud-cloud_service", -1));
		assertEquals(host.main().getString(R.string.home_cloud_off), status.getText().toString());
		server.close();
	}

	@Test
	public void theFirstRunDefaultsClearTheDeviceToken() throws Exception {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.Secure.putString(cr, "Cloud-device_token", "stale");
		ShadowBuild.setModel(MainActivity.MODEL_NT_C2000);
		Ui.start(m_storage.getRoot());
		assertEquals("", Settings.Secure.getString(cr, "Cloud-device_token"));
		assertNull(Settings.Secure.getString(cr, "Cloud-token"));
	}
}
