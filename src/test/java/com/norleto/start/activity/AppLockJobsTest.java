package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.norleto.start.AppTestSupport;
import com.norleto.start.DefaultAppLock;
import com.norleto.start.R;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app lock (first-run password, unlock, turn off, change; DefaultAppLock) */
@RunWith(RobolectricTestRunner.class)
public class AppLockJobsTest {

	private static final int[] LOCK_FIELDS = { R.id.et_pwd1, R.id.et_pwd2, R.id.et_pwd3, R.id.et_pwd4, R.id.et_pwd5, R.id.et_pwd6 };
	private static final int[] NEW_FIELDS = { R.id.et_pwd11, R.id.et_pwd12, R.id.et_pwd13, R.id.et_pwd14, R.id.et_pwd15, R.id.et_pwd16 };
	private PreferenceUtils prefs;

	@After
	public void tearDown() {
		AppTestSupport.logout();
	}

	@Before
	public void setUp() {
		prefs = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
		prefs.setPwdLock(false);
	}

	/** Types the digits one by one into whichever field has the focus, as the keyboard does. */
	private static void typeDigits(Activity a, int[] fields, String digits) {
		a.findViewById(fields[0]).requestFocus();
		for (char c : digits.toCharArray()) {
			for (int id : fields) {
				if (a.findViewById(id).isFocused()) {
					((EditText) a.findViewById(id)).setText(String.valueOf(c));
					break;
				}
			}
		}
	}

	/** The lock screen as Settings' "Password lock" row (entrance 2) or the start-up gate (entrance 0) opens it. */
	private static LockThePwdActivity lockScreen(int entrance) {
		LockThePwdActivity.handler.obtainMessage(0, entrance, 0).sendToTarget();
		AppTestSupport.idle();
		return Robolectric.buildActivity(LockThePwdActivity.class).setup().get();
	}

	private static String next() {
		return AppTestSupport.nextStarted(0).getComponent().getClassName();
	}

	@Test
	public void firstRunSetsTheLockPasswordOrSkips() {
		prefs.setIsFirst(true);
		SlotCardOrPwdActivity first = Robolectric.buildActivity(SlotCardOrPwdActivity.class).setup().get();
		assertEquals(View.VISIBLE, first.findViewById(R.id.ll_setting_pwd).getVisibility());
		// nothing typed: no lock
		first.confirm(null);
		assertFalse(prefs.getPwdLock());
		((EditText) first.findViewById(R.id.et_pwd)).setText("135790");
		((EditText) first.findViewById(R.id.et_confirm_pwd)).setText("135791");
		first.confirm(null);
		assertEquals("setting password error,passwords don't match!", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getPwdLock());
		((EditText) first.findViewById(R.id.et_confirm_pwd)).setText("135790");
		first.confirm(null);
		assertTrue(prefs.getPwdLock());
		assertEquals("135790", prefs.getSavePwd());
		assertEquals(MainActivity.class.getName(), next());

		// later starts: with the lock on, the lock screen; skipping turns it off
		Robolectric.buildActivity(SlotCardOrPwdActivity.class).setup();
		assertEquals(LockThePwdActivity.class.getName(), next());
		SlotCardOrPwdActivity again = Robolectric.buildActivity(SlotCardOrPwdActivity.class).setup().get();
		next();
		again.skip(null);
		assertFalse(prefs.getPwdLock());
		assertEquals(MainActivity.class.getName(), next());
	}

	@Test
	public void unlockAtStartOpensMainOnlyWithTheRightPassword() {
		prefs.setSavePwd("246810");
		prefs.setPwdLock(true);
		LockThePwdActivity lock = lockScreen(0);
		assertEquals(View.VISIBLE, lock.findViewById(R.id.ll_input_pwd).getVisibility());
		typeDigits(lock, LOCK_FIELDS, "246811");
		lock.findViewById(R.id.btn_next).performClick();
		assertEquals("password error!", ShadowToast.getTextOfLatestToast());
		assertNull(AppTestSupport.nextStarted(0));
		((EditText) lock.findViewById(R.id.et_pwd6)).setText("0");
		lock.findViewById(R.id.btn_next).performClick();
		assertEquals(MainActivity.class.getName(), next());
	}

	@Test
	public void settingsRowManagesTheLock() throws Exception {
		prefs.setSavePwd("246810");
		prefs.setPwdLock(true);

		// Settings' "Password lock" row opens the lock screen; change: unlock, "change", swipe, then the new password twice
		AppTestSupport.login(AppTestSupport.newUser());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		AppTestSupport.idle();
		main.findViewById(R.id.rl_lock_pwd).performClick();
		AppTestSupport.idle();
		assertNotNull(AppTestSupport.nextStarted(LockThePwdActivity.class, 0));
		LockThePwdActivity lock = Robolectric.buildActivity(LockThePwdActivity.class).setup().get();
		typeDigits(lock, LOCK_FIELDS, "246810");
		lock.findViewById(R.id.btn_next).performClick();
		assertEquals(View.VISIBLE, lock.findViewById(R.id.ll_management_pwd_lock).getVisibility());
		lock.findViewById(R.id.rl_modify_pwd).performClick();
		lock.findViewById(R.id.iv_slot_card).performClick();
		Intent change = AppTestSupport.nextStarted(0);
		assertEquals(100, change.getIntExtra("flag", 0));
		ModifyResetPwdActivity reset = Robolectric.buildActivity(ModifyResetPwdActivity.class, change).setup().get();
		typeDigits(reset, NEW_FIELDS, "112233");
		typeDigits(reset, NEW_FIELDS, "112234");
		assertEquals("setting password error! ", ShadowToast.getTextOfLatestToast());
		typeDigits(reset, NEW_FIELDS, "112233");
		typeDigits(reset, NEW_FIELDS, "112233");
		assertTrue(reset.isFinishing());
		assertEquals("112233", prefs.getSavePwd());

		// turn off: unlock, "close", swipe, confirm
		lock = lockScreen(2);
		typeDigits(lock, LOCK_FIELDS, "112233");
		lock.findViewById(R.id.btn_next).performClick();
		lock.findViewById(R.id.rl_close_pwd).performClick();
		lock.findViewById(R.id.iv_slot_card).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_lock_pwd_ok).performClick();
		assertFalse(prefs.getPwdLock());
		assertTrue(lock.isFinishing());
	}

	@Test
	public void defaultAppLockKeepsTheEncryptedOrLegacyPassword() {
		DefaultAppLock appLock = new DefaultAppLock(RuntimeEnvironment.getApplication());
		assertFalse(appLock.isPasswordLocked());
		appLock.setPassword("4321");
		assertTrue(appLock.isPasswordLocked());
		assertTrue(appLock.verifyPassword("4321"));
		assertFalse(appLock.verifyPassword("1234"));

		String salt = "sadasauidhsuyeuihdahdiauhs";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("smt_app_lock_password_key", CommonUtils.getMd5Hash(salt + "9999" + salt)).commit();
		assertTrue(appLock.verifyPassword("9999"));
		appLock.setPassword(null);
		assertFalse(appLock.isPasswordLocked());
	}
}
