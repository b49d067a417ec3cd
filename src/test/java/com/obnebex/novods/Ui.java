package com.obnebex.novods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** A user's steps on the home screen and its dialogs, for the settings tests. */
final class Ui {
	/** Starts the app on the home screen (no wizard), with the given settings as name, value pairs. */
	static AppHost start(File storage, String... settings) throws Exception {
		Map<String, String> map = new HashMap<>();
		map.put("open_wizard_on_boot", "false");
		for (int i = 0; i + 1 < settings.length; i += 2)
			map.put(settings[i], settings[i + 1]);
		return new AppHost(storage, map);
	}

	/** Clicks the view, lets the app answer and returns the latest dialog. */
	static Dialog tap(AppHost host, View v) throws Exception {
		v.performClick();
		host.pump(0);
		return ShadowDialog.getLatestDialog();
	}

	static Dialog tap(AppHost host, int homeControl) throws Exception {
		return tap(host, host.main().findViewById(homeControl));
	}

	static Dialog tap(AppHost host, Dialog d, int id) throws Exception {
		return tap(host, d.findViewById(id));
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The list of the dropdown that is showing. */
	static ListView dropdown(int listId) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(listId);
	}

	static void pick(AppHost host, ListView list, int pos) throws Exception {
		list.performItemClick(null, pos, pos);
		host.pump(0);
	}

	/** Lets the app's clock run on by the given seconds (its delayed steps run). */
	static void later(AppHost host, int seconds) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		host.pump(0);
	}

	/** Waits up to 10 s for a toast and returns its text. */
	static String awaitToast(AppHost host) throws Exception {
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++)
			host.pump(100);
		return ShadowToast.getTextOfLatestToast();
	}
}
