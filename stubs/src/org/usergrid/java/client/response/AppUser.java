/*
 * Stand-in for the usergrid client's AppUser: the "voipAccount" object of this app's login answer
 * (the user's profile and VoIP account).
 */
package org.usergrid.java.client.response;

public class AppUser {
	private String uuid;
	private String username;
	private String mobile;
	private String email;
	private String fileName;
	private String picture;
	private String nick;
	private String signature;
	private String voipAccount;
	private String voipPwd;
	private String subAccountSid;
	private String subToken;

	public String getUuid() {
		return uuid;
	}

	public String getUsername() {
		return username;
	}

	public String getMobile() {
		return mobile;
	}

	public String getEmail() {
		return email;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPicture() {
		return picture;
	}

	public String getNick() {
		return nick;
	}

	public String getSignature() {
		return signature;
	}

	public String getVoipAccount() {
		return voipAccount;
	}

	public String getVoipPwd() {
		return voipPwd;
	}

	public String getSubAccountSid() {
		return subAccountSid;
	}

	public String getSubToken() {
		return subToken;
	}
}
