package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.ixsarex.chat.EMChat;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.TextMessageBody;
import com.norleto.start.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * forwarding from ChatActivity's menu to a group: the picked group opens in ChatActivity as a group
 * chat with "forward_msg_id".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ForwardMessageActivityTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		EMChat.getInstance().init(app);
		EMChatDB.getInstance().initDB(app, "me");
	}

	@After
	public void tearDown() {
		EMChatManager.getInstance().logout();
	}

	private void received(String conversation, boolean group, String id, long time) {
		EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		msg.addBody(new TextMessageBody("hello"));
		msg.setFrom(group ? "0085522222222" : conversation);
		if (group) {
			msg.setChatType(EMMessage.ChatType.GroupChat);
			msg.setTo(conversation);
		}
		msg.setMsgId(id);
		msg.setMsgTime(time);
		msg.status = EMMessage.Status.SUCCESS;
		EMChatDB.getInstance().saveMessage(msg);
	}

	@Test
	public void groupConversationOpensAsGroupChat() {
		// (a one-to-one forward runs through ChatActivity in ChatScreensTest)
		received("0085511111111", false, "m1", 1000);
		received("4711", true, "m2", 2000);

		ForwardMessageActivity screen = Robolectric.buildActivity(ForwardMessageActivity.class,
				new Intent(app, ForwardMessageActivity.class).putExtra("forward_msg_id", "m1")).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_screen_list);
		assertEquals(2, list.getCount());
		// newest first
		assertEquals("4711", list.getItemAtPosition(0).toString());
		shadowOf(list).performItemClick(0);
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ChatActivity.CHATTYPE_GROUP, chat.getIntExtra("chatType", 0));
		assertEquals("4711", chat.getStringExtra("groupId"));
		assertEquals("m1", chat.getStringExtra("forward_msg_id"));
		assertTrue(screen.isFinishing());
	}
}
