package com.ixsarex.chat;

import com.ixsarex.chat.core.XmppConnectionManager;
import com.ixsarex.exceptions.EaseMobException;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * maps usernames and group ids to XMPP ids (APPKEY_user@domain, APPKEY_group@conference.domain)
 */
public class EMContactManager {

	private static EMContactManager instance = null;

	private EMContactManager() {
	}

	public static synchronized EMContactManager getInstance() {
		if (instance == null) {
			instance = new EMContactManager();
		}
		return instance;
	}

	/**
	 * removes the contact from the server-side roster
	 */
	public void deleteContact(String username) throws EaseMobException {
		XmppConnectionManager mgr = XmppConnectionManager.getInstance();
		XMPPConnection conn = mgr == null ? null : mgr.getConnection();
		if (conn == null || !conn.isAuthenticated()) {
			throw new EaseMobException("not connected to chat server");
		}
		RosterPacket packet = new RosterPacket();
		packet.setType(IQ.Type.SET);
		RosterPacket.Item item = new RosterPacket.Item(getEidFromUserName(username), null);
		item.setItemType(RosterPacket.ItemType.remove);
		packet.addRosterItem(item);
		conn.sendPacket(packet);
	}

	private static String prefix() {
		return EMChatConfig.getInstance().APPKEY + "_";
	}

	public static String getEidFromUserName(String username) {
		return (prefix() + username).toLowerCase() + "@" + EMChatConfig.getInstance().getDomain();
	}

	public static String getUserNameFromEid(String eid) {
		String node = StringUtils.parseName(eid);
		if (node.toLowerCase().startsWith(prefix().toLowerCase())) {
			return node.substring(prefix().length());
		}
		return node;
	}

	public static String getEidFromGroupId(String groupId) {
		return prefix() + groupId + EMChatConfig.MUC_DOMAIN_SUFFIX;
	}

	public static String getGroupIdFromEid(String eid) {
		// the node of the room jid, without the APPKEY_ prefix
		return getUserNameFromEid(StringUtils.parseBareAddress(eid));
	}
}
