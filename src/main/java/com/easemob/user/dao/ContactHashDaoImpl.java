/*
 * Keeps one hash string per raw contact id in the sys_contact_hash table of a per-uid database.
 * loadHashContact reads every row into a SparseArray keyed by raw_id. The single and bulk writers
 * both delete the existing row for an id before inserting, so each id keeps one row.
 */
package com.easemob.user.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.SparseArray;

import com.easemob.user.ContactDBOpenHelper;

public class ContactHashDaoImpl implements IContactHashDao {
	private SQLiteDatabase mSqlDb;

	public ContactHashDaoImpl(Context content, String mMobilePlatformUid) {
		mSqlDb = ContactDBOpenHelper.getInstance(content, mMobilePlatformUid)
				.getWritableDatabase();
	}

	@Override
	public void loadHashContact(SparseArray<String> contacts) {
		// The array is cleared first, so it ends up holding only the stored rows.
		contacts.clear();
		Cursor cursor = mSqlDb.rawQuery("select * from sys_contact_hash", null);
		try {
			while (cursor != null && cursor.moveToNext()) {
				int key = cursor.getInt(cursor
						.getColumnIndex("raw_id"));
				String value = cursor.getString(cursor
						.getColumnIndex("hash_value"));
				contacts.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public long addHashContact(int rawcontactId, String hashValue) {
		long id = -1;
		// A null or empty hash returns -1 without touching the table, so the previous hash for
		// that id is kept.
		if (TextUtils.isEmpty(hashValue)) {
			return id;
		}

		ContentValues values = new ContentValues();
		values.put("raw_id", rawcontactId);
		values.put("hash_value", hashValue);
		try {
			// Delete-then-insert replaces the old hash; on an exception the result is -1.
			dellHashContact(rawcontactId);
			id = mSqlDb.insert("sys_contact_hash", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	public void bulkInsertHashData(SparseArray<String> contacts)
			throws DAOException {
		String sql = "INSERT INTO sys_contact_hash(raw_id,hash_value) values(?,?)";
		SQLiteStatement stat = null;
		try {
			stat = mSqlDb.compileStatement(sql);
			// The whole array is written in one transaction: any failure rolls back every pair and
			// is rethrown as DAOException.
			mSqlDb.beginTransaction();
			for (int i = 0; i < contacts.size(); i++) {
				int key = contacts.keyAt(i);
				dellHashContact(key);
				String value = contacts.get(key);
				// The int key is bound as a string into raw_id, which is the same form
				// dellHashContact uses to match.
				stat.bindString(1, String.valueOf(key));
				stat.bindString(2, value);
				stat.executeInsert();
			}
			mSqlDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw new DAOException(e.getMessage());
		} finally {
			mSqlDb.endTransaction();
			if (stat != null) {
				stat.clearBindings();
				stat.close();
			}
		}
	}

	@Override
	public long dellHashContact(int rawcontactId) {
		// Returns the number of rows removed for this id, which is 0 when none existed.
		return mSqlDb.delete("sys_contact_hash", "raw_id =? ",
				new String[] { String.valueOf(rawcontactId) });
	}

}
