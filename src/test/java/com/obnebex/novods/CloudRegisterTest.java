package com.obnebex.novods;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import cloudserver.CloudServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CloudRegisterTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void aWrongClientIdIsRefusedAndTheRightOneRegistersTheDeviceOnline() throws Exception {
		CloudServer server = new CloudServer(0, "1234-5678");
		AppHost host = new AppHost(m_storage.getRoot(), new HashMap<>());
		Cloud.enable(host, server.address(), "1234-0000");
		Cloud.waitFor(host, 20, "refused", () -> Cloud.status(host).equals("Client ID 1234-0000 is not known to this server"));
		Cloud.enable(host, server.address(), "1234-5678");
		Cloud.waitFor(host, 20, "online", () -> Cloud.status(host).equals(host.main().getString(R.string.cloud_online, server.address())));
		assertEquals("1001", Settings.Secure.getString(host.main().getContentResolver(), "Cloud-device_id"));
		server.stop();
	}
}
