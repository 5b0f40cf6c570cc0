package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.easemob.user.CMTContact;
import com.easemob.user.EMUser;
import com.norleto.start.AppTestSupport;
import com.norleto.start.MyApp;
import com.norleto.start.PhoneBookProvider;
import com.norleto.start.R;
import com.norleto.start.fragment.AllContactListFragment;
import com.norleto.start.fragment.CamTalkContactListFragment;
import com.norleto.start.fragment.FragmentTabIndicator;
import com.norleto.start.fragment.SettingFragment;
import com.norleto.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen and the contact screens, on the phone book. */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensJobsTest {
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

	/** The address-list tab's page of the given class, after switching to that tab. */
	private static Fragment contactPage(MainActivity main, Class<?> page) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		AppTestSupport.idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentTabIndicator) {
				for (Fragment child : f.getChildFragmentManager().getFragments()) {
					if (page.isInstance(child)) {
						return child;
					}
				}
			}
		}
		throw new AssertionError("no page " + page);
	}

	/** The list position of the contact row that holds the raw contact id, or -1. */
	private static int rowOf(ListView list, long rawId) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof CMTContact && ((CMTContact) item).ID == rawId) {
				return i;
			}
		}
		return -1;
	}

	/** The next activity of the type the screen started (others it started on the way are passed over). */
	private static Intent started(android.app.Activity screen, Class<?> type) {
		for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null;) {
			if (type.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		throw new AssertionError(type + " not started");
	}

	private String nameOf(long rawId) {
		try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "data2" },
				"raw_contact_id = ? AND mimetype = ?",
				new String[] { String.valueOf(rawId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void mainScreenShowsItsThreeTabsAndClosesOnLogout() throws Exception {
		MainActivity main = AppTestSupport.openMainScreen(AppTestSupport.newUser());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		AppTestSupport.idle();
		assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SettingFragment));
		main.sendBroadcast(new Intent("logout"));
		AppTestSupport.idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void appUsersInThePhoneBookAreListedAndOpenTheirDetail() throws Exception {
		String friend = AppTestSupport.newUser();
		long friendId = book.add("Dara Friend", "0" + friend);
		book.add("Sok Plain", "012345678");
		MainActivity main = AppTestSupport.openMainScreen(AppTestSupport.newUser());
		Fragment page = contactPage(main, CamTalkContactListFragment.class);
		ListView list = (ListView) page.getView().findViewById(R.id.list);
		assertTrue(AppTestSupport.waitFor(() -> rowOf(list, friendId) >= 0, 30000));
		shadowOf(list).performItemClick(rowOf(list, friendId));
		Intent detail = started(main, ContactDetailActivity.class);
		assertEquals(friendId, detail.getIntExtra("sys_id", -1));
		page.getView().findViewById(R.id.iv_groups).performClick();
		started(main, GroupRoomsActivity.class);
	}

	@Test
	public void allContactsAreSearchedByNameAndNumber() throws Exception {
		long dara = book.add("Dara", "011111111");
		long sok = book.add("Sok", "022222222");
		MainActivity main = AppTestSupport.openMainScreen(AppTestSupport.newUser());
		Fragment page = contactPage(main, AllContactListFragment.class);
		ListView list = (ListView) page.getView().findViewById(R.id.list);
		assertTrue(AppTestSupport.waitFor(() -> rowOf(list, dara) >= 0 && rowOf(list, sok) >= 0, 30000));
		// the A-Z sidebar: "S" moves the list to the S section
		View sidebar = page.getView().findViewById(R.id.sidebar);
		float s = sidebar.getHeight() * 19.5f / 27;
		sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, s, 0));
		AppTestSupport.idle();
		assertEquals(sok, ((CMTContact) list.getSelectedItem()).ID);
		EditText query = (EditText) page.getView().findViewById(R.id.query);
		query.setText("So");
		assertTrue(AppTestSupport.waitFor(() -> rowOf(list, dara) < 0 && rowOf(list, sok) >= 0, 5000));
		query.setText("0111");
		assertTrue(AppTestSupport.waitFor(() -> rowOf(list, dara) >= 0 && rowOf(list, sok) < 0, 5000));
		shadowOf(list).performItemClick(rowOf(list, dara));
		Intent detail = started(main, ContactDetailActivity.class);
		assertEquals(dara, detail.getIntExtra("sys_id", -1));
		// a tap on the list's header row is ignored
		shadowOf(list).performItemClick(0);
	}

	/** Opens the contact's screen and waits until it shows the contact. */
	static ContactDetailActivity openDetail(long rawId) {
		ContactDetailActivity detail = AppTestSupport.open(new Intent(MyApp.getInstance(), ContactDetailActivity.class).putExtra("sys_id", (int) rawId));
		EditText first = (EditText) detail.findViewById(R.id.et_first);
		assertTrue(AppTestSupport.waitFor(() -> first.getText().length() > 0, 10000));
		return detail;
	}

	@Test
	public void contactIsEditedThenDeleted() throws Exception {
		long id = book.add("Dara", "011111111");
		AppTestSupport.openMainScreen(AppTestSupport.newUser());
		AppTestSupport.phoneBookRead(1);
		ContactDetailActivity detail = openDetail(id);
		detail.findViewById(R.id.right_button).performClick();
		((EditText) detail.findViewById(R.id.et_first)).setText("Dary");
		detail.findViewById(R.id.ringtone_layout).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(detail).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		detail.findViewById(R.id.right_button).performClick();
		assertTrue(AppTestSupport.waitFor(() -> detail.isFinishing(), 10000));
		assertEquals("Dary", nameOf(id));
		try (Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "custom_ringtone" },
				null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(tone.toString(), c.getString(0));
		}

		ContactDetailActivity again = openDetail(id);
		again.findViewById(R.id.delete_contact_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestSupport.waitFor(() -> again.isFinishing(), 10000));
		assertEquals(0, AppTestSupport.phoneBookContacts());
	}

	@Test
	public void newContactFromTheContactsTabIsAddedWithTheTypedNumber() throws Exception {
		MainActivity main = AppTestSupport.openMainScreen(AppTestSupport.newUser());
		contactPage(main, AllContactListFragment.class).getView().findViewById(R.id.iv_new_contact).performClick();
		AddNewContactActivity add = AppTestSupport.open(started(main, AddNewContactActivity.class));
		// the empty number row takes the number (the form's checks are in ContactRulesTest)
		EditText number = (EditText) add.findViewById(R.id.phone_layout).findViewById(R.id.et_phoneNum);
		assertTrue(number.isEnabled());
		number.setText("012999888");
		((EditText) add.findViewById(R.id.et_first)).setText("Vanna");
		add.findViewById(R.id.right_button).performClick();
		assertTrue(AppTestSupport.waitFor(() -> add.isFinishing(), 10000));
		try (Cursor c = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { "data1",
				"display_name" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("012999888", c.getString(0));
			assertEquals(1, c.getCount());
		}
	}

	@Test
	public void nonUsersAreInvitedBySms() throws Exception {
		String number = "0" + AppTestSupport.newNumber();
		long id = book.add("Sok", number);
		AppTestSupport.openMainScreen(AppTestSupport.newUser());
		ListContactsActivity invite = AppTestSupport.open(new Intent(app, ListContactsActivity.class));
		// nothing picked yet
		invite.save(null);
		assertTrue(AppTestSupport.toastIs(R.string.select_a_contacts));
		ListView list = (ListView) invite.findViewById(R.id.list);
		assertTrue(AppTestSupport.waitFor(() -> rowOf(list, id) >= 0, 10000));
		int row = rowOf(list, id);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		invite.save(null);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.toastIs(R.string.sms_invite_success), 20000));
		assertEquals(1, StandInServer.smsTexts(number).size());
	}

	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void dialPadFinderListsTheFriendsWithTheDigitsAndOffersToAddALongNumber() throws Exception {
		String friend = AppTestSupport.newUser();
		AppTestSupport.loginWithFriends(book, AppTestSupport.newUser(), friend);
		DialpadQueryContactActivity finder = AppTestSupport.open(new Intent(app, DialpadQueryContactActivity.class));
		EditText digits = findEditText(finder.findViewById(R.id.container));
		digits.setText(friend);
		AppTestSupport.idle();
		ListView friends = (ListView) finder.findViewById(R.id.listFragment).findViewById(R.id.list);
		assertEquals(1, friends.getCount());
		assertEquals(AppTestSupport.loginName(friend), ((EMUser) friends.getItemAtPosition(0)).getUsername());
		digits.setText("0123456789");
		AppTestSupport.idle();
		assertEquals(0, ((ListView) finder.findViewById(R.id.listFragment).findViewById(R.id.list)).getCount());
		assertEquals(null, finder.findViewById(R.id.addcontact));
		digits.setText("01234567890");
		AppTestSupport.idle();
		finder.findViewById(R.id.addcontact).performClick();
		Intent add = shadowOf(finder).getNextStartedActivity();
		assertEquals(AddNewContactActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("01234567890", add.getStringExtra("phoneNumber"));
		assertTrue(finder.isFinishing());
	}
}
