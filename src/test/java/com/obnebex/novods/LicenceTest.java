package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.obnebex.novoUtils.RegisterLicenseDialog;
import com.obnebex.novoUtils.RequestFullLicenseDialog;
import com.obnebex.novoUtils.RevokeLicenseDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import licenseserver.LicenseServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class LicenceTest {
	private static final String REFUSED = "Licence refused: licence server refused the request";

	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();
	private LicenseServer m_server;
	private AppHost m_host;

	@Before
	public void start() throws Exception {
		m_server = new LicenseServer(0);
		m_host = Ui.start(m_storage.getRoot(), "license_server", m_server.address());
	}

	@After
	public void stop() {
		m_server.stop();
	}

	@Test
	public void registerSendsTheKeyAndTheRefusalLeavesTheDeviceUnregistered() throws Exception {
		Dialog d = Ui.tap(m_host, Ui.tap(m_host, R.id.home_settings), R.id.btnMiscRegister);
		assertTrue(d instanceof RegisterLicenseDialog);
		assertEquals(m_host.main().getAndroidId(), Ui.text(d, R.id.wifi_mac_text));
		assertEquals(m_host.main().getModel(), Ui.text(d, R.id.model_number_text));
		Ui.type(d, R.id.license_key_edittext, "AB12-CD34");
		Ui.tap(m_host, d, R.id.btn_submit_register);
		assertFalse(d.isShowing());
		assertEquals(REFUSED, Ui.awaitToast(m_host));
		assertFalse(m_host.main().isRegistered());
		assertEquals(View.VISIBLE, Ui.tap(m_host, R.id.home_settings).findViewById(R.id.btnMiscRegister).getVisibility());
	}

	@Test
	public void revokeIsSentAndRefused() throws Exception {
		// the menu shows Revoke only on a registered device; its join is the same
		Dialog d = Ui.tap(m_host, Ui.tap(m_host, R.id.home_settings), R.id.btnMiscRevoke);
		assertTrue(d instanceof RevokeLicenseDialog);
		assertEquals(m_host.main().getAndroidId(), Ui.text(d, R.id.wifi_mac_text));
		Ui.type(d, R.id.license_key_edittext, "AB12-CD34");
		Ui.tap(m_host, d, R.id.btn_submit_revoke);
		assertEquals(REFUSED, Ui.awaitToast(m_host));
		assertFalse(m_host.main().isRegistered());
	}

	@Test
	public void theDemoNoticeLeadsToAFullLicenceRequestThatNeedsItsFieldsAndIsRefused() throws Exception {
		PickAndPlayTest.playlist(m_storage.getRoot(), "Lobby");
		m_host.main().playPlayList("Lobby");
		m_host.pump(2000);
		OverlayService overlay = m_host.service(OverlayService.class);
		assertTrue(overlay.isSimulatorDialogShow());
		java.lang.reflect.Field button = OverlayService.class.getDeclaredField("m_get_license_btn");
		button.setAccessible(true);
		((View) button.get(overlay)).performClick();
		m_host.pump(1000);
		assertFalse(m_host.main().Playing);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof RequestFullLicenseDialog);
		Ui.type(d, R.id.edit_first_name, "Ada");
		Ui.type(d, R.id.edit_last_name, "Lovelace");
		Ui.type(d, R.id.edit_email, "ada@example.org");
		Ui.tap(m_host, d, R.id.text_submit);
		assertEquals(m_host.main().getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		ShadowToast.reset();
		Ui.type(d, R.id.edit_phone_number, "555 0100");
		Ui.type(d, R.id.edit_subscription_count, "3");
		Ui.tap(m_host, d, R.id.text_region);
		Ui.pick(m_host, Ui.dropdown(R.id.region_list), 1);
		assertEquals(m_host.main().getString(R.string.europe), Ui.text(d, R.id.text_region));
		Ui.tap(m_host, d, R.id.text_submit);
		assertFalse(d.isShowing());
		assertEquals(REFUSED, Ui.awaitToast(m_host));
	}
}
