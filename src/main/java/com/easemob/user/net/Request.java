/*
 * Upload body: the logged-in subid and number, both empty by default, plus contacts.
 */
package com.easemob.user.net;

import java.util.List;

/**
 * 发送给服务端通讯录对象
 */
public class Request {

	public String loginSubId ="";
	public String loginTelno ="";
	//发给服务端的通讯录信息
	public List<Contact> contactList;
}
