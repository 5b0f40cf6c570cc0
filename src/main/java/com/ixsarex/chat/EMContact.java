package com.ixsarex.chat;

/**
 * a chat party: a user (com.easemob.user.EMUser) or a group (EMGroup).
 */
public class EMContact {

	protected String username;

	protected String nick;

	protected String eid;

	// sidebar index letter
	public String header;

	public EMContact() {
	}

	public EMContact(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getEid() {
		return eid;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

}
