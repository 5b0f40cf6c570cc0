/*
 * Creates and manages one SQLite database file, named "camTalk_data" plus "_contact.db", that
 * holds six tables of contact, phone, agent, raw-id mapping and hash data. Callers get the shared
 * helper through getInstance. SQLiteOpenHelper then runs onCreate on the first open and onUpgrade
 * when DATABASE_VERSION rises. closeDB closes the database and clears the shared helper.
 */
package com.easemob.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ContactDBOpenHelper extends SQLiteOpenHelper implements CamTalkContactDB{
	
	/**
	 * Raising this value makes the next open call onUpgrade, which discards all stored rows.
	 */
	private static final int DATABASE_VERSION = 1;
	private static ContactDBOpenHelper instance = null;
	private static final String DATABASE_NAME = "_contact.db";
	private static final String DEFAULT_DB_PRE = "camTalk_data";
	private static String TAG = "ContactDBOpenHelper";

	/**
	 * The username parameter is not used, so the file name is the same for every user.
	 */
	private ContactDBOpenHelper(Context context, String username){
		super(context, DEFAULT_DB_PRE + DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * The first call's context is kept, and later calls return that same helper whatever arguments
	 * they pass.
	 */
	public static ContactDBOpenHelper getInstance(Context context, String username){
		if(instance == null)
			instance = new ContactDBOpenHelper(context, username);
		return instance;
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL("CREATE TABLE IF NOT EXISTS  data ( " +
				"ID INTEGER PRIMARY KEY AUTOINCREMENT ," +
				"key_id TEXT ," +
				"phone TEXT ," +
				"type integer" + ");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + 
				"contact_c (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
				"key_id TEXT ," +
				"uid text , " +
				"username text, " +
				"signature text, " +
				"email TEXT, " +
				"company TEXT, " +
				"voipAccount TEXT, " +
				"organization TEXT, " +
				"birthday TEXT, " +
				"contact_note TEXT, " +
				"raw_contactid TEXT, " +
				"remoteLocation TEXT" +
				");");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + 
				"contact_f (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
				"facebookname text ," +
				"phone text, " +
				"srcAgent text, " +
				"contact_note text, " +
				"remoteLocation text, " +
				"key_id text" +
				");");
		
		db.execSQL("CREATE TABLE agent " + 
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					 "agentjid text ," +
					 "agentname text ," +
					 "username text, " +
					 "isused text, " +
					 "isregisted text, " +
					 "isload text" +
				");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + 
				"tab_rawId_uid (_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
				"raw_id INTEGER ," +
				"cmt_uid TEXT" + ");");
		
		// Because raw_id is UNIQUE, SQLite rejects a second row with the same raw_id.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + 
				"sys_contact_hash ( " + 
				"ID INTEGER PRIMARY KEY AUTOINCREMENT ," +
				"raw_id TEXT UNIQUE," +
				"hash_value TEXT" + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// All tables are dropped before onCreate runs again. Its CREATE TABLE agent has no IF NOT
		// EXISTS and would fail if agent remained.
		db.execSQL("DROP TABLE IF EXISTS data");
		db.execSQL("DROP TABLE IF EXISTS contact_c");
		db.execSQL("DROP TABLE IF EXISTS contact_f");
		db.execSQL("DROP TABLE IF EXISTS tab_rawId_uid");
		db.execSQL("DROP TABLE IF EXISTS agent");
		db.execSQL("DROP TABLE IF EXISTS sys_contact_hash");
		onCreate(db);
	}
	
	public static void closeDB() {
        if (instance != null) {
            try {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs even when closing throws, so the next getInstance call creates a fresh
            // helper.
            instance = null;
        }
    }
}
