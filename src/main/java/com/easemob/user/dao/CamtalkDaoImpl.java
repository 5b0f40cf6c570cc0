/*
 * Stores contacts in two SQLite tables of a database that ContactDBOpenHelper opens per number.
 * contact_c holds one row per contact, found by uid and carrying its main phone in key_id; data
 * holds that contact's sub phones as key_id, phone and type rows. The writers insert contact rows
 * and replace matching data rows inside a transaction. loadAllCamtalkContact first groups all data
 * rows by key_id and then attaches each group to the contact with the same key_id. The phone
 * lookups strip leading zeros and match by substring.
 */
package com.easemob.user.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.SparseArray;

import com.easemob.user.CMTContact.Phone;
import com.easemob.user.CMTContact.Phone.PHONE_TYPE;
import com.easemob.user.CMTContact_C;
import com.easemob.user.ContactDBOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CamtalkDaoImpl implements ICamtalkDao {

	protected static final String TAG = CamtalkDaoImpl.class.getSimpleName();
	/**
	 * Writable handle obtained from ContactDBOpenHelper.getInstance and used by every method; no
	 * method here closes it.
	 */
	private SQLiteDatabase mSqlDb;

	public CamtalkDaoImpl(Context content, String mNumber) {
		mSqlDb = ContactDBOpenHelper.getInstance(content, mNumber)
				.getWritableDatabase();
	}

	/**
	 * 保存CamTalk数据
	 * @return 负数表示该主号插入失败<br>
	 *         等于零表示该主号已经存在<br>
	 *         正数表示该用户在本地的id
	 */
	@Override
	public int saveCamtalkContact(CMTContact_C contact) {
		// A uid that is already stored returns 0 before any write, so this method never adds a
		// second contact_c row for one uid.
		String querySql = "select uid from contact_c where uid=?";

		Cursor cursor = null;
		SQLiteStatement data_stat = null;
		boolean inTransaction = false;
		try {
			cursor = mSqlDb.rawQuery(querySql, new String[] { contact.Uid });
			if (cursor != null && cursor.getCount() > 0) {
				return 0;
			}

			if (cursor != null) {
				cursor.close();
			}
			// The transaction makes the contact row and its phone rows commit together or not at
			// all.
			mSqlDb.beginTransaction();
			inTransaction = true;
			String sqldata="insert into data(key_id,phone,type) values(?,?,?)";
			data_stat = mSqlDb.compileStatement(sqldata);
			ContentValues values = new ContentValues();
			values.put("key_id", contact.keyword);
			values.put("uid", contact.Uid);
			values.put("voipAccount", contact.voipAccount);
			values.put("signature", contact.signature);
			values.put("email", contact.Email);
			values.put("company", contact.company);
			values.put("organization", contact.organization);
			values.put("birthday", contact.birthDay);
			values.put("contact_note", contact.contact_note);			
			values.put("remoteLocation", contact.remoteLocation);
			values.put("raw_contactid", contact.ID);	
			
		   // insert returns the new row id, or -1 on failure. Phones are written only when a row
		   // was created, and that id, cast to int, is returned, so a -1 reaches the caller
		   // unchanged.
		   long ret= mSqlDb.insert("contact_c", null, values);
		   if(ret>0)
		   {
			 for(Phone phone:contact.phones)
			 {
				// Removing any existing row with the same key_id and phone first leaves one data
				// row per pair when a phone is saved again.
				int rt= mSqlDb.delete("data", "key_id=? AND phone=?", new String[] { contact.keyword,phone.phoneNumber});
				Log.e(TAG, "del data table "+rt);
				data_stat.bindString(1, contact.keyword);
				data_stat.bindString(2, phone.phoneNumber);
				// The type is stored as its enum ordinal and read back by index in
				// findPhoneByCamtalkKey, so reordering PHONE_TYPE changes the meaning of rows
				// already stored.
				data_stat.bindLong(3, phone.type.ordinal());				
				data_stat.executeInsert();				
			 }
		   }
		   mSqlDb.setTransactionSuccessful();
		   return (int)ret;
		} catch (Exception e) {
			// Any exception yields -1; because setTransactionSuccessful was not reached,
			// endTransaction in finally discards the partial writes.
			Log.e(TAG, String.valueOf(e.getMessage()));
			new DAOException(e.getMessage());
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (data_stat!= null) {
				data_stat.clearBindings();
				data_stat.close();
			}
			// only a transaction begun above may be committed and ended
			if (inTransaction) {
				mSqlDb.endTransaction();
			}
		}

	}

	@Override
	public boolean isSubPhone(String phone) {
		// Leading zeros are stripped and the rest is matched as a substring of any stored sub
		// phone; for example "00123" becomes "123" and matches a stored "4561237".
		phone = phone.replaceFirst("^0+", "");

		String sql = "SELECT * FROM data WHERE phone like ? ";
		Cursor cursor = null;
		try {

			cursor = mSqlDb.rawQuery(sql, new String[] { "%" + phone + "%" });

			if (cursor == null) {
				return false;
			} else if (cursor.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;

	}

	@Override
	public boolean isMainPhone(String phone) {
		// Same substring rule as isSubPhone, applied to the main phones in contact_c.key_id.
		phone = phone.replaceFirst("^0+", "");
		String sql = "SELECT * FROM contact_c WHERE key_id like ? ";
		Cursor cursor = null;
		try {

			cursor = mSqlDb.rawQuery(sql, new String[] { "%" + phone + "%" });
			if (cursor == null) {
				return false;
			} else if (cursor.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;

	}

	@Override
	public void loadAllCamtalkPhone(SparseArray<String> sparseArray) {
		sparseArray.clear();

	}

	@Override
	public void bulkSaveCamtalkContact(List<CMTContact_C> list)
			throws DAOException {
		// Only these eight columns are written, so signature, email and organization are not
		// stored by the bulk path, unlike saveCamtalkContact.
		String sql = "insert into contact_c(key_id,uid,voipAccount,company, birthday, contact_note, remotelocation, raw_contactid) values(?,?,?,?,?,?,?,?)";
		String sqldata="insert into data(key_id,phone,type) values(?,?,?)";
		SQLiteStatement stat = null;
		SQLiteStatement data_stat = null;
		Cursor cursor = null;

		try {

			stat = mSqlDb.compileStatement(sql);
			data_stat = mSqlDb.compileStatement(sqldata);
			// The whole list shares one transaction: a failure on any contact rolls back every
			// contact and is rethrown as DAOException.
			mSqlDb.beginTransaction();
			for (CMTContact_C camtalk : list) {
				String uid = camtalk.Uid;			

				// Deleting the existing row for this uid first turns the later insert into a
				// replace.
				mSqlDb.delete("contact_c", "uid =?", new String[] { uid });
				// 保存附号
				for (Phone phone : camtalk.phones) {
					mSqlDb.delete("data", "key_id=? AND phone=?", new String[] { camtalk.keyword,phone.phoneNumber});
					data_stat.bindString(1, camtalk.keyword);
					data_stat.bindString(2, phone.phoneNumber);
					data_stat.bindLong(3, phone.type.ordinal());				
					data_stat.executeInsert();
				}
				// Android's bindString rejects null, so a contact with any null string field here
				// fails the whole batch.
				stat.bindString(1, camtalk.keyword);
				stat.bindString(2, camtalk.Uid);
				stat.bindString(3, camtalk.voipAccount);
				stat.bindString(4, camtalk.company);
				stat.bindString(5, camtalk.birthDay);
				stat.bindString(6, camtalk.contact_note);
				stat.bindString(7, camtalk.remoteLocation);
				stat.bindLong(8, camtalk.ID);
				long _id = stat.executeInsert();
				// The generated row id is written back into the caller's object; it is the same
				// _id that loadAllCamtalkContact uses as its key.
				camtalk._id = (int) _id;

				
			}

			mSqlDb.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			throw new DAOException(e.getMessage());
		} finally {

			mSqlDb.endTransaction();
			if (stat != null) {
				stat.clearBindings();
				stat.close();
			}
			if (data_stat != null) {
				data_stat.close();
			}
			if (cursor != null) {
				cursor.close();
			}

		}
	}

	/**
	 * Groups every data row into phone lists keyed by key_id. It returns null rather than an empty
	 * map when the table has no rows, and turns a SQLiteException into DAOException.
	 */
	private Map<String, List<Phone>> findPhoneByCamtalkKey()
			throws DAOException {
		String sql = "select * from data";
		Cursor cursor = null;
		Map<String, List<Phone>> phones = null;
		try {
			cursor = mSqlDb.rawQuery(sql, null);
			if (cursor != null && cursor.getCount() > 0) {
				phones = new HashMap<String, List<Phone>>();
			} else {
				return phones;
			}

			while (cursor.moveToNext()) {
				int keyword_index = cursor
						.getColumnIndex("key_id");
				String key = cursor.getString(keyword_index);
				int phone_index = cursor.getColumnIndex("phone");
				String phonenumber=cursor.getString(phone_index);
				int type_index=cursor.getColumnIndex("type");
				int type=cursor.getInt(type_index);
				Phone phone=new Phone();
				phone.phoneNumber=phonenumber;
				phone.type=PHONE_TYPE.values()[type];
				if (phones.containsKey(key)) {
					List<Phone> phone_list = phones.get(key);
					phone_list.add(phone);
					phones.put(key, phone_list);
				} else {
					List<Phone> phone_list = new ArrayList<Phone>();
					phone_list.add(phone);
					phones.put(key, phone_list);
				}
			}

		} catch (SQLiteException e) {
			throw new DAOException();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return phones;
	}

	@Override
	public void loadAllCamtalkContact(SparseArray<CMTContact_C> cmtContacts)
			throws DAOException {
		// The target is cleared first and then filled with contacts keyed by their local _id, each
		// carrying the phones grouped under its key_id.
		cmtContacts.clear();
		Map<String, List<Phone>> key_phone = findPhoneByCamtalkKey();
		Cursor cursor = mSqlDb.rawQuery("select * from contact_c", null);

		try {
			while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
				CMTContact_C c = new CMTContact_C();
				
				
				c.keyword = cursor
						.getString(cursor.getColumnIndex("key_id"));
				c.Uid = cursor
						.getString(cursor
								.getColumnIndex("uid"));
				c.voipAccount = cursor
						.getString(cursor
								.getColumnIndex("voipAccount"));
				c.signature = cursor.getString(cursor
						.getColumnIndex("signature"));
				c.Email = cursor.getString(cursor
						.getColumnIndex("email"));
				c.company = cursor.getString(cursor
						.getColumnIndex("company"));
				c.organization = cursor.getString(cursor
						.getColumnIndex("organization"));
				c.birthDay = cursor.getString(cursor
						.getColumnIndex("birthday"));
				c.contact_note = cursor.getString(cursor
						.getColumnIndex("contact_note"));
				c.remoteLocation = cursor.getString(cursor
						.getColumnIndex("remoteLocation"));
				c._id = cursor.getInt(cursor
						.getColumnIndex("_id"));
				c.ID=cursor.getInt(cursor.getColumnIndex("raw_contactid"));
				if(key_phone!=null&&key_phone.containsKey(c.keyword)){
					c.phones.addAll(key_phone.get(c.keyword));
				}
				cmtContacts.put(c._id, c);
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if(key_phone!=null){
				key_phone.clear();
			}
		
		}
	}

	@Override
	public int deleteCamtalkContactByID(String _id) {
		int deleteCamTalk = 0;
		String args[] = new String[] { _id };
		try {
			deleteCamTalk = mSqlDb.delete("contact_c", "_id =?", args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deleteCamTalk;
	}

	@Override
	public String getMainPhoneFromUid(String Uid) {
		// Returns key_id from the first row with this uid, or null when there is none or the query
		// fails.
		String main_phone = null;
		try {

			Cursor cursor = mSqlDb.rawQuery(
					"select key_id from  contact_c where uid = ?",
					new String[] { Uid });
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
				main_phone = cursor.getString(cursor
						.getColumnIndex("key_id"));

			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return main_phone;
	}

	@Override
	public String getCamTalkUidByMainPhone(String mainPhone) {
		// Reverse of getMainPhoneFromUid: returns the uid of the first contact with this exact
		// key_id, or null.
		String camTalkUid = null;
		try {
			Cursor cursor = mSqlDb.rawQuery(
					"select uid from  contact_c where key_id = ?",
					new String[] { mainPhone });
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
				camTalkUid = cursor.getString(cursor
						.getColumnIndex("uid"));
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return camTalkUid;
	}

	@Override
	public String findSubListByMainPhone(String mainPhone) {

		try {
			String sql = "SELECT phone FROM data WHERE key_id=?";

			Cursor c = mSqlDb.rawQuery(sql, new String[] { mainPhone });
			// The main phone is followed by each sub phone behind a dash; for example "100" with
			// subs "200" and "300" gives "100-200-300". With no subs only "100" is returned, and
			// an exception yields "".
			String s = mainPhone;
			while (c != null && c.getCount() > 0 && c.moveToNext()) {
				String sub = c
						.getString(c
								.getColumnIndex("phone"));
				s += ("-" + sub);
			}
			if(c!=null){
				c.close();
			}
			return s;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public String getCamTalkMainPhoneBySubPhone(String subPhone) {
		// The result stays "" when nothing matches. When several rows match, the key_id of the
		// first row returned by the query wins. The matching uses the same zero-stripping
		// substring rule as isSubPhone.
		String result = "";
		subPhone = subPhone.replaceFirst("^0+", "");

		String sql = "SELECT key_id FROM data WHERE phone like ? ";
		Cursor cursor = null;
		try {

			cursor = mSqlDb
					.rawQuery(sql, new String[] { "%" + subPhone + "%" });

			if (cursor != null && cursor.moveToFirst()) {
				int key_idindex = cursor
						.getColumnIndex("key_id");
				result = cursor.getString(key_idindex);
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}

		return result;

	}

}
