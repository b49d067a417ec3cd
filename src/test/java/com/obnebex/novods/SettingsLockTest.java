package com.obnebex.novods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;

import com.obnebex.novoUtils.MiscSettingsDialog;
import com.obnebex.novoUtils.UnlockDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class SettingsLockTest {
	@Rule
	public TemporaryFolder m_storage = new TemporaryFolder();

	private static Dialog savePin(AppHost host, Dialog lock, String pin, String confirm) throws Exception {
		Ui.tap(host, lock, R.id.radioBtn_PinOn);
		Ui.type(lock, R.id.et_SettingsLockEnterPIN, pin);
		Ui.type(lock, R.id.et_SettingsLockConfirmPIN, confirm);
		return Ui.tap(host, lock, R.id.btn_settingsLockSave);
	}

	@Test
	public void aPinLocksTheSettingsMenuUntilItIsTurnedOff() throws Exception {
		AppHost host = Ui.start(m_storage.getRoot());
		Dialog lock = Ui.tap(host, Ui.tap(host, R.id.home_settings), R.id.btnMiscSettingsLock);
		savePin(host, lock, "2468", "2468");
		assertFalse(lock.isShowing());

		Dialog unlock = Ui.tap(host, R.id.home_settings);
		assertTrue(unlock instanceof UnlockDialog);
		Ui.type(unlock, R.id.et_PINtoUnlock, "1357");
		Ui.tap(host, unlock, R.id.btn_UnlockConfirm);
		assertTrue(unlock.isShowing());
		assertEquals(View.VISIBLE, unlock.findViewById(R.id.unlock_errorMsg).getVisibility());
		Ui.type(unlock, R.id.et_PINtoUnlock, "2468");
		Dialog menu = Ui.tap(host, unlock, R.id.btn_UnlockConfirm);
		assertFalse(unlock.isShowing());
		assertTrue(menu instanceof MiscSettingsDialog);

		lock = Ui.tap(host, menu, R.id.btnMiscSettingsLock);
		assertTrue(((RadioButton) lock.findViewById(R.id.radioBtn_PinOn)).isChecked());
		Ui.tap(host, lock, R.id.radioBtn_PinOff);
		Ui.tap(host, lock, R.id.btn_settingsLockSave);
		assertTrue(Ui.tap(host, R.id.home_settings) instanceof MiscSettingsDialog);
	}

	@Test
	public void anEmptyOrUnmatchedPinIsRefusedWithItsMessage() throws Exception {
		AppHost host = Ui.start(m_storage.getRoot());
		Dialog lock = Ui.tap(host, Ui.tap(host, R.id.home_settings), R.id.btnMiscSettingsLock);
		savePin(host, lock, "", "");
		assertEquals(host.main().getString(R.string.ConfigureSettingsLock_emptyPIN), Ui.text(lock, R.id.configureLock_errorMsg));
		savePin(host, lock, "1111", "2222");
		assertEquals(host.main().getString(R.string.ConfigureSettingsLock_unmatchedPIN), Ui.text(lock, R.id.configureLock_errorMsg));
		assertTrue(lock.isShowing());
		lock.dismiss();
		assertTrue(Ui.tap(host, R.id.home_settings) instanceof MiscSettingsDialog);
	}
}
