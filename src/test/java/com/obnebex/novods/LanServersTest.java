package com.obnebex.novods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.provider.Settings;

import com.obnebex.novoUtils.EncodeDecodeAES;
import com.obnebex.novoUtils.SettingsMgmt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Discovery, the status query, file push, screenshot push and the local upgrade, as programs on this machine see them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanServersTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private AppHost start() throws Exception {
		return new AppHost(m_storage.getRoot(), Lan.device());
	}

	private static boolean discoveryReplySeen() {
		return ShadowLog.getLogsForTag("Discovery").stream().anyMatch(l -> l.msg.startsWith("Received: NovoDS_") && l.msg.endsWith(" _%&*_ "));
	}

	@Test
	public void discoveryRequestIsAnsweredWithTheDeviceMacOnTheBroadcastAddress() throws Exception {
		start();
		// the answer goes to the broadcast address (127.255.255.255 here), port 20116, where only the
		// app's own socket listens on this machine: it logs what arrives there
		assertNull(Lan.udp("127.0.0.1", 20116, "hello".getBytes()));
		assertFalse(discoveryReplySeen());
		assertNull(Lan.udp("127.0.0.1", 20116, "find ipaddressssid".getBytes()));
		assertTrue(discoveryReplySeen());
	}

	@Test
	public void statusQueryAnswersPingAndStatusUnlessTheCloudServiceIsOn() throws Exception {
		AppHost host = start();
		assertArrayEquals(new byte[] {4, 0, 0, 0}, Lan.udp("127.0.0.1", 20112, new byte[] {4, 0, 0, 0}));
		String status = "STATUS#Playing:true|Playlist:" + host.main().getString(R.string.upgrade_studio) + "|";
		byte[] r = Lan.udp("127.0.0.1", 20112, new byte[] {4, 10, 0, 0});
		assertArrayEquals(new byte[] {(byte) (4 + status.length()), 10, 0, 0}, java.util.Arrays.copyOf(r, 4));
		assertEquals(status, new String(r, 4, r.length - 4));
		assertArrayEquals(new byte[] {4, 10, 0, 0}, Lan.udp("127.0.0.1", 20112, new byte[] {4, 10, 1, 0}));
		assertNull(Lan.udp("127.0.0.1", 20112, new byte[] {5, 0, 0, 0})); // length byte differs from the datagram's
		assertNull(Lan.udp("127.0.0.1", 20112, new byte[] {4, 7, 0, 0})); // unknown command
		Settings.Secure.putInt(host.main().getContentResolver(), "Cloud-cloud_service", 1);
		assertNull(Lan.udp("127.0.0.1", 20112, new byte[] {4, 0, 0, 0}));
	}

	private static byte[] packet(int cmd, byte[] payload) {
		return ByteBuffer.allocate(8 + payload.length).putInt(8 + payload.length).put((byte) cmd).put((byte) 5).putShort((short) 0).put(payload).array();
	}

	private static byte[] upload(String name, String data) {
		return packet(0x51, ByteBuffer.allocate(1 + name.length() + data.length()).put((byte) name.length()).put(name.getBytes()).put(data.getBytes()).array());
	}

	/** A reset file as the vendor's tool makes it: a random table, the MAC count, the MAC list encrypted with a key taken from the table. */
	private static byte[] resetFile(String macs) throws Exception {
		byte[] f = new byte[258 + macs.length()];
		new Random(7).nextBytes(f);
		f[256] = 0;
		f[257] = (byte) ((macs.length() + 1) / 18); // MACs of 17 characters, a space between
		EncodeDecodeAES aes = new EncodeDecodeAES();
		Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes.generate_aes_key_for_reset_passwrod(0, f).getBytes(), "AES"),
				new IvParameterSpec(aes.generate_aes_key_for_reset_passwrod(1, f).getBytes()));
		c.doFinal(macs.getBytes(), 0, macs.length(), f, 258);
		return f;
	}

	@Test
	public void filePushStoresUploadsAndResetsThePinOnlyWithAValidResetFile() throws Exception {
		AppHost host = start();
		File storage = m_storage.getRoot();
		assertArrayEquals(new byte[] {0, 0, 0, 8, 0x51, 0, 12, 0}, Lan.tcp(20117, upload("notes.txt", "hello")));
		assertEquals("hello", new String(Files.readAllBytes(new File(storage, "notes.txt").toPath())));
		assertNull(Lan.tcp(20117, upload("../notes.txt", "hello"))); // outside device storage: not stored, not acknowledged
		assertFalse(new File(storage.getParentFile(), "notes.txt").exists());

		SettingsMgmt.getInstance().settings_pin_save("1234");
		byte[] undecryptable = new byte[400];
		undecryptable[257] = 4; // four MACs: more than the reset takes
		assertArrayEquals(new byte[] {0, 0, 0, 8, 0x4F, 5, 1, 0}, Lan.tcp(20117, packet(0x4F, undecryptable)));
		assertTrue(SettingsMgmt.getInstance().settings_pin_isEnabled());
		assertArrayEquals(new byte[] {0, 0, 0, 8, 0x4F, 5, 1, 0}, Lan.tcp(20117, packet(0x4F, resetFile("AA:BB:CC:DD:EE:FF"))));
		assertTrue(SettingsMgmt.getInstance().settings_pin_isEnabled()); // a file for other devices
		assertTrue(new File(storage, "Download/NovoPasswordReset.bin").exists());
		String mac = host.main().getLanMac().isEmpty() ? MainActivity.getMacAddr() : host.main().getLanMac();
		Lan.tcp(20117, packet(0x4F, resetFile("AA:BB:CC:DD:EE:FF " + mac)));
		assertFalse(SettingsMgmt.getInstance().settings_pin_isEnabled());
	}

	@Test
	public void screenshotsReachTheViewerWhileItAcknowledgesThem() throws Exception {
		AppHost host = start();
		List<byte[]> frames = new ArrayList<>();
		try (ServerSocket viewer = new ServerSocket(20114)) {
			Thread t = new Thread(() -> {
				try (Socket s = viewer.accept(); DataInputStream in = new DataInputStream(s.getInputStream())) {
					while (frames.size() < 4) {
						byte[] head = new byte[6];
						in.readFully(head);
						byte[] jpeg = new byte[ByteBuffer.wrap(head, 2, 4).getInt()];
						in.readFully(jpeg);
						s.getOutputStream().write(new byte[] {head[0], head[1]});
						synchronized (frames) {
							frames.add(head);
							frames.add(jpeg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			t.start();
			// nothing in the tree starts the sender (its caller is not in the first commit): start it as that caller would
			Field f = MainActivity.class.getDeclaredField("m_screenShotThread");
			f.setAccessible(true);
			ScreenShotSenderThread sender = (ScreenShotSenderThread) f.get(host.main());
			sender.startRun("127.0.0.1");
			for (int i = 0; i < 100 && t.isAlive(); i++)
				host.pump(100);
			sender.stopRun();
		}
		assertEquals(4, frames.size());
		assertEquals(1, frames.get(0)[0]);
		assertEquals(frames.get(0)[1] + 1, frames.get(2)[1]);
		assertEquals((byte) 0xff, frames.get(1)[0]);
		assertEquals((byte) 0xd8, frames.get(1)[1]);
	}

	@Test
	public void localUpgradeAtStartWritesTheRecoveryCommandAndReboots() throws Exception {
		File upgrade = new File("/cache/upgrade"), recovery = new File("/cache/recovery");
		boolean newCache = !upgrade.getParentFile().exists();
		assumeTrue("needs a writable /cache", !upgrade.exists() && !recovery.exists() && upgrade.mkdirs());
		try {
			AppHost host = start();
			host.pump(200);
			PowerManager pm = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
			assertTrue(shadowOf(pm).getRebootReasons().isEmpty());
			assertFalse(recovery.exists());

			RestApiTest.write(new File(upgrade, "update.xml"), "<UpgradeReleases><Release UpdateNo=\"1.5\"/><Release UpdateNo=\"2.0\"/></UpgradeReleases>");
			RestApiTest.write(new File(upgrade, "update_2.x.xml"),
					"<Versions><Version UpdateNo=\"2.0\" DataType=\"BSP\"><Firmware id=\"fw_2.0.zip\" modelName=\"X\"/></Version></Versions>");
			RestApiTest.write(new File(upgrade, "fw_2.0.zip"), "firmware");
			host = start(); // the next start finds the update
			host.pump(200);
			assertEquals("--update_package=/cache/upgrade/fw_2.0.zip\n", new String(Files.readAllBytes(new File(recovery, "command").toPath())));
			assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).getRebootReasons().size());

			// an UpdateNo written without a decimal part is found in the version file as well
			RestApiTest.write(new File(upgrade, "update.xml"), "<UpgradeReleases><Release UpdateNo=\"3\"/></UpgradeReleases>");
			RestApiTest.write(new File(upgrade, "update_3.x.xml"),
					"<Versions><Version UpdateNo=\"3\" DataType=\"Patch\"><Patch id=\"patch_3.zip\" modelName=\"X\"/></Version></Versions>");
			RestApiTest.write(new File(upgrade, "patch_3.zip"), "patch");
			host = start();
			host.pump(200);
			assertEquals("--update_package=/cache/upgrade/patch_3.zip\n", new String(Files.readAllBytes(new File(recovery, "command").toPath())));
		} finally {
			for (File d : new File[] {upgrade, recovery}) {
				File[] files = d.listFiles();
				for (int i = 0; files != null && i < files.length; i++)
					files[i].delete();
				d.delete();
			}
			if (newCache)
				upgrade.getParentFile().delete();
		}
	}
}
