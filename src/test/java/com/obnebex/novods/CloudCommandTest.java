package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.widget.TextView;

import cloudserver.CloudServer;

import com.obnebex.novoUtils.UnlockDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudCommandTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private CloudServer m_server;
	private AppHost m_host;

	/** Sends a command on the WebSocket and waits until the device sent a message containing answer. */
	private void command(String json, String answer) throws Exception {
		int seen = m_server.messages().size();
		m_server.send("{\"type\":\"device\"," + json + "}");
		Cloud.waitFor(m_host, 20, json + " answered " + answer, () -> m_server.messages().stream().skip(seen).anyMatch(m -> m.contains(answer)));
	}

	@Test
	public void webSocketCommandsTakeEffectAndTheDeviceReportsItsState() throws Exception {
		m_server = new CloudServer(0, "1234-5678");
		m_host = new AppHost(m_storage.getRoot(), Collections.singletonMap("open_wizard_on_boot", "false"));
		CloudContentTest.playlist(new File(MainActivity.DataCachePath, "shop"));
		Cloud.enable(m_host, m_server.address(), "1234-5678");
		Cloud.waitFor(m_host, 20, "online", () -> Cloud.status(m_host).startsWith("Online"));

		int snapshots = m_server.requests("/api/device/snapshot").size();
		m_server.send("{\"type\":\"device\",\"command\":\"snapshot\"}");
		Cloud.waitFor(m_host, 20, "snapshot", () -> m_server.requests("/api/device/snapshot").size() > snapshots);
		byte[] jpeg = m_server.requests("/api/device/snapshot").get(snapshots).file;
		assertTrue((jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);

		command("\"command\":\"play\",\"name\":\"shop\"", "\"status\":\"Playing shop\"");
		assertTrue(m_host.main().Playing);
		command("\"command\":\"stop\"", "\"status\":\"HomeScreen\"");
		assertFalse(m_host.main().Playing);

		command("\"command\":\"volume\",\"value\":7", "\"current_volume\":\"7\"");
		assertEquals(7, ((AudioManager) m_host.main().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

		command("\"command\":\"screenlock\",\"lock\":1", "\"isLock\":\"1\"");
		assertTrue(ShadowDialog.getLatestDialog() instanceof UnlockDialog && ShadowDialog.getLatestDialog().isShowing());
		// Cancel does not undo the cloud's lock
		assertTrue(Ui.tap(m_host, ShadowDialog.getLatestDialog(), R.id.btn_UnlockCancel).isShowing());
		command("\"command\":\"screenlock\",\"lock\":0", "\"isLock\":\"0\"");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		command("\"command\":\"update\",\"device_name\":\"Lobby\"", "\"d_name\":\"Lobby\"");
		assertEquals("Lobby", ((TextView) m_host.main().findViewById(R.id.home_device_name)).getText().toString());

		command("\"command\":\"delete\",\"model\":\"playlist\",\"name\":\"shop\"", "\"result\":200");
		assertFalse(new File(MainActivity.DataCachePath, "shop").exists());
		m_server.stop();
	}
}
