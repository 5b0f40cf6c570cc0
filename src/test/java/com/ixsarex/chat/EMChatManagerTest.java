package com.ixsarex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ixsarex.EMCallBack;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * one-to-one chat through EMChatManager against prosody (127.0.0.1:5222, domain localhost); the
 * peer is a plain XMPP client
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EMChatManagerTest {

	private static final String PWD = "pw123456";
	private Context context;
	private XMPPConnection peer;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		EMChat.getInstance().init(context);
	}

	@After
	public void tearDown() {
		EMChatManager.getInstance().logout();
		if (peer != null) {
			peer.disconnect();
		}
	}

	private static String localpart(String user) {
		return (EMChatConfig.getInstance().APPKEY + "_" + user).toLowerCase();
	}

	private static XMPPConnection connection() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		return conn;
	}

	private static String newAccount(String prefix) throws XMPPException {
		String user = prefix + System.nanoTime();
		XMPPConnection conn = connection();
		new AccountManager(conn).createAccount(localpart(user), PWD);
		conn.disconnect();
		return user;
	}

	/** the error code of the login, 0 on success */
	private static int login(String user, String pwd) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		final int[] code = { 0 };
		EMChatManager.getInstance().login(user, user, pwd, new EMCallBack() {
			public void onSuccess() {
				done.countDown();
			}

			public void onError(int c, String msg) {
				code[0] = c;
				done.countDown();
			}

			public void onProgress(int progress, String status) {
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		return code[0];
	}

	@Test
	public void textIsSentReplyCountedUnreadAndAckBroadcast() throws Exception {
		String a = newAccount("a");
		String b = newAccount("b");
		peer = connection();
		peer.login(localpart(b), PWD, "mobile");
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		assertEquals(0, login(a, PWD));

		// A sends B a text
		EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
		msg.addBody(new TextMessageBody("hello"));
		msg.setReceipt(b);
		EMChatManager.getInstance().getConversation(b).addMessage(msg);
		final CountDownLatch sent = new CountDownLatch(1);
		EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {
			public void onSuccess() {
				sent.countDown();
			}

			public void onError(int code, String error) {
				sent.countDown();
			}

			public void onProgress(int progress, String status) {
			}
		});
		assertTrue(sent.await(30, TimeUnit.SECONDS));
		assertEquals(EMMessage.Status.SUCCESS, msg.status);
		assertEquals(EMMessage.Status.SUCCESS, EMChatDB.getInstance().findMessageByid(msg.getMsgId()).status);
		Message got = (Message) inbox.nextResult(10000);
		assertNotNull(got);
		assertEquals(msg.getMsgId(), got.getPacketID());
		EMMessage parsed = MessageEncoder.parseXmppMsg(got);
		assertEquals(a, parsed.getFrom());
		assertEquals("hello", ((TextMessageBody) parsed.getBody()).getMessage());

		// B answers to the bare jid while A has sent no presence yet (it goes out 10 s after login):
		// the server keeps it offline and hands it over, with its delay stamp, on that presence
		final CountDownLatch received = new CountDownLatch(1);
		final EMMessage[] in = { null };
		EMChatManager.getInstance().addMsgDataChangedListener(new EMChatManager.MsgDataChangedListener() {
			public void onUpdate(EMMessage message) {
				in[0] = message;
				received.countDown();
			}
		});
		Message reply = new Message(EMContactManager.getEidFromUserName(a), Message.Type.chat);
		reply.setBody(MessageEncoder.getJSONMsg(parsed, false).replace("hello", "hi there"));
		long sentAt = System.currentTimeMillis();
		peer.sendPacket(reply);
		Thread.sleep(1500);
		assertEquals(1, received.getCount());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		assertTrue(received.await(20, TimeUnit.SECONDS));
		assertEquals(b, in[0].getFrom());
		assertEquals("hi there", ((TextMessageBody) in[0].getBody()).getMessage());
		assertTrue(in[0].getMsgTime() < sentAt + 1500);
		EMConversation conversation = EMChatManager.getInstance().getConversation(b);
		assertEquals(1, conversation.getUnreadMsgCount());
		assertEquals(in[0], conversation.getLastMessage());

		// B reads A's message: the ordered ack broadcast tells from and msgid
		final Intent[] ack = { null };
		context.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				ack[0] = intent;
			}
		}, new IntentFilter(EMChatManager.getInstance().getAckMessageBroadcastAction()), Context.RECEIVER_EXPORTED);
		Message read = new Message(EMContactManager.getEidFromUserName(a), Message.Type.chat);
		DefaultPacketExtension ext = new DefaultPacketExtension(EMChatManager.ACK_ELEMENT, EMChatManager.ACK_NAMESPACE);
		ext.setValue("id", msg.getMsgId());
		read.addExtension(ext);
		peer.sendPacket(read);
		for (int i = 0; i < 100 && ack[0] == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(ack[0]);
		assertEquals(b, ack[0].getStringExtra("from"));
		assertEquals(msg.getMsgId(), ack[0].getStringExtra("msgid"));
		assertTrue(msg.isAcked);
		assertTrue(EMChatDB.getInstance().findMessageByid(msg.getMsgId()).isAcked);
	}

	@Test
	public void wrongPasswordFailsAsAuthenticationError() throws Exception {
		String a = newAccount("a");
		assertEquals(EMChatManager.ERROR_AUTHENTICATION, login(a, "wrong"));
		assertFalse(EMChatManager.getInstance().isConnected());
	}
}
