package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/** This device in a video wall: as a slave, another program plays the master over TCP 20119 and UDP broadcasts on 20118; as the master, it broadcasts on 20118. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class MultiDeviceSyncTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private static void master(String command) throws Exception {
		Lan.udp("127.255.255.255", 20118, command.getBytes());
	}

	@Test
	public void aSlaveJoinsTheMastersGroupAndFollowsOnlyItsCommands() throws Exception {
		RestApiTest.write(new File(m_storage.getRoot(), "NovoDS/Wall/index.xml"), RestApiTest.INDEX);
		AppHost host = new AppHost(m_storage.getRoot(), Lan.device());
		String join = "group_name:Lobby;master_id:M1;timestamp_masterCreated:5;master_time:" + (System.currentTimeMillis() - 60000)
				+ ";timezone_id:Asia/Tokyo;isAutoNetworkTime:false";
		assertEquals("slave_id:" + host.main().getAndroidId() + ";slave_ip:127.0.0.1", new String(Lan.tcp(20119, join.getBytes())));
		MultipleDevicesSync group = MultipleDevicesSync.instance();
		assertEquals("Lobby", group.groupName());
		assertEquals("M1", group.getMasterId());
		assertEquals(5, group.timestamp_masterCreated());
		assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
		assertFalse(host.main().getIsAutoNetworkTime());

		master("master_id:M1;group_name:Hall;playlist:Wall;cmd:start_play");
		master("master_id:M2;group_name:Lobby;playlist:Wall;cmd:start_play");
		host.pump(300);
		assertFalse(host.main().Playing);
		master("master_id:M1;group_name:Lobby;playlist:Wall;cmd:start_play");
		host.pump(300);
		assertTrue(host.top() instanceof PageActivity);
		Activity page = host.top();
		master("playlist:Wall;timeline_index:0;master_id:M1;group_name:Lobby;sync_count:1;cmd:sync_page;timeline_idx:0");
		host.pump(300);
		assertTrue(host.top() instanceof PageActivity);
		assertNotSame(page, host.top());
		master("playlist:Wall;timeline_index:0;master_id:M1;group_name:Lobby;sync_count:2;cmd:sync1");
		host.pump(300);
		assertFalse(host.main().Playing);
		assertSame(host.main(), host.top());
	}

	@Test
	public void aMasterSetUpByItsSettingsFileBroadcastsItsPageChangesToItsGroup() throws Exception {
		RestApiTest.write(new File(m_storage.getRoot(), "NovoDS_config/multiple_devices_sync_settings.xml"), "<MultipleDevicesSync isMaster=\"true\" args=\"5|Atrium|0\"/>");
		RestApiTest.write(new File(m_storage.getRoot(), "NovoDS/Show/index.xml"), RestApiTest.INDEX.replace("Duration=\"60\"", "Duration=\"1\""));
		AppHost host = new AppHost(m_storage.getRoot(), Lan.device());
		host.main().playPlayList("Show");
		String sync = "master broadcast:playlist:Show;timeline_index:0;master_id:" + host.main().getAndroidId() + ";group_name:Atrium;sync_count:0;cmd:sync_page;";
		assertTrue(Screen.waitFor(host, () -> ShadowLog.getLogsForTag("BroadcastIp").stream().anyMatch(l -> l.msg.startsWith(sync)), 5000));
	}

	@Test
	public void aMasterWhoseSyncPortIsTakenPlaysOnWithoutCrashing() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try (DatagramSocket taken = new DatagramSocket(null)) {
			try {
				taken.bind(new InetSocketAddress(20118));
			} catch (BindException e) {
				// another start in this process holds it already
			}
			RestApiTest.write(new File(m_storage.getRoot(), "NovoDS_config/multiple_devices_sync_settings.xml"), "<MultipleDevicesSync isMaster=\"true\" args=\"5|Atrium|0\"/>");
			RestApiTest.write(new File(m_storage.getRoot(), "NovoDS/Show/index.xml"), RestApiTest.INDEX.replace("Duration=\"60\"", "Duration=\"1\""));
			AppHost host = new AppHost(m_storage.getRoot(), Lan.device());
			host.main().playPlayList("Show");
			host.pump(3000);
			assertTrue(host.top() instanceof PageActivity);
			assertEquals(List.of(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
