package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.LocationMessageBody;
import com.ixsarex.chat.TextMessageBody;
import com.norleto.start.MyApp;
import com.norleto.start.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * the screens ChatActivity starts for a result, through ChatActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
	private static final String PEER = "0085511111111";
	private MyApp app;

	@Before
	public void setUp() {
		app = (MyApp) RuntimeEnvironment.getApplication();
		EMChatDB.getInstance().initDB(app, "me");
	}

	@After
	public void tearDown() {
		EMChatManager.getInstance().logout();
	}

	private ChatActivity openChat() {
		return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE).putExtra("userId", PEER)).setup().get();
	}

	@Test
	public void pickedLocationIsSentAsALocationMessage() {
		// a "86" country code picks the Baidu screen
		app.setCountryCode("+86");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ChatActivity chat = openChat();
		chat.findViewById(R.id.btn_location).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(BaiduMapActivity.class.getName(), pick.intent.getComponent().getClassName());

		BaiduMapActivity map = Robolectric.buildActivity(BaiduMapActivity.class, pick.intent).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(11.5564);
		fix.setLongitude(104.9282);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		map.findViewById(R.id.btn_send_location).performClick();
		shadowOf(chat).receiveResult(pick.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

		EMMessage sent = EMChatManager.getInstance().getConversation(PEER).getLastMessage();
		assertEquals(EMMessage.Type.LOCATION, sent.getType());
		LocationMessageBody body = (LocationMessageBody) sent.getBody();
		assertEquals(11.5564, body.getLatitude(), 1e-9);
		assertEquals(104.9282, body.getLongitude(), 1e-9);
		assertEquals("Latitude 11.556400, longitude 104.928200", body.getAddress());
	}

	@Test
	public void outsideChinaTheLocationIsPickedAndShownOnTheGoogleMap() {
		// the login screen's default country, Cambodia
		app.setCountryCode("00855");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(10.6);
		fix.setLongitude(103.5);
		fix.setTime(1000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		ChatActivity chat = openChat();
		chat.findViewById(R.id.btn_location).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(GoogleMapActivity.class.getName(), pick.intent.getComponent().getClassName());
		GoogleMapActivity map = Robolectric.buildActivity(GoogleMapActivity.class, pick.intent).setup().get();
		map.findViewById(R.id.btn_send_location).performClick();
		shadowOf(chat).receiveResult(pick.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

		// the sent location's row shows it on the map
		ListView list = (ListView) chat.findViewById(R.id.list);
		list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.tv_location).performClick();
		Intent show = shadowOf(chat).getNextStartedActivity();
		assertEquals(GoogleMapActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(10.6, show.getDoubleExtra("latitude", 0), 1e-9);
	}

	private void received(String from, String id, long time) {
		EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		msg.addBody(new TextMessageBody("see you at 8"));
		msg.setFrom(from);
		msg.setMsgId(id);
		msg.setMsgTime(time);
		msg.status = EMMessage.Status.SUCCESS;
		EMChatDB.getInstance().saveMessage(msg);
	}

	@Test
	public void messageForwardedFromTheMenuIsSentToThePickedConversation() {
		String other = "0085522222222";
		received(other, "m0", 1000);
		received(PEER, "m1", 2000);
		ChatActivity chat = openChat();
		// as MessageAdapter opens the menu on a long press of the text
		chat.startActivityForResult(new Intent(chat, ContextMenu.class).putExtra("position", 0)
				.putExtra("type", EMMessage.Type.TXT.ordinal()), 3);
		ShadowActivity.IntentForResult menuStart = shadowOf(chat).getNextStartedActivityForResult();
		ContextMenu menu = Robolectric.buildActivity(ContextMenu.class, menuStart.intent).setup().get();
		menu.findViewById(R.id.menu_forward).performClick();
		shadowOf(chat).receiveResult(menuStart.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

		Intent forwardStart = shadowOf(chat).getNextStartedActivity();
		assertEquals(ForwardMessageActivity.class.getName(), forwardStart.getComponent().getClassName());
		assertEquals("m1", forwardStart.getStringExtra("forward_msg_id"));
		ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class, forwardStart).setup().get();
		ListView list = (ListView) forward.findViewById(R.id.lv_screen_list);
		assertEquals("+85522222222", list.getItemAtPosition(1).toString());
		shadowOf(list).performItemClick(1);

		Robolectric.buildActivity(ChatActivity.class, shadowOf(forward).getNextStartedActivity()).setup();
		EMMessage sent = EMChatManager.getInstance().getConversation(other).getLastMessage();
		assertEquals(EMMessage.Direct.SEND, sent.direct);
		assertEquals("see you at 8", ((TextMessageBody) sent.getBody()).getMessage());
	}
}
