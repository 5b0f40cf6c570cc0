package com.easemob.user.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the recent calls or of the dial search. The getters and setters work on the public
 * fields.
 */
public class DialModel implements Cloneable {

	public String name;
	public String telnum;
	/** avatar uri */
	public String url;
	/** group id of a group row */
	public String groupkey;
	public String headChar;
	public String pyname;
	public String firstname;
	public String lastname;
	/** 1 = produced by the search, 8 = a number that is no contact */
	public int source;
	/** 3 = system contact row, 5 = group row */
	public int msgfromtype;
	public List<String> phones = new ArrayList<String>();

	private String phoneNumber;
	/** 0 = call log, 1 = system contact, 2 = search result clone */
	private int contactType;
	/** raw contact id */
	private int sysContactId;

	public DialModel() {
	}

	public DialModel(String name, String telnum) {
		this.name = name;
		this.telnum = telnum;
	}

	/**
	 * A copy whose phones list is its own.
	 */
	@Override
	public Object clone() {
		try {
			DialModel model = (DialModel) super.clone();
			model.phones = new ArrayList<String>(phones);
			return model;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTelnum(String telnum) {
		this.telnum = telnum;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setHeadChar(String headChar) {
		this.headChar = headChar;
	}

	public void setPyname(String pyname) {
		this.pyname = pyname;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public int getContactType() {
		return contactType;
	}

	public void setContactType(int contactType) {
		this.contactType = contactType;
	}

	public int getSysContactId() {
		return sysContactId;
	}

	public void setSysContactId(int sysContactId) {
		this.sysContactId = sysContactId;
	}
}
