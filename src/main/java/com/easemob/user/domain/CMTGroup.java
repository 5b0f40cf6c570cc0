package com.easemob.user.domain;

import com.easemob.user.CMTContact;
import com.ixsarex.util.PinYin;

/**
 * A group conversation in the chat history and recent lists. keyword holds the conversation id.
 */
public class CMTGroup extends CMTContact {

	private String displayName = "";

	private String groupId;

	private byte[] photo;

	private int memberSize;

	public CMTGroup() {
	}

	/**
	 * Type code 7: the recent calls list turns it into a group row.
	 */
	@Override
	public int getUserType() {
		return 7;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName == null ? "" : displayName;
	}

	/**
	 * the index letter of the group name, "#" when it starts with no letter.
	 */
	@Override
	public String getHeadChar() {
		return PinYin.getFirstChar(displayName);
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public int getMemberSize() {
		return memberSize;
	}

	public void setMemberSize(int memberSize) {
		this.memberSize = memberSize;
	}
}
