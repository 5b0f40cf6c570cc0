/*
 * Wraps a merge exchange: login subid, telno and last merge sequence around a MergedContactList.
 * toString prints all four fields.
 */
package com.easemob.user.net;

/**
 * 服务度和客户端交换通讯录的 父集合类
 */
public class MergedContactPojo {

	public String loginSubId;
	public String loginTelno;
	public String lastMergeSeq;
	public MergedContactList contactList;

	@Override
	public String toString() {
		return "MergedContactPojo [loginSubId=" + loginSubId + ", loginTelno="
				+ loginTelno + ", lastMergeSeq=" + lastMergeSeq
				+ ", contactList=" + contactList + "]";
	}
}
