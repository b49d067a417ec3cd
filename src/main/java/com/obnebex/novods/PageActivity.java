package com.obnebex.novods;

/*
 * Plays one playlist: the folder <MainActivity.DataCachePath><name> (or an absolute path on
 * microSD/USB) holding index.xml and the files it names. index.xml:
 *
 * <NovoDS Orientation="0" DisplayMode="normal" Width="1920" Height="1080">
 *   <Pages>
 *     <Page ID="p1" Description="demo" Row="1" Column="1" Orientation="0" AudioSource=""
 *           BackgroundColor="#000000" BackgroundImage="" BackgroundMusic="" BackgroundMusicUrl="">
 *       <Section Index="0" ContentType="Media" X="0" Y="0" Width="1920" Height="1080">
 *         <Content showType="Default" duration="10">          (read by model/Section.parseXML)
 *           <MediaItem src="photo1.jpg" duration="10" fileSize="123456"/>
 *         </Content>
 *       </Section>
 *     </Page>
 *   </Pages>
 *   <BottomPage ID="bottom" ...same attributes and Sections as Page.../>   (optional)
 *   <Timeline Looping="true">
 *     <Item PageID="p1" Duration="60"/>
 *   </Timeline>
 * </NovoDS>
 *
 * Orientation: Surface.ROTATION_* (0-3). DisplayMode "kiosk" turns on the kiosk controls of the
 * sections that ask for them. Width/Height (optional): the design size; section geometry is
 * scaled from it to the screen, or used as pixels when absent. Duration: seconds, 0 = stay.
 * AudioSource: "" (none), a section Index, or "background_page". The timeline needs at least one
 * Item whose PageID names a Page.
 */

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.services.drive.DriveScopes;
import com.google.zxing.BarcodeFormat;
import com.obnebex.novoUtils.GoogleApiAuth;
import com.obnebex.novods.animation.DefaultLayout;
import com.obnebex.novods.animation.FadeIn;
import com.obnebex.novods.animation.KenBurnsLayout;
import com.obnebex.novods.fragment.YoutubeFragment;
import com.obnebex.novods.model.Counting_Camera_Model;
import com.obnebex.novods.model.Image_Video_Model;
import com.obnebex.novods.model.Misc_2_Model;
import com.obnebex.novods.model.Misc_Model;
import com.obnebex.novods.model.Page;
import com.obnebex.novods.model.RT_Model;
import com.obnebex.novods.model.Section;
import com.obnebex.novods.model.Text_Model;
import com.obnebex.novods.model.TimelineItem;
import com.obnebex.novods.model.WebBrowser_Model;
import com.obnebex.novods.rss.MrssFrame;
import com.obnebex.novods.textui.FontFitTextView;
import com.obnebex.novods.textui.MarqueeTextSurfaceView;
import com.obnebex.novods.textui.ScrollTextView_G2;
import com.obnebex.novods.textui.VerticalScrollView;
import com.obnebex.novods.textui.VerticalStepMarqueeView;
import com.obnebex.novods.widget.CountDownClock;
import com.obnebex.novods.widget.DefaultWebView;
import com.obnebex.novods.widget.MyAnalogClock;
import com.obnebex.novods.widget.MyDigitalClock;
import com.obnebex.novods.widget.RemoteTextClient;
import com.obnebex.novods.widget.TwitterListView;
import com.obnebex.novods.widget.WebFrame;
import com.obnebex.novods.widget.counting_camera.CameraSetting;
import com.obnebex.novods.widget.counting_camera.CountingCamera;
import com.obnebex.novods.widget.counting_camera.CountingCameraFrame;
import com.obnebex.novods.widget.facebook.FbFragment;
import com.obnebex.novods.widget.hikvision_camera.HikvisionCamera;
import com.obnebex.qrcodegen.QRCodeEncoder;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class PageActivity extends Activity {
	private static final String LOG_TAG = "PageActivity";

	public static final String HDMIIN_DETECT = "com.obnebex.novods.action.HDMIIN_DETECT";

	// Multi-device sync state, written by novoUtils.BroadcastIp.
	public static boolean m_master_sync_page = false;
	public static boolean m_slave_response_update_page = false;
	public static long m_slave_delay_time = 0;
	public static int m_youtube_play_times = 0;

	private static PageActivity s_instance = null;

	public boolean mInBackground = false;
	public GoogleApiAuth mGoogleDriveAuth = null;

	/** One shown section: its view, fragment or frame, plus what must be stopped with it. */
	private static class Widget {
		final Section section;
		final boolean bottom;
		Object obj;
		Object extra;
		RemoteTextClient client;

		Widget(Section s, boolean b) {
			section = s;
			bottom = b;
		}
	}

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final List<Widget> m_widgets = new CopyOnWriteArrayList<>();
	private final HashMap<View, Integer> m_viewIndex = new HashMap<>();

	private String m_playlist = "";
	private String m_playlistPath = "";
	private RT_Model m_model = null;
	private String m_displayMode = "";
	private int m_designWidth = 0;
	private int m_designHeight = 0;
	private int m_screenWidth = 0;
	private int m_screenHeight = 0;

	private MyAbsoluteLayout m_root;
	private MyAbsoluteLayout m_bottomLayer;
	private MyAbsoluteLayout m_pageLayer;
	private ImageView m_backgroundView;
	private TextView m_twitterFailView;

	private int m_timelineIndex = 0;
	private Page m_currentPage = null;
	private boolean m_bottomShown = false;
	private YoutubeFragment m_youtube = null;

	private MediaPlayer m_music = null;
	private boolean m_musicPrepared = false;
	private boolean m_musicWanted = false;

	private boolean m_isFullScreenMode = false;
	private volatile boolean m_isOperatingKiosk = false;
	private boolean m_pageTimeUp = false;
	private volatile boolean m_isFirstLoad = true;
	private volatile boolean m_isPlayingVideo = false;
	private boolean m_paused = false;
	private boolean m_stopped = false;

	public static PageActivity instance() {
		return s_instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		s_instance = this;
		super.onCreate(savedInstanceState);
		controlSystemBar(false);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		m_screenWidth = dm.widthPixels;
		m_screenHeight = dm.heightPixels;

		m_root = new MyAbsoluteLayout(this);
		m_root.setBackgroundColor(Color.BLACK);
		m_backgroundView = new ImageView(this);
		m_backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		m_bottomLayer = new MyAbsoluteLayout(this);
		m_bottomLayer.setId(View.generateViewId());
		m_pageLayer = new MyAbsoluteLayout(this);
		m_pageLayer.setId(View.generateViewId());
		m_twitterFailView = new TextView(this);
		m_twitterFailView.setBackgroundColor(Color.BLACK);
		m_twitterFailView.setTextColor(Color.WHITE);
		m_twitterFailView.setGravity(Gravity.CENTER);
		m_twitterFailView.setVisibility(View.GONE);
		for (View v : new View[] {m_backgroundView, m_bottomLayer, m_pageLayer})
			m_root.addView(v, new MyAbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
		m_root.addView(m_twitterFailView, new MyAbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
		setContentView(m_root);

		Intent intent = getIntent();
		String playlist = intent.getStringExtra("playlist");
		if (playlist == null)
			playlist = MainActivity.s_currentPlayList;
		if (!loadPlaylist(playlist))
			return;
		MainActivity.instance().setLastPlayedPlaylist(playlist);
		com.obnebex.novoUtils.SettingsMgmt.getInstance().savePlaySettings();

		final int index = intent.getIntExtra("timeline_index", 0);
		int delay = intent.getIntExtra("delay", 0);
		if (m_master_sync_page) {
			// A slave started by the master: begin on the master's page after the transfer delay.
			m_master_sync_page = false;
			Log.i(LOG_TAG, "slave sync start timeline_index:" + index + " delay:" + delay);
		}
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!m_stopped)
					showTimelineItem(index < m_model.Timeline_Items_Size() ? index : 0);
			}
		}, Math.max(delay, 0));
	}

	@Override
	protected void onPause() {
		super.onPause();
		mInBackground = true;
		m_paused = true;
		pauseWidgets(true);
		if (m_music != null && m_musicPrepared && m_music.isPlaying())
			m_music.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mInBackground = false;
		if (m_paused) {
			m_paused = false;
			pauseWidgets(false);
			setMusicPlaying(m_musicWanted);
		}
	}

	@Override
	protected void onDestroy() {
		if (s_instance == this) {
			stopAll();
			s_instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		handleStopAction(true, "", false, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mGoogleDriveAuth != null)
			mGoogleDriveAuth.onActivityResult(requestCode, resultCode, data);
	}

	// ---------------------------------------------------------------- playlist

	/**
	 * Reads <playlist>/index.xml into m_model. On a missing or broken playlist it tells the user,
	 * ends playback and returns false.
	 */
	private boolean loadPlaylist(String playlist) {
		m_playlist = playlist == null ? "" : playlist;
		String path = m_playlist.startsWith("/") ? m_playlist : MainActivity.DataCachePath + m_playlist;
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		m_playlistPath = path;
		m_stopped = false;

		File index = new File(path, "index.xml");
		if (m_playlist.isEmpty() || !index.isFile()) {
			fail(R.string.playlist_not_found);
			return false;
		}
		try {
			m_model = parseIndex(index);
		} catch (Exception e) {
			Log.e(LOG_TAG, "parse " + index + " failed", e);
			fail(R.string.playlist_broken);
			return false;
		}
		setRequestedOrientation(screenOrientation(m_model.Orientation()));
		return true;
	}

	private void fail(int resId) {
		final String message = getString(resId, m_playlist);
		Log.e(LOG_TAG, message);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		final String playlist = m_playlist;
		new Thread() {
			public void run() {
				MainActivity.instance().saveLog("LOG_ERROR", "", playlist, message, "ERROR");
			}
		}.start();
		m_stopped = true;
		MainActivity.instance().Playing = false;
		finish();
	}

	private RT_Model parseIndex(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		if (!"NovoDS".equals(root.getTagName()))
			throw new IllegalArgumentException("root element is " + root.getTagName());
		RT_Model model = new RT_Model();
		model.setPlaylist(m_playlist);
		model.setOrientation(intAttr(root, "Orientation", Surface.ROTATION_0));
		m_displayMode = root.getAttribute("DisplayMode");
		m_designWidth = intAttr(root, "Width", 0);
		m_designHeight = intAttr(root, "Height", 0);

		for (Element pages : children(root, "Pages"))
			for (Element page : children(pages, "Page"))
				model.addPage(parsePage(page));
		for (Element bottom : children(root, "BottomPage"))
			model.setBottomPage(parsePage(bottom));
		for (Element timeline : children(root, "Timeline")) {
			model.setTimelineLooping(Boolean.parseBoolean(timeline.getAttribute("Looping")));
			for (Element item : children(timeline, "Item")) {
				TimelineItem ti = new TimelineItem();
				ti.pageID = item.getAttribute("PageID");
				ti.duration = intAttr(item, "Duration", 0);
				model.addTimelineItem(ti);
			}
		}
		if (model.Timeline_Items_Size() == 0)
			throw new IllegalArgumentException("empty timeline");
		for (int i = 0; i < model.Timeline_Items_Size(); i++)
			if (model.getTimelineItem(i).page == null)
				throw new IllegalArgumentException("timeline item " + i + " names no page");
		return model;
	}

	private Page parsePage(Element e) {
		Page page = new Page(e.getAttribute("ID"), e.getAttribute("Description"), e.getAttribute("BackgroundMusic"),
				e.getAttribute("BackgroundImage"), intAttr(e, "Row", 1), intAttr(e, "Column", 1),
				intAttr(e, "Orientation", Surface.ROTATION_0), e.getAttribute("AudioSource"),
				e.getAttribute("BackgroundMusicUrl"), parseColor(e.getAttribute("BackgroundColor"), Color.BLACK));
		for (Element s : children(e, "Section")) {
			Section section = page.AddSection(intAttr(s, "X", 0), intAttr(s, "Y", 0), intAttr(s, "Width", 0),
					intAttr(s, "Height", 0), s.getAttribute("ContentType"), intAttr(s, "Index", 0));
			for (Element content : children(s, "Content"))
				section.parseXML(content);
		}
		return page;
	}

	private static List<Element> children(Element parent, String tag) {
		ArrayList<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && tag.equals(((Element) n).getTagName()))
				list.add((Element) n);
		return list;
	}

	private static int intAttr(Element e, String name, int def) {
		String value = e.getAttribute(name).trim();
		return value.isEmpty() ? def : Integer.parseInt(value);
	}

	private static int parseColor(String color, int def) {
		try {
			return Color.parseColor(color.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static int screenOrientation(int rotation) {
		switch (rotation) {
		case Surface.ROTATION_90:
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		case Surface.ROTATION_180:
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		case Surface.ROTATION_270:
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		default:
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}

	// ---------------------------------------------------------------- timeline

	private final Runnable m_pageTimeout = new Runnable() {
		@Override
		public void run() {
			m_pageTimeUp = true;
			nextPage();
		}
	};

	private final Runnable m_kioskIdle = new Runnable() {
		@Override
		public void run() {
			if (!m_isFullScreenMode) {
				m_isOperatingKiosk = false;
				nextPage();
			}
		}
	};

	private final Runnable m_firstLoadDone = new Runnable() {
		@Override
		public void run() {
			m_isFirstLoad = false;
		}
	};

	private void showTimelineItem(int index) {
		TimelineItem item = m_model.getTimelineItem(index);
		m_timelineIndex = index < m_model.Timeline_Items_Size() ? index : 0;
		m_handler.removeCallbacks(m_pageTimeout);
		m_pageTimeUp = false;
		if (item.page != m_currentPage) {
			stopWidgets(false);
			m_currentPage = item.page;
			Log.i(LOG_TAG, "show page " + item.page.ID() + " timeline index " + m_timelineIndex);
			showBackground(item.page);
			m_isFirstLoad = true;
			if (!m_bottomShown && m_model.getBottomPage() != null) {
				m_bottomShown = true;
				for (Section s : m_model.getBottomPage().getSections())
					addSection(s, true);
			}
			for (Section s : item.page.getSections())
				addSection(s, false);
			updateBottomAudioSource();
			startBackgroundMusic(item.page);
			m_handler.removeCallbacks(m_firstLoadDone);
			m_handler.postDelayed(m_firstLoadDone, 1000);
		}
		if (item.duration > 0)
			m_handler.postDelayed(m_pageTimeout, item.duration * 1000L);
	}

	/**
	 * Goes on to the next timeline item once the page time is up, unless the user is working a
	 * kiosk section or one is full screen (notifyKioskObject calls this again later).
	 */
	private void nextPage() {
		if (!m_pageTimeUp || m_isOperatingKiosk || m_isFullScreenMode || m_stopped)
			return;
		m_pageTimeUp = false;
		int next = m_timelineIndex + 1;
		if (next >= m_model.Timeline_Items_Size()) {
			if (!m_model.TimelineLooping()) {
				handleStopAction(true, "", false, false);
				return;
			}
			next = 0;
		}
		final int index = next;
		if (MultipleDevicesSync.instance().isMaster()) {
			// Slaves switch when the message arrives; the master waits the measured transfer delay.
			m_slave_response_update_page = false;
			MultipleDevicesSync.instance().sendMessageToSlaves__M(syncMessage(index, "sync_page",
					"timeline_idx:" + index + ";slave_delay_time:" + m_slave_delay_time));
			m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!m_stopped)
						showTimelineItem(index);
				}
			}, m_slave_delay_time);
		} else {
			showTimelineItem(index);
		}
	}

	private String syncMessage(int timelineIndex, String cmd, String args) {
		MultipleDevicesSync mds = MultipleDevicesSync.instance();
		return "playlist:" + m_playlist + ";timeline_index:" + timelineIndex + ";master_id:" + MainActivity.instance().getAndroidId()
				+ ";group_name:" + mds.groupName() + ";sync_count:0;cmd:" + cmd + ";" + args;
	}

	private void showBackground(Page page) {
		m_root.setBackgroundColor(page.BackgroundColor());
		CalendarFragment.setPageBackgroundColor(page.BackgroundColor());
		Drawable old = m_backgroundView.getDrawable();
		m_backgroundView.setImageDrawable(null);
		if (old instanceof BitmapDrawable && ((BitmapDrawable) old).getBitmap() != null)
			((BitmapDrawable) old).getBitmap().recycle();
		String image = page.BackgroundImage();
		if (image != null && image.length() > 0)
			m_backgroundView.setImageBitmap(decodeFile(m_playlistPath + "/" + image, m_screenWidth, m_screenHeight));
	}

	private static Bitmap decodeFile(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = 1;
		while (width > 0 && height > 0 && opts.outWidth / (opts.inSampleSize * 2) >= width
				&& opts.outHeight / (opts.inSampleSize * 2) >= height)
			opts.inSampleSize *= 2;
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	// ---------------------------------------------------------------- sections

	private MyAbsoluteLayout.LayoutParams layoutParamsOf(Section s) {
		float sx = m_designWidth > 0 ? m_screenWidth / (float) m_designWidth : 1f;
		float sy = m_designHeight > 0 ? m_screenHeight / (float) m_designHeight : 1f;
		s.realWidth = Math.round(s.Width * sx);
		s.realHeight = Math.round(s.Height * sy);
		return new MyAbsoluteLayout.LayoutParams(s.realWidth, s.realHeight, Math.round(s.X * sx), Math.round(s.Y * sy));
	}

	private void addSection(Section s, boolean bottom) {
		MyAbsoluteLayout layer = bottom ? m_bottomLayer : m_pageLayer;
		MyAbsoluteLayout.LayoutParams lp = layoutParamsOf(s);
		Widget w = new Widget(s, bottom);
		try {
			w.obj = createWidget(w, lp);
		} catch (Exception e) {
			Log.e(LOG_TAG, "section " + s.Index + " (" + s.ContentType + ") not shown", e);
		}
		if (w.obj instanceof View) {
			View v = (View) w.obj;
			v.setLayoutParams(lp);
			layer.addView(v);
			m_viewIndex.put(v, layer.indexOfChild(v));
		} else if (w.obj instanceof Fragment) {
			getFragmentManager().beginTransaction().add(layer.getId(), (Fragment) w.obj).commitAllowingStateLoss();
		} else {
			Log.w(LOG_TAG, "no view for section " + s.Index + " type " + s.ContentType);
			return;
		}
		m_widgets.add(w);
	}

	private Object createWidget(Widget w, MyAbsoluteLayout.LayoutParams lp) {
		Section s = w.section;
		String type = s.ContentType;
		if (Section.MEDIA_TYPE.equals(type)) {
			Image_Video_Model m = s.media_model;
			if (w.bottom) {
				DefaultViewTypeBottomFragment f = new DefaultViewTypeBottomFragment();
				f.setProperties(lp, m, s.Index);
				return f;
			}
			if (Image_Video_Model.SHOW_TYPE_FADE_IN.equals(m.showType))
				return new FadeIn(this, lp, m, s.Index);
			if (Image_Video_Model.SHOW_TYPE_KenBurnsEffect.equals(m.showType))
				return new KenBurnsLayout(this, lp, m, s.Index);
			return new DefaultLayout(this, lp, m, s.Index);
		} else if (Section.TEXT_TYPE.equals(type)) {
			return createText(w, lp);
		} else if (Section.WEB_TYPE.equals(type)) {
			return createWeb(w, lp);
		} else if (Section.YOUTUBE_TYPE.equals(type)) {
			return createYoutube(s.webBrowser_model, lp);
		} else if (Section.MISC_TYPE.equals(type)) {
			return createMisc(w, lp);
		} else if (Section.MISC_2_TYPE.equals(type)) {
			return createMisc2(s, lp);
		} else if (Section.COUNTING_CAMERA_TYPE.equals(type) || Section.HIKVISION_CAMERA_TYPE.equals(type)) {
			// Hikvision counts come from HikvisionCamera: no calculate method, so the frame queries no camera itself.
			if (Section.HIKVISION_CAMERA_TYPE.equals(type))
				s.counting_camera_model.calculateMethod = "";
			CountingCameraFrame frame = new CountingCameraFrame(this, s, lp);
			if (Section.HIKVISION_CAMERA_TYPE.equals(type))
				w.extra = startHikvision(s.counting_camera_model, frame);
			return frame;
		}
		return null;
	}

	private Object createText(Widget w, MyAbsoluteLayout.LayoutParams lp) {
		Text_Model m = w.section.text_model;
		String text = Text_Model.CONTENT_TYPE_CHANNEL.equals(m.contentType) ? m.channelText : m.Text;
		if (text == null)
			text = "";
		boolean rss = Text_Model.CONTENT_TYPE_RSS.equals(m.contentType);
		int color = parseColor(m.textColor, Color.WHITE);
		View view;
		View target;
		if (Text_Model.ST_RICH_TEXT.equals(m.showType)) {
			WebView web = new WebView(this);
			if (m.forceBackgroundTransparent)
				web.setBackgroundColor(Color.TRANSPARENT);
			web.loadData(text, "text/html; charset=utf-8", "utf-8");
			view = target = web;
		} else if (rss && Text_Model.DISPLAY_TYPE_MRSS.equals(m.displayType)) {
			return new MrssFrame(this, w.section, lp);
		} else if (rss || Text_Model.ST_H_SCROLLING_G1.equals(m.showType)) {
			MarqueeTextSurfaceView marquee = new MarqueeTextSurfaceView(this);
			marquee.setProperties(lp);
			marquee.init(color, m.fontSize, lp.width, lp.height, rss ? "" : text, m.font, m.direction,
					rss ? MarqueeTextSurfaceView.MARQUEE_RSS : MarqueeTextSurfaceView.MARQUEE_TEXT, getDensity());
			marquee.setSpeed(Math.max(1, (int) Math.round(m.speedRatio * 10)));
			if (rss) {
				marquee.setRssFrequency(m.rssFrequency * 60 * 1000, m.rssURL, m.rssDisplayCount);
				marquee.updateRss(m.rssURL);
			}
			view = target = marquee;
		} else if (Text_Model.ST_H_SCROLLING_G2.equals(m.showType)) {
			ScrollTextView_G2 scroll = new ScrollTextView_G2(this);
			styleText(scroll, m, color);
			scroll.setGravity(Gravity.CENTER_VERTICAL);	// its scroll positions are those of left-aligned text
			scroll.setText(text);
			scroll.setSpeedRatio(m.speedRatio);
			// Scrolling needs the laid-out width, so it starts on the first layout.
			scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
					v.removeOnLayoutChangeListener(this);
					((ScrollTextView_G2) v).startScroll();
				}
			});
			view = target = scroll;
		} else if (Text_Model.ST_V_SCROLLING.equals(m.showType)) {
			VerticalScrollView scroll = new VerticalScrollView(this);
			TextView tv = new TextView(this);
			styleText(tv, m, color);
			tv.setText(text);
			scroll.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			scroll.setVerticalScrollBarEnabled(false);
			scroll.setTextView(tv);
			scroll.setLayoutHeight(lp.height);
			scroll.startMove();
			view = scroll;
			target = tv;
		} else if (Text_Model.ST_V_SCROLLING_STEP.equals(m.showType)) {
			VerticalStepMarqueeView step = new VerticalStepMarqueeView(this);
			step.setTextSize(m.fontSize);
			step.setTextColor(color);
			step.setBgColor(parseColor(m.backgroundColor, Color.BLACK));
			step.setRefTextHeight(lp.height);
			step.setSpeedRatio(m.speedRatio);
			step.setMarqueeText(text.split("\n"));
			step.startMarquee();
			view = step;
			target = null;	// RemoteTextClient has no way to feed this view
		} else if (Text_Model.ST_QR_CODE.equals(m.showType)) {
			FrameLayout frame = new FrameLayout(this);
			ImageView image = new ImageView(this);
			TextView title = new TextView(this);
			title.setTextColor(color);
			frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			frame.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			try {
				image.setImageBitmap(new QRCodeEncoder(text, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(),
						Math.min(lp.width, lp.height), false).encodeAsBitmap());
			} catch (Exception e) {
				Log.e(LOG_TAG, "QR code not made", e);
			}
			view = target = frame;
		} else if (m.Live_Update_type != Text_Model.LIVE_UPDATE_DISABLE) {
			// RemoteTextClient sets the text with setText, which FontFitTextView's tag refresh undoes.
			TextView tv = new TextView(this);
			styleText(tv, m, color);
			tv.setText(text);
			view = target = tv;
		} else {
			FontFitTextView tv = new FontFitTextView(this);
			styleText(tv, m, color);
			tv.setTaggedText(text);
			view = target = tv;
		}

		if (!Text_Model.ST_RICH_TEXT.equals(m.showType)) {
			Bitmap bg = m.backgroundImage != null && m.backgroundImage.length() > 0
					? decodeFile(m_playlistPath + "/" + m.backgroundImage, lp.width, lp.height) : null;
			if (bg != null)
				view.setBackground(new BitmapDrawable(getResources(), bg));
			else
				view.setBackgroundColor(parseColor(m.backgroundColor, Color.BLACK));
		}
		if (m.Live_Update_type != Text_Model.LIVE_UPDATE_DISABLE && target != null) {
			if (m.Live_Update_type == Text_Model.LIVE_UPDATE_GOOGLEDRIVE && mGoogleDriveAuth == null)
				mGoogleDriveAuth = new GoogleApiAuth(this, 2005, "GoogleDriveAccountName", m.Live_Update_userName,
						new String[] {DriveScopes.DRIVE_READONLY});
			w.client = new RemoteTextClient(this, w.section, target);
		}
		return view;
	}

	private void styleText(TextView tv, Text_Model m, int color) {
		tv.setTextColor(color);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, m.fontSize);
		tv.setGravity(Gravity.CENTER);
		Typeface tf = getFontType(m.font);
		if (tf != null)
			tv.setTypeface(tf);
	}

	private Object createWeb(Widget w, MyAbsoluteLayout.LayoutParams lp) {
		WebBrowser_Model m = w.section.webBrowser_model;
		WebFrame frame = new WebFrame(this, m_displayMode, w.section, lp);
		final DefaultWebView web = new DefaultWebView(this, lp, m.showAfterLoadFinished, m.block_pop_ups);
		web.getSettings().setJavaScriptEnabled(true);
		frame.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.setDefaultWebView(web);
		if (m.isKioskMode) {
			ImageView back = new ImageView(this);
			back.setImageResource(android.R.drawable.ic_media_previous);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (web.canGoBack())
						web.goBack();
				}
			});
			int gravity = (m.backPosition.startsWith("Left") ? Gravity.LEFT : Gravity.RIGHT)
					| (m.backPosition.endsWith("Bottom") ? Gravity.BOTTOM : Gravity.TOP);
			frame.addKioskButtons(m.showBack, back, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		}
		web.setFrequency(m.autoRefresh);
		if (WebBrowser_Model.WEB_SHOW_TYPE_OFFLINE.equals(m.showType)) {
			// <playlist>/<URL>.zip (or .tar) is unpacked once into <playlist>/<URL>/.
			final String path = m_playlistPath + "/" + m.URL.replaceAll("\\.(zip|tar)$", "");
			if (new File(path).isDirectory()) {
				web.loadOffline(path);
			} else {
				String html = "<html><body><h2>" + getString(R.string.Extracting_offline_content_package) + "</h2></body></html>";
				web.setHtml(html);
				web.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
				new Thread() {
					public void run() {
						if (new File(path + ".tar").exists())
							web.untar(path + ".tar", new File(path));
						else
							web.unzip(path);
					}
				}.start();
			}
		} else {
			web.updateUrl(m.URL);
		}
		w.extra = web;
		return frame;
	}

	private Object createYoutube(WebBrowser_Model m, MyAbsoluteLayout.LayoutParams lp) {
		YoutubeFragment f = YoutubeFragment.newInstance(lp, 0, this);
		String param = m.param != null ? m.param : m.URL;
		f.setIsYoutubeList(m.m_is_youtube_list);
		if (m.m_is_youtube_list) {
			f.setVideoList(urlValue(param, "list="));
		} else {
			ArrayList<String> ids = new ArrayList<>();
			for (String url : param.split("[,;\\s]+")) {
				String id = url.contains("youtu.be/") ? urlValue(url, "youtu.be/") : urlValue(url, "v=");
				if (id != null && id.length() > 0)
					ids.add(id);
			}
			f.setVideoIds(ids);
		}
		m_youtube = f;
		return f;
	}

	/** The value after key in url, up to the next '&', '?' or '#'; null when key is absent. */
	private static String urlValue(String url, String key) {
		int start = url.indexOf(key);
		return start < 0 ? null : url.substring(start + key.length()).split("[&?#]")[0];
	}

	private Object createMisc(Widget w, MyAbsoluteLayout.LayoutParams lp) {
		Misc_Model m = w.section.misc_model;
		String timezone = m.Clock_Timezone == null || m.Clock_Timezone.isEmpty() ? null : m.Clock_Timezone;
		int background = parseColor(m.backgroundColor, Color.BLACK);
		if (Misc_Model.MISC_TYPE_CLOCK.equals(m.widgetType)) {
			if (Misc_Model.CLOCK_TYPE_DIGITAL_COUNT_DOWN.equals(m.Clock_Type))
				return new CountDownClock(this, lp, m);
			if (Misc_Model.CLOCK_TYPE_DIGITAL.equals(m.Clock_Type)) {
				MyDigitalClock clock = new MyDigitalClock(this, timezone, m.display_name);
				int[] horizontal = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT};
				int[] vertical = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};
				clock.setOrientation(LinearLayout.VERTICAL);
				clock.setGravity(horizontal[Math.min(Math.max(m.Clock_Alignment_Horizontal, 0), 2)]
						| vertical[Math.min(Math.max(m.Clock_Alignment_Vertical, 0), 2)]);
				clock.setBackgroundColor(background);
				clock.setTextSize(m.fontSize);
				clock.setTextColor(parseColor(m.textColor, Color.WHITE));
				clock.setTextFont(m.font);
				clock.setShowType(m.Clock_Show_Type);
				clock.setTimeFormat(m.Clock_Format);
				clock.setDateFormat(m.Clock_Date_Format);
				clock.setTimezone(timezone);
				clock.setLayoutParam(lp);
				clock.start();
				return clock;
			}
			MyAnalogClock clock = new MyAnalogClock(this, m.Analog_Clock_Style, timezone, m.alpha, m.fontSize, m.font,
					m.textColor, m.display_name);
			clock.setBackgroundColor(background);
			clock.setLayoutParam(lp);
			return clock;
		} else if (Misc_Model.MISC_TYPE_TWITTER.equals(m.widgetType)) {
			TwitterListView twitter = new TwitterListView(this);
			twitter.setLayoutParam(lp);
			twitter.setSectionHeight(lp.height);
			twitter.setBackgroundColor(background);
			twitter.autoScroll();
			twitter.setFrequency(m.Twitter_UpdateFrequency * 60 * 1000, m.Twitter_Account, m.fontSize, m.textColor,
					m.backgroundColor, m.font, m.Twitter_ShowItems, m.Twitter_Speed, m.Twitter_DisplayType,
					m.Twitter_Hashtag, m.Live_Update_ID);
			return twitter;
		} else if (Misc_Model.MISC_TYPE_RTSP.equals(m.widgetType)) {
			RtspFrame rtsp = new RtspFrame(this, w.bottom, w.section.Index);
			rtsp.setProperties(lp, w.section.media_model);
			rtsp.setLayoutParams(lp);
			rtsp.setVideo(m.RTSP_URL);
			return rtsp;
		} else if (Misc_Model.MISC_TYPE_HDMI.equals(m.widgetType)) {
			// No HDMI-in here: the section keeps its place as a black area.
			View hdmi = new View(this);
			hdmi.setBackgroundColor(Color.BLACK);
			return hdmi;
		}
		return null;
	}

	private Object createMisc2(Section s, MyAbsoluteLayout.LayoutParams lp) {
		Misc_2_Model m = s.misc_2_model;
		if (Misc_2_Model.MISC_2_TYPE_CALENDAR.equals(m.widgetType)) {
			CalendarFragment f = CalendarFragment.newInstance();
			f.setProperties(lp);
			f.setMode(m.Calendar_Type);
			f.setAccountName(m.GoogleCalendar_Account == null ? "" : m.GoogleCalendar_Account);
			f.setICalAddress(m.Calendar_iCal_Address);
			f.setListItemCount(m.GoogleCalendar_DisplayCount);
			f.setHeaderColor(parseColor(m.GoogleCalendar_Header_BackgroundColor, 0));
			f.setHeaderFontColor(parseColor(m.GoogleCalendar_Header_TextColor, 0));
			f.setListItemColor(parseColor(m.GoogleCalendar_Item_BackgroundColor, 0));
			f.setListItemFontColor(parseColor(m.GoogleCalendar_Item_TextColor, 0));
			f.setHeaderDrawable(drawableOf(m.GoogleCalendar_Header_BackgroundImage, lp));
			f.setListItemDrawable(drawableOf(m.GoogleCalendar_Item_BackgroundImage, lp));
			f.setLocationVisible(m.GoogleCalendar_Item_Show_Location);
			f.setDescriptionVisible(m.GoogleCalendar_Item_Show_Description);
			return f;
		} else if (Misc_2_Model.MISC_TYPE_FB.equals(m.widgetType)) {
			FbFragment f = new FbFragment();
			Bundle args = new Bundle();
			args.putBoolean("need_logout", false);
			args.putString("display_format", m.Facebook_Display_Format);
			args.putString("display_content", m.Facebook_Display_Content);
			args.putString("account", m.Facebook_Account);
			args.putString("transition_effect", m.Facebook_Transition_Effect);
			args.putInt("base_length", Math.min(lp.width, lp.height));
			args.putInt("width", lp.width);
			args.putInt("height", lp.height);
			args.putInt("show_count", m.Facebook_ShowItems);
			args.putBoolean("isShowAuthor", m.Facebook_Show_Author);
			args.putBoolean("isShowLikes", m.Facebook_Show_Likes);
			args.putBoolean("isEnableVideo", m.Facebook_EnableVideo);
			args.putInt("photo_duration", m.Facebook_Duration);
			args.putInt("text_duration", m.Facebook_Duration_Text);
			args.putInt("section_index", s.Index);
			f.setArguments(args);
			f.setLayoutParam(lp);
			return f;
		}
		return null;
	}

	private Drawable drawableOf(String file, MyAbsoluteLayout.LayoutParams lp) {
		if (file == null || file.isEmpty())
			return null;
		Bitmap bmp = decodeFile(m_playlistPath + "/" + file, lp.width, lp.height);
		return bmp == null ? null : new BitmapDrawable(getResources(), bmp);
	}

	/** Hikvision counts arrive from HikvisionCamera's event stream and are shown by the frame. */
	private HikvisionCamera startHikvision(Counting_Camera_Model m, final CountingCameraFrame frame) {
		if (m.cameraSettingArrayList.isEmpty())
			return null;
		final CameraSetting setting = m.cameraSettingArrayList.get(0);
		HikvisionCamera camera = HikvisionCamera.instance();
		camera.setHandler(new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(android.os.Message msg) {
				if (msg.what == 1)
					frame.setCount(msg.arg1);
				else if (msg.what == 3)
					CountingCamera.instance().showError(android.net.Uri.parse(setting.url).getHost());
				return true;
			}
		}));
		camera.setCameraSetting(m.resetTime, setting.url, setting.account, setting.password);
		camera.startResetTimeThread();
		camera.getStreamData(setting.url, setting.account, setting.password);
		return camera;
	}

	private static View viewOf(Object o) {
		return o instanceof View ? (View) o : o instanceof Fragment ? ((Fragment) o).getView() : null;
	}

	private void stopWidget(Widget w) {
		Object o = w.obj;
		if (o instanceof DefaultLayout)
			((DefaultLayout) o).stopThread(false);
		else if (o instanceof FadeIn)
			((FadeIn) o).stopThread(false);
		else if (o instanceof KenBurnsLayout)
			((KenBurnsLayout) o).stopThread(false);
		else if (o instanceof DefaultViewTypeBottomFragment)
			((DefaultViewTypeBottomFragment) o).stopThread();
		else if (o instanceof RtspFrame)
			((RtspFrame) o).stopVideo();
		else if (o instanceof MarqueeTextSurfaceView)
			((MarqueeTextSurfaceView) o).stopUpdate();
		else if (o instanceof ScrollTextView_G2)
			((ScrollTextView_G2) o).pauseScroll();
		else if (o instanceof VerticalScrollView)
			((VerticalScrollView) o).stop();
		else if (o instanceof VerticalStepMarqueeView)
			((VerticalStepMarqueeView) o).stopMarquee();
		else if (o instanceof MrssFrame)
			((MrssFrame) o).stopUpdate();
		else if (o instanceof WebFrame)
			((WebFrame) o).stopHandler();
		else if (o instanceof MyDigitalClock)
			((MyDigitalClock) o).stopThread();
		else if (o instanceof MyAnalogClock)
			((MyAnalogClock) o).clear();
		else if (o instanceof CountDownClock)
			((CountDownClock) o).stopThread();
		else if (o instanceof TwitterListView)
			((TwitterListView) o).stopUpdate();
		else if (o instanceof CountingCameraFrame)
			((CountingCameraFrame) o).stopHandle();
		else if (o instanceof FbFragment)
			((FbFragment) o).stopThread();

		if (w.extra instanceof DefaultWebView) {
			((DefaultWebView) w.extra).reset();
		} else if (w.extra instanceof HikvisionCamera) {
			((HikvisionCamera) w.extra).setHandler(null);
			((HikvisionCamera) w.extra).stopHttpStream();
		}
		if (w.client != null)
			w.client.destroy();
		if (o == m_youtube)
			m_youtube = null;

		if (o instanceof Fragment) {
			getFragmentManager().beginTransaction().remove((Fragment) o).commitNowAllowingStateLoss();
		} else if (o instanceof View) {
			View v = (View) o;
			if (v.getParent() instanceof ViewGroup)
				((ViewGroup) v.getParent()).removeView(v);
			m_viewIndex.remove(v);
		}
	}

	/** Stops the current page's sections, and the bottom page's too when all is true. */
	private void stopWidgets(boolean all) {
		for (Widget w : m_widgets) {
			if (all || !w.bottom) {
				try {
					stopWidget(w);
				} catch (Exception e) {
					Log.e(LOG_TAG, "stop section " + w.section.Index, e);
				}
				m_widgets.remove(w);
			}
		}
		if (all)
			m_bottomShown = false;
	}

	private void stopAll() {
		m_stopped = true;
		m_handler.removeCallbacksAndMessages(null);
		stopWidgets(true);
		stopBackgroundMusic();
		m_currentPage = null;
		m_isFullScreenMode = false;
		m_isOperatingKiosk = false;
		m_twitterFailView.setVisibility(View.GONE);
	}

	private void pauseWidgets(boolean pause) {
		for (Widget w : m_widgets) {
			Object o = w.obj;
			if (o instanceof DefaultLayout) {
				((DefaultLayout) o).setPause(pause);
				if (pause)
					((DefaultLayout) o).pauseVideoView();
				else
					((DefaultLayout) o).resumeVideoView();
			} else if (o instanceof KenBurnsLayout) {
				((KenBurnsLayout) o).setPause(pause);
				if (pause)
					((KenBurnsLayout) o).pauseVideoView();
				else
					((KenBurnsLayout) o).resumeVideoView();
			} else if (o instanceof FadeIn) {
				((FadeIn) o).setPause(pause);
			} else if (o instanceof DefaultViewTypeBottomFragment) {
				((DefaultViewTypeBottomFragment) o).setPause(pause);
				if (pause)
					((DefaultViewTypeBottomFragment) o).pauseVideoView();
				else
					((DefaultViewTypeBottomFragment) o).resumeVideoView();
			}
		}
	}

	/** The bottom page's sound follows the shown page's AudioSource. */
	private void updateBottomAudioSource() {
		String source = getAudioSource();
		for (Widget w : m_widgets) {
			if (w.obj instanceof DefaultViewTypeBottomFragment) {
				DefaultViewTypeBottomFragment f = (DefaultViewTypeBottomFragment) w.obj;
				f.setAudioSource(source);
				if (source.equals("background_page"))
					f.resumeVoice();
				else if (source.length() > 0)
					f.muteVoice();
			} else if (w.obj instanceof RtspFrame && w.bottom) {
				RtspFrame rtsp = (RtspFrame) w.obj;
				rtsp.setAudioSource(source);
				if (source.equals("background_page"))
					rtsp.resumeVoice();
				else if (source.length() > 0)
					rtsp.muteVoice();
			}
		}
	}

	// ---------------------------------------------------------------- members used by sections

	public String getCurrentPlaylist() {
		return m_playlist;
	}

	public String getCurrentPlaylistFullPath() {
		return m_playlistPath;
	}

	public String getAudioSource() {
		String source = m_currentPage == null ? null : m_currentPage.getAudioSource();
		return source == null ? "" : source;
	}

	public String getDisplayMode() {
		return m_displayMode;
	}

	public int getScreenWidth() {
		return m_screenWidth;
	}

	public int getScreenHeight() {
		return m_screenHeight;
	}

	public float getDensity() {
		return getResources().getDisplayMetrics().density;
	}

	/** A font from /system/fonts, else from the playlist folder; null when neither has it. */
	public Typeface getFontType(String font) {
		if (font == null || font.isEmpty())
			return null;
		for (File f : new File[] {new File("/system/fonts/" + font), new File(m_playlistPath + "/" + font)}) {
			if (f.isFile()) {
				try {
					return Typeface.createFromFile(f);
				} catch (Exception e) {
					Log.e(LOG_TAG, "font " + f + " not loaded", e);
				}
			}
		}
		return null;
	}

	/** The body of an HTTP GET, or null on any failure. Call it off the main thread. */
	public String getWebContent(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			try {
				return IOUtils.toString(in, "UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getWebContent " + url + ": " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** A ring filled clockwise to percent, for the counting camera's occupancy. */
	public Bitmap getProgressBitmap(int percent) {
		int size = 256;
		float stroke = size / 10f;
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		RectF ring = new RectF(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
		paint.setColor(getResources().getColor(R.color.counting_grey));
		canvas.drawArc(ring, 0, 360, false, paint);
		paint.setColor(getResources().getColor(percent >= 100 ? R.color.counting_red : R.color.counting_green));
		canvas.drawArc(ring, -90, 360f * Math.min(percent, 100) / 100f, false, paint);
		return bmp;
	}

	public static Bitmap loadBitmapFromView(View v) {
		if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0)
			return null;
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		return bmp;
	}

	public void controlSystemBar(boolean show) {
		getWindow().getDecorView().setSystemUiVisibility(show ? View.SYSTEM_UI_FLAG_VISIBLE
				: View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public boolean isFirstLoad() {
		return m_isFirstLoad;
	}

	/** Master only: asks the slaves to restart section at the same point. */
	public void syncToSlave(int section) {
		MultipleDevicesSync mds = MultipleDevicesSync.instance();
		if (mds.isMaster())
			mds.sendMessageToSlaves__M(syncMessage(m_timelineIndex, "sync_section", "section_id:" + section));
	}

	/** Slave side of syncToSlave (main handler message 48): restart that section from its first item. */
	public void syncSection(int section) {
		for (Widget w : m_widgets) {
			if (w.bottom || w.section.Index != section)
				continue;
			if (w.obj instanceof DefaultLayout)
				((DefaultLayout) w.obj).restartThread();
			else if (w.obj instanceof KenBurnsLayout)
				((KenBurnsLayout) w.obj).restartThread();
			else if (w.obj instanceof FadeIn)
				((FadeIn) w.obj).restart();
		}
	}

	/** Master side (main handler message 49): a slave answered the sync of section. */
	public void notifySlaveResponse(int section) {
		for (Widget w : m_widgets) {
			if (w.section.Index != section)
				continue;
			if (w.obj instanceof DefaultLayout)
				((DefaultLayout) w.obj).notifySlaveResponse();
			else if (w.obj instanceof KenBurnsLayout)
				((KenBurnsLayout) w.obj).notifySlaveResponse();
			else if (w.obj instanceof DefaultViewTypeBottomFragment)
				((DefaultViewTypeBottomFragment) w.obj).notifySlaveResponse();
		}
	}

	// kiosk and full screen

	public boolean getIsFullScreenMode() {
		return m_isFullScreenMode;
	}

	public void setIsFullScreenMode(boolean fullScreen) {
		m_isFullScreenMode = fullScreen;
	}

	public void setIsOperatingKiosk(boolean operating) {
		m_isOperatingKiosk = operating;
	}

	/** Each touch re-arms the 5 s idle time after which the page timer may move on again. */
	public void resetIsOperatingKiosk() {
		m_handler.removeCallbacks(m_kioskIdle);
		m_handler.postDelayed(m_kioskIdle, 5000);
	}

	public void notifyKioskObject() {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				nextPage();
			}
		});
	}

	public void hideAllWidgets(int section) {
		showWidgets(section, false);
	}

	public void showAllWidgets(int section) {
		showWidgets(section, true);
	}

	/** Hides (and holds) or shows (and restarts) every section except the full-screen one. */
	private void showWidgets(int section, boolean show) {
		for (Widget w : m_widgets) {
			if (!w.bottom && w.section.Index == section)
				continue;
			Object o = w.obj;
			if (o instanceof DefaultLayout) {
				if (show)
					((DefaultLayout) o).restart();
				else
					((DefaultLayout) o).stopThread(true);
			} else if (o instanceof FadeIn) {
				if (show)
					((FadeIn) o).restart();
				else
					((FadeIn) o).stopThread(true);
			} else if (o instanceof KenBurnsLayout) {
				if (show)
					((KenBurnsLayout) o).restart();
				else
					((KenBurnsLayout) o).stopThread(true);
			}
			View v = viewOf(o);
			if (v != null)
				v.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/** Puts a section brought to the front for full screen back at its place in the z order. */
	public void resetIndex(View view, int section) {
		Integer index = m_viewIndex.get(view);
		if (index == null || view.getParent() != m_pageLayer)
			return;
		m_pageLayer.removeView(view);
		m_pageLayer.addView(view, Math.min(index, m_pageLayer.getChildCount()));
	}

	public boolean getHasYoutube() {
		return m_youtube != null;
	}

	public void playYouTubeNow() {
		if (m_youtube == null)
			return;
		View v = m_youtube.getView();
		if (v != null)
			v.setVisibility(View.VISIBLE);
		if (m_youtube.player != null)
			m_youtube.reload();
	}

	public void playYouTube() {
		playYouTubeNow();
	}

	// HDMI (no HDMI-in on this host: the sections only report what the page holds)

	private static boolean isHdmi(Section s) {
		return Section.MISC_TYPE.equals(s.ContentType) && Misc_Model.MISC_TYPE_HDMI.equals(s.misc_model.widgetType);
	}

	private static Section hdmiSection(Page page) {
		if (page != null)
			for (Section s : page.getSections())
				if (isHdmi(s))
					return s;
		return null;
	}

	public boolean getCurrentPageContainHDMI() {
		return hdmiSection(m_currentPage) != null;
	}

	public boolean getCurrentBottomPageContainHDMI() {
		return m_model != null && hdmiSection(m_model.getBottomPage()) != null;
	}

	public boolean isHdmiAudioOn() {
		Section s = hdmiSection(m_currentPage);
		if (s == null && m_model != null)
			s = hdmiSection(m_model.getBottomPage());
		return s != null && s.misc_model.isHdmiAudioOn.contains("true");
	}

	public void hideHdmi() {
		setHdmiVisible(false);
	}

	public void showHdmi() {
		setHdmiVisible(true);
	}

	private void setHdmiVisible(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Widget w : m_widgets)
					if (isHdmi(w.section) && w.obj instanceof View)
						((View) w.obj).setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	// video and background music

	public void setPlayingVideo(boolean playing) {
		m_isPlayingVideo = playing;
	}

	/** A video or mp3 starts: the page music pauses and the G2 marquees slow down. */
	public void notifyPlayVideo() {
		setMusicPlaying(false);
		setMarqueesPlayingVideo(true);
	}

	public void notifyStopPlayVideo() {
		notifyStopPlayVideoNoBackgroundMusic();
		setMusicPlaying(true);
	}

	public void notifyStopPlayVideoNoBackgroundMusic() {
		setMarqueesPlayingVideo(false);
	}

	private void setMarqueesPlayingVideo(boolean playing) {
		for (Widget w : m_widgets)
			if (w.obj instanceof ScrollTextView_G2)
				((ScrollTextView_G2) w.obj).setIsPlayingVideo(playing);
	}

	/** Resumes the page music unless a video is still playing. */
	public void playBackgroundMusic() {
		if (!m_isPlayingVideo)
			setMusicPlaying(true);
	}

	/** Resumes the page music even while a (muted) video plays. */
	public void restartBackgroundMusic() {
		setMusicPlaying(true);
	}

	public void forceStopBackgroundMusic() {
		setMusicPlaying(false);
	}

	private void startBackgroundMusic(Page page) {
		stopBackgroundMusic();
		String music = page.BackgroundMusic();
		String source = music != null && music.length() > 0 ? m_playlistPath + "/" + music : page.getBackgroundMusicUrl();
		if (source == null || source.isEmpty())
			return;
		m_music = new MediaPlayer();
		m_musicWanted = true;
		try {
			m_music.setDataSource(source);
			m_music.setLooping(true);
			if (MainActivity.instance().isOverlayShow())
				m_music.setVolume(0, 0);
			m_music.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					m_musicPrepared = true;
					setMusicPlaying(m_musicWanted);
				}
			});
			m_music.prepareAsync();
		} catch (Exception e) {
			Log.e(LOG_TAG, "background music " + source + " not played", e);
			stopBackgroundMusic();
		}
	}

	private void stopBackgroundMusic() {
		if (m_music != null)
			m_music.release();
		m_music = null;
		m_musicPrepared = false;
		m_musicWanted = false;
	}

	private synchronized void setMusicPlaying(boolean play) {
		m_musicWanted = play;
		if (m_music == null || !m_musicPrepared)
			return;
		if (play && !mInBackground && !m_music.isPlaying())
			m_music.start();
		else if (!play && m_music.isPlaying())
			m_music.pause();
	}

	// other widgets

	public void hideTwitterFail() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_twitterFailView.setVisibility(View.GONE);
			}
		});
	}

	public void showTwitterHasgtagNotFound(final String liveUpdateId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_twitterFailView.setText(getString(R.string.twitter_hashtag_not_found, liveUpdateId == null ? "" : liveUpdateId));
				m_twitterFailView.setVisibility(View.VISIBLE);
			}
		});
	}

	public void setCountOfCountingCamera(int count) {
		for (Widget w : m_widgets)
			if (w.obj instanceof CountingCameraFrame)
				((CountingCameraFrame) w.obj).setCount(count);
	}

	/**
	 * stop: end playback and go back to MainActivity. Otherwise play playlist again from the
	 * first page. fromSync and fromLicence only show in the log.
	 */
	public void handleStopAction(final boolean stop, final String playlist, final boolean fromSync, final boolean fromLicence) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(LOG_TAG, "handleStopAction stop:" + stop + " playlist:" + playlist + " " + fromSync + " " + fromLicence);
				if (isFinishing())
					return;
				stopAll();
				if (stop) {
					MainActivity.instance().Playing = false;
					finish();
					if (fromLicence)
						MainActivity.instance().requestFullLicense();
				} else if (loadPlaylist(playlist)) {
					showTimelineItem(0);
				}
			}
		});
	}
}
