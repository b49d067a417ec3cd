package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;

import com.obnebex.novoUtils.MiscSettingsDialog;
import com.obnebex.novoUtils.RegisterLicenseDialog;
import com.obnebex.novoUtils.SettingsLockDialog;
import com.obnebex.novoUtils.SettingsPlayDialog;
import com.obnebex.novoUtils.UpdateApkDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class SettingsMenuTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	@Test
	public void theSettingsControlOpensTheMenuAndEachButtonReachesItsTarget() throws Exception {
		AppHost host = Ui.start(m_storage.getRoot());
		Dialog menu = Ui.tap(host, R.id.home_settings);
		assertTrue(menu instanceof MiscSettingsDialog);
		// unregistered: Register shows, Revoke does not
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnMiscRegister).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.btnMiscRevoke).getVisibility());

		// the firmware-upgrade button is hidden by the menu, as the code does; its join still leads on
		int[] buttons = {R.id.btnMiscPlay, R.id.btnMiscSettingsLock, R.id.btnMiscRegister, R.id.btnMiscFirmwareUpgrade};
		Class<?>[] targets = {SettingsPlayDialog.class, SettingsLockDialog.class, RegisterLicenseDialog.class, UpdateApkDialog.class};
		for (int i = 0; i < buttons.length; i++) {
			menu = Ui.tap(host, R.id.home_settings);
			Dialog target = Ui.tap(host, menu, buttons[i]);
			assertFalse(menu.isShowing());
			assertTrue(targets[i].getSimpleName(), targets[i].isInstance(target) && target.isShowing());
			target.dismiss();
		}

		menu = Ui.tap(host, R.id.home_settings);
		Ui.tap(host, menu, R.id.btnMiscSystemSettings);
		assertFalse(menu.isShowing());
		assertEquals(Settings.ACTION_SETTINGS, host.otherAppIntents().get(host.otherAppIntents().size() - 1).getAction());
	}
}
