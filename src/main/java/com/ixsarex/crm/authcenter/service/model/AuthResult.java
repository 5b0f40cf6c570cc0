package com.ixsarex.crm.authcenter.service.model;

import java.util.List;

/**
 * the "authResult" of the REST login answer.
 */
public class AuthResult {

	// 0 = ok
	private int retCode;

	private String uid;

	// the main number, also the chat login name
	private String telNo;

	private List<String> telNoList;

	private String countryCode;

	private String username;

	public int getRetCode() {
		return retCode;
	}

	public void setRetCode(int retCode) {
		this.retCode = retCode;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTelNo() {
		return telNo;
	}

	public void setTelNo(String telNo) {
		this.telNo = telNo;
	}

	public List<String> getTelNoList() {
		return telNoList;
	}

	public void setTelNoList(List<String> telNoList) {
		this.telNoList = telNoList;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
