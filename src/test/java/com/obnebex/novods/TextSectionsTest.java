package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.obnebex.novods.textui.MarqueeTextSurfaceView;
import com.obnebex.novods.textui.ScrollTextView_G2;
import com.obnebex.novods.textui.VerticalScrollView;
import com.obnebex.novods.textui.VerticalStepMarqueeView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextSectionsTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private volatile String m_feed = "<html><body>Down for maintenance</body></html>";

	private static final String RSS = "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Local</title>"
			+ "<item><title>First headline</title><description>First story</description>%s</item>"
			+ "<item><title>Second headline</title><description>Second story</description></item>%s</channel></rss>";

	private static String text(int index, String showType, String attributes) {
		return "<Section Index=\"" + index + "\" ContentType=\"Text\" X=\"" + index % 3 * 640 + "\" Y=\"" + index / 3 * 360
				+ "\" Width=\"640\" Height=\"360\"><Content showType=\"" + showType + "\" fontSize=\"40\" textColor=\"#FFFFFF\""
				+ " backgroundColor=\"#000040\" speed=\"Ultra Fast\" " + attributes + "/></Section>";
	}

	/** The views of the shown page's sections, in their order (the layer above the bottom page's). */
	static List<View> sections(PageActivity page) {
		ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup layer = (ViewGroup) root.getChildAt(2);
		List<View> list = new ArrayList<>();
		for (int i = 0; i < layer.getChildCount(); i++)
			list.add(layer.getChildAt(i));
		return list;
	}

	@Test
	public void everyTextShowTypeShowsItsTextAndTheFeedsComeFromTheServer() throws Exception {
		MockWebServer feeds = new MockWebServer();
		feeds.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				boolean mrss = request.getPath().equals("/mrss.xml");
				return new MockResponse().setBody(String.format(RSS, mrss ? "<media:content url=\"" + feeds.url("/none.png") + "\" medium=\"image\"/>" : "",
						mrss ? "<item><description>Untitled story</description></item>" : "")); // RSS allows an item without a title
			}
		});
		feeds.start(InetAddress.getByName("127.0.0.1"), 0);
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		PageActivity page = Screen.play(host, m_storage.getRoot(), "Texts", text(0, "Static", "Text=\"Year #NOW[&quot;yyyy&quot;]#\"")
				+ text(1, "Horizontal Scrolling", "Text=\"Ticker text\"")
				+ text(2, "Horizontal Scrolling 2", "Text=\"Second ticker\"")
				+ text(3, "Vertical Scrolling", "Text=\"one&#10;two&#10;three&#10;four&#10;five&#10;six&#10;seven\"")
				+ text(4, "Vertical Scrolling (Step)", "Text=\"step one&#10;step two\"")
				+ text(5, "QR Code", "Text=\"https://example.org/qr\"")
				+ text(6, "Rich Text", "Text=\"&lt;b&gt;bold&lt;/b&gt;\"")
				+ text(7, "Horizontal Scrolling", "contentType=\"RSS\" displayType=\"RSS\" rssURL=\"" + feeds.url("/rss.xml") + "\" rssFrequency=\"1\" rssDisplayCount=\"5\"")
				+ text(8, "Static", "contentType=\"RSS\" displayType=\"MRSS\" rssURL=\"" + feeds.url("/mrss.xml") + "\" rssFrequency=\"1\" rssDisplayCount=\"5\" duration=\"2\""));
		View root = page.getWindow().getDecorView();
		List<View> sections = sections(page);

		assertNotNull(Screen.shown(root, "Year " + new SimpleDateFormat("yyyy").format(new Date())));
		MarqueeTextSurfaceView ticker = (MarqueeTextSurfaceView) sections.get(1);
		ScrollTextView_G2 second = (ScrollTextView_G2) sections.get(2);
		VerticalScrollView vertical = (VerticalScrollView) sections.get(3);
		VerticalStepMarqueeView step = (VerticalStepMarqueeView) sections.get(4);
		File screen = new File(m_storage.getRoot(), "screen.png");
		host.screenshot(screen); // scrollers move as the screen is drawn
		int secondX = second.getScrollX();
		float verticalY = vertical.getChildAt(0).getY();
		assertEquals("Second ticker", second.getText().toString());
		assertEquals(0f, second.getLayout().getLineLeft(0), 0f); // where the scroll positions expect it

		// the QR code reads back as its text
		Bitmap qr = ((BitmapDrawable) ((ImageView) MediaSectionsTest.find(sections.get(5), ImageView.class)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals("https://example.org/qr", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
		assertTrue(shadowOf((WebView) sections.get(6)).getLastLoadData().data.contains("<b>bold</b>"));

		// the feeds come from the server: RSS titles run in the ticker, MRSS items one after another
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, "First headline") != null, 10000));
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, "Second headline") != null, 5000));
		assertTrue(Screen.waitFor(host, () -> ReflectionHelpers.<TextView>getField(sections.get(8), "mTextContent").getText().toString().equals("Untitled story"), 5000));
		assertTrue(ReflectionHelpers.<String>getField(sections.get(7), "m_rss_text").contains("First headline"));

		// the marquees move, the surface ticker draws its frames
		host.screenshot(screen);
		assertNotEquals(secondX, second.getScrollX());
		assertNotEquals(verticalY, vertical.getChildAt(0).getY(), 0.5f);
		assertTrue(step.getScrollY() > 0);
		assertNotNull(ticker.getVideoScreenShot());
		feeds.shutdown();
	}

	@Test
	public void anRssTickerFetchesAgainAfterAPageThatIsNoFeed() throws Exception {
		MockWebServer feeds = new MockWebServer();
		feeds.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setBody(m_feed);
			}
		});
		feeds.start(InetAddress.getByName("127.0.0.1"), 0);
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		PageActivity page = Screen.play(host, m_storage.getRoot(), "Ticker", text(0, "Horizontal Scrolling",
				"contentType=\"RSS\" displayType=\"RSS\" rssURL=\"" + feeds.url("/rss.xml") + "\" rssFrequency=\"1\" rssDisplayCount=\"5\""));
		View ticker = sections(page).get(0);
		assertNotNull(feeds.takeRequest(10, TimeUnit.SECONDS)); // the maintenance page
		host.pump(1000);

		// the feed is back; the next fetch, a minute on, shows it
		m_feed = String.format(RSS, "", "");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(Screen.waitFor(host, () -> ReflectionHelpers.<String>getField(ticker, "m_rss_text").contains("First headline"), 10000));
		feeds.shutdown();
	}

	@Test
	public void anRssTickerFetchesNoMoreAfterThePlaylistStopsDuringAFetch() throws Exception {
		CountDownLatch held = new CountDownLatch(1);
		MockWebServer feeds = new MockWebServer();
		feeds.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
				held.await(10, TimeUnit.SECONDS);
				return new MockResponse().setBody(String.format(RSS, "", ""));
			}
		});
		feeds.start(InetAddress.getByName("127.0.0.1"), 0);
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		PageActivity page = Screen.play(host, m_storage.getRoot(), "Ticker", text(0, "Horizontal Scrolling",
				"contentType=\"RSS\" displayType=\"RSS\" rssURL=\"" + feeds.url("/rss.xml") + "\" rssFrequency=\"1\" rssDisplayCount=\"5\""));
		assertTrue(Screen.waitFor(host, () -> feeds.getRequestCount() == 1, 10000)); // the first fetch is held

		// the playlist stops while the fetch runs; its late answer schedules no further fetch
		page.onBackPressed();
		assertTrue(Screen.waitFor(host, () -> host.top() instanceof MainActivity, 5000));
		held.countDown();
		host.pump(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		host.pump(2000);
		assertEquals(1, feeds.getRequestCount());
		feeds.shutdown();
	}
}
