package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnebex.novods.widget.MyAnalogClock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetSectionsTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private static String section(int index, String type, String attributes) {
		return "<Section Index=\"" + index + "\" ContentType=\"" + type + "\" X=\"" + index % 3 * 640 + "\" Y=\"" + index / 3 * 540
				+ "\" Width=\"640\" Height=\"540\"><Content fontSize=\"40\" textColor=\"#FFFFFF\" backgroundColor=\"#000040\" " + attributes + "/></Section>";
	}

	private static Bitmap draw(View v) {
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		return bmp;
	}

	@Test
	public void clocksCountdownsWebPageAndStreamShow() throws Exception {
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		long now = System.currentTimeMillis();
		PageActivity page = Screen.play(host, m_storage.getRoot(), "Widgets",
				section(0, "Misc", "widgetType=\"Clock\" Clock_Type=\"digital\" Clock_Format=\"0\" Clock_Show_Type=\"0\"")
				+ section(1, "Misc", "widgetType=\"Clock\" Clock_Type=\"analog\" Analog_Clock_Style=\"black\"")
				+ section(2, "Misc", "widgetType=\"Clock\" Clock_Type=\"countdown\" Countdown_Label=\"Opening in\" Countdown_EndTime=\""
						+ (now + 2 * 86400000L + 600000) + "\" Countdown_ShowSeconds=\"true\"")
				+ section(3, "Misc", "widgetType=\"Clock\" Clock_Type=\"countdown\" Countdown_Label=\"Soon\" Countdown_EndingText=\"Time is up\""
						+ " Countdown_EndTime=\"" + (now + 3000) + "\"")
				+ section(4, "Web Page", "URL=\"http://127.0.0.1:8/page.html\" showType=\"Online\"")
				+ section(5, "Misc", "widgetType=\"RTSP\" RTSP_URL=\"rtsp://127.0.0.1:8554/live\""));
		List<View> sections = TextSectionsTest.sections(page);

		TextView time = Screen.texts(sections.get(0)).get(0);
		String first = time.getText().toString();
		assertTrue(first, first.matches("\\d\\d:\\d\\d:\\d\\d"));
		MyAnalogClock analog = (MyAnalogClock) sections.get(1);
		Bitmap hands = draw(analog);
		assertNotNull(Screen.shown(sections.get(2), "Opening in"));
		assertEquals("2", ((TextView) sections.get(2).findViewById(R.id.remain_day)).getText().toString());
		assertNotNull(Screen.shown(sections.get(3), "Soon"));
		WebView web = (WebView) MediaSectionsTest.find(sections.get(4), WebView.class);
		assertEquals("http://127.0.0.1:8/page.html", shadowOf(web).getLastLoadedUrl());
		// no stream on this machine: the section says so and tries again
		assertTrue(Screen.waitFor(host, () -> Screen.shown(sections.get(5), page.getString(R.string.server_unrechable)) != null, 5000));

		assertTrue(Screen.waitFor(host, () -> Screen.shown(sections.get(3), "Time is up") != null, 6000));
		assertFalse(first.equals(time.getText().toString()));
		assertFalse(hands.sameAs(draw(analog)));
	}
}
