/*
 * Stand-in for the SIP library's Log wrapper: hands over to android.util.Log.
 */
package com.normetix.utils;

public class Log {
	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}
}
