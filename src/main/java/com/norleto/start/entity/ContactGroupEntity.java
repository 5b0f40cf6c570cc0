/*
 * A contact group and its member rows; contactList starts as an empty list, so members can be
 * added without a null check.
 */
package com.norleto.start.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactGroupEntity implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String groupId;
	
	public String groupName;
	
	public String createTime;
	
	public ArrayList<ContactByGroupEntity> contactList = new ArrayList<ContactByGroupEntity>();
	
}
