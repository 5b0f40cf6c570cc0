package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.SharedPreferencesUtil;
import com.norleto.start.AppTestSupport;
import com.norleto.start.MyApp;
import com.norleto.start.PhoneBookProvider;
import com.norleto.start.R;
import com.norleto.stubs.StandInServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The rules, branches and error paths the contact and phone-book jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContactRulesTest {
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

	@Test
	public void newContactNeedsANumberThenAName() {
		AddNewContactActivity add = AppTestSupport.open(new Intent(app, AddNewContactActivity.class));
		((EditText) add.findViewById(R.id.et_first)).setText("Vanna");
		add.findViewById(R.id.right_button).performClick();
		assertTrue(AppTestSupport.toastIs(R.string.phone_is_null));
		((EditText) add.findViewById(R.id.phone_layout).findViewById(R.id.et_phoneNum)).setText("012999888");
		((EditText) add.findViewById(R.id.et_first)).setText(" ");
		add.findViewById(R.id.right_button).performClick();
		assertTrue(AppTestSupport.toastIs(R.string.first_or_last_is_null));
		// a birthday can't be in the future
		add.findViewById(R.id.birthday_layout).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertTrue(AppTestSupport.toastIs(R.string.birthday_cannot_choose));
		assertEquals("", ((TextView) add.findViewById(R.id.tv_birthday)).getText().toString());
		assertFalse(add.isFinishing());
	}

	@Test
	public void savingWithoutANumberOrCancellingTheDeleteKeepsTheContact() throws Exception {
		long id = book.add("Dara", "011111111");
		AppTestSupport.openMainScreen(AppTestSupport.newUser());
		AppTestSupport.phoneBookRead(1);
		ContactDetailActivity detail = ContactScreensJobsTest.openDetail(id);
		detail.findViewById(R.id.right_button).performClick();
		((EditText) detail.findViewById(R.id.phone_layout).findViewById(R.id.et_phoneNum)).setText(" ");
		detail.findViewById(R.id.right_button).performClick();
		assertTrue(AppTestSupport.toastIs(R.string.phone_is_null));
		detail.findViewById(R.id.delete_contact_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestSupport.waitFor(() -> false, 500);
		assertFalse(detail.isFinishing());
		assertEquals(1, AppTestSupport.phoneBookContacts());
	}

	@Test
	public void contactWithSeveralNumbersAsksWhichOneToInvite() throws Exception {
		long id = book.add("Dara", "011111111", "022222222");
		AppTestSupport.openMainScreen(AppTestSupport.newUser());
		AppTestSupport.phoneBookRead(1);
		ContactDetailActivity detail = ContactScreensJobsTest.openDetail(id);
		detail.findViewById(R.id.invite_user_layout).performClick();
		Intent pick = shadowOf(detail).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(1, pick.getIntExtra("from", 0));
		assertEquals(Arrays.asList("011111111", "022222222"), pick.getStringArrayListExtra("invite_list"));
	}

	@Test
	public void settingsInviteNeedsAPickThenAConfirmation() throws Exception {
		String number = "0" + AppTestSupport.newNumber();
		book.add("Sok", number);
		AppTestSupport.openMainScreen(AppTestSupport.newUser());
		SelectContactsActivity invite = AppTestSupport.open(new Intent(app, SelectContactsActivity.class));
		invite.save(null);
		assertTrue(AppTestSupport.toastIs(R.string.select_a_contacts));
		ListView list = (ListView) invite.findViewById(R.id.list);
		assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getCount() > 1, 10000));
		// row 0 is the letter header, and a tap on it is ignored
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		invite.save(null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.InviteUser), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.toastIs(R.string.sms_invite_success), 20000));
		assertEquals(1, StandInServer.smsTexts(number).size());
	}

	/** Stores a phone book for the logged-in user from another phone, as its merge request does. */
	private static void mergeFromAnotherPhone() throws Exception {
		String uid = EaseMobUserConfig.getInstance().getCurrentUser().getStringProperty("uid");
		HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.BASE_URL + "/contract/mergeContact").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("requestInfo=" + URLEncoder.encode("{\"deviceId\":\"other-phone\",\"requestParam\":{\"loginSubsId\":\"" + uid
					+ "\"}}", "UTF-8")).getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void phoneBookOfAnotherPhoneOffersAMergeAndCancelStopsTheDeviceCheck() throws Exception {
		MainActivity main = AppTestSupport.openMainScreen(AppTestSupport.newUser());
		// (before the device check, which comes after the personal-info reminder)
		assertTrue(AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 30000));
		mergeFromAnotherPhone();
		AppTestSupport.remindMeLater(main);
		assertTrue(AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.merge_title), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestSupport.idle();
		assertFalse(SharedPreferencesUtil.getInstance().isCancelOrSure(app));
	}

	@Test
	public void everyFifthPhoneBookChangeTurnsOnTheWifiUpload() throws Exception {
		book.add("Sok", "012345678");
		AppTestSupport.loginThroughScreen(AppTestSupport.newUser(), AppTestSupport.PASSWORD);
		AppTestSupport.phoneBookRead(1);
		for (int i = 1; i <= 5; i++) {
			assertFalse(SharedPreferencesUtil.getInstance().getSwitchWifiUploadContactStatus(app));
			book.add("Friend " + i, "01000000" + i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		assertTrue(SharedPreferencesUtil.getInstance().getSwitchWifiUploadContactStatus(app));
		assertEquals(0, SharedPreferencesUtil.getInstance().getContactChangeTimes(app));
	}
}
