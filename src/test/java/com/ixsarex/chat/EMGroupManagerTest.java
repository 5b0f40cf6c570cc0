package com.ixsarex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixsarex.EMCallBack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * group chat through EMGroupManager against prosody (127.0.0.1:5222, MUC conference.localhost); the
 * other members are plain XMPP clients that join with their usernames as nick
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EMGroupManagerTest {

	private static final String PWD = "pw123456";
	private static final String MUC_USER = "http://jabber.org/protocol/muc#user";
	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();
	private final List<String> events = new ArrayList<String>();
	private final GroupReomveListener recorder = new GroupReomveListener() {
		public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
			record("invited " + groupId + " " + groupName + " " + inviter);
		}

		public void onUserRemoved(String groupId, String groupName) {
			record("removed " + groupId);
		}

		public void onGroupDestroy(String groupId, String groupName) {
			record("destroyed " + groupId);
		}
	};

	@Before
	public void setUp() {
		EMChat.getInstance().init(RuntimeEnvironment.getApplication());
		EMGroupManager.getInstance().addGroupChangeListener(recorder);
	}

	@After
	public void tearDown() {
		EMGroupManager.getInstance().removeGroupChangeListener(recorder);
		EMChatManager.getInstance().logout();
		for (XMPPConnection peer : peers) {
			peer.disconnect();
		}
	}

	private void record(String event) {
		synchronized (events) {
			events.add(event);
			events.notifyAll();
		}
	}

	private void awaitEvent(String event) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		synchronized (events) {
			while (!events.contains(event) && System.currentTimeMillis() < end) {
				events.wait(200);
			}
			assertTrue(event + " in " + events, events.contains(event));
		}
	}

	public static String localpart(String user) {
		return (EMChatConfig.getInstance().APPKEY + "_" + user).toLowerCase();
	}

	public static XMPPConnection connection() throws XMPPException {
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

	private XMPPConnection peer(String user) throws XMPPException {
		XMPPConnection conn = connection();
		conn.login(localpart(user), PWD, "mobile");
		peers.add(conn);
		return conn;
	}

	private static void login(String user) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		final int[] code = { -99 };
		EMChatManager.getInstance().login(user, user, PWD, new EMCallBack() {
			public void onSuccess() {
				code[0] = 0;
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
		assertEquals(0, code[0]);
	}

	/** a room as the app creates it, made by a plain client that then invites the user */
	public static MultiUserChat createRoom(XMPPConnection owner, String ownerName, String groupId, String name,
			String invitee) throws XMPPException {
		MultiUserChat muc = new MultiUserChat(owner, EMContactManager.getEidFromGroupId(groupId));
		muc.join(ownerName);
		Form answer = muc.getConfigurationForm().createAnswerForm();
		answer.setAnswer("muc#roomconfig_persistentroom", true);
		answer.setAnswer("muc#roomconfig_membersonly", true);
		answer.setAnswer("muc#roomconfig_whois", Arrays.asList("anyone"));
		answer.setAnswer("muc#roomconfig_roomname", name);
		muc.sendConfigurationForm(answer);
		muc.invite(EMContactManager.getEidFromUserName(invitee), null);
		return muc;
	}

	public static void rename(MultiUserChat muc, String name) throws XMPPException {
		Form answer = muc.getConfigurationForm().createAnswerForm();
		answer.setAnswer("muc#roomconfig_roomname", name);
		muc.sendConfigurationForm(answer);
	}

	/** the next packet of the collector that the check accepts */
	private interface Check {
		boolean accept(Packet packet);
	}

	private static Packet next(PacketCollector collector, Check check) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Packet packet = collector.nextResult(500);
			if (packet != null && check.accept(packet)) {
				return packet;
			}
		}
		return null;
	}

	private static void send(EMMessage msg) throws InterruptedException {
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
	}

	@Test
	public void ownerCreatesGroupTalksRenamesRemovesAndDissolves() throws Exception {
		String a = newAccount("a");
		final String b = newAccount("b");
		final String c = newAccount("c");
		XMPPConnection pb = peer(b);
		XMPPConnection pc = peer(c);
		PacketCollector inB = pb.createPacketCollector(new PacketTypeFilter(Packet.class));
		PacketCollector inC = pc.createPacketCollector(new PacketTypeFilter(Packet.class));
		login(a);

		EMGroup group = EMGroupManager.getInstance().createPrivateGroup("team", "", new String[] { b, c }, true);
		final String groupId = group.getGroupId();
		final String room = EMContactManager.getEidFromGroupId(groupId);
		assertSame(group, EMGroupManager.getInstance().getGroup(groupId));
		assertEquals(a, group.getOwner());
		assertEquals(Arrays.asList(a, b, c), group.getMembers());

		// B and C are invited and join
		Check invite = new Check() {
			public boolean accept(Packet p) {
				MUCUser x = (MUCUser) p.getExtension("x", MUC_USER);
				return p instanceof Message && x != null && x.getInvite() != null
						&& room.equals(StringUtils.parseBareAddress(p.getFrom()));
			}
		};
		assertNotNull(next(inB, invite));
		assertNotNull(next(inC, invite));
		MultiUserChat mb = new MultiUserChat(pb, room);
		mb.join(b);
		new MultiUserChat(pc, room).join(c);

		// A's message reaches both
		EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
		msg.setChatType(EMMessage.ChatType.GroupChat);
		msg.addBody(new TextMessageBody("hello all"));
		msg.setReceipt(groupId);
		EMChatManager.getInstance().getConversation(groupId).addMessage(msg);
		send(msg);
		Check text = new Check() {
			public boolean accept(Packet p) {
				return p instanceof Message && ((Message) p).getBody() != null
						&& ((Message) p).getType() == Message.Type.groupchat;
			}
		};
		for (PacketCollector in : Arrays.asList(inB, inC)) {
			Message got = (Message) next(in, text);
			assertNotNull(got);
			EMMessage parsed = MessageEncoder.parseXmppMsg(got);
			assertEquals(a, parsed.getFrom());
			assertEquals("hello all", ((TextMessageBody) parsed.getBody()).getMessage());
		}

		// the new name is what B reads from the room
		EMGroupManager.getInstance().changeGroupName(groupId, "team2");
		assertEquals("team2", group.getGroupName());
		assertEquals("team2", ServiceDiscoveryManager.getInstanceFor(pb).discoverInfo(room).getIdentities().next()
				.getName());

		// C is removed: he gets his unavailable presence and is no member any more
		EMGroupManager.getInstance().removeUserFromGroup(groupId, c);
		assertFalse(group.getMembers().contains(c));
		assertNotNull(next(inC, new Check() {
			public boolean accept(Packet p) {
				return p instanceof Presence && ((Presence) p).getType() == Presence.Type.unavailable
						&& (room + "/" + c).equals(p.getFrom());
			}
		}));
		assertEquals(Arrays.asList(a, b), EMGroupManager.getInstance().getGroupFromServer(groupId).getMembers());

		// A dissolves the group: B learns the room is destroyed
		EMGroupManager.getInstance().exitAndDeleteGroup(groupId);
		assertNull(EMGroupManager.getInstance().getGroup(groupId));
		assertNotNull(next(inB, new Check() {
			public boolean accept(Packet p) {
				MUCUser x = (MUCUser) p.getExtension("x", MUC_USER);
				return p instanceof Presence && x != null && x.getDestroy() != null;
			}
		}));
		assertTrue(events.isEmpty());
	}

	@Test
	public void memberIsInvitedReceivesSeesRenameSetsNickAndLeaves() throws Exception {
		String a = newAccount("a");
		final String b = newAccount("b");
		XMPPConnection pa = peer(a);
		login(b);
		final String groupId = String.valueOf(System.currentTimeMillis());
		final String room = EMContactManager.getEidFromGroupId(groupId);
		MultiUserChat ma = createRoom(pa, a, groupId, "club", b);
		PacketCollector inA = pa.createPacketCollector(new PacketTypeFilter(Presence.class));

		// the invitation waits offline until B's presence goes out (10 s after login)
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		awaitEvent("invited " + groupId + " club " + a);
		EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
		assertEquals(a, group.getOwner());
		assertEquals(Arrays.asList(a, b), group.getMembers());
		assertTrue(EMGroupManager.getInstance().getAllGroups().contains(group));

		// A's message lands in B's group conversation, unread
		final CountDownLatch received = new CountDownLatch(1);
		final EMMessage[] in = { null };
		EMChatManager.getInstance().addMsgDataChangedListener(new EMChatManager.MsgDataChangedListener() {
			public void onUpdate(EMMessage message) {
				in[0] = message;
				received.countDown();
			}
		});
		EMMessage out = EMMessage.createSendMessage(EMMessage.Type.TXT);
		out.addBody(new TextMessageBody("welcome"));
		Message m = ma.createMessage();
		m.setBody(MessageEncoder.getJSONMsg(out, false));
		ma.sendMessage(m);
		assertTrue(received.await(10, TimeUnit.SECONDS));
		assertEquals(EMMessage.ChatType.GroupChat, in[0].getChatType());
		assertEquals(a, in[0].getFrom());
		assertEquals(groupId, in[0].getTo());
		assertEquals(1, EMChatManager.getInstance().getConversation(groupId).getUnreadMsgCount());

		// A renames the room: B's group object takes the new name
		rename(ma, "club2");
		for (int i = 0; i < 100 && !"club2".equals(group.getGroupName()); i++) {
			Thread.sleep(100);
		}
		assertEquals("club2", group.getGroupName());

		// B's display nick reaches A in B's room presence
		EMGroupManager.getInstance().changeNickName(groupId, "Bob & Co");
		assertEquals("Bob & Co", EMChatDB.getInstance().queryMemberNameByJid(groupId, b));
		Presence nick = (Presence) next(inA, new Check() {
			public boolean accept(Packet p) {
				return (room + "/" + b).equals(p.getFrom())
						&& p.getExtension(EMGroupManager.NICK_ELEMENT, EMGroupManager.NICK_NAMESPACE) != null;
			}
		});
		assertNotNull(nick);
		assertEquals("Bob & Co", ((DefaultPacketExtension) nick.getExtension(EMGroupManager.NICK_ELEMENT,
				EMGroupManager.NICK_NAMESPACE)).getValue("nick"));

		// B leaves: the group is gone here and B is no member of the room
		EMGroupManager.getInstance().exitFromGroup(groupId);
		assertNull(EMGroupManager.getInstance().getGroup(groupId));
		for (Affiliate member : ma.getMembers()) {
			assertFalse(member.getJid().startsWith(localpart(b)));
		}
		assertFalse(events.contains("removed " + groupId));
	}

	@Test
	public void myGroupsComeBackFromTheServerAtLogin() throws Exception {
		String a = newAccount("a");
		String other = newAccount("x");
		login(a);
		String groupId = EMGroupManager.getInstance().createPrivateGroup("kept", "", new String[0], true).getGroupId();
		// this device forgets the group
		EMChatDB.getInstance().deleteGroup(groupId);
		EMChatManager.getInstance().logout();
		login(other);
		assertNull(EMGroupManager.getInstance().getGroup(groupId));
		EMChatManager.getInstance().logout();

		login(a);
		EMGroup group = null;
		for (int i = 0; i < 100 && group == null; i++) {
			Thread.sleep(100);
			group = EMGroupManager.getInstance().getGroup(groupId);
		}
		assertNotNull(group);
		assertEquals("kept", group.getGroupName());
		assertEquals(a, group.getOwner());
	}

	@Test
	public void removalAndDestroyAreReported() throws Exception {
		String a = newAccount("a");
		String c = newAccount("c");
		XMPPConnection pa = peer(a);
		login(c);
		String kickId = String.valueOf(System.currentTimeMillis());
		String goneId = String.valueOf(System.currentTimeMillis() + 1);
		MultiUserChat kickRoom = createRoom(pa, a, kickId, "k", c);
		MultiUserChat goneRoom = createRoom(pa, a, goneId, "g", c);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		awaitEvent("invited " + kickId + " k " + a);
		awaitEvent("invited " + goneId + " g " + a);
		for (int i = 0; i < 100 && kickRoom.getOccupant(kickRoom.getRoom() + "/" + c) == null; i++) {
			Thread.sleep(100);
		}

		// removed as the app removes: kick, then revoke; the history stays, read-only
		kickRoom.kickParticipant(c, "RemoveFromGroup");
		kickRoom.revokeMembership(EMContactManager.getEidFromUserName(c));
		awaitEvent("removed " + kickId);
		assertTrue(EMGroupManager.getInstance().getGroup(kickId).isKicked());

		goneRoom.destroy("bye", null);
		awaitEvent("destroyed " + goneId);
		assertNull(EMGroupManager.getInstance().getGroup(goneId));
	}
}
