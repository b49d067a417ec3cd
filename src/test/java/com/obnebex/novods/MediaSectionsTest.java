package com.obnebex.novods;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.obnebex.novods.animation.DefaultLayout;
import com.obnebex.novods.animation.FadeIn;
import com.obnebex.novods.animation.KenBurnsLayout;
import com.obnebex.novods.kenburns.KenBurnsView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaSectionsTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	static void png(File file, int color) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String media(int index, int x, String showType, String items) {
		return "<Section Index=\"" + index + "\" ContentType=\"Media\" X=\"" + x + "\" Y=\"0\" Width=\"640\" Height=\"540\">"
				+ "<Content showType=\"" + showType + "\" duration=\"1\">" + items + "</Content></Section>";
	}

	private static String item(String src, String note) {
		return "<MediaItem src=\"" + src + "\" note=\"" + note + "\" duration=\"1\" fileSize=\"1\"/>";
	}

	/** What the Default section shows: its captioned picture, the PDF, the mp3's icon or the playing video. */
	private static String state(DefaultLayout def) {
		VideoView video = def.findViewById(R.id.videoView);
		if (Screen.shown(def, "Red caption") != null)
			return "picture";
		if (def.findViewById(R.id.pdfView).getLayoutParams().width > 1) // open: the section's width, then the page's; closed: 1
			return "pdf";
		if (def.findViewById(R.id.imageMusic).getVisibility() == View.VISIBLE)
			return "mp3";
		if (video.isPlaying() && shadowOf(video).getVideoURIString().endsWith("clip.mp4"))
			return "video";
		return "";
	}

	@Test
	public void picturesOfEachShowTypePdfMp3AndVideoFollowTheirTimesOverTheBottomPage() throws Exception {
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		File dir = new File(m_storage.getRoot(), "NovoDS/Media");
		dir.mkdirs();
		png(new File(dir, "red.png"), Color.RED);
		png(new File(dir, "blue.png"), Color.BLUE);
		Files.write(new File(dir, "doc.pdf").toPath(), ("%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R 3 0 R] /Count 2 >> endobj\n"
				+ "2 0 obj << /Type /Page /Parent 1 0 R >> endobj\n3 0 obj << /Type /Page /Parent 1 0 R >> endobj\n%%EOF\n").getBytes());
		Files.write(new File(dir, "song.mp3").toPath(), new byte[64]);
		Files.write(new File(dir, "clip.mp4").toPath(), new byte[64]);
		Files.write(new File(dir, "index.xml").toPath(), ("<NovoDS Width=\"1920\" Height=\"1080\"><Pages><Page ID=\"p\">"
				+ media(0, 0, "Default", item("red.png", "Red caption") + item("doc.pdf", "") + item("song.mp3", "") + item("clip.mp4", ""))
				+ media(1, 640, "Fade In", item("red.png", "") + item("blue.png", ""))
				+ media(2, 1280, "Ken Burns Effect", item("blue.png", "Burns") + item("red.png", "Burns"))
				+ "</Page></Pages><BottomPage ID=\"b\"><Section Index=\"0\" ContentType=\"Media\" X=\"0\" Y=\"540\" Width=\"1920\" Height=\"540\">"
				+ "<Content showType=\"Default\" duration=\"9\">" + item("blue.png", "Bottom") + "</Content></Section></BottomPage>"
				+ "<Timeline Looping=\"true\"><Item PageID=\"p\" Duration=\"0\"/></Timeline></NovoDS>").getBytes());

		host.main().playPlayList("Media");
		assertTrue(Screen.waitFor(host, () -> host.top() instanceof PageActivity, 20000));
		host.pump(500);
		PageActivity page = (PageActivity) host.top();
		View root = page.getWindow().getDecorView();
		DefaultLayout def = find(root, DefaultLayout.class);
		FadeIn fade = find(root, FadeIn.class);
		KenBurnsLayout burns = find(root, KenBurnsLayout.class);
		assertNotNull(fade);
		assertNotNull(find(burns, KenBurnsView.class));
		assertNotNull(Screen.shown(burns, "Burns"));

		// the bottom page plays in a layer under the timeline page's sections
		DefaultViewTypeBottomFragment bottom = null;
		for (Fragment f : page.getFragmentManager().getFragments())
			if (f instanceof DefaultViewTypeBottomFragment)
				bottom = (DefaultViewTypeBottomFragment) f;
		View layer = (View) bottom.getView().getParent();
		ViewGroup top = (ViewGroup) layer.getParent();
		assertTrue(top.indexOfChild(layer) < top.indexOfChild((View) def.getParent()));
		assertNotNull(Screen.shown(layer, "Bottom"));

		// Default: the picture with its caption, then the PDF a page a second, the mp3, the video, the picture again
		List<String> seen = new ArrayList<>();
		assertTrue(Screen.waitFor(host, () -> {
			String state = state(def);
			if (!state.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(state)))
				seen.add(state);
			return String.join(",", seen).contains("picture,pdf,mp3,video,picture");
		}, 2 * AppHost.MEDIA_MS + 20000));

		// Fade In has put its second picture in the second view by now
		assertNotNull(((ImageView) fade.findViewById(R.id.imageView2)).getDrawable());
	}

	@Test
	public void aPlayingVideoStopsWithThePlaylist() throws Exception {
		HashMap<String, String> settings = new HashMap<>();
		settings.put("open_wizard_on_boot", "false");
		AppHost host = new AppHost(m_storage.getRoot(), settings);
		File dir = new File(m_storage.getRoot(), "NovoDS/Media");
		dir.mkdirs();
		png(new File(dir, "red.png"), Color.RED);
		Files.write(new File(dir, "clip.mp4").toPath(), new byte[64]);
		Files.write(new File(dir, "index.xml").toPath(), ("<NovoDS Width=\"1920\" Height=\"1080\"><Pages><Page ID=\"p\">"
				+ media(0, 0, "Default", item("clip.mp4", "") + item("red.png", "Red caption"))
				+ "</Page></Pages><Timeline Looping=\"true\"><Item PageID=\"p\" Duration=\"0\"/></Timeline></NovoDS>").getBytes());

		host.main().playPlayList("Media");
		assertTrue(Screen.waitFor(host, () -> host.top() instanceof PageActivity, 20000));
		DefaultLayout def = find(host.top().getWindow().getDecorView(), DefaultLayout.class);
		VideoView video = def.findViewById(R.id.videoView);
		assertTrue(Screen.waitFor(host, () -> state(def).equals("video"), 10000));

		// stopping the playlist stops the video with it
		host.top().onBackPressed();
		assertTrue(Screen.waitFor(host, () -> host.top() instanceof MainActivity, 10000));
		host.pump(500);
		assertFalse(video.isPlaying());
	}
}
