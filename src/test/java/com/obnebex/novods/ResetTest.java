package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import cloudserver.CloudServer;

import com.obnebex.novoUtils.ResetDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ResetTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void rebootAsksFirstAndRebootsOnYes() throws Exception {
		AppHost host = Ui.start(m_storage.getRoot());
		PowerManager power = (PowerManager) host.main().getSystemService(Context.POWER_SERVICE);
		Dialog ask = Ui.tap(host, R.id.home_reboot);
		Ui.tap(host, ask, R.id.btn_cancel_reset);
		assertFalse(ask.isShowing());
		assertEquals(0, shadowOf(power).getTimesRebooted());
		Ui.tap(host, Ui.tap(host, R.id.home_reboot), R.id.btn_yes_reset);
		assertEquals(1, shadowOf(power).getTimesRebooted());
	}

	@Test
	public void resetDeviceIdInTheCloudSettingsHasTheCloudForgetTheDeviceAndRegistersItAnew() throws Exception {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		CloudServer server = new CloudServer(0, "1234-5678");
		AppHost host = Ui.start(m_storage.getRoot());
		Cloud.enable(host, server.address(), "1234-5678");
		String online = host.main().getString(R.string.cloud_online, server.address());
		Cloud.waitFor(host, 20, "online", () -> Cloud.status(host).equals(online));
		Dialog cloud = Ui.tap(host, R.id.home_cloud);
		assertEquals("1001", Ui.text(cloud, R.id.text_device_id));
		Dialog ask = Ui.tap(host, cloud, R.id.btnResetDeviceId);
		assertTrue(ask instanceof ResetDialog);
		Ui.tap(host, ask, R.id.btn_yes_reset);
		assertFalse(ask.isShowing());
		// the cloud is asked to forget the device by the ID it had, then the client registers without it
		Cloud.waitFor(host, 10, "clean request", () -> !server.requests("/api/device/clean").isEmpty());
		assertEquals("1001", server.requests("/api/device/clean").get(0).params.get("device_id"));
		Cloud.waitFor(host, 20, "registered anew", () -> "1002".equals(Settings.Secure.getString(cr, "Cloud-device_id")) && Cloud.status(host).equals(online));
		server.stop();
	}
}
