package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract;

import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactManager;
import com.easemob.user.SharedPreferencesUtil;
import com.norleto.start.AppTestSupport;
import com.norleto.start.ContactService;
import com.norleto.start.MyApp;
import com.norleto.start.PhoneBookProvider;
import com.norleto.start.R;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The phone book's sync with the contact server, and what starts it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookSyncJobsTest {
	private PhoneBookProvider book;
	private MyApp app;

	@Before
	public void setUp() {
		app = MyApp.getInstance();
		book = PhoneBookProvider.install();
	}

	@After
	public void tearDown() {
		AppTestSupport.closeScreens();
		AppTestSupport.logout();
	}

	private String mergeSeq() {
		return SharedPreferencesUtil.getInstance().popStringFromPrefs(app, "lastMergeSeq");
	}

	private void wifi(boolean on) {
		shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true));
	}

	private int contactsNamed(String name) {
		try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "data1 = ? AND mimetype = ?",
				new String[] { name, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null)) {
			return c.getCount();
		}
	}

	@Test
	public void firstStartOffersUploadAndMergesThePhoneBookWithTheServer() throws Exception {
		String me = AppTestSupport.newUser();
		book.add("Sok Plain", "012 345 678");
		MainActivity main = AppTestSupport.openMainScreen(me);
		AppTestSupport.remindMeLater(main);
		// the device check finds nothing stored yet: "upload contacts?"
		assertTrue(AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.upload_contact), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.toastIs(R.string.update_contact_ok), 30000));
		assertEquals("1", mergeSeq());
	}

	@Test
	public void contactAddedLaterIsMatchedWithAppUsers() throws Exception {
		String friend = AppTestSupport.newUser();
		String me = AppTestSupport.newUser();
		book.add("Sok Plain", "012345678");
		AppTestSupport.loginThroughScreen(me, AppTestSupport.PASSWORD);
		AppTestSupport.phoneBookRead(1);
		int id = (int) book.add("Dara Friend", "0" + friend);
		// changes are gathered for 5 s, then the difference is uploaded
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(AppTestSupport.waitFor(() -> {
			CMTContact_S contact = ContactManager.getInstance().getSystemContactByRawContactId(id);
			return contact != null && contact.isHasCamTalkMainPhone;
		}, 20000));
	}

	@Test
	public void dailyAlarmUploadsOnlyOnWifi() throws Exception {
		String me = AppTestSupport.newUser();
		book.add("Sok Plain", "012345678");
		AppTestSupport.remindMeLater(AppTestSupport.openMainScreen(me));
		// the device check's answer schedules the daily alarm at its hour (the stand-in's 3 o'clock)
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
		assertTrue(AppTestSupport.waitFor(() -> alarms.peekNextScheduledAlarm() != null, 30000));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
		assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY);
		wifi(false);
		alarm.operation.send();
		AppTestSupport.waitFor(() -> false, 1000);
		assertEquals("", mergeSeq());
		assertFalse(SharedPreferencesUtil.getInstance().getSwitchWifiUploadContactStatus(app));
		wifi(true);
		alarm.operation.send();
		assertTrue(AppTestSupport.waitFor(() -> "1".equals(mergeSeq()), 20000));
		assertTrue(SharedPreferencesUtil.getInstance().getSwitchWifiUploadContactStatus(app));
	}

	@Test
	public void returningNetworkRetriesAFailedUploadButNotOnTheFirstNotice() throws Exception {
		String me = AppTestSupport.newUser();
		book.add("Sok Plain", "012345678");
		AppTestSupport.login(me);
		AppTestSupport.phoneBookRead(1);
		Intent back = new Intent("com.norleto.start.haveConnection");
		app.sendBroadcast(back);
		AppTestSupport.waitFor(() -> false, 1000);
		assertFalse(SharedPreferencesUtil.getInstance().getUpLoadStatus(app));
		app.sendBroadcast(back);
		assertTrue(AppTestSupport.waitFor(() -> SharedPreferencesUtil.getInstance().getUpLoadStatus(app), 20000));
	}

	@Test
	public void bootStartsTheContactServiceWhichStartsSip() {
		// what the app's start (MyApp) started already is not counted
		while (shadowOf(app).getNextStartedService() != null) {
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppTestSupport.idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ContactService.class.getName(), started.getComponent().getClassName());
		ServiceController<ContactService> service = Robolectric.buildService(ContactService.class, started).create().startCommand(0, 1);
		ComponentName back = new ComponentName(app, ContactService.class);
		assertTrue(AppTestSupport.waitFor(() -> {
			Intent sip = shadowOf(app).getNextStartedService();
			return sip != null && "com.normetix.service.SipService".equals(sip.getAction())
					&& back.equals(sip.getParcelableExtra("outgoing_activity"));
		}, 10000));
		service.destroy();
	}

	/** Opens the main screen's settings tab, clicks the row and confirms its dialog. */
	private static void confirmSetting(MainActivity main, int row) {
		((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		AppTestSupport.idle();
		main.findViewById(row).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void syncNowBringsBackContactsStoredOnTheServer() throws Exception {
		String me = AppTestSupport.newUser();
		long kept = book.add("Sok Plain", "012345678");
		MainActivity main = AppTestSupport.openMainScreen(me);
		confirmSetting(main, R.id.upLoadContact);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.toastIs(R.string.update_contact_ok), 30000));
		// deleted on this phone (as the contact's screen does)
		CMTContactService.getInstance().doRequestDelContact(String.valueOf(kept));
		assertTrue(AppTestSupport.waitFor(() -> contactsNamed("Sok Plain") == 0, 10000));
		ShadowToast.reset();
		confirmSetting(main, R.id.upLoadContact);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.toastIs(R.string.update_contact_ok), 30000));
		assertEquals(1, contactsNamed("Sok Plain"));
		assertEquals("2", mergeSeq());
	}

	@Test
	public void mergeJoinsContactsOfTheSameName() throws Exception {
		String me = AppTestSupport.newUser();
		book.add("Dara", "011111111");
		book.add("Dara", "022222222");
		// a contact whose phone row is left blank
		book.add("Lim", (String) null);
		MainActivity main = AppTestSupport.openMainScreen(me);
		confirmSetting(main, R.id.merge);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.toastIs(R.string.merge_contacts_success), 30000));
		assertEquals(1, contactsNamed("Dara"));
		try (Cursor c = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null)) {
			assertEquals(3, c.getCount());
		}
	}
}
