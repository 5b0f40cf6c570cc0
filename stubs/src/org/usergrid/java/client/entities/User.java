/*
 * Stand-in for the usergrid client's User entity with the fields this app's login adds (HLR
 * auth result, VoIP account, sub phones). Each setter stores a property under the name that
 * Client.createUserFromEntity and the readers of EMUser properties use.
 */
package org.usergrid.java.client.entities;

import java.util.UUID;

public class User extends Entity {

	public User() {
		setProperty("type", "user");
	}

	public void setUid(String uid) {
		setProperty("uid", uid);
	}

	public void setHlr(String hlr) {
		setProperty("hlr", hlr);
	}

	public void setCountryCode(String countryCode) {
		setProperty("countryCode", countryCode);
	}

	public String getHrlMainTel() {
		return getStringProperty("hrlMainTel");
	}

	public void setHrlMainTel(String tel) {
		setProperty("hrlMainTel", tel);
	}

	public void setHrlUserName(String name) {
		setProperty("hrlUserName", name);
	}

	public void setActivated(boolean activated) {
		setProperty("activated", activated);
	}

	public void setDisabled(boolean disabled) {
		setProperty("disabled", disabled);
	}

	public void setEmail(String email) {
		setProperty("email", email);
	}

	public void setFirstname(String firstname) {
		setProperty("firstname", firstname);
	}

	public void setLastname(String lastname) {
		setProperty("lastname", lastname);
	}

	public void setUuid(UUID uuid) {
		setProperty("uuid", uuid == null ? null : uuid.toString());
	}

	public void setPicture(String picture) {
		setProperty("picture", picture);
	}

	public void setUsername(String username) {
		setProperty("username", username);
	}

	public void setMobile(String mobile) {
		setProperty("mobile", mobile);
	}

	/** A JSON array text of the sub phone numbers. */
	public void setSubPhoneList(String subPhoneList) {
		setProperty("subPhoneList", subPhoneList);
	}

	public void setVoip(String voipAccount) {
		setProperty("voipAccount", voipAccount);
	}

	public void setVoippwd(String voipPwd) {
		setProperty("voippwd", voipPwd);
	}

	public void setsubAccountSid(String subAccountSid) {
		setProperty("subAccountSid", subAccountSid);
	}

	public void setSubToken(String subToken) {
		setProperty("subToken", subToken);
	}

	public String getNick() {
		return getStringProperty("nick");
	}

	public void setNick(String nick) {
		setProperty("nick", nick);
	}

	public void setSignature(String signature) {
		setProperty("signature", signature);
	}
}
