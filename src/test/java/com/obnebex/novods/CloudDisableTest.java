package com.obnebex.novods;

import static org.junit.Assert.assertEquals;

import cloudserver.CloudServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CloudDisableTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void disablingTheCloudClosesTheWebSocketAndStopsPolling() throws Exception {
		CloudServer server = new CloudServer(0, "1234-5678");
		AppHost host = new AppHost(m_storage.getRoot(), Collections.singletonMap("open_wizard_on_boot", "false"));
		Cloud.enable(host, server.address(), "1234-5678");
		Cloud.waitFor(host, 20, "online", () -> Cloud.status(host).startsWith("Online") && server.connections() == 1);
		Cloud.waitFor(host, 20, "polling", () -> server.requests("/api/device/data").size() > 0);

		Cloud.disable(host);
		Cloud.waitFor(host, 10, "closed", () -> server.connections() == 0);
		assertEquals(host.main().getString(R.string.home_cloud_off), Cloud.status(host));
		int polls = server.requests("/api/device/data").size();
		host.pump(12000);
		assertEquals(polls, server.requests("/api/device/data").size());
		assertEquals(0, server.connections());
		server.stop();
	}
}
