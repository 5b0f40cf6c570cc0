package com.norleto.start.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.service.NotificationCenter;
import com.ixsarex.chat.EMNotifier;
import com.norleto.start.AppTestSupport;
import com.norleto.start.MyApp;
import com.norleto.start.PhoneBookProvider;
import com.norleto.start.R;
import com.norleto.start.activity.AboutUsActivity;
import com.norleto.start.activity.ChatActivity;
import com.norleto.start.activity.LoadWebViewActivity;
import com.norleto.start.activity.MAlertDialog;
import com.norleto.start.activity.MyProfileActivity;
import com.norleto.start.activity.PingActivity;
import com.norleto.start.activity.ShowBigImage;
import com.norleto.start.activity.WebViewActivity;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.PreferenceUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The settings tab of a logged-in user, against the HTTP stand-in: name and sort
 * order, ringtone, auto change call, update check, feedback, about us, address-book backup and
 * restore prompt, bind sub-account, and the entries that open other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	private String number;
	private FragmentActivity host;
	private SettingFragment settings;

	@Before
	public void setUp() throws Exception {
		number = AppTestSupport.newUser();
		AppTestSupport.login(number);
		open();
	}

	private void open() {
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		settings = new SettingFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
		AppTestSupport.idle();
	}

	@After
	public void tearDown() {
		AppTestSupport.logout();
	}

	private Intent click(int id) {
		settings.getView().findViewById(id).performClick();
		AppTestSupport.idle();
		return shadowOf(host).getNextStartedActivity();
	}

	private String text(int id) {
		return ((TextView) settings.getView().findViewById(id)).getText().toString();
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void nameAndSortOrderAreSavedAndAnnounced() {
		final int[] posted = { 0 };
		NotificationCenter.NotificationCenterDelegate observer = (id, args) -> posted[0]++;
		NotificationCenter.getInstance().addObserver(observer, 6);
		int nameOrder = EaseMobUserConfig.getInstance().displayNameOrder;
		int sortOrder = EaseMobUserConfig.getInstance().sortOrder;
		try {
			click(R.id.btn_setting);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertTrue(posted[0] > 0);
			assertEquals(host.getString(R.string.first_last), text(R.id.tv_show_view_order));
			assertEquals(0, AndroidUtilities.getViewOrder(host));
			assertEquals(0, EaseMobUserConfig.getInstance().displayNameOrder);

			click(R.id.btn_sortListBy);
			int before = posted[0];
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertEquals(host.getString(R.string.first_name), text(R.id.tv_sort_order));
			assertEquals(0, AndroidUtilities.getSortOrder(host));
			assertTrue(posted[0] > before);
		} finally {
			NotificationCenter.getInstance().removeObserver(observer, 6);
			EaseMobUserConfig.getInstance().displayNameOrder = nameOrder;
			EaseMobUserConfig.getInstance().sortOrder = sortOrder;
		}
	}

	@Test
	public void ringtoneAndAutoChangeCallAreKept() {
		Intent picker = click(R.id.rl_setting_ring);
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), PreferenceUtils.getInstance(host).getAllRingUri());
		// a new message sounds the picked tone
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		EMNotifier.getInstance(host).notifyOnNewMsg();
		assertEquals(DataSource.toDataSource(host, tone), players.get(0).getDataSource());
		// the picker left without a choice: the tone stays; cancelled: nothing changes either
		picker = click(R.id.rl_setting_ring);
		assertEquals(tone, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent());
		assertEquals(tone.toString(), PreferenceUtils.getInstance(host).getAllRingUri());

		click(R.id.rl_switch);
		assertTrue(PreferenceUtils.getInstance(host).getAutoChangeCall());
		assertEquals(View.GONE, settings.getView().findViewById(R.id.prompt_togeneral_call).getVisibility());
		click(R.id.rl_switch);
		assertFalse(PreferenceUtils.getInstance(host).getAutoChangeCall());
		assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.prompt_togeneral_call).getVisibility());
	}

	@Test
	public void updateCheckFeedbackAndAboutUs() {
		// the update check is offered only with an analytics key in the manifest
		Bundle meta = shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData;
		Object key = meta.get("UMENG_APPKEY");
		try {
			meta.remove("UMENG_APPKEY");
			open();
			assertEquals(View.GONE, settings.getView().findViewById(R.id.rl_check_updata).getVisibility());
			meta.putString("UMENG_APPKEY", "5f0a1b2c3d4e5f6a7b8c9d0e");
			open();
			assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.rl_check_updata).getVisibility());
			click(R.id.rl_check_updata);
			assertEquals(host.getString(R.string.current_version_isuptodate), ShadowToast.getTextOfLatestToast());
		} finally {
			meta.putString("UMENG_APPKEY", String.valueOf(key));
		}

		Intent feedback = click(R.id.rl_feed_back);
		assertEquals(ChatActivity.class.getName(), screen(feedback));
		assertEquals("10000000000", feedback.getStringExtra("userId"));

		Intent about = click(R.id.rl_about_us);
		assertEquals(AboutUsActivity.class.getName(), screen(about));
		AboutUsActivity page = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
		assertTrue(((TextView) page.findViewById(R.id.tv_version)).getText().toString().endsWith("(151203)"));
		page.findViewById(R.id.tell).performClick();
		Intent call = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());
		page.findViewById(R.id.site).performClick();
		assertEquals(page.getString(R.string.about_us_url), shadowOf(page).getNextStartedActivity().getDataString());
		page.findViewById(R.id.terms_of_use).performClick();
		assertEquals(WebViewActivity.class.getName(), screen(shadowOf(page).getNextStartedActivity()));
	}

	private static String unzipBackup(byte[] zip, String entry) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (e.getName().endsWith(entry)) {
					return new String(Base64.decode(in.readAllBytes(), Base64.DEFAULT), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	/**
	 * Logs in again through the login screen with a friend, an app user, in the phone book; the
	 * matching puts the friend into the user store. Returns the friend's login name.
	 */
	private String loginWithAFriend() throws Exception {
		return loginWithAFriend(null);
	}

	/** The same, with the nickname the friend gave on the server first. */
	private String loginWithAFriend(String nick) throws Exception {
		String friend = AppTestSupport.newUser();
		if (nick != null) {
			JSONObject profile = new JSONObject();
			profile.put("nick", nick);
			AppTestSupport.post("/" + MyApp.APPKEY.replace('#', '/') + "/users/" + AppTestSupport.loginName(friend), profile);
		}
		AppTestSupport.logout();
		AppTestSupport.loginWithFriends(PhoneBookProvider.install(), number, friend);
		open();
		assertTrue(EMUserManager.getInstance().hasUser(AppTestSupport.loginName(friend)));
		return AppTestSupport.loginName(friend);
	}

	/** the prompt of the entry, answered OK */
	private void confirm(int entry) {
		Intent prompt = click(entry);
		shadowOf(host).receiveResult(prompt, Activity.RESULT_OK, prompt);
	}

	@Test
	public void addressBookIsBackedUpAfterConfirmation() throws Exception {
		String friend = loginWithAFriend();
		String me = AppTestSupport.loginName(number);
		String backup = "/backup/" + me + ".zip";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// cancelled prompt: nothing is uploaded
		Intent prompt = click(R.id.rl_book_backup);
		assertEquals(MAlertDialog.class.getName(), screen(prompt));
		shadowOf(host).receiveResult(prompt, Activity.RESULT_CANCELED, null);
		Thread.sleep(300);
		try {
			AppTestSupport.get(backup);
			throw new AssertionError("uploaded without confirmation");
		} catch (FileNotFoundException expected) {
		}

		confirm(R.id.rl_book_backup);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.toastIs(R.string.backup_success), 30000));
		JSONObject users = JSONObject.parseObject(unzipBackup(AppTestSupport.get(backup), me + ".txt"));
		assertEquals(1, users.getJSONArray("users").size());
		assertEquals(friend, users.getJSONArray("users").getJSONObject(0).getString("username"));

		// no storage: refused with a hint
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		confirm(R.id.rl_book_backup);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.toastIs(R.string.sdcard_no_exits), 5000));
	}

	@Test
	public void addressBookIsRestoredFromItsBackup() throws Exception {
		String friend = loginWithAFriend("Dara \"DJ\"");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		confirm(R.id.rl_book_backup);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.toastIs(R.string.backup_success), 30000));
		EMUserManager.getInstance().getAllUsers().clear();

		Intent prompt = click(R.id.rl_book_recover);
		assertEquals(MAlertDialog.class.getName(), screen(prompt));
		assertEquals(host.getString(R.string.tip_msg_recover_contact), prompt.getStringExtra("msg"));
		shadowOf(host).receiveResult(prompt, Activity.RESULT_OK, prompt);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.toastIs(R.string.recover_success), 30000));
		assertTrue(EMUserManager.getInstance().getUserByName(friend).isCamtalk(friend));
		assertEquals("Dara \"DJ\"", EMUserManager.getInstance().getUserByName(friend).getNick());
	}

	@Test
	public void restoreWithNoBackupOnTheServerFails() {
		confirm(R.id.rl_book_recover);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.toastIs(R.string.recover_fail), 30000));
	}

	@Test
	public void bindPageOpensWithTheAccountTheServerAccepts() throws Exception {
		Intent web = click(R.id.rl_bind);
		assertEquals(LoadWebViewActivity.class.getName(), screen(web));
		String url = web.getStringExtra("loadurl");
		assertTrue(url, url.startsWith("http://127.0.0.1:8086/") && url.contains("userName=" + number + "&"));
		String page = new String(AppTestSupport.get(url.substring("http://127.0.0.1:8086".length())), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("Sub-accounts"));
	}

	@Test
	public void headerAndProfileEntriesOpenTheirScreens() {
		Intent avatar = click(R.id.avatar);
		assertEquals(ShowBigImage.class.getName(), screen(avatar));
		assertTrue(avatar.getBooleanExtra("showAvator", false));

		Intent profile = click(R.id.ll_edit_data);
		assertEquals(MyProfileActivity.class.getName(), screen(profile));
		// the profile came back changed: the header shows the new nickname
		EaseMobUserConfig.getInstance().getCurrentUser().setNick("Morpheus");
		shadowOf(host).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("isChanged", true));
		assertEquals("Morpheus", text(R.id.tv_nickname));

		assertEquals(PingActivity.class.getName(), screen(click(R.id.rl_ping)));
	}
}
