/*
 * Opens the app's SQLite database, named by BusinessLinkDB for the given context, at schema
 * version 4. On first creation it builds three tables: call records, contact groups and group
 * membership. getInstance hands out one shared helper built on the application context. closeDB
 * closes that helper's database and empties the slot, so the next getInstance call builds a fresh
 * helper.
 */
package com.norleto.start.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BusinessLinkDBOpenHelper extends SQLiteOpenHelper {

	public static BusinessLinkDBOpenHelper instance;
	private static final int DATABASE_VERSION = 4;
	public static final String CALLRECORD_TABLE_CREATE = "CREATE TABLE  IF NOT EXISTS CALL_RECORD (ID TEXT PRIMARY KEY, USER_ID TEXT, CALL_TYPE INTEGER, START_TIME TEXT, STOP_TIME TEXT, ACTIVE BIT, DURATION TEXT, OTHER_USER_NAME TEXT, CALL_STATUS INTEGER, OTHER_PHONE TEXT); ";
	public static final String GROUP_TABLE_CREATE = "CREATE TABLE  IF NOT EXISTS CONTACT_GROUP (ID TEXT PRIMARY KEY, GROUP_NAME TEXT, CREATE_TIME TEXT);";
	public static final String CONTACT_BY_GROUP_TABLE_CREATE = "CREATE TABLE  IF NOT EXISTS CONTACT_BY_GROUP (ID TEXT PRIMARY KEY, GROUP_ID TEXT, USER_NAME TEXT, CREATE_TIME  TEXT); ";

	public BusinessLinkDBOpenHelper(Context context) {
		super(context, BusinessLinkDB.getDatabaseName(context), null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so two threads calling at once cannot each build a helper; keeping only the
	 * application context stops the static helper from holding an activity.
	 */
	public static synchronized BusinessLinkDBOpenHelper getInstance(Context context) {

		if (instance == null) {
			instance = new BusinessLinkDBOpenHelper(context.getApplicationContext());
		}

		return instance;
	}

	/**
	 * getWritableDatabase may open the database just so it can be closed; a failure is printed and
	 * the instance is cleared either way.
	 */
	public static void closeDB() {
		if (instance != null) {
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			instance = null;
		}
	}

	/**
	 * Runs only when the database file does not exist yet, and IF NOT EXISTS makes each statement
	 * harmless if its table is already there.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CALLRECORD_TABLE_CREATE);
		db.execSQL(GROUP_TABLE_CREATE);
		db.execSQL(CONTACT_BY_GROUP_TABLE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
