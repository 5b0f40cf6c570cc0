package com.almefen.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.user.CMTContactService;
import com.easemob.user.ContactManager;
import com.easemob.user.EMUserManager;
import com.easemob.user.domain.DialModel;
import com.ixsarex.chat.CallRecorderMessageBody;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMMessage;
import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.service.SipService;
import com.normetix.widgets.DoubleFlowBroadcastReceiver;
import com.norleto.start.AppTestSupport;
import com.norleto.start.ContactService;
import com.norleto.start.MyApp;
import com.norleto.start.PhoneBookProvider;
import com.norleto.start.R;
import com.norleto.start.activity.CMTLoginActivity;
import com.norleto.start.activity.CallActionSheet;
import com.norleto.start.activity.DeviceSelectListActivity;
import com.norleto.start.activity.InitiateChatActivity;
import com.norleto.start.activity.OutGoingCallChooserActivity;
import com.norleto.start.activity.PingActivity;
import com.norleto.start.fragment.CallRecordFragment;
import com.norleto.start.fragment.RecentCallsFragment;
import com.norleto.start.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/**
 * The VoIP jobs SipCallTest leaves: SIP login with the chat login, calling a contact, the phone's
 * call intents, an incoming call and the in-call controls, the McWiLL dual stream, ping, device
 * type, phone picker, missed calls in the chat history, the digit search of the recent calls;
 * against the SIP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

	private MyApp app;
	private ServiceController<SipService> sipService;
	private ISipService sip;

	@Before
	public void setUp() {
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		AppTestSupport.logout();
	}

	/** the SIP stand-in as every bindService of the app (and the bindings made so far) gets it */
	private void connectSip() {
		sipService = Robolectric.buildService(SipService.class).create();
		IBinder binder = sipService.get().onBind(null);
		ComponentName name = new ComponentName(app, SipService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		AppTestSupport.idle();
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceConnected(name, binder);
		}
		sip = ISipService.Stub.asInterface(binder);
	}

	private void loginSipOnly(String user) {
		connectSip();
		app.setUserName(user);
		app.setPassword(AppTestSupport.PASSWORD);
		app.loginSip();
	}

	/** the background service running, then a registered user logs in to chat; returns the login name */
	private ServiceController<ContactService> loginWithContactService() throws Exception {
		ServiceController<ContactService> contacts = Robolectric.buildService(ContactService.class).create();
		connectSip();
		String number = AppTestSupport.newUser();
		AppTestSupport.login(number);
		assertTrue(AppTestSupport.waitFor(() -> uid() != null, 20000));
		assertEquals(AppTestSupport.loginName(number), uid());
		return contacts;
	}

	private String uid() {
		try {
			return sip.getUID();
		} catch (Exception e) {
			return null;
		}
	}

	private CallInForSDCardActivity callScreen() {
		Intent ui = shadowOf(app).getNextStartedActivity();
		assertEquals(CallInForSDCardActivity.class.getName(), ui.getComponent().getClassName());
		CallInForSDCardActivity screen = Robolectric.buildActivity(CallInForSDCardActivity.class, ui).setup().get();
		AppTestSupport.idle();
		return screen;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void sipLogsInWithTheChatLoginAndStopsAtLogout() throws Exception {
		ServiceController<ContactService> contacts = loginWithContactService();
		try (Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_ID_URI_BASE,
				new String[] { SipProfile.FIELD_SERVER }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("127.0.0.1", c.getString(0));
		}
		contacts.withIntent(ContactService.createLogoutIntent(app, "loggedout", CMTLoginActivity.class)).startCommand(0, 2);
		assertTrue(AppTestSupport.waitFor(() -> uid() == null, 20000));
	}

	@Test
	public void contactRowCallsTheContactOnlyOnTheSdKeyDevice() throws Exception {
		Robolectric.buildService(ContactService.class).create();
		connectSip();
		String friend = AppTestSupport.newUser();
		AppTestSupport.loginWithFriends(PhoneBookProvider.install(), AppTestSupport.newUser(), friend);
		assertTrue(AppTestSupport.waitFor(() -> uid() != null, 20000));
		InitiateChatActivity list = Robolectric.buildActivity(InitiateChatActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list);
		shadowOf(rows).populateItems();
		View callIcon = rows.getChildAt(0).findViewById(R.id.ll_indicator);

		PreferenceUtils.getInstance(app).setDeviceType(2);
		callIcon.performClick();
		assertNull(shadowOf(app).getNextStartedActivity());

		PreferenceUtils.getInstance(app).setDeviceType(1);
		callIcon.performClick();
		// the friend's VoIP account, which the matching brought into the user store
		String voip = EMUserManager.getInstance().getUserByName(AppTestSupport.loginName(friend)).getStringProperty("voipAccount");
		assertEquals(voip, text(callScreen(), R.id.layout_callin_number));
	}

	@Test
	public void phoneCallIntentIsPlacedThroughSip() throws Exception {
		loginSipOnly("0085512300001");
		PreferenceUtils.getInstance(app).setVoipAccount("0085512300001");
		// the phone's dial intent (the manifest's DIAL tel: filter)
		OutGoingCallChooserActivity chooser = Robolectric.buildActivity(OutGoingCallChooserActivity.class,
				new Intent(Intent.ACTION_DIAL, Uri.parse("tel:10010"))).create().get();
		assertTrue(chooser.isFinishing());
		assertEquals("10010", text(callScreen(), R.id.layout_callin_number));

		// no number in the intent: nothing is dialled
		chooser = Robolectric.buildActivity(OutGoingCallChooserActivity.class,
				new Intent(OutGoingCallChooserActivity.CALLACTION, Uri.parse("tel:"))).create().get();
		assertTrue(chooser.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, sip.getCalls().length);
	}

	@Test
	public void incomingCallIsAnsweredAndControlledInCall() throws Exception {
		loginSipOnly("0085512300002");
		sipService.withIntent(new Intent(SipService.ACTION_INCOMING).putExtra("number", "10020")).startCommand(0, 1);
		CallInForSDCardActivity screen = callScreen();
		assertEquals("10020", text(screen, R.id.layout_callin_number));
		assertEquals(app.getString(R.string.voip_calling_incoming), text(screen, R.id.layout_callin_duration));

		screen.findViewById(R.id.btn_accept).performClick();
		AppTestSupport.idle();
		assertEquals(View.GONE, screen.findViewById(R.id.btn_accept).getVisibility());
		assertEquals(app.getString(R.string.on_calling), text(screen, R.id.layout_callin_duration));

		screen.findViewById(R.id.layout_callin_mute).performClick();
		screen.findViewById(R.id.layout_callin_handfree).performClick();
		assertTrue(sip.getCurrentMediaState().isMicrophoneMute);
		assertTrue(sip.getCurrentMediaState().isSpeakerphoneOn);

		screen.findViewById(R.id.layout_callin_dialpad).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_diaerpad).getVisibility());
		screen.findViewById(R.id.five).performClick();
		screen.findViewById(R.id.pound).performClick();
		assertEquals("5#", text(screen, R.id.dial_input_numer_TXT));
		screen.findViewById(R.id.layout_show_parameter).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(text(screen, R.id.layout_count_param), text(screen, R.id.layout_count_param).contains("DTMF: 5#"));

		screen.findViewById(R.id.btn_reject).performClick();
		AppTestSupport.idle();
		assertTrue(sip.getCalls()[0].isAfterEnded());
	}

	@Test
	public void incomingCallIsAnsweredOnAPhoneWithoutBluetooth() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		loginSipOnly("0085512300005");
		sipService.withIntent(new Intent(SipService.ACTION_INCOMING).putExtra("number", "10050")).startCommand(0, 1);
		CallInForSDCardActivity screen = callScreen();
		screen.findViewById(R.id.btn_accept).performClick();
		AppTestSupport.idle();
		assertEquals(app.getString(R.string.on_calling), text(screen, R.id.layout_callin_duration));
	}

	@Test
	public void unansweredCallIsKeptAsMissedInTheChatHistory() throws Exception {
		ContactManager.getInstance().init();
		EMChatDB.getInstance().initDB(app, "0085512300003");
		loginSipOnly("0085512300003");
		sipService.withIntent(new Intent(SipService.ACTION_INCOMING).putExtra("number", "10030")).startCommand(0, 1);
		shadowOf(app).getNextStartedActivity();
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		assertTrue(sip.getCalls()[0].isAfterEnded());

		// the call-log broadcast reaches ContactService, which writes the chat history
		Intent insert;
		do {
			insert = shadowOf(app).getNextStartedService();
		} while (insert != null && !"de.ub0r.android.callmeter.INSERT_CALLLOG".equals(insert.getAction()));
		Robolectric.buildService(ContactService.class, insert).create().startCommand(0, 1);
		assertTrue(AppTestSupport.waitFor(() -> EMChatManager.getInstance().getConversation("10030").getLastMessage() != null, 20000));
		EMMessage record = EMChatManager.getInstance().getConversation("10030").getLastMessage();
		assertEquals(EMMessage.Type.CALL, record.getType());
		assertEquals(EMMessage.Direct.RECEIVE, record.direct);
		assertEquals(2, ((CallRecorderMessageBody) record.getBody()).callType);
	}

	@Test
	public void recentCallsAreFoundByTheirDigits() throws Exception {
		ContactManager.getInstance().init();
		EMChatDB.getInstance().initDB(app, "0085512300004");
		// two finished calls, as the SIP library reports them
		for (String number : new String[] { "10086", "20010" }) {
			callEnded(number);
		}
		ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity host = screen.get();
		RecentCallsFragment recent = new RecentCallsFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, recent).commitNow();
		ListView list = (ListView) recent.getView().findViewById(R.id.listView);
		boolean listed = false;
		for (int i = 0; i < 30 && !listed; i++) {
			// the list is asked for again each time the recent calls are shown
			host.getSupportFragmentManager().beginTransaction().hide(recent).commitNow();
			host.getSupportFragmentManager().beginTransaction().show(recent).commitNow();
			listed = AppTestSupport.waitFor(() -> telnums(list).containsAll(Arrays.asList("10086", "20010")), 1000);
		}
		assertTrue(listed);

		// the answers to the requests still on their way come in first
		AppTestSupport.waitFor(() -> false, 1000);
		for (int key : new int[] { R.id.ibtn_key_1, R.id.ibtn_key_0, R.id.ibtn_key_0 }) {
			recent.getView().findViewById(key).performClick();
		}
		assertTrue(AppTestSupport.waitFor(() -> telnums(list).equals(Arrays.asList("10086")), 5000));
		recent.getView().findViewById(R.id.ibtn_key_9).performClick();
		assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 0, 5000));
		// closed, so that its list takes no history meant for another test's
		screen.pause().stop().destroy();
	}

	@Test
	public void recentCallsShownWhenTheScreenComesBackStillGetTheHistory() throws Exception {
		ContactManager.getInstance().init();
		EMChatDB.getInstance().initDB(app, "0085512300005");
		ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
		CallRecordFragment calls = new CallRecordFragment();
		screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, calls).commitNow();
		// the chat list's dial pad button shows the recent calls
		calls.getChildFragmentManager().findFragmentByTag("chathistory").getView().findViewById(R.id.imgView).performClick();
		AppTestSupport.idle();
		RecentCallsFragment recent = (RecentCallsFragment) calls.getChildFragmentManager().findFragmentByTag("recentcall");
		ListView list = (ListView) recent.getView().findViewById(R.id.listView);
		try {
			// the screen goes to the background and back, then a call ends
			screen.pause().resume();
			callEnded("30030");
			boolean listed = false;
			for (int i = 0; i < 10 && !listed; i++) {
				// the history asked for as the app asks for it (the chat list does on resume when its contacts changed)
				CMTContactService.getInstance().doRequestChatHistory();
				listed = AppTestSupport.waitFor(() -> telnums(list).contains("30030"), 1000);
			}
			assertTrue(listed);
		} finally {
			screen.pause().stop().destroy();
		}
	}

	/** a finished outgoing call of 5 s, as the SIP library reports it */
	private static void callEnded(String number) {
		Robolectric.buildService(ContactService.class, new Intent("de.ub0r.android.callmeter.INSERT_CALLLOG")
				.putExtra("number", number).putExtra("direct", 0).putExtra("duration", 5).putExtra("calltype", 0))
				.create().startCommand(0, 1);
	}

	private static List<String> telnums(ListView list) {
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			numbers.add(((DialModel) list.getAdapter().getItem(i)).telnum);
		}
		return numbers;
	}

	@Test
	public void mcWillPhoneAnswersTheModemsCall() throws Exception {
		ShadowBuild.setModel("mi150");
		loginWithContactService();
		List<String> requests = new ArrayList<String>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (DoubleFlowBroadcastReceiver.ACTION_MCWILL_AT_EXTEND_REQ.equals(sent.getAction())) {
				requests.add(sent.getStringExtra("data"));
			}
		}
		assertTrue(requests.toString(), requests.contains("AT+SIGNALMODE=1"));

		// the modem reports its network, then rings with a caller
		app.sendBroadcast(new Intent(DoubleFlowBroadcastReceiver.ACTION_MCWILL_AT_EXTEND_RSP).putExtra("data", "+EXTEND_RSP:+CREG:1"));
		AppTestSupport.idle();
		assertEquals(1, DoubleFlowBroadcastReceiver.getServiceState(app));
		app.sendBroadcast(new Intent(DoubleFlowBroadcastReceiver.ACTION_MCWILL_AT_EXTEND_RSP).putExtra("data", "+EXTEND_RSP:RING"));
		AppTestSupport.idle();
		CallInForSDCardActivity screen = callScreen();
		assertTrue(sip.hasMcWillCall());
		app.sendBroadcast(new Intent(DoubleFlowBroadcastReceiver.ACTION_MCWILL_AT_EXTEND_RSP).putExtra("data", "+EXTEND_RSP:+CLIP:10040"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("10040", text(screen, R.id.layout_callin_number));

		screen.findViewById(R.id.btn_accept).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("ATA", sent.get(sent.size() - 1).getStringExtra("data"));
		app.sendBroadcast(new Intent(DoubleFlowBroadcastReceiver.ACTION_MCWILL_AT_EXTEND_RSP).putExtra("data", "+EXTEND_RSP:CONNECT"));
		AppTestSupport.idle();
		assertEquals(app.getString(R.string.on_calling), text(screen, R.id.layout_callin_duration));
	}

	@Test
	public void pingShowsTheAnswersOfTheSipServer() {
		PingActivity ping = Robolectric.buildActivity(PingActivity.class).setup().get();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertTrue(AppTestSupport.waitFor(() -> text(ping, R.id.tv_ping_results).contains("bytes from 127.0.0.1"), 20000));
		assertEquals(View.GONE, ping.findViewById(R.id.large_indeterminate).getVisibility());
	}

	@Test
	public void deviceTypeAndPhonePickerAnswerTheirCaller() {
		DeviceSelectListActivity device = Robolectric.buildActivity(DeviceSelectListActivity.class).setup().get();
		device.selectNFC(null);
		assertEquals(Activity.RESULT_OK, shadowOf(device).getResultCode());
		assertEquals("2", shadowOf(device).getResultIntent().getStringExtra("device_type"));
		device = Robolectric.buildActivity(DeviceSelectListActivity.class).setup().get();
		device.selectSDkey(null);
		assertEquals("1", shadowOf(device).getResultIntent().getStringExtra("device_type"));

		Intent pick = new Intent(app, CallActionSheet.class).putExtra("selectedType", 3)
				.putStringArrayListExtra("phoneList", new ArrayList<String>(Arrays.asList("10050", "10060")));
		CallActionSheet sheet = Robolectric.buildActivity(CallActionSheet.class, pick).setup().get();
		ListView numbers = (ListView) sheet.findViewById(R.id.lv_tel);
		shadowOf(numbers).performItemClick(1);
		assertTrue(sheet.isFinishing());
		assertEquals("10060", shadowOf(sheet).getResultIntent().getStringExtra("selectedPhone"));
		assertEquals(3, shadowOf(sheet).getResultIntent().getIntExtra("selectedType", 0));

		// no list given: nothing to pick, the sheet is only closed
		sheet = Robolectric.buildActivity(CallActionSheet.class, new Intent(app, CallActionSheet.class)).setup().get();
		assertEquals(0, ((ListView) sheet.findViewById(R.id.lv_tel)).getAdapter().getCount());
		sheet.cancel(null);
		assertTrue(sheet.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sheet).getResultCode());
	}
}
