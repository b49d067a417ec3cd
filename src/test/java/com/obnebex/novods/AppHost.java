package com.obnebex.novods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric, as Android would: it grants the
 * manifest's permissions, names the folder that serves as device storage, creates MainActivity,
 * starts the activities and services the app asks for and keeps the main looper running in real
 * time.
 */
public class AppHost {
	private final Application m_app = RuntimeEnvironment.getApplication();
	private final ShadowApplication m_shadowApp = shadowOf(m_app);
	private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> m_services = new HashMap<>();
	private final Map<String, Boolean> m_created = new HashMap<>();
	private final List<String> m_bound = new ArrayList<>();
	private final List<Intent> m_otherApps = new ArrayList<>();

	/** Starts the app with the given folder as device storage; settings are put in the "setting" preferences first. */
	public AppHost(File storage, Map<String, String> settings) throws Exception {
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
		PackageInfo info = m_app.getPackageManager().getPackageInfo(m_app.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
		m_shadowApp.grantPermissions(info.requestedPermissions);
		// the device's own ID, as a real device has one
		android.provider.Settings.Secure.putString(m_app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
				String.format("%016x", storage.getAbsolutePath().hashCode() * 0x9E3779B97F4A7C15L));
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
		m_stack.add(Robolectric.buildActivity(MainActivity.class).setup());
		pump(0);
	}

	/** Runs the main looper for about ms milliseconds of real time and serves what the app started. */
	public void pump(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			serve();
			if (ms > 0)
				Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	private void serve() throws Exception {
		if (!m_shadowApp.getBoundServiceConnections().isEmpty())
			for (String name : m_services.keySet())
				if (!m_shadowApp.getBoundServiceConnections().isEmpty() && m_created.get(name) == null && bound(name))
					createService(new ComponentName(m_app, name));
		Intent intent;
		while ((intent = m_shadowApp.getNextStartedService()) != null) {
			ServiceController<? extends Service> c = createService(intent.getComponent());
			if (c != null)
				c.withIntent(intent).startCommand(0, 1);
		}
		while ((intent = m_shadowApp.getNextStartedActivity()) != null) {
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(m_app.getPackageName())) {
				m_otherApps.add(intent); // another app's screen (system settings, Wi-Fi picker): not on this host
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

	/** Draws the top activity's screen into a PNG file. */
	public void screenshot(File png) throws IOException {
		View root = top().getWindow().getDecorView();
		int w = MainActivity.m_screenWidth, h = MainActivity.m_screenHeight;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
