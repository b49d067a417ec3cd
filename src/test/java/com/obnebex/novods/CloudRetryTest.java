package com.obnebex.novods;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.provider.Settings;

import cloudserver.CloudServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CloudRetryTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void whileTheServerIsDownRegistrationIsRetriedAndAForgottenDeviceIdIsClearedAndRenewed() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// the device was registered earlier, with an ID the server no longer knows
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.Secure.putInt(cr, "Cloud-cloud_service", 1);
		Settings.Secure.putString(cr, "Cloud-server_address", "https://127.0.0.1:" + port);
		Settings.Secure.putString(cr, "Cloud-client_id", "1234-5678");
		Settings.Secure.putString(cr, "Cloud-device_id", "0815");
		Settings.Secure.putString(cr, "Cloud-device_token", "old-token");
		AppHost host = new AppHost(m_storage.getRoot(), Collections.singletonMap("open_wizard_on_boot", "false"));
		Cloud.waitFor(host, 10, "server down", () -> Cloud.status(host).equals(host.main().getString(R.string.cloud_connect_server_fail)));

		CloudServer server = new CloudServer(port, "1234-5678");
		Cloud.waitFor(host, 20, "online", () -> Cloud.status(host).startsWith("Online"));
		assertEquals("0815", server.requests("/api/device/register").get(0).params.get("deviceid"));
		assertEquals("", server.requests("/api/device/register").get(1).params.get("deviceid"));
		assertEquals("1001", Settings.Secure.getString(cr, "Cloud-device_id"));
		server.stop();
	}
}
