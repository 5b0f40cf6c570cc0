package com.ixsarex.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixsarex.chat.core.XmppConnectionManager;
import com.ixsarex.exceptions.EMNetworkUnconnectedException;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.EMLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DefaultPrivateData;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.PrivateData;

/**
 * the groups of the logged-in user, one cached instance per group, updated in place. The MUC work
 * is done by EMXMPPGroupManger (the user joins each room with his username as nick). The ids of my
 * groups are kept in my private XML storage on the server (jabber:iq:private), so any login gets
 * them back; my display nick in a group travels in my room presence.
 */
public class EMGroupManager {

	private static final String TAG = "group";
	// <groups xmlns='urn:ixsarex:groups'><ids>id1,id2</ids></groups> in private storage
	private static final String STORAGE_ELEMENT = "groups";
	private static final String STORAGE_NAMESPACE = "urn:ixsarex:groups";
	// <x xmlns='urn:ixsarex:groupnick'><nick>display nick</nick></x> in room presences
	static final String NICK_ELEMENT = "x";
	static final String NICK_NAMESPACE = "urn:ixsarex:groupnick";
	private static final String MUC_USER_NAMESPACE = "http://jabber.org/protocol/muc#user";
	// the group screens re-read the group name on this broadcast
	private static final String GROUP_NAME_ACTION = "group_chat_name_action";

	private static EMGroupManager instance = null;
	private final Map<String, EMGroup> groups = new Hashtable<String, EMGroup>();
	private String loadedUser = null;
	private final CopyOnWriteArrayList<GroupChangeListener> listeners = new CopyOnWriteArrayList<GroupChangeListener>();
	// groups I leave or destroy myself: my unavailable presence from them is no removal
	private final Set<String> leaving = Collections.synchronizedSet(new HashSet<String>());
	// room events, in order and off smack's listener thread
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private Connection listenedConnection = null;

	private final PacketListener roomListener = new PacketListener() {
		public void processPacket(final Packet packet) {
			worker.execute(new Runnable() {
				public void run() {
					try {
						if (packet instanceof Presence) {
							processPresence((Presence) packet);
						} else if (packet instanceof Message) {
							processRoomMessage((Message) packet);
						}
					} catch (Exception e) {
						EMLog.e(TAG, "room event failed: " + e);
					}
				}
			});
		}
	};

	// adds my display nick of the group to my presences to its room
	private final PacketInterceptor nickInterceptor = new PacketInterceptor() {
		public void interceptPacket(Packet packet) {
			Presence presence = (Presence) packet;
			String to = presence.getTo();
			if (presence.getType() != Presence.Type.available || to == null
					|| !StringUtils.parseBareAddress(to).endsWith(EMChatConfig.MUC_DOMAIN_SUFFIX)) {
				return;
			}
			String nick = EMChatDB.getInstance().queryMemberNameByJid(EMContactManager.getGroupIdFromEid(to),
					EMChatManager.getInstance().getCurrentUser());
			if (!TextUtils.isEmpty(nick) && presence.getExtension(NICK_ELEMENT, NICK_NAMESPACE) == null) {
				DefaultPacketExtension ext = new DefaultPacketExtension(NICK_ELEMENT, NICK_NAMESPACE);
				// smack writes extension values unescaped
				ext.setValue("nick", StringUtils.escapeForXML(nick));
				presence.addExtension(ext);
			}
		}
	};

	private EMGroupManager() {
	}

	public static synchronized EMGroupManager getInstance() {
		if (instance == null) {
			instance = new EMGroupManager();
		}
		return instance;
	}

