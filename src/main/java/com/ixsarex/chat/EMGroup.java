package com.ixsarex.chat;

/**
 * a chat group (MUC room APPKEY_groupId@conference.domain)
 */
public class EMGroup extends EMContact {

	private String groupName;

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
	}
}
