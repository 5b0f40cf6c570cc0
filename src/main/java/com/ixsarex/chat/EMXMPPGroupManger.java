/*
 * Manages the XMPP multi-user chat rooms behind groups: it creates and configures rooms, invites
 * and removes members, leaves, destroys, renames and joins them. Group ids are turned into room
 * addresses through EMContactManager, and each room object is cached by address in a map that all
 * methods share, so later calls reuse one MultiUserChat per room. Most operations go through
 * getMUC, which joins the room with the current user name as nickname before acting, while
 * getMUCWithoutJoin only caches. init must run before anything else, because it sets the
 * connection manager and current user name and clears the cache.
 */
package com.ixsarex.chat;

import android.content.Context;
import android.text.TextUtils;

import com.ixsarex.chat.core.XmppConnectionManager;
import com.ixsarex.util.EMLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class EMXMPPGroupManger {

	
	private XmppConnectionManager xmppConnectionManager;
	/**
	 * Room objects keyed by room address, filled on creation and by getMUC and getMUCWithoutJoin.
	 * Every read or write of the map happens inside a synchronized method of this singleton.
	 */
	private Map<String, MultiUserChat> multiUserChats = new HashMap<String, MultiUserChat>();

	/**
	 * Nickname for every join, and the name skipped when inviting or removing members; it stays
	 * null until init reads it from EMChatManager.
	 */
	private String currentusername;
	private Context context;
	private static String TAG = EMXMPPGroupManger.class.getSimpleName();
	
	public static boolean autoAcceptInvitation = true;
	
	/********************* Begin Singleton **************************/
	private EMXMPPGroupManger() {
		
	}
	
	/**
	 * The JVM initializes this nested class on the first call to getInstance, which is when the
	 * single instance is built.
	 */
	private static class EMXMPPGroupMangerHolder {
		private static final EMXMPPGroupManger INSTANCE = new EMXMPPGroupManger();
	}
	
	public static synchronized EMXMPPGroupManger getInstance() {
		return EMXMPPGroupMangerHolder.INSTANCE;
	}
	/********************* End Singleton **************************/
	
	public synchronized void init(Context context, XmppConnectionManager connectionManager) {
		EMLog.d(TAG, "init group manager");
		xmppConnectionManager = connectionManager;
		this.context = context;
		// Clearing the cache drops rooms tied to any earlier connection or user; getMUC rebuilds
		// them on demand.
		currentusername =  EMChatManager.getInstance().getCurrentUser();
		multiUserChats.clear();
	}

	/**
	 * Only sends invitations and does no room creation or configuration; the third argument
	 * becomes the invitation reason, not a room name.
	 */
	public void createPrivateGroup(String eid, List<String> participants, String groupName) throws XMPPException {
		addUsersToGroup(eid, participants, groupName);
	}
	
	public void createPrivateGroupTest(String eid, List<String> participants,
			String reason, String roomName, String groupDes) throws XMPPException{
		// The same room address serves as both room jid and owner, but the owner argument is only
		// logged.
		String eidname = EMContactManager.getEidFromGroupId(eid);
		boolean iSAllowinvites = true;
		int maxUsers = 200;
		createPrivateXmppMUC(eidname, roomName, groupDes, eidname,
				iSAllowinvites, maxUsers);
		// The room is already cached under the same key and joined by createPrivateXmppMUC, so
		// this finds it joined and does not join again.
		acceptInvitation(eid);
		addUsersToGroup(eid, participants, reason);	
		
	}
	
	private void createPrivateXmppMUC(String jid, String roomName, String groupDes, String owner,
			boolean iSAllowinvites, int maxUsers) throws XMPPException {
		XMPPConnection conn = xmppConnectionManager.getConnection();
		// The room is created here, then every visible field gets its default, and then selected
		// fields are overridden before the form is submitted.
		MultiUserChat muc = new MultiUserChat(conn, jid);
		EMLog.d(TAG, "create muc room jid:" + jid + " roomName:" + roomName
				+ " owner:" + owner + " allowInvites:" + iSAllowinvites
				+ "   maxUsers:" + maxUsers);
		List<String> maxUserList = new ArrayList<String>();
		// The max-user answer goes as a one-element list of strings, e.g. 200 becomes ["200"].
		String users = maxUsers + "";
		maxUserList.add(users);
		try {
			// The creator joins with his username as nickname, which creates the room (create() would
			// take prosody's status 110, sent after 201, for a refusal). XEP-0045 keeps a new room
			// locked until its configuration form is submitted.
			muc.join(currentusername);
			// Create form by room
			Form form = muc.getConfigurationForm();
			// Create a new form to submit
			Form submitForm = form.createAnswerForm();
			// Initialized form
			for (Iterator<FormField> fields = form.getFields(); fields.hasNext();) {
				FormField field = (FormField) fields.next();
				// Defaults are copied for every non-hidden field that has a variable, so fields
				// not overridden below keep the server's values; hidden fields are left out of the
				// answer.
				if (!"hidden".equals(field.getType()) && field.getVariable() != null) {
					submitForm.setDefaultAnswer(field.getVariable());
				}
			}
			// Persistent and members-only, so the room outlives its last occupant and admits only
			// members; moderated is set too.
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			submitForm.setAnswer("muc#roomconfig_membersonly", true);
			submitForm.setAnswer("muc#roomconfig_moderatedroom", true);
			// Zero or a negative value leaves the server's own member limit. Fields the server's form
			// lacks (prosody has no maxusers, members_by_default, allowinvites) are left out.
			if (maxUsers > 0 && form.getField("muc#roomconfig_maxusers") != null) {
				submitForm.setAnswer("muc#roomconfig_maxusers", maxUserList);
			}
			submitForm.setAnswer("muc#roomconfig_publicroom", false);
			if (form.getField("members_by_default") != null) {
				submitForm.setAnswer("members_by_default", true);
			}
			// Uses the standard allow-invites field when the form has it, otherwise the namespaced
			// member-invites field.
			submitForm.setAnswer(form.getField("muc#roomconfig_allowinvites") != null ? "muc#roomconfig_allowinvites"
					: "{http://prosody.im/protocol/muc}roomconfig_allowmemberinvites", iSAllowinvites);
			// members may read the member list only when everyone sees the real jids
			submitForm.setAnswer("muc#roomconfig_whois", Arrays.asList("anyone"));
			submitForm.setAnswer("muc#roomconfig_roomname", roomName);
			submitForm.setAnswer("muc#roomconfig_roomdesc", groupDes);
			muc.sendConfigurationForm(submitForm);
			// The room is cached only after the form is accepted; on failure the exception is
			// rethrown and nothing is cached, although the join may already have happened.
			addMucToMemory(jid, muc);
			EMLog.d(TAG, "muc created:" + muc.getRoom());
		} catch (XMPPException e) {
			e.printStackTrace();
			throw e;
		}	
	}

	private void addUserToMUC(String jid, String reason, String participant, boolean invite)
			throws XMPPException {
		EMLog.d(TAG, "muc add user:" + participant + " to chat room:" + jid + " reason:  " + reason);
		// getMUC joins the room as a side effect, so even with invite false the current user ends
		// up joined.
		MultiUserChat muc = getMUC(jid);
		if (invite == true) {
				muc.invite(participant, reason);
		}
	}

	/**
	 * Creates and caches the room object if needed, and joins it with the user name as nickname if
	 * not joined yet.
	 */
	synchronized MultiUserChat getMUC(String jid) throws XMPPException {
	     // A name without "@" gets EMChatConfig.MUC_DOMAIN_SUFFIX appended, and that suffixed
	     // string is also the cache key.
	     if(!jid.contains("@")){
	    	 jid+=EMChatConfig.MUC_DOMAIN_SUFFIX;
	     }
		MultiUserChat muc = multiUserChats.get(jid);
		if (muc == null) {
			muc = new MultiUserChat(XmppConnectionManager.getInstance().getConnection(), jid);
			addMucToMemory(jid, muc);
		}
			// A join runs on any call where the cached object reports it is not joined, for
			// example after leave.
			if (!muc.isJoined()) {
				muc.join(currentusername);
				EMLog.d(TAG, "joined muc:" + muc.getRoom() + " with eid:" + jid);
			}
		return muc;
	}
	
	private synchronized void addMucToMemory(String jid, MultiUserChat multiUserChat) {
		// Replaces any earlier object stored under the same jid.
		multiUserChats.put(jid, multiUserChat);
	}
	/**
	 * delete group in memory 
	 * @param groupID 
	 */
	public synchronized void removerMucFromMemmory(String groupID){
		// The key is re-derived from the group id, and only an entry under exactly that string is
		// removed.
		String eid = EMContactManager.getEidFromGroupId(groupID);
		MultiUserChat multiUserChat = multiUserChats.get(eid);
		if (multiUserChat != null) {
			multiUserChats.remove(eid);
		}
	}
	
	public void addUsersToGroup(String groupId, List<String> participants,  String reason) throws XMPPException {
		String group_id = EMContactManager.getEidFromGroupId(groupId);
		// Each participant other than the current user is mapped from user name to address and
		// invited on its own; an exception stops the loop, and earlier invitations stay sent.
		for(int i=0 ; i < participants.size(); i++) {
			if(! participants.get(i).equals(currentusername) ) {
				String participant = EMContactManager.getEidFromUserName(participants.get(i));
				addUserToMUC(group_id, reason, participant, true);
			}
		}
	}
	
	public void removeUserFromGroup(String groupId, List<String> participants) 
			throws XMPPException {
		String group_id = EMContactManager.getEidFromGroupId(groupId);
		// Same skipping and per-user handling as inviting; a failure part way leaves earlier
		// removals done.
		for(int i=0; i< participants.size(); i++) {
			if( !participants.get(i).equals(currentusername) ) {
				String participant = EMContactManager.getEidFromUserName(participants.get(i)); 
				removeUserFromMUC(group_id,participant);
			}
		}
	}

	private void removeUserFromMUC(String jid, String participantJid) throws XMPPException {
		EMLog.d(TAG, "muc remove user:" + participantJid + " from chat room:" + jid);
		MultiUserChat muc = getMUC(jid);
		// The kick runs only if the user is present, and it uses the user name as nickname. It comes
		// before the revoke, which removes the occupant too (so a later kick would find no one);
		// revoking the membership keeps the members-only room from letting the user rejoin.
		String userName = EMContactManager.getUserNameFromEid(participantJid);
		EMLog.d(TAG, "try to kick user if already joined");
		// Occupant addresses take the form room/nickname, e.g. room@service/user1, so this lookup
		// only works when users joined with their user name.
		if (muc.getOccupant(muc.getRoom() + "/" + userName) != null) {
			muc.kickParticipant(userName, "RemoveFromGroup");
		}
		// Revoking by real address clears the affiliation even when the user was not present to
		// kick.
		muc.revokeMembership(participantJid);
	}
	
	public void exitFromGroup(String groupId) throws XMPPException {
		String group_id = EMContactManager.getEidFromGroupId(groupId);
		// The current user leaves by their own address; the room is also dropped from the cache.
		String participantJid = EMContactManager.getEidFromUserName(currentusername);
		leaveMUCRemoveMember(group_id, participantJid );
	}

	private void leaveMUCRemoveMember(String jid, String participant) throws XMPPException {
		MultiUserChat multiUserChat = getMUC(jid);
		// The room is left before this user's own membership is given up. A member may not revoke
		// his own affiliation; he cancels his room registration (XEP-0045 7.10) instead.
		multiUserChat.leave();
		Registration cancel = new Registration();
		cancel.setType(IQ.Type.SET);
		cancel.setTo(jid);
		cancel.setAttributes(Collections.singletonMap("remove", ""));
		// The cancel request is sent only after the leave succeeds, and the cache entry is dropped
		// last, only if the request does not throw.
		EMGroupManager.request(xmppConnectionManager.getConnection(), cancel);
		// Converting back to a group id lets removerMucFromMemmory derive the same key again.
		removerMucFromMemmory(EMContactManager.getGroupIdFromEid(jid));
	}

	public void exitAndDeleteGroup(String groupId) throws XMPPException {
		String group_id = EMContactManager.getEidFromGroupId(groupId);
		deleteMUC(group_id);
	}

	private void deleteMUC(String jid) throws XMPPException {
		// Destroys with reason "delete-group" and no alternate room; the cache entry is removed
		// only if destroy does not throw.
		getMUC(jid).destroy("delete-group", null);
		removerMucFromMemmory(EMContactManager.getGroupIdFromEid(jid));
	}
	
	public void changeNickName(String groupid, String nickname) throws XMPPException {
		String roomjid = EMContactManager.getEidFromGroupId(groupid);
		EMLog.d(TAG, "change nickname" + roomjid + "nickname: " +nickname);
		MultiUserChat multiUserChat = getMUC(roomjid);
		// Takes effect on the joined room object, which getMUC has ensured.
		multiUserChat.changeNickname(nickname);
	}
	
	public void changeGroupName(String groupId, String groupname) throws XMPPException {
		String roomjid = EMContactManager.getEidFromGroupId(groupId);
		MultiUserChat muc = getMUC(roomjid);
		// Fetches the current form, copies the defaults and overrides only the room name, so every
		// other setting keeps its server value.
		Form form = muc.getConfigurationForm();
		Form submitForm = form.createAnswerForm();
		Iterator<FormField> fields = form.getFields(); 
		while (fields.hasNext()) {
			FormField field = fields.next();
			if (!"hidden".equals(field.getType()) && field.getVariable() != null) {
				submitForm.setDefaultAnswer(field.getVariable());
			}
		}
		submitForm.setAnswer("muc#roomconfig_roomname", groupname);
		muc.sendConfigurationForm(submitForm);
		if (muc != null && !muc.isJoined()) {
			muc.join(currentusername);
		}
	}
	
	public void ChangeGroupSettingInfo(String groupId, Map<String, String> map) throws XMPPException{
		String roomjid = EMContactManager.getEidFromGroupId(groupId);
		MultiUserChat muc = getMUC(roomjid);
		Form form = muc.getConfigurationForm();
		Form submitForm = form.createAnswerForm();
		Iterator<FormField> fields = form.getFields(); 
		while (fields.hasNext()) {
			FormField field = fields.next();
			if (!"hidden".equals(field.getType()) && field.getVariable() != null) {
				submitForm.setDefaultAnswer(field.getVariable());
			}
		}
		// Only the "roomname" entry of the map is used; any other keys are ignored.
		submitForm.setAnswer("muc#roomconfig_roomname", map.get("roomname"));
		muc.sendConfigurationForm(submitForm);
		if (muc != null && !muc.isJoined()) {
			muc.join(currentusername);
		}		
	}
	
	public void initMultiUserChatList(String groupId) throws XMPPException {
		String jid = EMContactManager.getEidFromGroupId(groupId);
		// Caches a room object without joining or any network traffic.
		getMUCWithoutJoin(jid);
	}
	
	synchronized MultiUserChat getMUCWithoutJoin(String jid) throws XMPPException {
		// Unlike getMUC, this adds no domain suffix and does no join, so the key is the jid
		// exactly as given.
		MultiUserChat muc = multiUserChats.get(jid);
		if (muc == null) {
			muc = new MultiUserChat(xmppConnectionManager.getConnection(), jid);
			addMucToMemory(jid, muc);
		}
		return muc;
	}

	public void acceptInvitation(String groupId) throws XMPPException {
		String jid = EMContactManager.getEidFromGroupId(groupId);
		MultiUserChat muc = getMUCWithoutJoin(jid);
		// Accepting an invitation amounts to joining with the user name as nickname; nothing is
		// sent back to the inviter.
		if (!muc.isJoined()) {
			muc.join(currentusername);
		}		
	}
	/**
	 * valid group eid
	 * @param groupEid eid
	 * @return true if the eid is a valid group eid
	 */
	public boolean isValidGroupEid(String groupEid){
		boolean result = false;
		if (TextUtils.isEmpty(groupEid)) {
			return result;
		}
		// Valid only if non-empty, prefixed by the app key and "_", suffixed by the MUC domain,
		// and the group id that getGroupIdFromEid extracts is non-empty and all digits.
		if (groupEid.startsWith(EMChatConfig.getInstance().APPKEY+"_")
				&&
				groupEid.endsWith(EMChatConfig.MUC_DOMAIN_SUFFIX)) {
			String groupId = EMContactManager.getGroupIdFromEid(groupEid);
			if (!TextUtils.isEmpty(groupId) && TextUtils.isDigitsOnly(groupId)) {
				result = true;
			}
		}
		return result;
	}
	
	
}
