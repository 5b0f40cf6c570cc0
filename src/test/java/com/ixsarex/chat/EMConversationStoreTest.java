package com.ixsarex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * the per-user store as the chat screens read it: bodies and flags round-trip, paging, unread counts
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EMConversationStoreTest {

	@Before
	public void setUp() {
		EMChat.getInstance().init(RuntimeEnvironment.getApplication());
		EMChatManager.getInstance().initUserStore("me");
	}

	@After
	public void tearDown() {
		EMChatManager.getInstance().logout();
	}

	private static EMMessage received(String from, String text, long time) {
		EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		msg.addBody(new TextMessageBody(text));
		msg.setFrom(from);
		msg.setMsgId(from + time);
		msg.setMsgTime(time);
		msg.status = EMMessage.Status.SUCCESS;
		return msg;
	}

	@Test
	public void everyBodyAndFlagRoundTripsThroughTheStore() throws Exception {
		EMMessage voice = EMMessage.createSendMessage(EMMessage.Type.VOICE);
		voice.addBody(new VoiceMessageBody(new File("/sdcard/v.amr"), 7));
		voice.setReceipt("peer");
		voice.setAttribute("isReadedDestoryMsg", true);
		voice.setAttribute("destoryInTime", 15000);
		voice.setAttribute("usercard", "{\"name\":\"x\"}");
		voice.status = EMMessage.Status.FAIL;
		EMMessage loc = EMMessage.createReceiveMessage(EMMessage.Type.LOCATION);
		loc.addBody(new LocationMessageBody("Main St 1", 1.5, -2.25));
		loc.setFrom("peer");
		loc.setMsgId("loc1");
		loc.setChatType(EMMessage.ChatType.GroupChat);
		loc.setTo("4711");
		loc.isAcked = true;
		assertTrue(EMChatDB.getInstance().saveMessage(voice));
		assertTrue(EMChatDB.getInstance().saveMessage(loc));
		assertFalse(EMChatDB.getInstance().saveMessage(loc));

		EMMessage v = EMChatDB.getInstance().findMessageByid(voice.getMsgId());
		assertEquals(EMMessage.Type.VOICE, v.getType());
		assertEquals(EMMessage.Direct.SEND, v.direct);
		assertEquals(EMMessage.Status.FAIL, v.status);
		assertEquals("me", v.getFrom());
		assertEquals("peer", v.getTo());
		assertEquals(7, ((VoiceMessageBody) v.getBody()).getLength());
		assertEquals("/sdcard/v.amr", ((VoiceMessageBody) v.getBody()).getLocalUrl());
		assertTrue(v.getBooleanAttribute("isReadedDestoryMsg", false));
		assertEquals(15000, v.getIntAttribute("destoryInTime", 0));
		assertEquals("{\"name\":\"x\"}", v.getStringAttribute("usercard"));
		EMMessage l = EMChatDB.getInstance().findMessageByid("loc1");
		assertEquals(EMMessage.ChatType.GroupChat, l.getChatType());
		assertEquals("4711", l.getTo());
		assertTrue(l.isAcked);
		assertTrue(l.unread);
		assertEquals(-2.25, ((LocationMessageBody) l.getBody()).getLongitude(), 0);
		assertEquals("[4711]", EMChatDB.getInstance().findAllGroupsWithMsg().toString());
		assertEquals("[peer]", EMChatDB.getInstance().findAllParticipantsWithMsg().toString());
	}

	@Test
	public void pagingPrependsOlderMessagesAndUnreadCountsPersist() {
		for (int i = 0; i < 25; i++) {
			EMChatManager.getInstance().saveMessage(received("bob", "m" + i, 1000 + i));
		}
		EMConversation conversation = EMChatManager.getInstance().getConversation("bob");
		assertEquals(25, conversation.getUnreadMsgCount());
		conversation.firstLoadMessages();
		assertEquals(20, conversation.getMsgCount());
		List<EMMessage> older = conversation.loadMoreMsgFromDB(conversation.getMessage(0).getMsgId(), 20);
		assertEquals(5, older.size());
		assertEquals("m0", ((TextMessageBody) conversation.getMessage(0).getBody()).getMessage());
		assertEquals("m24", ((TextMessageBody) conversation.getLastMessage().getBody()).getMessage());

		assertTrue(conversation.resetUnsetMsgCount());
		assertFalse(conversation.resetUnsetMsgCount());
		// the open conversation does not count what arrives
		EMChatManager.getInstance().setChattingWithId("bob");
		EMChatManager.getInstance().saveMessage(received("bob", "seen", 2000));
		EMChatManager.getInstance().setChattingWithId(null);
		EMChatManager.getInstance().saveMessage(received("bob", "later", 2001));
		assertEquals(1, conversation.getUnreadMsgCount());
		// a new session reads the count from the store
		EMChatManager.getInstance().logout();
		EMChatManager.getInstance().initUserStore("me");
		assertEquals(1, EMChatManager.getInstance().getConversation("bob").getUnreadMsgCount());

		EMChatManager.getInstance().clearConversation("bob", false);
		assertNull(EMChatManager.getInstance().getConversation("bob").getLastMessage());
		assertEquals(0, EMChatManager.getInstance().getConversation("bob").getUnreadMsgCount());
	}
}
