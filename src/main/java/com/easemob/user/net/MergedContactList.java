/*
 * Splits the contacts sent to the client into update, delete and insert lists. toString prints all
 * three, and a null list prints as null.
 */
package com.easemob.user.net;

import java.util.List;

public class MergedContactList {

	/**
	 * 发送给客户端更新的联系人列表
	 */
	public List<Contact> update;
	/**
	 * 发送给客户端- 删除的联系人 
	 */
	public List<Contact> delete;
	/**
	 * 发送给客户端-  新增的联系人列表
	 */
	public List<Contact> insert;

	@Override
	public String toString() {
		return "MergedContactList [update=" + update + ", delete=" + delete
				+ ", insert=" + insert + "]";
	}

}
