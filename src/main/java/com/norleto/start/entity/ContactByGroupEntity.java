/*
 * One CONTACT_BY_GROUP row, holding GROUP_ID, USER_NAME and CREATE_TIME as camel-case fields.
 */
package com.norleto.start.entity;

import java.io.Serializable;

public class ContactByGroupEntity implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String ID;
	
	public String groupId;
	
	public String userName;
	
	public String createTime;
	
}
