/*
 * Stand-in for the SIP library's accounts content provider (authority com.normetix.db): the SIP
 * accounts the service logs in with, in an SQLite table, on "accounts" and "accounts/#".
 */
package com.normetix.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;

public class AccountsProvider extends ContentProvider {
	private static final String TABLE = "accounts";
	private static final int ACCOUNTS = 1;
	private static final int ACCOUNT_ID = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(SipProfile.AUTHORITY, TABLE, ACCOUNTS);
		MATCHER.addURI(SipProfile.AUTHORITY, TABLE + "/#", ACCOUNT_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		SipManager.init(getContext());
		helper = new SQLiteOpenHelper(getContext(), "com.normetix.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (" + SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ SipProfile.FIELD_ACTIVE + " INTEGER, " + SipProfile.FIELD_DISPLAY_NAME + " TEXT, "
						+ SipProfile.FIELD_USERNAME + " TEXT, " + SipProfile.FIELD_PASSWORD + " TEXT, "
						+ SipProfile.FIELD_SERVER + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	// The selection for a URI, with the row id of "accounts/#" added as a parameter.
	private String where(Uri uri, String selection) {
		switch (MATCHER.match(uri)) {
		case ACCOUNTS:
			return selection;
		case ACCOUNT_ID:
			return DatabaseUtils.concatenateWhere(selection, SipProfile.FIELD_ID + "=?");
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	private String[] args(Uri uri, String[] selectionArgs) {
		if (MATCHER.match(uri) != ACCOUNT_ID) {
			return selectionArgs;
		}
		return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != ACCOUNTS) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().delete(TABLE, where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return MATCHER.match(uri) == ACCOUNT_ID ? "vnd.android.cursor.item/vnd.normetix.account"
				: "vnd.android.cursor.dir/vnd.normetix.account";
	}
}
