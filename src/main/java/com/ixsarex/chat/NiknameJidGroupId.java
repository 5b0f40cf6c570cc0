package com.ixsarex.chat;

/**
 * a row of GrpupDBOpenHelper: the nick of a member (jid) in a group.
 */
public class NiknameJidGroupId {

	private String jid;

	private String nikname;

	private String groupId;

	public NiknameJidGroupId() {
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getNikname() {
		return nikname;
	}

	public void setNikname(String nikname) {
		this.nikname = nikname;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

}
