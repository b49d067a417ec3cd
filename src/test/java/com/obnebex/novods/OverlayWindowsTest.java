package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** The session-info panel (on the ND-K1000) and the floating button back to the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class OverlayWindowsTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void sessionInfoShowsTheQrCodeAndRowsOfItsUrlAndTheBackButtonShowsWhileAnotherAppIsInFront() throws Exception {
		ShadowBuild.setModel(MainActivity.MODEL_ND_K1000);
		AppHost host = new AppHost(m_storage.getRoot(), OverlayMessageTest.HOME);
		OverlayService overlay = host.service(OverlayService.class);

		overlay.showSessionInfo("http://192.168.1.5/join?LAN_IP=192.168.1.5&WiFi_IP=10.0.0.2&SSID=Lobby&PIN=1234&ROOM_NAME=Hall", host.main());
		View panel = CapTest.<View>view(R.id.img_qrcode).getRootView();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(150, ((BitmapDrawable) CapTest.<ImageView>view(R.id.img_qrcode).getDrawable()).getBitmap().getWidth());
		assertEquals("Hall", CapTest.<TextView>view(R.id.text_dev_name).getText().toString());
		assertEquals("192.168.1.5", CapTest.<TextView>view(R.id.text_lan).getText().toString());
		assertEquals("10.0.0.2", CapTest.<TextView>view(R.id.text_wifi).getText().toString());
		assertEquals("Lobby", CapTest.<TextView>view(R.id.text_ssid).getText().toString());
		assertEquals("1234", CapTest.<TextView>view(R.id.text_pin).getText().toString());
		overlay.hideSessionInfo();
		assertEquals(View.GONE, panel.getVisibility());

		// the system settings come to the front (the system pauses the app): the button shows; a tap brings the app back
		host.main().clickSetting();
		host.pump(0);
		assertTrue(host.main().mInBackground);
		View back = CapTest.<View>view(R.id.back_icon).getRootView();
		assertEquals(View.VISIBLE, back.getVisibility());
		long t = SystemClock.uptimeMillis();
		back.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		back.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.GONE, back.getVisibility());
		host.pump(0);
		assertFalse(host.main().mInBackground);
	}
}
