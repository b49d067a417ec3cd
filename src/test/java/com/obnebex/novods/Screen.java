package com.obnebex.novods;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests of the widget sections share: a one-page playlist played from the home screen, and the texts on screen. */
public class Screen {
	/** Puts a one-page playlist (1920x1080 design) of the given sections in storage and plays it. */
	public static PageActivity play(AppHost host, File storage, String name, String sections) throws Exception {
		File dir = new File(storage, "NovoDS/" + name);
		dir.mkdirs();
		Files.write(new File(dir, "index.xml").toPath(), ("<NovoDS Orientation=\"0\" Width=\"1920\" Height=\"1080\"><Pages>"
				+ "<Page ID=\"p1\" BackgroundColor=\"#202020\">" + sections + "</Page></Pages>"
				+ "<Timeline Looping=\"true\"><Item PageID=\"p1\" Duration=\"0\"/></Timeline></NovoDS>").getBytes(StandardCharsets.UTF_8));
		android.app.Activity before = host.top();
		host.main().playPlayList(name);
		if (!waitFor(host, () -> host.top() instanceof PageActivity && host.top() != before, 20000))
			throw new AssertionError("playlist " + name + " not played");
		host.pump(500);
		return (PageActivity) host.top();
	}

	/** Runs the app until the condition holds; false when it still fails after ms. */
	public static boolean waitFor(AppHost host, BooleanSupplier condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			host.pump(100);
		}
		return true;
	}

	/** The shown text views under view, in drawing order. */
	public static List<TextView> texts(View view) {
		List<TextView> list = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return list;
		if (view instanceof TextView)
			list.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				list.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return list;
	}

	public static TextView shown(View root, String text) {
		for (TextView tv : texts(root))
			if (tv.getText().toString().equals(text))
				return tv;
		return null;
	}
}
