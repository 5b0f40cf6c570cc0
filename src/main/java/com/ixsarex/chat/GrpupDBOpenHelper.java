/*
 * SQLite store of one table that maps an XMPP jid to a nickname and group id. insert behaves as a
 * replace by jid, the two update methods overwrite all three columns on rows matched by jid or
 * group id, and loadByJid returns the first match or null. Each method opens the writable database
 * and closes it before returning.
 */
package com.ixsarex.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GrpupDBOpenHelper extends SQLiteOpenHelper{

	private static final String DB_NAME = "xmppJid2Nikname.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, which loses every stored
	 * mapping.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String JID_NIKNAME_TABLE = "group_nikname_jid_tab";
	
	/**
	 * No column is unique; only the delete inside insert keeps one row per jid.
	 */
	public static final String CREATE_NIKNAME_JID_TALBE="CREATE TABLE " + JID_NIKNAME_TABLE
			+ " (" + GroupDBColumn._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ GroupDBColumn.JID + " text ,"
			+ GroupDBColumn.NIKNAME + " text ,"
			+ GroupDBColumn.GRPUP_ID + " text);";
	
	
	public GrpupDBOpenHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_NIKNAME_JID_TALBE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS "+ JID_NIKNAME_TABLE);
		onCreate(db);
	}
	
	public int insert(NiknameJidGroupId bean){
		SQLiteDatabase db = this.getWritableDatabase();	
		// Deleting existing rows for the jid first keeps a single row per jid after the insert.
		db.delete(JID_NIKNAME_TABLE, GroupDBColumn.JID +"=?", new String[]{
				bean.getJid()
		});
		
		ContentValues values = new ContentValues();
		values.put(GroupDBColumn.JID, bean.getJid());
		values.put(GroupDBColumn.NIKNAME, bean.getNikname());
		values.put(GroupDBColumn.GRPUP_ID, bean.getGroupId());
		long id = db.insert(JID_NIKNAME_TABLE, null, values);
		db.close();
		// Returns the new row id cast to int, or -1 when SQLiteDatabase.insert fails.
		return (int)id;
	}
		
	public int updateByJid(String jid, NiknameJidGroupId updateBean) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(GroupDBColumn.JID, updateBean.getJid());
		values.put(GroupDBColumn.NIKNAME, updateBean.getNikname());
		values.put(GroupDBColumn.GRPUP_ID, updateBean.getGroupId());
		// Returns the count of rows changed, 0 if the jid is absent; the jid column itself can be
		// rewritten from the bean.
		int i = db.update(JID_NIKNAME_TABLE, values, GroupDBColumn.JID + "=?",
				new String[] { jid });
		db.close();
		return i;

	}
	
	public int updateByGroupId(String groupId, NiknameJidGroupId updateBean) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(GroupDBColumn.JID, updateBean.getJid());
		values.put(GroupDBColumn.NIKNAME, updateBean.getNikname());
		values.put(GroupDBColumn.GRPUP_ID, updateBean.getGroupId());
		// Several rows may share a group id, and every matching row receives the same three
		// values.
		int i = db.update(JID_NIKNAME_TABLE, values, GroupDBColumn.GRPUP_ID + "=?",
				new String[] { groupId });
		db.close();
		return i;

	}
	
	public NiknameJidGroupId loadByJid(String jid){
		String sql = "SELECT * FROM "+JID_NIKNAME_TABLE+" WHERE "+GroupDBColumn.JID+"=?";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql,new String[]{jid});		
		NiknameJidGroupId bean =null;
		if (cursor != null && cursor.getCount() > 0) {
			// Only the first matching row is read.
			if (cursor.moveToNext()) {
				bean = new NiknameJidGroupId();
				bean.setJid(cursor.getString(cursor.getColumnIndex(GroupDBColumn.JID)));
				bean.setGroupId(cursor.getString(cursor.getColumnIndex(GroupDBColumn.GRPUP_ID)));
				bean.setNikname(cursor.getString(cursor.getColumnIndex(GroupDBColumn.NIKNAME)));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return bean;
	}

	
	/**
	 * column names
	 */
	public static class GroupDBColumn{
		public static final String _ID ="_id";
		public static final String JID ="xmpp_jid";
		public static final String NIKNAME ="nikname";
		public static final String GRPUP_ID ="group_id";
	}
}
