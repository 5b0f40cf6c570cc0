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

import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.LocationMessageBody;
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
}