	/**
	 * called by EMChatManager after every (re)login: listens to the rooms of this connection, then
	 * syncs and joins my groups in the background
	 */
	void onConnected(Connection conn) {
		ensureLoaded();
		synchronized (this) {
			if (conn != listenedConnection) {
				conn.addPacketListener(roomListener, new PacketExtensionFilter("x", MUC_USER_NAMESPACE));
				conn.addPacketInterceptor(nickInterceptor, new PacketTypeFilter(Presence.class));
				listenedConnection = conn;
			}
		}
		worker.execute(new Runnable() {
			public void run() {
				try {
					getGroupsFromServer();
				} catch (EaseMobException e) {
					EMLog.e(TAG, "group sync failed: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * loads the stored groups of the user
	 */
	public synchronized void loadAllGroups() {
		String user = EMChatManager.getInstance().getCurrentUser();
		if (user == null || !user.equals(loadedUser)) {
			groups.clear();
		}
		loadedUser = user;
		for (ContentValues row : EMChatDB.getInstance().loadGroups()) {
			String groupId = row.getAsString(EMChatDB.COLUMN_GROUP_ID);
			EMGroup group = groups.get(groupId);
			if (group == null) {
				group = new EMGroup(groupId);
				groups.put(groupId, group);
			}
			group.setGroupName(row.getAsString(EMChatDB.COLUMN_GROUP_NAME));
			group.setDescription(row.getAsString(EMChatDB.COLUMN_GROUP_DESC));
			group.setOwner(row.getAsString(EMChatDB.COLUMN_GROUP_OWNER));
			String members = row.getAsString(EMChatDB.COLUMN_GROUP_MEMBERS);
			group.setMembers(TextUtils.isEmpty(members) ? new ArrayList<String>() : Arrays.asList(members.split(",")));
			group.setNick(row.getAsString(EMChatDB.COLUMN_GROUP_NICK));
			Integer kicked = row.getAsInteger(EMChatDB.COLUMN_GROUP_KICKED);
			group.setKicked(kicked != null && kicked == 1);
			group.setPhoto(row.getAsByteArray(EMChatDB.COLUMN_GROUP_PHOTO));
		}
	}

	// the cache belongs to the logged-in user
	private void ensureLoaded() {
		String user = EMChatManager.getInstance().getCurrentUser();
		if (user != null && !user.equals(loadedUser)) {
			loadAllGroups();
		}
	}

	/**
	 * my groups, sorted by index letter and name
	 */
	public List<EMGroup> getAllGroups() {
		ensureLoaded();
		List<EMGroup> list = new ArrayList<EMGroup>(groups.values());
		Collections.sort(list, new Comparator<EMGroup>() {
			public int compare(EMGroup a, EMGroup b) {
				int c = String.valueOf(a.getHeader()).compareTo(String.valueOf(b.getHeader()));
				return c != 0 ? c : String.valueOf(a.getGroupName()).compareTo(String.valueOf(b.getGroupName()));
			}
		});
		return list;
	}

	/**
	 * the cached group, or null
	 */
	public EMGroup getGroup(String groupId) {
		ensureLoaded();
		return groupId == null ? null : groups.get(groupId);
	}

	public void addGroupChangeListener(GroupChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeGroupChangeListener(GroupChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * syncs the groups I belong to (my stored list and my local groups) with the server, saves
	 * them and joins their rooms; a group whose room is gone is deleted, one that no longer lets me
	 * in is marked kicked
	 */
	public synchronized List<EMGroup> getGroupsFromServer() throws EaseMobException {
		XMPPConnection conn = connection();
		ensureLoaded();
		Set<String> ids = new LinkedHashSet<String>();
		try {
			PrivateData data = new PrivateDataManager(conn).getPrivateData(STORAGE_ELEMENT, STORAGE_NAMESPACE);
			String stored = data instanceof DefaultPrivateData ? ((DefaultPrivateData) data).getValue("ids") : null;
			if (!TextUtils.isEmpty(stored)) {
				ids.addAll(Arrays.asList(stored.split(",")));
			}
		} catch (XMPPException e) {
			EMLog.e(TAG, "no stored group list: " + e.getMessage());
		}
		for (EMGroup group : new ArrayList<EMGroup>(groups.values())) {
			if (!group.isKicked()) {
				ids.add(group.getGroupId());
			}
		}
		for (String groupId : ids) {
			String room = EMContactManager.getEidFromGroupId(groupId);
			try {
				// joining a room that is gone would create it anew
				ServiceDiscoveryManager.getInstanceFor(conn).discoverInfo(room);
			} catch (XMPPException e) {
				if (e.getXMPPError() != null && "item-not-found".equals(e.getXMPPError().getCondition())) {
					onGroupDestroyed(groupId);
				}
				continue;
			}
			try {
				EMXMPPGroupManger.getInstance().acceptInvitation(groupId);
			} catch (XMPPException e) {
				// a members-only room refuses a former member
				String condition = e.getXMPPError() == null ? null : e.getXMPPError().getCondition();
				if ("registration-required".equals(condition) || "forbidden".equals(condition)) {
					onRemoved(groupId);
				}
				continue;
			}
			EMGroup group = groups.get(groupId);
			if (group == null) {
				group = new EMGroup(groupId);
				groups.put(groupId, group);
			}
			group.setKicked(false);
			try {
				createOrUpdateLocalGroup(fetchGroup(conn, groupId));
			} catch (XMPPException e) {
				saveGroup(group);
			}
		}
		storeGroupList();
		return getAllGroups();
	}

	/**
	 * name, owner and members of the group, from the room's disco#info and affiliation lists
	 */
	public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
		try {
			return fetchGroup(connection(), groupId);
		} catch (XMPPException e) {
			throw new EaseMobException(e.getMessage());
		}
	}

	private EMGroup fetchGroup(XMPPConnection conn, String groupId) throws XMPPException {
		String room = EMContactManager.getEidFromGroupId(groupId);
		EMGroup group = new EMGroup(groupId);
		group.setGroupName(roomName(conn, room));
		List<String> members = new ArrayList<String>();
		for (String affiliation : new String[] { "owner", "admin", "member" }) {
			for (String jid : affiliates(conn, room, affiliation)) {
				if (group.getOwner() == null) {
					group.setOwner(EMContactManager.getUserNameFromEid(jid));
				}
				members.add(EMContactManager.getUserNameFromEid(jid));
			}
		}
		group.setMembers(members);
		return group;
	}

	// the jids with the affiliation, asked in the muc#admin namespace (prosody gives no owner list
	// in muc#owner, where smack's getOwners() asks)
	private static List<String> affiliates(XMPPConnection conn, String room, String affiliation) throws XMPPException {
		MUCAdmin request = new MUCAdmin();
		request.setTo(room);
		request.addItem(new MUCAdmin.Item(affiliation, null));
		List<String> jids = new ArrayList<String>();
		for (Iterator<?> items = ((MUCAdmin) request(conn, request)).getItems(); items.hasNext();) {
			jids.add(((MUCAdmin.Item) items.next()).getJid());
		}
		return jids;
	}

	/**
	 * sends the IQ and waits for its result; an error reply or none throws
	 */
	static IQ request(XMPPConnection conn, IQ request) throws XMPPException {
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		IQ reply;
		try {
			conn.sendPacket(request);
			reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			collector.cancel();
		}
		if (reply == null) {
			throw new XMPPException("No response from server.");
		}
		if (reply.getType() == IQ.Type.ERROR) {
			throw new XMPPException(reply.getError());
		}
		return reply;
	}

	// the room name, from the room's disco#info identity
	private static String roomName(Connection conn, String room) throws XMPPException {
		Iterator<DiscoverInfo.Identity> identities = ServiceDiscoveryManager.getInstanceFor(conn).discoverInfo(room)
				.getIdentities();
		return identities.hasNext() ? identities.next().getName() : null;
	}

	/**
	 * merges the group into the cached instance (added if new) and saves it
	 */
	public void createOrUpdateLocalGroup(EMGroup group) {
		EMGroup local;
		synchronized (this) {
			local = groups.get(group.getGroupId());
			if (local == null) {
				local = group;
				groups.put(group.getGroupId(), group);
			} else if (local != group) {
				if (!TextUtils.isEmpty(group.getGroupName())) {
					local.setGroupName(group.getGroupName());
				}
				if (!TextUtils.isEmpty(group.getOwner())) {
					local.setOwner(group.getOwner());
				}
				if (group.getDescription() != null) {
					local.setDescription(group.getDescription());
				}
				if (!group.getMembers().isEmpty()) {
					local.setMembers(group.getMembers());
				}
			}
		}
		saveGroup(local);
	}

	/**
	 * creates a persistent members-only room with a new numeric id, joins it, invites the members
	 * and saves the group
	 */
	public synchronized EMGroup createPrivateGroup(String groupName, String desc, String[] members,
			boolean allowInvites) throws EaseMobException {
		connection();
		String me = EMChatManager.getInstance().getCurrentUser();
		String groupId = String.valueOf(System.currentTimeMillis());
		List<String> all = new ArrayList<String>();
		all.add(me);
		for (String member : members) {
			if (!all.contains(member)) {
				all.add(member);
			}
		}
		try {
			EMXMPPGroupManger.getInstance().createPrivateGroupTest(groupId, all, null, groupName, desc);
		} catch (Exception e) {
			throw new EaseMobException(e.getMessage());
		}
		EMGroup group = new EMGroup(groupId);
		group.setGroupName(groupName);
		group.setDescription(desc);
		group.setOwner(me);
		group.setMembers(all);
		groups.put(groupId, group);
		saveGroup(group);
		storeGroupList();
		return group;
	}

	/**
	 * invites those of the members who are not in the group yet
	 */
	public void addUsersToGroup(String groupId, String owner, String[] members) throws EaseMobException {
		EMGroup group = getGroup(groupId);
		List<String> added = new ArrayList<String>();
		for (String member : members) {
			if ((group == null || !group.getMembers().contains(member)) && !added.contains(member)) {
				added.add(member);
			}
		}
		try {
			EMXMPPGroupManger.getInstance().addUsersToGroup(groupId, added, null);
		} catch (Exception e) {
			throw new EaseMobException(e.getMessage());
		}
		if (group != null) {
			group.getMembers().addAll(added);
			saveGroup(group);
		}
	}

	/**
	 * revokes the membership of the user and kicks him from the room
	 */
	public void removeUserFromGroup(String groupId, String username) throws EaseMobException {
		try {
			EMXMPPGroupManger.getInstance().removeUserFromGroup(groupId, Collections.singletonList(username));
		} catch (Exception e) {
			throw new EaseMobException(e.getMessage());
		}
		EMGroup group = getGroup(groupId);
		if (group != null) {
			group.getMembers().remove(username);
			saveGroup(group);
		}
	}

	/**
	 * leaves the room, gives up my membership and deletes the group here
	 */
	public void exitFromGroup(String groupId) throws EaseMobException {
		leaving.add(groupId);
		try {
			EMXMPPGroupManger.getInstance().exitFromGroup(groupId);
		} catch (Exception e) {
			throw new EaseMobException(e.getMessage());
		}
		deleteLocalGroup(groupId);
	}

	/**
	 * destroys the room (owner) and deletes the group here
	 */
	public void exitAndDeleteGroup(String groupId) throws EaseMobException {
		leaving.add(groupId);
		try {
			EMXMPPGroupManger.getInstance().exitAndDeleteGroup(groupId);
		} catch (Exception e) {
			throw new EaseMobException(e.getMessage());
		}
		deleteLocalGroup(groupId);
	}

	public void changeGroupName(String groupId, String groupName) throws EaseMobException {
		try {
			EMXMPPGroupManger.getInstance().changeGroupName(groupId, groupName);
		} catch (Exception e) {
			throw new EaseMobException(e.getMessage());
		}
		EMGroup group = getGroup(groupId);
		if (group != null) {
			group.setGroupName(groupName);
			saveGroup(group);
		}
	}

	/**
	 * my display nick in the group: kept in the member-nick table and sent to the other members in
	 * my room presence (the room nick stays my username)
	 */
	public void changeNickName(String groupId, String nick) throws EaseMobException {
		XMPPConnection conn = connection();
		String me = EMChatManager.getInstance().getCurrentUser();
		EMChatDB.getInstance().saveMemberNick(groupId, me, nick);
		try {
			// the join presence carries the nick already
			EMXMPPGroupManger.getInstance().acceptInvitation(groupId);
		} catch (Exception e) {
			throw new EaseMobException(e.getMessage());
		}
		Presence presence = new Presence(Presence.Type.available);
		presence.setTo(EMContactManager.getEidFromGroupId(groupId) + "/" + me);
		conn.sendPacket(presence);
	}

	private static XMPPConnection connection() throws EaseMobException {
		XmppConnectionManager mgr = XmppConnectionManager.getInstance();
		XMPPConnection conn = mgr == null ? null : mgr.getConnection();
		if (conn == null || !conn.isAuthenticated()) {
			throw new EMNetworkUnconnectedException("not connected to chat server");
		}
		return conn;
	}

	private void saveGroup(EMGroup group) {
		ContentValues values = new ContentValues();
		values.put(EMChatDB.COLUMN_GROUP_ID, group.getGroupId());
		values.put(EMChatDB.COLUMN_GROUP_NAME, group.getGroupName());
		values.put(EMChatDB.COLUMN_GROUP_DESC, group.getDescription());
		values.put(EMChatDB.COLUMN_GROUP_OWNER, group.getOwner());
		synchronized (group.getMembers()) {
			values.put(EMChatDB.COLUMN_GROUP_MEMBERS, TextUtils.join(",", group.getMembers()));
		}
		values.put(EMChatDB.COLUMN_GROUP_NICK, group.getNick());
		values.put(EMChatDB.COLUMN_GROUP_KICKED, group.isKicked() ? 1 : 0);
		values.put(EMChatDB.COLUMN_GROUP_PHOTO, group.getPhoto());
		EMChatDB.getInstance().saveGroup(values);
	}

	private void deleteLocalGroup(String groupId) {
		groups.remove(groupId);
		EMChatDB.getInstance().deleteGroup(groupId);
		storeGroupList();
	}

	/**
	 * writes the ids of the groups I am in to my private storage on the server
	 */
	private void storeGroupList() {
		XmppConnectionManager mgr = XmppConnectionManager.getInstance();
		XMPPConnection conn = mgr == null ? null : mgr.getConnection();
		if (conn == null || !conn.isAuthenticated()) {
			return;
		}
		List<String> ids = new ArrayList<String>();
		for (EMGroup group : new ArrayList<EMGroup>(groups.values())) {
			if (!group.isKicked()) {
				ids.add(group.getGroupId());
			}
		}
		DefaultPrivateData data = new DefaultPrivateData(STORAGE_ELEMENT, STORAGE_NAMESPACE);
		data.setValue("ids", TextUtils.join(",", ids));
		try {
			new PrivateDataManager(conn).setPrivateData(data);
		} catch (XMPPException e) {
			EMLog.e(TAG, "cannot store the group list: " + e.getMessage());
		}
	}

	/**
	 * invitations, and the room's notice of a changed configuration (status 104)
	 */
	private void processRoomMessage(Message message) throws XMPPException {
		MUCUser x = (MUCUser) message.getExtension("x", MUC_USER_NAMESPACE);
		String room = StringUtils.parseBareAddress(message.getFrom());
		if (x == null || !EMXMPPGroupManger.getInstance().isValidGroupEid(room)) {
			return;
		}
		String groupId = EMContactManager.getGroupIdFromEid(room);
		if (x.getInvite() != null) {
			onInvited(groupId, EMContactManager.getUserNameFromEid(x.getInvite().getFrom()), x.getInvite().getReason());
		} else if (x.getStatus() != null && "104".equals(x.getStatus().getCode()) && getGroup(groupId) != null) {
			EMGroup group = getGroup(groupId);
			String name = roomName(listenedConnection, room);
			if (!TextUtils.isEmpty(name) && !name.equals(group.getGroupName())) {
				group.setGroupName(name);
				saveGroup(group);
				Context context = EMChat.getInstance().getAppContext();
				context.sendBroadcast(new Intent(GROUP_NAME_ACTION).setPackage(context.getPackageName()));
			}
		}
	}

	/**
	 * an invitation: the group is added and its room joined before the listeners hear of it
	 */
	private void onInvited(String groupId, String inviter, String reason) throws XMPPException {
		EMGroup group;
		synchronized (this) {
			leaving.remove(groupId);
			group = groups.get(groupId);
			if (group == null) {
				group = new EMGroup(groupId);
				groups.put(groupId, group);
			}
			group.setKicked(false);
			saveGroup(group);
			EMXMPPGroupManger.getInstance().acceptInvitation(groupId);
			try {
				createOrUpdateLocalGroup(getGroupFromServer(groupId));
			} catch (EaseMobException e) {
				EMLog.e(TAG, "cannot read group " + groupId + ": " + e.getMessage());
			}
			storeGroupList();
		}
		for (GroupChangeListener l : listeners) {
			l.onInvitationReceived(groupId, group.getGroupName(), inviter, reason);
		}
	}

	/**
	 * presences from my rooms: my own unavailable one means I was removed or the room destroyed;
	 * the others tell members and their display nicks
	 */
	private void processPresence(Presence presence) {
		String room = StringUtils.parseBareAddress(presence.getFrom());
		String user = StringUtils.parseResource(presence.getFrom());
		String groupId = EMContactManager.getGroupIdFromEid(room);
		EMGroup group = getGroup(groupId);
		if (group == null || TextUtils.isEmpty(user) || !room.endsWith(EMChatConfig.MUC_DOMAIN_SUFFIX)) {
			return;
		}
		MUCUser x = (MUCUser) presence.getExtension("x", MUC_USER_NAMESPACE);
		if (user.equals(EMChatManager.getInstance().getCurrentUser())) {
			if (presence.getType() == Presence.Type.unavailable && !leaving.contains(groupId)) {
				if (x != null && x.getDestroy() != null) {
					onGroupDestroyed(groupId);
				} else {
					onRemoved(groupId);
				}
			}
			return;
		}
		if (presence.getType() == Presence.Type.available) {
			if (!group.getMembers().contains(user)) {
				group.getMembers().add(user);
				saveGroup(group);
			}
			PacketExtension ext = presence.getExtension(NICK_ELEMENT, NICK_NAMESPACE);
			String nick = ext instanceof DefaultPacketExtension ? ((DefaultPacketExtension) ext).getValue("nick") : null;
			if (!TextUtils.isEmpty(nick) && !nick.equals(EMChatDB.getInstance().queryMemberNameByJid(groupId, user))) {
				EMChatDB.getInstance().saveMemberNick(groupId, user, nick);
				for (GroupChangeListener l : listeners) {
					l.onNickChanged(groupId, user, nick);
				}
			}
		} else if (x != null && x.getItem() != null && "none".equals(x.getItem().getAffiliation())) {
			// a member who lost his membership
			group.getMembers().remove(user);
			saveGroup(group);
		}
	}

	// I was removed from the group: its history stays, read-only
	private void onRemoved(String groupId) {
		EMGroup group = groups.get(groupId);
		EMXMPPGroupManger.getInstance().removerMucFromMemmory(groupId);
		if (group == null) {
			return;
		}
		group.setKicked(true);
		saveGroup(group);
		storeGroupList();
		for (GroupChangeListener l : listeners) {
			l.onUserRemoved(groupId, group.getGroupName());
		}
	}

	private void onGroupDestroyed(String groupId) {
		EMGroup group = groups.get(groupId);
		EMXMPPGroupManger.getInstance().removerMucFromMemmory(groupId);
		deleteLocalGroup(groupId);
		if (group == null) {
			return;
		}
		for (GroupChangeListener l : listeners) {
			l.onGroupDestroy(groupId, group.getGroupName());
		}
	}
}
