package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_F;
import com.easemob.user.ContactManager;
import com.easemob.user.Document;
import com.easemob.user.facebookdao.AgentBean;
import com.easemob.user.facebookdao.AgentDao;
import com.easemob.user.facebookdao.FacebookDaoImpl;
import com.easemob.user.service.NotificationCenter;
import com.ixsarex.chat.EMGroupManagerTest;
import com.ixsarex.chat.EMChatManager;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.fragment.SettingFragment;
import com.norleto.stubs.gateway.FacebookGateway;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.GatewayManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * the Facebook jobs (Settings' Facebook row, the binding, the Facebook contacts and their invite)
 * through the Facebook gateway stand-in on prosody (facebook.localhost)
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookAgentTest {

	private static final String PWD = "pw123456";
	private MyApp app;
	private String user;
	private String account;
	private final Map<Integer, List<Object>> seen = new LinkedHashMap<Integer, List<Object>>();
	private final NotificationCenter.NotificationCenterDelegate recorder = new NotificationCenter.NotificationCenterDelegate() {
		public void didReceivedNotification(int id, Object... args) {
			for (Object arg : args) {
				seen.get(id).add(((Document) arg).getObject());
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		app = (MyApp) RuntimeEnvironment.getApplication();
		FacebookGateway.start();
		// the agent table and the Facebook contacts outlive a test (one database for every account)
		new AgentDao(app).deleteAgent();
		new FacebookDaoImpl(app, "").deleteContactsBySrcAgent();
		ContactManager.getInstance().reLoadDeleteFacebookContacts();
		for (int id : new int[] { 14, 18, 19, 21, 39 }) {
			seen.put(id, new ArrayList<Object>());
			NotificationCenter.getInstance().addObserver(recorder, id);
		}
		user = EMGroupManagerTest.newAccount("fb");
		EMGroupManagerTest.login(user);
		CMTContactService.getInstance().doInitContactsManager();
		await(() -> seen.get(39).size() > 0);
		// the friends of the Facebook account at the gateway
		account = user + "@facebook.example";
		Map<String, String> friends = new LinkedHashMap<String, String>();
		friends.put("100001", "Ann Lee");
		friends.put("100002", "Bo Chan");
		FacebookGateway.FRIENDS.put(account, friends);
	}

	@After
	public void tearDown() {
		for (int id : seen.keySet()) {
			NotificationCenter.getInstance().removeObserver(recorder, id);
		}
		MyApp.checkboxStatus.clear();
		MyApp.isAvaiablegetGate = false;
		EMChatManager.getInstance().logout();
	}

	private static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** the AgentBean of notification 18, asked for as the screens ask */
	private AgentBean getAgent() throws Exception {
		seen.get(18).clear();
		CMTContactService.getInstance().doRequestGetAgent("1", "facebook");
		await(() -> seen.get(18).size() > 0);
		return (AgentBean) seen.get(18).get(0);
	}

	/**
	 * Settings' Facebook row, with the gateway known and no account bound, opens the binding
	 * screen; the account is bound there and its friends are loaded. Returns the settings.
	 */
	private SettingFragment bind() throws Exception {
		// as MainActivity's handler of notification 17 sets it once the gateways are discovered
		MyApp.isAvaiablegetGate = true;
		SettingFragment settings = openSettings();
		View row = settings.getView().findViewById(R.id.rl_setting_facebook);
		row.performClick();
		await(() -> seen.get(18).size() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		row.performClick();
		Intent start = shadowOf(settings.getActivity()).getNextStartedActivity();
		assertEquals(2, start.getIntExtra("status", 0));
		bindOn(start, account);
		assertEquals("binding success", ((Map<?, ?>) seen.get(19).get(0)).get(27));
		await(() -> ContactManager.getInstance().getFacebookContacts().size() == 2);
		return settings;
	}

	/** the binding screen: the account name and password, then bind */
	private void bindOn(Intent start, String name) throws Exception {
		int agents = seen.get(18).size();
		Facebook_BindingAgent screen = Robolectric.buildActivity(Facebook_BindingAgent.class, start).setup().get();
		// the screen's own agent request
		await(() -> seen.get(18).size() > agents);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) screen.findViewById(R.id.a_name)).setText(name);
		((EditText) screen.findViewById(R.id.passwd)).setText("secret");
		screen.findViewById(R.id.a_bind_but).performClick();
		await(() -> screen.isFinishing());
	}

	/** the account as bound before (on another install of the user): registered at the gateway */
	private void boundElsewhere() throws Exception {
		XMPPConnection other = EMGroupManagerTest.connection();
		other.login(EMGroupManagerTest.localpart(user), PWD, "other");
		GatewayManager.getInstanceFor(other).getGateway(FacebookGateway.JID).register(account, "secret");
		other.disconnect();
	}

	private SettingFragment openSettings() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SettingFragment settings = new SettingFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	@Test
	public void settingsFindsTheBoundFacebookGateway() throws Exception {
		// discovery finds the account registered
		boundElsewhere();
		// set as MainActivity's handler of notification 17 sets it once the gateways are discovered
		MyApp.isAvaiablegetGate = true;

		SettingFragment settings = openSettings();
		View more = settings.getView().findViewById(R.id.facebook_ico);
		assertEquals(View.GONE, more.getVisibility());
		settings.getView().findViewById(R.id.rl_setting_facebook).performClick();
		await(() -> seen.get(18).size() > 0);
		shadowOf(Looper.getMainLooper()).idle();

		AgentBean agent = (AgentBean) seen.get(18).get(0);
		assertEquals(FacebookGateway.JID, agent.agentJid);
		assertEquals(account, agent.userName);
		assertEquals(View.VISIBLE, more.getVisibility());
	}

	@Test
	public void bindingFromSettingsLoadsTheFriendsAndTheAccountIsChangedThere() throws Exception {
		SettingFragment settings = bind();

		SparseArray<CMTContact_F> contacts = ContactManager.getInstance().getFacebookContacts();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < contacts.size(); i++) {
			names.add(contacts.valueAt(i).facebookName + "/" + contacts.valueAt(i).keyword);
		}
		assertTrue(names.toString(), names.contains("Ann Lee/100001"));
		assertTrue(names.toString(), names.contains("Bo Chan/100002"));
		assertEquals("registed", getAgent().isRegisted);

		// "more" -> "change": the binding screen again, for another account
		settings.getView().findViewById(R.id.rl_setting_facebook).performClick();
		View more = settings.getView().findViewById(R.id.facebook_ico);
		await(() -> more.getVisibility() == View.VISIBLE);
		more.performClick();
		ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popup_list);
		shadowOf(items).performItemClick(2);
		Intent change = shadowOf(settings.getActivity()).getNextStartedActivity();
		assertTrue(change.getBooleanExtra("ischange", false));
		String other = user + "-2@facebook.example";
		bindOn(change, other);
		assertEquals(other, getAgent().userName);
	}

	@Test
	public void invitingOneFriendSendsTheInvite() throws Exception {
		bind();
		Facebook_InviteContact invite = Robolectric.buildActivity(Facebook_InviteContact.class).setup().get();
		ListView list = (ListView) invite.findViewById(R.id.list);
		// the screen's own agent request (18) and its contact list (16)
		await(() -> seen.get(18).size() > 1 && list.getAdapter().getCount() > 0);
		// row 0 is the letter header, and a tap on it is ignored
		shadowOf(list).performItemClick(0);
		// ticked among the search results, Bo is not taken for the friend at his row once the search is cleared
		EditText query = (EditText) invite.findViewById(R.id.query);
		query.setText("bo");
		await(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).performItemClick(row(list, "100002"));
		query.setText("");
		await(() -> list.getAdapter().getCount() == 4);
		invite.findViewById(R.id.save).performClick();
		assertEquals(invite.getString(R.string.facebook_please_select_contact), ShadowToast.getTextOfLatestToast());

		shadowOf(list).performItemClick(row(list, "100002"));
		invite.findViewById(R.id.save).performClick();
		await(() -> FacebookGateway.INVITES.containsKey(account));

		assertEquals("[100002]", FacebookGateway.INVITES.get(account).toString());
	}

	/** the list position of the friend with the keyword */
	private static int row(ListView list, String keyword) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof CMTContact_F && keyword.equals(((CMTContact_F) item).keyword)) {
				return i;
			}
		}
		throw new AssertionError("no row for " + keyword);
	}

	@Test
	public void unbindingRemovesTheAccount() throws Exception {
		bind();
		MyApp.isAvaiablegetGate = true;
		SettingFragment settings = openSettings();
		settings.getView().findViewById(R.id.rl_setting_facebook).performClick();
		View more = settings.getView().findViewById(R.id.facebook_ico);
		await(() -> more.getVisibility() == View.VISIBLE);

		// "more" -> "unregister" -> confirm
		more.performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView items = (ListView) popup.getContentView().findViewById(R.id.lv_popup_list);
		shadowOf(items).performItemClick(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> seen.get(21).size() > 0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("logout success", ((Map<?, ?>) seen.get(21).get(0)).get(26));
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(0, ContactManager.getInstance().getFacebookContacts().size());
		assertEquals("unregisted", getAgent().isRegisted);
		XMPPConnection other = EMGroupManagerTest.connection();
		other.login(EMGroupManagerTest.localpart(user), PWD, "other");
		assertFalse(GatewayManager.getInstanceFor(other).getGateway(FacebookGateway.JID).isRegistered());
		other.disconnect();
	}

}
