package com.easemob.user;

/**
 * A system account that can hold contacts: its name and its authenticator type.
 */
public class ContactAccountData {

	private String mName;

	private String mType;

	public ContactAccountData(String name, String type) {
		this.mName = name;
		this.mType = type;
	}

	public String getmName() {
		return mName;
	}

	public String getmType() {
		return mType;
	}
}
