package com.obnebex.novods;

import static org.junit.Assert.assertEquals;

import cloudserver.CloudServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CloudLogsSerialTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void logsAreListedAndUploadedAndSerialCommandsReachThePortAndItsReplyComesBack() throws Exception {
		CloudServer server = new CloudServer(0, "1234-5678");
		File storage = m_storage.newFolder("device");
		new File(storage, "Log").mkdirs();
		Files.write(new File(storage, "Log/system.log").toPath(), "booted\n".getBytes());
		File serial = m_storage.newFile("serial");
		Map<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		settings.put("serial_device", serial.getPath());
		AppHost host = new AppHost(storage, settings);
		host.main().saveLog("LOG_OPERATION", "", "", "Cloud test", "OK");
		String novoLog = new File(storage, "NovoDS_Log").list()[0];
		Cloud.enable(host, server.address(), "1234-5678");
		Cloud.waitFor(host, 20, "online", () -> Cloud.status(host).startsWith("Online"));

		server.send("{\"type\":\"device\",\"command\":\"synclogs\"}");
		Cloud.waitFor(host, 20, "log list", () -> server.requests("/api/device/logs/list").size() == 1);
		String list = server.requests("/api/device/logs/list").get(0).params.get("nlist");
		assertEquals(list, true, list.contains("\"filename\":\"system.log\"") && list.contains("\"filename\":\"" + novoLog + "\""));
		server.send("{\"type\":\"device\",\"command\":\"downloadlog\",\"filename\":\"" + novoLog + "\",\"ltype\":2,\"uid\":\"u7\"}");
		Cloud.waitFor(host, 20, "log file", () -> server.requests("/api/device/logs/logdata").size() == 1);
		CloudServer.Request upload = server.requests("/api/device/logs/logdata").get(0);
		assertEquals("u7", upload.params.get("uid"));
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.file))) {
			assertEquals(novoLog, zip.getNextEntry().getName());
			assertEquals(new String(Files.readAllBytes(new File(storage, "NovoDS_Log/" + novoLog).toPath())), new String(zip.readAllBytes()));
		}

		server.send("{\"type\":\"device\",\"command\":\"serialport\",\"action\":\"SET\",\"platform\":\"board\",\"baudRate\":9600,\"dataBits\":8,\"parity\":\"None\",\"stopBits\":1,\"flowControl\":\"None\"}");
		server.send("{\"type\":\"device\",\"command\":\"serialport\",\"action\":\"SEND\",\"format\":\"STRING\",\"cmd\":\"PING\\r\"}");
		Cloud.waitFor(host, 20, "command on the port", () -> new String(read(serial)).equals("PING\r"));
		Files.write(serial.toPath(), "PONG\r\n".getBytes(), StandardOpenOption.APPEND);
		Cloud.waitFor(host, 20, "reply", () -> server.messages().stream().anyMatch(m -> m.contains("\"cmd\":\"UPDATE\"") && m.contains("\"console\":\"PONG\\r\\n\"")));
		server.stop();
	}

	private static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
