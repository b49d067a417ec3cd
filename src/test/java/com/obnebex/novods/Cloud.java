package com.obnebex.novods;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** What a user does with the cloud in the tests: CloudDialog on the home screen, then a wait for what follows. */
class Cloud {
	/** Opens CloudDialog from the home screen, enables the cloud with this address and client ID ("1234-5678") and presses OK. */
	static void enable(AppHost host, String address, String clientId) throws Exception {
		Dialog dialog = open(host);
		dialog.findViewById(R.id.radioBtn_enable).performClick();
		((EditText) dialog.findViewById(R.id.server_url)).setText(address);
		((EditText) dialog.findViewById(R.id.client_id)).setText(clientId.split("-")[0]);
		((EditText) dialog.findViewById(R.id.client_id2)).setText(clientId.split("-")[1]);
		dialog.findViewById(R.id.btnCloudOk).performClick();
		host.pump(100);
	}

	/** Opens CloudDialog, chooses Disable and presses OK. */
	static void disable(AppHost host) throws Exception {
		Dialog dialog = open(host);
		dialog.findViewById(R.id.radioBtn_disable).performClick();
		dialog.findViewById(R.id.btnCloudOk).performClick();
		host.pump(100);
	}

	private static Dialog open(AppHost host) throws Exception {
		host.main().findViewById(R.id.home_cloud).performClick();
		host.pump(100);
		return ShadowDialog.getLatestDialog();
	}

	/** The cloud status line of the home screen. */
	static String status(AppHost host) {
		return ((TextView) host.main().findViewById(R.id.home_cloud_status)).getText().toString();
	}

	/** Runs the app until what is true, for at most seconds. */
	static void waitFor(AppHost host, int seconds, String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			host.pump(200);
		assertTrue(what + " (cloud status: " + status(host) + ")", condition.getAsBoolean());
	}
}
