package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.obnebex.novods.fragment.YoutubeFragment;
import com.obnebex.novods.widget.DefaultWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class SocialSectionsTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private static final String VIDEO = "https://www.youtube.com/watch?v=M7lc1UVf-VE";

	private static DefaultWebView webView(View v) {
		if (v instanceof DefaultWebView)
			return (DefaultWebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (webView(((ViewGroup) v).getChildAt(i)) != null)
				return webView(((ViewGroup) v).getChildAt(i));
		return null;
	}

	@Test
	public void socialSectionsShowWhatTheCodeShowsWithoutAnAccount() throws Exception {
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		PageActivity page = Screen.play(host, m_storage.getRoot(), "social",
				"<Section Index=\"0\" ContentType=\"Misc 2\" X=\"0\" Y=\"0\" Width=\"480\" Height=\"1080\"><Content widgetType=\"Facebook\""
						+ " Facebook_Account=\"somepage\" Facebook_Display_Format=\"1\" Facebook_ShowItems=\"3\"/></Section>"
				+ "<Section Index=\"1\" ContentType=\"Misc\" X=\"480\" Y=\"0\" Width=\"480\" Height=\"1080\"><Content widgetType=\"Twitter\""
						+ " Twitter_Hashtag=\"signage\" Twitter_DisplayType=\"Twitter_Hashtag\" Twitter_UpdateFrequency=\"5\" Twitter_ShowItems=\"3\""
						+ " Twitter_Speed=\"Medium\" Live_Update_ID=\"tw1\" textColor=\"#ffffff\" backgroundColor=\"#000000\"/></Section>"
				+ "<Section Index=\"2\" ContentType=\"Youtube\" X=\"960\" Y=\"0\" Width=\"960\" Height=\"540\"><Content param=\"" + VIDEO + "\"/></Section>"
				+ "<Section Index=\"3\" ContentType=\"Web Page\" X=\"960\" Y=\"540\" Width=\"960\" Height=\"540\"><Content URL=\"" + VIDEO + "\"/></Section>");
		View root = page.getWindow().getDecorView();

		// Facebook: no session opens, so the section offers its login
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, page.getString(R.string.com_facebook_usersettingsfragment_not_logged_in)) != null, 20000));
		assertNotNull(Screen.shown(root, "Log in"));
		// Twitter: no tweet comes for the hashtag, and the page says so
		assertTrue(Screen.waitFor(host, () -> Screen.shown(root, page.getString(R.string.twitter_hashtag_not_found, "tw1")) != null, 20000));
		// YouTube: the player service is missing, so the player section gets no player
		assertTrue(page.getHasYoutube());
		for (Fragment f : page.getFragmentManager().getFragments())
			if (f instanceof YoutubeFragment)
				assertNull(((YoutubeFragment) f).player);
		// the YouTube page in a web section goes to the WebView
		assertEquals(VIDEO, shadowOf(webView(root)).getLastLoadedUrl());
	}
}
