package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class HomeScreenTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void startShowsTheDeviceNameOnTheHomeScreen() throws Exception {
		AppHost host = new AppHost(m_storage.getRoot(), new HashMap<>());
		TextView name = host.main().findViewById(R.id.home_device_name);
		assertTrue(name.getText().toString().startsWith("DS-"));
		assertEquals(host.main().getDeviceName(), name.getText().toString());
		TextView cloud = host.main().findViewById(R.id.home_cloud_status);
		assertEquals(host.main().getString(R.string.home_cloud_off), cloud.getText().toString());
	}
}
