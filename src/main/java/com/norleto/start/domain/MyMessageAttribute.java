/*
 * String constants naming message attributes, and each spelling is itself the key, so it must stay
 * exactly as written.
 */
package com.norleto.start.domain;

public class MyMessageAttribute {
	
	/**名片*/
	public final static String ATTR_USER_CARD = "usercard";
	
	/**阅后即焚*/
	public final static String ATTR_DESTORY_IN_TIME = "destoryInTime";
	public final static String ATTR_IS_READED_DESTORY_MSG = "isReadedDestoryMsg";
	
}
