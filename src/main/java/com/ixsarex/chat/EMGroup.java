package com.ixsarex.chat;

import com.ixsarex.util.PinYin;

import java.util.ArrayList;
import java.util.List;

/**
 * a chat group (MUC room APPKEY_groupId@conference.domain). EMGroupManager keeps one instance per
 * group and updates it in place, so screens holding it see every change.
 */
public class EMGroup extends EMContact {

	private String groupName;
	private String description;
	private String owner;
	// member usernames, the owner included; the same list object for the life of the group
	private final List<String> members = new ArrayList<String>();
	private boolean kicked = false;
	// cached composite avatar (PNG)
	private byte[] photo;

	public EMGroup(String groupId) {
		super(groupId);
	}

	public String getGroupId() {
		return username;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
		header = groupName == null || groupName.length() == 0 ? "#" : PinYin.getFirstChar(groupName);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public List<String> getMembers() {
		return members;
	}

	/**
	 * replaces the members, keeping the list object
	 */
	public void setMembers(List<String> list) {
		synchronized (members) {
			if (list != members) {
				members.clear();
				members.addAll(list);
			}
		}
	}

	public boolean isKicked() {
		return kicked;
	}

	public void setKicked(boolean kicked) {
		this.kicked = kicked;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}
}
