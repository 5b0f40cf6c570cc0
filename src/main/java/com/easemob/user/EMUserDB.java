/*
 * Keeps the signed-in account's contacts in a per-account SQLite table, one row per contact keyed
 * by contactid. initDB must run first: it records the account name and context that every query
 * passes to UserDBOpenHelper, whose single helper opens '<username>_emuser.db'. Switching to
 * another account closes that helper, so the next query opens the other account's file. Reads
 * build EMUser objects by column position, so the table layout and loadUserFromCursor must change
 * together. Writes insert, update or delete by contactid, and the read and write methods catch
 * their own exceptions, returning an empty map, null or nothing.
 */
package com.easemob.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.ixsarex.util.EMLog;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EMUserDB {
	private static String TAG = "userdb";

	private static Context appContext;

	/**
	 * Shared by every query to choose the database file; initDB overwrites it before deciding
	 * whether to reopen.
	 */
	private static String currentUserName = null;

	private static EMUserDB instance = null;

	// 用户帐号数据库
	private static final int DATABASE_VERSION = 1;

	private static final String USER_TABLE_NAME = "user";

	private static final String COLUMN_USERNAME = "username";

	private static final String COLUMN_NICK = "nick";

	private static final String COLUMN_SIGNATURE = "signature";

	private static final String COLUMN_AVATORURL = "avatorurl";

	private static final String COLUMN_AVATORPATH = "avatorpath";

	private static final String COLUMN_EMAIL = "email";

	private static final String COLUMN_MOBILE = "mobile";

	private static final String COLUMN_TELEPHONE = "telephone";

	private static final String COLUMN_ORGANIZATION = "organization";

	private static final String COLUMN_PERMISSION = "permission";

	private static final String COLUMN_ACTIVED = "actived";

	private static final String COLUMN_ATTRIBUTES = "attributes";

	private static final String COLUMN_HEADER = "header";

	private static final String COLUMN_CONTACTID = "contactid";

	private static final String COLUMN_EID = "eid";

	/**
	 * Column order here fixes the positions loadUserFromCursor reads after select *. contactid is
	 * the primary key, so a second row with the same contactid is rejected, and a row without an
	 * eid cannot be stored.
	 */
	private static final String CREATE_USER_TABLE = "CREATE TABLE " + USER_TABLE_NAME
			+ " (" + COLUMN_USERNAME + " TEXT ," + COLUMN_NICK + " text, "
			+  COLUMN_EID + " text not null, " 
			+ COLUMN_SIGNATURE + " TEXT, " + COLUMN_AVATORURL
			+ " TEXT, " + COLUMN_AVATORPATH + " TEXT, " + COLUMN_EMAIL
			+ " TEXT, " + COLUMN_MOBILE + " TEXT, " + COLUMN_TELEPHONE
			+ " TEXT, " + COLUMN_ORGANIZATION + " TEXT, " + COLUMN_PERMISSION
			+ " TEXT, " + COLUMN_HEADER + " TEXT, " + COLUMN_ACTIVED
			+ " boolean, " + COLUMN_ATTRIBUTES + " text, " + COLUMN_CONTACTID
			+ " TEXT PRIMARY KEY);";

	// 数据库名称后缀
	private static final String DATABASE_NAME = "_emuser.db";

	
	

	/**
	 * Only records the account name; the database itself opens lazily on the first query.
	 */
	private EMUserDB(String username) {
		super();
		try {
			currentUserName = username;

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * A call with the same name as the live instance returns early and keeps the open database. A
	 * different name closes the helper first: UserDBOpenHelper.getInstance ignores the name once a
	 * helper exists and would keep serving the previous account's file.
	 */
	static void initDB(Context applicaitonContext, String username) {
		appContext = applicaitonContext;
		String previousUserName = currentUserName;
		currentUserName = username;
		if (instance != null) {
			if (TextUtils.equals(previousUserName, username)) {
				return;
			} else {
				instance.closeDatabase();
			}
		}
		instance = new EMUserDB(username);
	}

	/**
	 * Returns null, after printing a stack trace, until initDB has run.
	 */
	public static EMUserDB getInstance() {
		if (instance == null) {
			Exception e = new Exception();
			e.printStackTrace();
		}
		return instance;
	}

	public void closeDatabase() {
		UserDBOpenHelper.closeDB();

		EMLog.d(TAG, "close user db");
	}

	/**
	 * Maps contactid to username for each row, skipping rows whose contactid is null or empty; an
	 * empty table yields an empty map.
	 */
	public Map<String, String> loadAllUsersIds() {
		Map<String, String> useridList = new Hashtable<String, String>();
		SQLiteDatabase db;
		Cursor cursor = null;
		try {
			db = UserDBOpenHelper.getInstance(appContext, currentUserName)
					.getWritableDatabase();

			cursor = db.rawQuery(
					"select " + COLUMN_USERNAME + ", " + COLUMN_CONTACTID
							+ " from " + USER_TABLE_NAME, new String[] {});
			if (!cursor.moveToFirst()) {
				cursor.close();
				return useridList;
			}
			do {
				int column_contactid = cursor
						.getColumnIndexOrThrow(COLUMN_CONTACTID);
				int column_username = cursor
						.getColumnIndexOrThrow(COLUMN_USERNAME);
				String contactid = cursor.getString(column_contactid);
				String contact_username = cursor.getString(column_username);
				if (!TextUtils.isEmpty(contactid)) {
					useridList.put(contactid, contact_username);
				}
			} while (cursor.moveToNext());
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
		}
		EMLog.d(TAG, "load users from db:" + useridList.size());
		return useridList;
	}

	/**
	 * Indexes the same EMUser under its username and under each sub phone number. A user 'alice'
	 * with sub phones 111 and 222 adds three keys, so the logged size counts keys, not rows. A
	 * later row with an equal key replaces the earlier entry.
	 */
	public Map<String, EMUser> loadAllUsers() {
		Map<String, EMUser> userList = new Hashtable<String, EMUser>();
		SQLiteDatabase db;
		Cursor cursor = null;
		try {
			db = UserDBOpenHelper.getInstance(appContext, currentUserName)
					.getWritableDatabase();

			cursor = db.rawQuery("select * from " + USER_TABLE_NAME,
					new String[] {});
			if (!cursor.moveToFirst()) {
				cursor.close();
				return userList;
			}
			do {
				// If a row's attributes text is not valid JSON this throws and ends the loop; rows
				// already read stay in the returned map.
				EMUser user = loadUserFromCursor(cursor);
				List<EMUser.Phone> phones = user.getSubPhone();
				for (EMUser.Phone phone : phones) {
					userList.put(phone.phoneNumber, user);
				}
				userList.put(user.getUsername(), user);
			} while (cursor.moveToNext());
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
		}
		EMLog.d(TAG, "load users from db:" + userList.size());
		return userList;
	}

	/**
	 * Reads columns 0 to 13 by position in the order of CREATE_USER_TABLE; only contactid is
	 * looked up by name, so inserting or reordering a column shifts every later field.
	 */
	private EMUser loadUserFromCursor(Cursor cursor) throws Exception {
		EMUser user = new EMUser();
		user.setUserName(cursor.getString(0));
		user.setNick(cursor.getString(1));
		user.setEid(cursor.getString(2));
		user.signature = cursor.getString(3);
		user.avatorUrl = cursor.getString(4);
		user.avatorPath = cursor.getString(5);
		user.email = cursor.getString(6);
		user.mobile = cursor.getString(7);
		user.telephone = cursor.getString(8);
		user.organization = cursor.getString(9);
		user.permissions = cursor.getString(10);
		user.header = cursor.getString(11);
		// The boolean column is stored as an integer, so any positive value reads as true.
		user.actived = cursor.getInt(12) > 0 ? true : false;
		String jsonString = cursor.getString(13);

		EMLog.d(TAG, "ext attr json string:" + jsonString);
		// Throws JSONException when the stored text is null or not a JSON object; the callers
		// catch it.
		JSONObject attributes = new JSONObject(jsonString);
		user.setPropertiesJson(attributes);
		int column = cursor.getColumnIndexOrThrow(COLUMN_CONTACTID);
		user.contactid = cursor.getString(column);

		return user;
	}

	/**
	 * Returns null when no row has this contactid or when any step throws.
	 */
	public EMUser loadUser(String contactid) {
		EMUser user = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = UserDBOpenHelper
					.getInstance(appContext, currentUserName)
					.getWritableDatabase();

			cursor = db.rawQuery("select * from " + USER_TABLE_NAME
					+ " where " + COLUMN_CONTACTID + "  =?",
					new String[] { contactid });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					user = loadUserFromCursor(cursor);
				}
				cursor.close();
			}

			System.err.println("db load user:" + user.dumpAttributes());
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			user = null;
		}
		return user;
	}

	/**
	 * Adds a new row. For a contactid already stored, SQLiteDatabase.insert reports the constraint
	 * failure by returning -1 rather than throwing, so the existing row stays as it was and
	 * updateUser is the way to change it.
	 */
	public void saveUser(EMUser user) {

		try {
			SQLiteDatabase db = UserDBOpenHelper
					.getInstance(appContext, currentUserName)
					.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_USERNAME, user.getUsername());
			values.put(COLUMN_NICK, user.getNick());
			values.put(COLUMN_EID, user.getEid());
			values.put(COLUMN_SIGNATURE, user.signature);
			values.put(COLUMN_AVATORURL, user.avatorUrl);
			values.put(COLUMN_AVATORPATH, user.avatorPath);
			values.put(COLUMN_EMAIL, user.email);
			values.put(COLUMN_MOBILE, user.mobile);
			values.put(COLUMN_TELEPHONE, user.telephone);
			values.put(COLUMN_ORGANIZATION, user.organization);
			values.put(COLUMN_PERMISSION, user.permissions);
			values.put(COLUMN_ACTIVED, user.actived);
			values.put(COLUMN_HEADER, user.header);
			values.put(COLUMN_ATTRIBUTES, user.getPropertiesJson());
			values.put(COLUMN_CONTACTID, user.contactid);
			db.insert(USER_TABLE_NAME, null, values);

			EMLog.d(TAG, "save user to db username:" + user);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rewrites every column except username and contactid on the row whose contactid matches; if
	 * none matches, nothing changes and no row is added.
	 */
	public synchronized void updateUser(EMUser user) {
		try {
			SQLiteDatabase db = UserDBOpenHelper
					.getInstance(appContext, currentUserName)
					.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.put(COLUMN_NICK, user.getNick());
			values.put(COLUMN_EID, user.getEid());
			values.put(COLUMN_SIGNATURE, user.signature);
			values.put(COLUMN_AVATORURL, user.avatorUrl);
			values.put(COLUMN_AVATORPATH, user.avatorPath);
			values.put(COLUMN_EMAIL, user.email);
			values.put(COLUMN_MOBILE, user.mobile);
			values.put(COLUMN_TELEPHONE, user.telephone);
			values.put(COLUMN_ORGANIZATION, user.organization);
			values.put(COLUMN_PERMISSION, user.permissions);
			values.put(COLUMN_ACTIVED, user.actived);
			values.put(COLUMN_ATTRIBUTES, user.getPropertiesJson());
			values.put(COLUMN_HEADER, user.header);
			db.update(USER_TABLE_NAME, values, COLUMN_CONTACTID + " = ?",
					new String[] { user.contactid });

			EMLog.d(TAG, "updated user username:" + user);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteUser(String contactid) {
		try {
			SQLiteDatabase db = UserDBOpenHelper
					.getInstance(appContext, currentUserName)
					.getWritableDatabase();
			// ret is the number of rows removed, 0 when the contactid is not stored.
			int ret = db.delete(USER_TABLE_NAME, COLUMN_CONTACTID + " = ?",
					new String[] { contactid });
			EMLog.d(TAG, "deleted user:" + contactid + " return:" + ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single shared helper; its database name is fixed by the first username passed in until
	 * closeDB clears it.
	 */
	public static class UserDBOpenHelper extends SQLiteOpenHelper {

		private static UserDBOpenHelper instance = null;

		private UserDBOpenHelper(Context context, String username) {
			// For account 'alice' the file is 'alice_emuser.db'.
			super(context, username + DATABASE_NAME, null, DATABASE_VERSION);
            EMLog.d(EMUserDB.TAG, "created userdb for :" + username);
		}

		public static UserDBOpenHelper getInstance(Context context,
				String username) {
			if (instance == null) {
				instance = new UserDBOpenHelper(context, username);
			}
			return instance;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// 用户账户表
			db.execSQL(CREATE_USER_TABLE);
		}

		/**
		 * Any version change drops the user table and recreates it empty, so raising
		 * DATABASE_VERSION discards every stored contact.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(EMUserDB.TAG, "Upgrading from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE_NAME);
			onCreate(db);
		}

		/**
		 * Fetches the writable database only to close it, then drops the helper so the next
		 * getInstance builds one for the current username. If no helper exists, nothing happens.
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

	}

}
