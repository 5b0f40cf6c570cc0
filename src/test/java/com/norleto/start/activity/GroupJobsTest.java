package com.norleto.start.activity;

import static com.norleto.start.AppTestSupport.answer;
import static com.norleto.start.AppTestSupport.forResult;
import static com.norleto.start.AppTestSupport.loginName;
import static com.norleto.start.AppTestSupport.newUser;
import static com.norleto.start.AppTestSupport.open;
import static com.norleto.start.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMContactManager;
import com.ixsarex.chat.EMConversation;
import com.ixsarex.chat.EMGroup;
import com.ixsarex.chat.EMGroupManager;
import com.ixsarex.chat.EMGroupManagerTest;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.MessageEncoder;
import com.ixsarex.chat.TextMessageBody;
import com.norleto.start.AppTestSupport;
import com.norleto.start.PhoneBookProvider;
import com.norleto.start.R;
import com.norleto.start.utils.PreferenceUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * group chat through the group screens against prosody: the owner makes, runs and dissolves a
 * group; a member is invited, reads, and leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
	private static final String MUC_USER = "http://jabber.org/protocol/muc#user";
	private PhoneBookProvider book;
	private XMPPConnection owner;
	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();

	@Before
	public void setUp() {
		book = PhoneBookProvider.install();
	}

	@After
	public void tearDown() {
		AppTestSupport.closeScreens();
		AppTestSupport.logout();
		if (owner != null)
			peers.add(owner);
		for (XMPPConnection peer : peers)
			peer.disconnect();
	}

	/** a plain XMPP client of the user, and what reaches it */
	private PacketCollector peer(String user) throws XMPPException {
		XMPPConnection conn = EMGroupManagerTest.connection();
		conn.login(EMGroupManagerTest.localpart(loginName(user)), AppTestSupport.PASSWORD, "mobile");
		peers.add(conn);
		return conn.createPacketCollector(new PacketTypeFilter(Packet.class));
	}

	/** the next screen the activity starts, waited for */
	private static Intent startedBy(Activity from) {
		assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 30000));
		return shadowOf(from).getNextStartedActivity();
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

	/** a room as the app creates it, made by a plain client that then invites the user */
	private static MultiUserChat createRoom(XMPPConnection owner, String ownerName, String groupId, String name,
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

	private static void rename(MultiUserChat muc, String name) throws XMPPException {
		Form answer = muc.getConfigurationForm().createAnswerForm();
		answer.setAnswer("muc#roomconfig_roomname", name);
		muc.sendConfigurationForm(answer);
	}

	/** a group made by a plain XMPP client for the owner, who invites the member */
	private MultiUserChat roomOf(String owner, String groupId, String name, String member) throws Exception {
		this.owner = EMGroupManagerTest.connection();
		this.owner.login(EMGroupManagerTest.localpart(loginName(owner)), AppTestSupport.PASSWORD, "mobile");
		return createRoom(this.owner, loginName(owner), groupId, name, loginName(member));
	}

	/** the member's app, on its main screen, takes the invitation once its presence is out */
	private static MainActivity invited(String member, String inviter, String groupName) throws Exception {
		MainActivity main = AppTestSupport.openMainScreen(member);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		String hint = main.getString(R.string.group_invited_hit, "+" + loginName(inviter).substring(2), groupName);
		assertTrue(waitFor(() -> hint.equals(ShadowToast.getTextOfLatestToast()), 20000));
		return main;
	}

	@Test
	public void ownerCreatesGroupTalksRenamesRemovesAMemberAndDissolves() throws Exception {
		String a = newUser();
		String b = newUser();
		String c = newUser();
		AppTestSupport.loginWithFriends(book, a, b, c);
		// B and C are online as plain clients
		PacketCollector inB = peer(b);
		PacketCollector inC = peer(c);

		// groups screen -> pick B and C -> name the group
		GroupRoomsActivity rooms = open(new Intent(RuntimeEnvironment.getApplication(), GroupRoomsActivity.class));
		rooms.findViewById(R.id.iv_new_group_room).performClick();
		ShadowActivity.IntentForResult pickStart = forResult(rooms);
		SelectContactsToGroupChatActivity pick = open(pickStart.intent);
		final ListView friends = (ListView) pick.findViewById(R.id.list);
		// a header "F", then the two friends
		assertTrue(waitFor(() -> friends.getCount() == 3, 20000));
		shadowOf(friends).performItemClick(1);
		shadowOf(friends).performItemClick(2);
		// a group needs a name
		pick.findViewById(R.id.save).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bottom_left_btn).performClick();
		assertEquals(pick.getString(R.string.group_name_no_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(pick.isFinishing());
		pick.findViewById(R.id.save).performClick();
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.editText)).setText("team");
		name.findViewById(R.id.bottom_left_btn).performClick();
		answer(rooms, pickStart, pick);
		Intent chatStart = startedBy(rooms);
		String groupId = chatStart.getStringExtra("groupId");
		EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
		assertEquals("team", group.getGroupName());
		assertEquals(Arrays.asList(loginName(a), loginName(b), loginName(c)), group.getMembers());
		// B and C are invited and join
		String room = EMContactManager.getEidFromGroupId(groupId);
		Check invite = p -> p instanceof Message && room.equals(StringUtils.parseBareAddress(p.getFrom()))
				&& p.getExtension("x", MUC_USER) != null && ((MUCUser) p.getExtension("x", MUC_USER)).getInvite() != null;
		assertNotNull(next(inB, invite));
		assertNotNull(next(inC, invite));
		new MultiUserChat(peers.get(0), room).join(loginName(b));
		new MultiUserChat(peers.get(1), room).join(loginName(c));

		// a message to the group reaches B
		ChatActivity chat = open(chatStart);
		ChatJobsTest.type(chat, "hello all");
		EMConversation conversation = EMChatManager.getInstance().getConversation(groupId);
		assertEquals(EMMessage.ChatType.GroupChat, conversation.getLastMessage().getChatType());
		ChatJobsTest.awaitSent(conversation);
		Message got = (Message) next(inB, p -> p instanceof Message && ((Message) p).getType() == Message.Type.groupchat
				&& ((Message) p).getBody() != null);
		EMMessage parsed = MessageEncoder.parseXmppMsg(got);
		assertEquals(loginName(a), parsed.getFrom());
		assertEquals("hello all", ((TextMessageBody) parsed.getBody()).getMessage());

		// details -> rename: B reads the new name from the room
		chat.findViewById(R.id.container_to_group).performClick();
		ShadowActivity.IntentForResult detailsStart = forResult(chat);
		GroupRoomDetailsActivity details = open(detailsStart.intent);
		details.findViewById(R.id.modify_group_room_name).performClick();
		ModifyGRNameActivity rename = open(shadowOf(details).getNextStartedActivity());
		((EditText) rename.findViewById(R.id.edit_text)).setText("");
		rename.findViewById(R.id.right_button).performClick();
		assertEquals(rename.getString(R.string.group_name_no_empty), ShadowToast.getTextOfLatestToast());
		((EditText) rename.findViewById(R.id.edit_text)).setText("team2");
		rename.findViewById(R.id.right_button).performClick();
		assertTrue(waitFor(() -> rename.isFinishing(), 20000));
		assertEquals("team2", group.getGroupName());
		assertEquals("team2(3)", ((TextView) details.findViewById(R.id.group_name)).getText().toString());
		assertEquals("team2", ServiceDiscoveryManager.getInstanceFor(peers.get(0)).discoverInfo(room).getIdentities()
				.next().getName());

		// delete mode -> C -> confirm: C is out of the room
		final GridView grid = (GridView) details.findViewById(R.id.gridview);
		grid.getAdapter().getView(4, null, grid).findViewById(R.id.button_avatar).performClick();
		// the server lists the members in no fixed order
		int cAt = 0;
		while (!loginName(c).equals(grid.getAdapter().getItem(cAt))) {
			cAt++;
		}
		grid.getAdapter().getView(cAt, null, grid).findViewById(R.id.button_avatar).performClick();
		ShadowActivity.IntentForResult confirmStart = forResult(details);
		MAlertDialog confirm = open(confirmStart.intent);
		confirm.findViewById(R.id.btn_alert_ok).performClick();
		answer(details, confirmStart, confirm);
		assertTrue(waitFor(() -> group.getMembers().size() == 2, 20000));
		assertNotNull(next(inC, p -> p instanceof Presence && ((Presence) p).getType() == Presence.Type.unavailable
				&& (room + "/" + loginName(c)).equals(p.getFrom())));
		assertFalse(EMGroupManager.getInstance().getGroupFromServer(groupId).getMembers().contains(loginName(c)));

		// dissolve: details and chat close, the group is gone, B learns the room is destroyed
		details.findViewById(R.id.btn_exitdel_grp).performClick();
		ShadowActivity.IntentForResult exitStart = forResult(details);
		ExitGroupRoomDialog exit = open(exitStart.intent);
		exit.ok(null);
		answer(details, exitStart, exit);
		assertTrue(waitFor(() -> details.isFinishing() && chat.isFinishing(), 20000));
		assertNull(EMGroupManager.getInstance().getGroup(groupId));
		assertNotNull(next(inB, p -> p instanceof Presence && p.getExtension("x", MUC_USER) != null
				&& ((MUCUser) p.getExtension("x", MUC_USER)).getDestroy() != null));
	}

	@Test
	public void memberIsInvitedFindsTheGroupReadsSetsANickAndLeaves() throws Exception {
		String a = newUser();
		String b = newUser();
		String groupId = String.valueOf(System.currentTimeMillis());
		MultiUserChat room = roomOf(a, groupId, "club", b);
		invited(b, a, "club");

		// groups screen -> the group -> its chat
		GroupRoomsActivity rooms = open(new Intent(RuntimeEnvironment.getApplication(), GroupRoomsActivity.class));
		ListView list = (ListView) rooms.findViewById(R.id.list);
		assertEquals(2, list.getCount());
		shadowOf(list).performItemClick(1);
		ChatActivity chat = open(startedBy(rooms));
		assertEquals("club", ((TextView) chat.findViewById(R.id.name)).getText().toString());

		// the owner writes and renames
		EMMessage out = EMMessage.createSendMessage(EMMessage.Type.TXT);
		out.addBody(new TextMessageBody("welcome"));
		Message m = room.createMessage();
		m.setBody(MessageEncoder.getJSONMsg(out, false));
		room.sendMessage(m);
		EMConversation conversation = EMChatManager.getInstance().getConversation(groupId);
		assertTrue(waitFor(() -> conversation.getMsgCount() == 1, 10000));
		assertEquals(loginName(a), conversation.getLastMessage().getFrom());
		assertEquals("welcome", ((TextMessageBody) conversation.getLastMessage().getBody()).getMessage());
		rename(room, "club2");
		EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
		assertTrue(waitFor(() -> "club2".equals(group.getGroupName()), 10000));

		// details -> my nick in the group, which the owner sees in my room presence
		PacketCollector presences = owner.createPacketCollector(new PacketTypeFilter(Presence.class));
		chat.findViewById(R.id.container_to_group).performClick();
		ShadowActivity.IntentForResult detailsStart = forResult(chat);
		GroupRoomDetailsActivity details = open(detailsStart.intent);
		details.findViewById(R.id.modify_nick_ingroup).performClick();
		ModifyGRNameActivity nick = open(shadowOf(details).getNextStartedActivity());
		((EditText) nick.findViewById(R.id.edit_text)).setText("Bob");
		nick.findViewById(R.id.right_button).performClick();
		assertTrue(waitFor(() -> nick.isFinishing(), 20000));
		assertEquals("Bob", EMChatDB.getInstance().queryMemberNameByJid(groupId, loginName(b)));
		Packet seen;
		do {
			seen = presences.nextResult(10000);
		} while (seen != null && seen.toXML().indexOf("Bob") < 0);
		assertNotNull(seen);

		// mute the group's alerts, clear its history
		details.findViewById(R.id.rl_switch_close_gMsg_alert).performClick();
		assertTrue(PreferenceUtils.getInstance(details).getIsCloseGroupMsgAlert(groupId));
		details.findViewById(R.id.clear_all_history).performClick();
		ShadowActivity.IntentForResult clearStart = forResult(details);
		MAlertDialog clear = open(clearStart.intent);
		clear.findViewById(R.id.btn_alert_ok).performClick();
		answer(details, clearStart, clear);
		assertEquals(0, EMChatManager.getInstance().getConversation(groupId).getMsgCount());

		// leave: details and chat close, the group is gone and I am no member of the room
		details.findViewById(R.id.btn_exit_grp).performClick();
		ShadowActivity.IntentForResult exitStart = forResult(details);
		ExitGroupRoomDialog exit = open(exitStart.intent);
		exit.ok(null);
		answer(details, exitStart, exit);
		assertTrue(waitFor(() -> details.isFinishing() && chat.isFinishing(), 20000));
		assertNull(EMGroupManager.getInstance().getGroup(groupId));
		for (Affiliate member : room.getMembers())
			assertFalse(member.getJid().startsWith(EMGroupManagerTest.localpart(loginName(b))));
	}

	@Test
	public void removalTakesTheInputBarAndDissolvingClosesTheChat() throws Exception {
		String a = newUser();
		String c = newUser();
		String kickId = String.valueOf(System.currentTimeMillis());
		MultiUserChat kickRoom = roomOf(a, kickId, "k", c);
		MainActivity main = invited(c, a, "k");
		String goneId = String.valueOf(System.currentTimeMillis() + 1);
		MultiUserChat goneRoom = createRoom(owner, loginName(a), goneId, "g", loginName(c));
		assertTrue(waitFor(() -> EMGroupManager.getInstance().getGroup(goneId) != null, 20000));

		// removed as the app removes: kick, then revoke; the history stays, read-only
		ChatActivity kicked = open(new Intent(main, ChatActivity.class).putExtra("chatType", ChatActivity.CHATTYPE_GROUP)
				.putExtra("groupId", kickId));
		kickRoom.kickParticipant(loginName(c), "RemoveFromGroup");
		kickRoom.revokeMembership(EMContactManager.getEidFromUserName(loginName(c)));
		assertTrue(waitFor(() -> kicked.findViewById(R.id.rl_bottom).getVisibility() == View.GONE, 20000));
		assertEquals(main.getString(R.string.group_has_removed_hit, ""), ShadowToast.getTextOfLatestToast());
		assertTrue(EMGroupManager.getInstance().getGroup(kickId).isKicked());

		ChatActivity gone = open(new Intent(main, ChatActivity.class).putExtra("chatType", ChatActivity.CHATTYPE_GROUP)
				.putExtra("groupId", goneId));
		goneRoom.destroy("bye", null);
		assertTrue(waitFor(() -> gone.isFinishing(), 20000));
		assertEquals(main.getString(R.string.group_has_destroyed_hit), ShadowToast.getTextOfLatestToast());
		assertNull(EMGroupManager.getInstance().getGroup(goneId));
	}

	@Test
	public void newGroupRoomScreenAsksANameThenMembersAndCreatesTheGroup() throws Exception {
		String a = newUser();
		String b = newUser();
		String c = newUser();
		AppTestSupport.loginWithFriends(book, a, b, c);
		// started by its Intent, as no screen of the app opens it
		NewGroupRoomActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), NewGroupRoomActivity.class));
		screen.save(null);
		assertEquals(MAlertDialog.class.getName(), startedBy(screen).getComponent().getClassName());
		((EditText) screen.findViewById(R.id.edit_group_name)).setText("crew");
		((EditText) screen.findViewById(R.id.edit_group_introduction)).setText("our crew");
		screen.save(null);
		ShadowActivity.IntentForResult pickStart = forResult(screen);
		GroupRoomPickContactsActivity pick = open(pickStart.intent);
		pick.save(null);
		assertEquals(pick.getString(R.string.group_select_members_hit), ShadowToast.getTextOfLatestToast());
		ListView friends = (ListView) pick.findViewById(R.id.list);
		assertEquals(2, friends.getCount());
		for (int row = 0; row < 2; row++)
			friends.performItemClick(friends.getAdapter().getView(row, null, friends), row, row);
		pick.save(null);
		answer(screen, pickStart, pick);
		assertTrue(waitFor(() -> screen.isFinishing(), 20000));
		String groupId = EMChatDB.getInstance().findGroupRoomByGroupName("crew");
		EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
		assertEquals("our crew", group.getDescription());
		assertEquals(Arrays.asList(loginName(a), loginName(b), loginName(c)), group.getMembers());
	}
}
