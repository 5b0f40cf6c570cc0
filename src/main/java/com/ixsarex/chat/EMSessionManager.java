package com.ixsarex.chat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * the persisted chat session: the last logged-in user; "" after logout, which stops reconnecting
 */
public class EMSessionManager {

	private static final String PREFS = "easemob.chat.session";
	private static final String KEY_USER = "lastuser";

	private static EMSessionManager instance = null;
	private final SharedPreferences prefs;

	private EMSessionManager(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized EMSessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new EMSessionManager(context);
		}
		return instance;
	}

	public String getLastLoginUser() {
		return prefs.getString(KEY_USER, "");
	}

	void setLastLoginUser(String user) {
		prefs.edit().putString(KEY_USER, user == null ? "" : user).commit();
	}

	void clearLastLoginUser() {
		setLastLoginUser("");
	}
}
