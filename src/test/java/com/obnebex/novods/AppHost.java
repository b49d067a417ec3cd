package com.obnebex.novods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The host's part of running the app under Robolectric, as Android would: it grants the
 * manifest's permissions, names the folder that serves as device storage, creates MainActivity,
 * starts the activities and services the app asks for and keeps the main looper running in real
 * time.
 */
public class AppHost {
	private static boolean s_trusted = false;
	private final Application m_app = RuntimeEnvironment.getApplication();
	private final ShadowApplication m_shadowApp = shadowOf(m_app);
	private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> m_services = new HashMap<>();
	private final Map<String, Boolean> m_created = new HashMap<>();
	private final List<String> m_bound = new ArrayList<>();
	private final List<Intent> m_otherApps = new ArrayList<>();
	private boolean m_away = false;	// another app's screen is in front: the top activity is stopped
	private long m_clock;	// real time of the device clock's last advance
	private int m_toasts = 0;	// toasts printed
	/** The host has no media decoders: a local audio or video file plays MEDIA_MS of silence (video: HostSurfaceView); other sources fail. */
	public static final int MEDIA_MS = 5000;

	/** Starts the app with the given folder as device storage; settings are put in the "setting" preferences first. */
	public AppHost(File storage, Map<String, String> settings) throws Exception {
		trustProjectCertificate();
		storage.mkdirs();
		new File(storage, android.os.Environment.DIRECTORY_DOWNLOADS).mkdirs(); // a device's storage has its Download folder
		ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
		ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE), (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		shadowOf((WifiManager) m_app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>()); // no network in reach
		PackageInfo info = m_app.getPackageManager().getPackageInfo(m_app.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
		m_shadowApp.grantPermissions(info.requestedPermissions);
		// the device's clock shows the time of day (on this host the framework's wall clock is its
		// uptime, which starts at 0.1 s), and it booted well before the app starts
		android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0);
			if (!new File(ReflectionHelpers.<String>getField(ds, "dataSource")).isFile())
				media.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return media;
		});
		// the device's own ID, as a real device has one
		android.provider.Settings.Secure.putString(m_app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
				String.format("%016x", storage.getAbsolutePath().hashCode() * 0x9E3779B97F4A7C15L));
		// the clock follows the network time, as set on a real device
		android.provider.Settings.Global.putInt(m_app.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 1);
		android.content.SharedPreferences.Editor e = m_app.getSharedPreferences("setting", 0).edit();
		settings.forEach((k, v) -> {
			if (v.equals("true") || v.equals("false"))
				e.putBoolean(k, Boolean.parseBoolean(v));
			else
				e.putString(k, v);
		});
		e.commit();
		for (ServiceInfo s : info.services) {
			// A bound service hands out its binder before it is created, as the system does once it runs.
			ServiceController<? extends Service> c = Robolectric.buildService(Class.forName(s.name).asSubclass(Service.class));
			m_services.put(s.name, c);
			if (c.get().onBind(new Intent()) != null) {
				ComponentName cn = new ComponentName(m_app, s.name);
				m_shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn, c.get().onBind(new Intent()));
				m_bound.add(s.name);
			}
		}
		// The system creates a bound service before its binder reaches the app's connection, which
		// here comes when the activity that bound it has been created.
		m_app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPostCreated(Activity a, Bundle b) {
				createBoundServices();
			}
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		m_stack.add(Robolectric.buildActivity(MainActivity.class).setup());
		m_clock = System.nanoTime() / 1000000;
		pump(0);
	}

	/**
	 * The device trusts the certificate made for the project (res/raw/ds_crt.pem, which the cloud
	 * stand-in serves) besides the usual authorities, as if it were installed on the device: the
	 * host's default TLS context, which HttpsURLConnection, the platform's socket factory and
	 * Java-WebSocket use, trusts it.
	 */
	private static synchronized void trustProjectCertificate() throws Exception {
		if (s_trusted)
			return;
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
			ks.load(in, null);
		}
		try (InputStream in = new FileInputStream("src/main/res/raw/ds_crt.pem")) {
			ks.setCertificateEntry("novods", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(ctx);
		s_trusted = true;
	}

	/** Runs the main looper for about ms milliseconds of real time and serves what the app started. */
	public void pump(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			long now = System.nanoTime() / 1000000;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - m_clock)); // the device's clock keeps real time
			m_clock = now;
			serve();
			if (ms > 0)
				Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	private void createBoundServices() {
		if (!m_shadowApp.getBoundServiceConnections().isEmpty())
			for (String name : m_services.keySet())
				if (!m_shadowApp.getBoundServiceConnections().isEmpty() && m_created.get(name) == null && bound(name))
					createService(new ComponentName(m_app, name));
	}

	private void serve() throws Exception {
		createBoundServices();
		for (; m_toasts < m_shadowApp.getShownToasts().size(); m_toasts++)
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(m_shadowApp.getShownToasts().get(m_toasts)), "text"));
		if (Tasks.s_toFront && m_away) { // the app brought its task back to the front
			m_stack.get(m_stack.size() - 1).restart().resume();
			m_away = false;
		}
		Tasks.s_toFront = false;
		Intent intent;
		while ((intent = m_shadowApp.getNextStartedService()) != null) {
			ServiceController<? extends Service> c = createService(intent.getComponent());
			if (c != null)
				c.withIntent(intent).startCommand(0, 1);
		}
		while ((intent = m_shadowApp.getNextStartedActivity()) != null) {
			ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(m_app.getPackageName())) {
				// another app's screen (system settings, Wi-Fi picker, account picker): not on this
				// host; one asked for a result answers as when the user leaves it
				if (started != null && started.intent == intent && started.requestCode >= 0)
					shadowOf(top()).receiveResult(intent, Activity.RESULT_CANCELED, null);
				else if (!m_away) { // one that is not comes in front of the app: the system pauses and stops the top activity
					m_stack.get(m_stack.size() - 1).pause().stop();
					m_away = true;
				}
				m_otherApps.add(intent);
				continue;
			}
			m_stack.get(m_stack.size() - 1).pause();
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			m_stack.add(Robolectric.buildActivity(cls, intent).setup());
		}
		while (m_stack.size() > 1 && (top().isFinishing() || top().isDestroyed())) {
			ActivityController<? extends Activity> c = m_stack.remove(m_stack.size() - 1);
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
			m_stack.get(m_stack.size() - 1).resume();
		}
	}

	/** A service that the app binds rather than starts: its binder went to a connection. */
	private boolean bound(String name) {
		return m_bound.contains(name);
	}

	private ServiceController<? extends Service> createService(ComponentName cn) {
		if (cn == null)
			return null;
		ServiceController<? extends Service> c = m_services.get(cn.getClassName());
		if (c != null && m_created.put(cn.getClassName(), true) == null)
			c.create();
		return c;
	}

	public Activity top() {
		return m_stack.get(m_stack.size() - 1).get();
	}

	/** The other apps' screens the app asked for, in order (this host does not show them). */
	public List<Intent> otherAppIntents() {
		return m_otherApps;
	}

	public MainActivity main() {
		return (MainActivity) m_stack.get(0).get();
	}

	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = m_services.get(cls.getName());
		return c == null ? null : cls.cast(c.get());
	}

	/**
	 * Draws the screen into a PNG file as the system composes it: the top activity (over the one
	 * below when its window is smaller than the screen), then the app's visible overlay windows.
	 */
	public void screenshot(File png) throws IOException {
		int w = MainActivity.m_screenWidth, h = MainActivity.m_screenHeight;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Window top = top().getWindow();
		if (m_stack.size() > 1 && top.getAttributes().width > 0)
			drawWindow(canvas, m_stack.get(m_stack.size() - 2).get().getWindow().getDecorView(), new WindowManager.LayoutParams(), w, h);
		drawWindow(canvas, top.getDecorView(), top.getAttributes(), w, h);
		// the top activity's dialogs (windows on its token), then the overlay windows over all
		for (int type : new int[] {WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY})
			for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) Shadow.extract(m_app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
				if (v.getVisibility() == View.VISIBLE && lp.type == type && (type != WindowManager.LayoutParams.TYPE_APPLICATION || lp.token == top.getAttributes().token))
					drawWindow(canvas, v, lp, w, h);
			}
		if (!((PowerManager) m_app.getSystemService(Context.POWER_SERVICE)).isInteractive())
			canvas.drawColor(Color.BLACK); // the display is off
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The device's power manager: goToSleep turns the display off (isInteractive() false) until wakeUp. */
	@Implements(PowerManager.class)
	public static class Power extends ShadowPowerManager {
		@Implementation
		protected void goToSleep(long time) {
			display(false);
		}

		@Implementation
		protected void wakeUp(long time) {
			display(true);
		}

		private void display(boolean on) {
			if (on != isInteractive())
				System.out.println(on ? "display on" : "display off");
			setIsInteractive(on);
		}
	}

	/** The system brings the app's task back to the front (moveTaskToFront): the host resumes its top activity. */
	@Implements(ActivityManager.class)
	public static class Tasks extends ShadowActivityManager {
		static boolean s_toFront = false;

		@Implementation
		protected void moveTaskToFront(int taskId, int flags) {
			s_toFront = true;
		}
	}

	/** A window where the system puts it: its own size or the screen's, placed by gravity (centre by default) and x/y, kept on the screen. */
	private static void drawWindow(Canvas canvas, View view, WindowManager.LayoutParams lp, int w, int h) {
		if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
			canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
		view.measure(spec(lp.width, w), spec(lp.height, h));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Rect r = new Rect();
		Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, view.getMeasuredWidth(), view.getMeasuredHeight(), new Rect(0, 0, w, h), lp.x, lp.y, r);
		canvas.save();
		canvas.translate(Math.max(0, Math.min(w - r.width(), r.left)), Math.max(0, Math.min(h - r.height(), r.top)));
		view.draw(canvas);
		canvas.restore();
	}

	private static int spec(int size, int screen) {
		if (size >= 0)
			return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
		return View.MeasureSpec.makeMeasureSpec(screen, size == WindowManager.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
	}
}
