package com.almefen.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.user.CMTContactService;
import com.easemob.user.domain.DialModel;
import com.ixsarex.chat.EMChatDB;
import com.normetix.api.ISipService;
import com.normetix.service.SipService;
import com.norleto.start.ContactService;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.activity.OutGoingCallChooserActivity;
import com.norleto.start.fragment.RecentCallsFragment;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * SIP calls from the dial pad through the in-call screen into the recent calls, against the SIP
 * stand-in, whose peer answers after 3 s; and the refusal without SIP login.
 */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest {

	private MyApp app;
	private ISipService sip;
	private ActivityController<FragmentActivity> host;

	@Before
	public void setUp() {
		app = (MyApp) RuntimeEnvironment.getApplication();
		IBinder binder = Robolectric.buildService(SipService.class).create().get().onBind(null);
		// Robolectric runs no bound service itself: the connections made so far (MyApp's) and
		// every later bindService get this one.
		ComponentName name = new ComponentName(app, SipService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		shadowOf(Looper.getMainLooper()).idle();
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceConnected(name, binder);
		}
		sip = ISipService.Stub.asInterface(binder);
	}

	/** the dial pad's screen is closed, so that its list takes no history meant for the next test's */
	@After
	public void tearDown() {
		if (host != null) {
			host.pause().stop().destroy();
		}
	}

	private void loginSip() {
		app.setUserName("8613800000001");
		app.setPassword("pw123456");
		app.loginSip();
	}

	/** the recent calls' dial pad, in a host screen: keys in the number, then the dial key */
	private RecentCallsFragment dial(String number) {
		host = Robolectric.buildActivity(FragmentActivity.class).setup();
		RecentCallsFragment pad = new RecentCallsFragment();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, pad).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		int[] keys = { R.id.ibtn_key_0, R.id.ibtn_key_1, R.id.ibtn_key_2, R.id.ibtn_key_3, R.id.ibtn_key_4,
				R.id.ibtn_key_5, R.id.ibtn_key_6, R.id.ibtn_key_7, R.id.ibtn_key_8, R.id.ibtn_key_9 };
		for (char c : number.toCharArray()) {
			pad.getView().findViewById(keys[c - '0']).performClick();
		}
		pad.getView().findViewById(R.id.ibtn_key_dail).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return pad;
	}

	/** the in-call screen of the call just dialled, run until the peer answers, then hung up */
	private void callAndHangUp() {
		Intent callUi = shadowOf(app).getNextStartedActivity();
		assertEquals(CallInForSDCardActivity.class.getName(), callUi.getComponent().getClassName());
		CallInForSDCardActivity screen = Robolectric.buildActivity(CallInForSDCardActivity.class, callUi).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		screen.findViewById(R.id.btn_reject).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialPadCallConnectsAndEndsOnHangUp() throws Exception {
		loginSip();
		dial("10086");
		Intent callUi = shadowOf(app).getNextStartedActivity();
		assertEquals(CallInForSDCardActivity.class.getName(), callUi.getComponent().getClassName());
		CallInForSDCardActivity screen = Robolectric.buildActivity(CallInForSDCardActivity.class, callUi).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView state = (TextView) screen.findViewById(R.id.layout_callin_duration);
		assertEquals("10086", ((TextView) screen.findViewById(R.id.layout_callin_number)).getText().toString());
		assertEquals(app.getString(R.string.voip_call_connect), state.getText().toString());

		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(app.getString(R.string.on_calling), state.getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.elapsedTime).getVisibility());
		assertTrue(sip.hasSipCall());

		screen.findViewById(R.id.btn_reject).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.Hang_up), state.getText().toString());
		assertFalse(sip.hasSipCall());
		assertTrue(sip.getCalls()[0].isAfterEnded());
	}

	@Test
	public void endedCallAppearsInRecentCalls() throws Exception {
		CMTContactService.getInstance().doInitContactsManager();
		EMChatDB.getInstance().initDB(app, "8613800000001");
		loginSip();
		RecentCallsFragment recent = dial("10086");
		callAndHangUp();

		// the SIP service's call-log broadcast reaches ContactService through UipBroadcastReceiver
		Intent insert;
		do {
			insert = shadowOf(app).getNextStartedService();
		} while (insert != null && !"de.ub0r.android.callmeter.INSERT_CALLLOG".equals(insert.getAction()));
		assertNotNull(insert);
		Robolectric.buildService(ContactService.class, insert).create().startCommand(0, 1);

		ListView list = (ListView) recent.getView().findViewById(R.id.listView);
		for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(100);
			// the list is asked for again each time the recent calls are shown
			host.get().getSupportFragmentManager().beginTransaction().hide(recent).commitNow();
			host.get().getSupportFragmentManager().beginTransaction().show(recent).commitNow();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("10086", ((DialModel) list.getAdapter().getItem(0)).telnum);
	}

	@Test
	public void callRefusedWhileSipNotLoggedIn() throws Exception {
		// the dial pad: the SIP service refuses the call
		dial("10086");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.sip_call_unlogin_faile), ShadowToast.getTextOfLatestToast());

		// the phone's dial intent: refused without a VoIP account
		OutGoingCallChooserActivity chooser = Robolectric.buildActivity(OutGoingCallChooserActivity.class,
				new Intent(Intent.ACTION_DIAL, Uri.parse("tel:10086"))).create().get();
		assertTrue(chooser.isFinishing());
		assertEquals(0, sip.getCalls().length);
	}
}
