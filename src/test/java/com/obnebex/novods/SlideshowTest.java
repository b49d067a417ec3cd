package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.VideoView;

import com.obnebex.novods.overlaymessage.OverlayMessageActivity;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** A slideshow bulletin fetched by FTP from its sender and played in its own window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowTest {
	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	@Test
	public void restSlideshowComesByFtpFromTheSenderAndPlaysInASquareForItsDuration() throws Exception {
		File sender = m_dir.newFolder("sender"), storage = m_dir.newFolder("storage");
		File remote = new File(sender, "@_overlaymessage_@/@_overlaymessage3_@");
		remote.mkdirs();
		long red = png(new File(remote, "red.png"), 0xFFFF0000), blue = png(new File(remote, "blue.png"), 0xFF0000FF);
		Files.write(new File(remote, "clip.mp4").toPath(), new byte[10]);
		long outside = png(new File(remote.getParentFile(), "outside.png"), 0xFF00FF00);
		Files.write(new File(remote, "index.xml").toPath(), ("<NovoDS_OverlayMessage_Slideshow><User_Defined>"
				+ "<item src=\"red.png\" fileSize=\"" + red + "\" duration=\"1\" type=\"picture\" enabled=\"true\"/>"
				+ "<item src=\"../outside.png\" fileSize=\"" + outside + "\" duration=\"1\" type=\"picture\" enabled=\"true\"/>"
				+ "<item src=\"clip.mp4\" fileSize=\"10\" duration=\"0\" type=\"video\" enabled=\"true\"/>"
				+ "<item src=\"blue.png\" fileSize=\"" + blue + "\" duration=\"1\" type=\"picture\" enabled=\"true\"/>"
				+ "</User_Defined></NovoDS_OverlayMessage_Slideshow>").getBytes());
		// the device holds the announcement's folder from an earlier push, with a file no longer listed
		File local = new File(storage, "NovoDS/@_overlaymessage_@/@_overlaymessage3_@");
		local.mkdirs();
		Files.write(new File(local, "stale.png").toPath(), new byte[1]);
		FtpServer ftp = ftpServer(sender);
		try {
			ShadowBuild.setModel(MainActivity.MODEL_NT2000);
			AppHost host = new AppHost(storage, OverlayMessageTest.HOME);
			String token = OverlayMessageTest.token(host);
			OverlayMessageTest.rest(host, "overlaymessage/show?item=3&dimension=3&duration=5", token);
			waitFor(host, () -> host.top() instanceof OverlayMessageActivity && color(host) == 0xFFFF0000);
			long shown = System.currentTimeMillis();
			assertEquals(540, host.top().getWindow().getAttributes().width);
			assertEquals(540, host.top().getWindow().getAttributes().height);
			assertEquals(blue, new File(local, "blue.png").length());
			assertFalse(new File(local.getParentFile(), "outside.png").exists());
			assertFalse(new File(local, "stale.png").exists());

			// a picture for its duration, then the video until it completes
			VideoView video = host.top().findViewById(R.id.dsVideoView);
			waitFor(host, () -> shadowOf(video).getVideoURIString() != null);
			assertTrue(shadowOf(video).getVideoURIString().endsWith("clip.mp4"));
			host.pump(1500);
			assertEquals(0xFFFF0000, color(host));
			shadowOf(video).getOnCompletionListener().onCompletion(null);
			waitFor(host, () -> color(host) == 0xFF0000FF);

			waitFor(host, () -> host.top() instanceof MainActivity);
			assertTrue(System.currentTimeMillis() - shown > 4000);
		} finally {
			ftp.stop();
		}
	}

	/** The sender's part: an FTP server on 127.0.0.1:20111 with the user and password the code names. */
	private static FtpServer ftpServer(File root) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(20111);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("admin");
		user.setPassword("<ftp-password>");
		user.setHomeDirectory(root.getAbsolutePath());
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	private static long png(File file, int color) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.length();
	}

	private static int color(AppHost host) {
		ImageView image = host.top().findViewById(R.id.dsImageView);
		if (image == null || !(image.getDrawable() instanceof BitmapDrawable))
			return 0;
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
	}

	private static void waitFor(AppHost host, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.pump(100);
		}
	}
}
