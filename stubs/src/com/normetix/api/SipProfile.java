/*
 * Stand-in for the SIP library's SipProfile: one SIP account row of the accounts provider
 * (com.normetix.db.AccountsProvider) and the URI and column names the app uses.
 */
package com.normetix.api;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SipProfile {
	public static final String AUTHORITY = "com.normetix.db";
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/accounts/");
	public static final long INVALID_ID = -1;

	public static final String FIELD_ID = "id";
	public static final String FIELD_ACTIVE = "active";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_PASSWORD = "password";
	public static final String FIELD_SERVER = "server";

	public long id = INVALID_ID;
	public boolean active;
	public String display_name;

	public SipProfile() {
	}

	// Reads only the columns the cursor holds.
	public SipProfile(Cursor c) {
		int i = c.getColumnIndex(FIELD_ID);
		if (i >= 0) {
			id = c.getLong(i);
		}
		i = c.getColumnIndex(FIELD_ACTIVE);
		if (i >= 0) {
			active = c.getInt(i) != 0;
		}
		i = c.getColumnIndex(FIELD_DISPLAY_NAME);
		if (i >= 0) {
			display_name = c.getString(i);
		}
	}

	public static SipProfile getProfileFromDbId(Context ctx, long accountId, String[] projection) {
		Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, accountId),
				projection, null, null, null);
		if (c == null) {
			return new SipProfile();
		}
		try {
			return c.moveToFirst() ? new SipProfile(c) : new SipProfile();
		} finally {
			c.close();
		}
	}
}
