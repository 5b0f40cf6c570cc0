/*
 * Stand-in for the SIP library's SipManager: the SIP server address. It is a setting (default
 * preference "sip_server_ip"), pointing at this machine unless set otherwise. The method takes no
 * Context, so the accounts provider hands over the application context when it is created.
 */
package com.normetix.api;

import android.content.Context;
import android.preference.PreferenceManager;

public class SipManager {
	public static final String PREF_SERVER_IP = "sip_server_ip";
	public static final String DEFAULT_SERVER_IP = "127.0.0.1";

	private static Context appContext;

	public static void init(Context ctx) {
		appContext = ctx.getApplicationContext();
	}

	public static String getServerIP() {
		if (appContext == null) {
			return DEFAULT_SERVER_IP;
		}
		return PreferenceManager.getDefaultSharedPreferences(appContext).getString(PREF_SERVER_IP, DEFAULT_SERVER_IP);
	}
}
