/*
 * Static helpers over the SQLite database from BusinessLinkDBOpenHelper, covering tables
 * CONTACT_GROUP, CONTACT_BY_GROUP (membership rows keyed by GROUP_ID) and CALL_RECORD. Writes go
 * through insertTable and updateTable, which run each statement in its own transaction with
 * CONFLICT_IGNORE and report failure as false rather than throwing. saveGroup inserts a group row
 * and then replaces its membership through saveUsersByGroup, and deleteGroup removes both. Reads
 * map cursor rows to entities and return null, false or an empty list when the database is not
 * open or the query throws.
 */
package com.norleto.start.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.easemob.user.EMUserManager;
import com.norleto.start.db.BusinessLinkDBOpenHelper;
import com.norleto.start.entity.CallRecordEntity;
import com.norleto.start.entity.ContactByGroupEntity;
import com.norleto.start.entity.ContactGroupEntity;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.SMTLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BussinessLinekManager {

	/**
	 * 保存联系人组中的联系人列表
	 * 
	 */
	public static boolean saveUsersByGroup(Context aContext,
			ContactGroupEntity mEntity) {

		// Old membership is deleted outside any transaction before the inserts. The loop stops at
		// the first failed insert, so rows inserted before it stay and the old rows are already
		// gone.
		boolean mResult = true;
		// 首先删除掉原有的数据
		deleteContactByGroupId(aContext, mEntity.groupId);
		Iterator<ContactByGroupEntity> mIterator = mEntity.contactList
				.iterator();
		while (mIterator.hasNext()) {
			ContactByGroupEntity mItem = mIterator.next();
			boolean mSingleResult = saveContactByGroup(aContext, mItem);
			if (!mSingleResult) {
				mResult = false;
				break;
			}
		}

		return mResult;
	}

	/**
	 * Returns the first row whose GROUP_NAME matches. It returns null when nothing matches, the
	 * database is closed or the query throws.
	 */
	public static ContactGroupEntity queryGroupIdByGroupName(Context aContext,
			String groupName) {
		ContactGroupEntity mEntity = null;
		SQLiteDatabase sqLiteDatabase = null;

		sqLiteDatabase = BusinessLinkDBOpenHelper.getInstance(aContext)
				.getReadableDatabase();
		if (!sqLiteDatabase.isOpen()) {
			return null;
		}
		String strSql = "select * from CONTACT_GROUP where GROUP_NAME=?";
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery(strSql, new String[] { groupName });

			while (cursor.moveToNext()) {
				mEntity = new ContactGroupEntity();
				mEntity.groupId = cursor.getString(cursor
						.getColumnIndex("ID"));
				mEntity.groupName = cursor.getString(cursor
						.getColumnIndex("GROUP_NAME"));
				mEntity.createTime = cursor.getString(cursor
						.getColumnIndex("CREATE_TIME"));

				return mEntity;
			}
		} catch (Exception ex) {
			mEntity = null;
			SMTLog.e("getGroupList", ex.getMessage());
		} finally {
			// 最终结束后，关闭相关的资源
			if (cursor != null) {
				cursor.close();
			}
		}

		return mEntity;
	}

	public static boolean saveContactByGroup(Context aContext,
			ContactByGroupEntity mEntity) {
		boolean mResult = true;

		ContentValues cvs = new ContentValues();
		// A missing ID is generated and written back into the entity, so the caller sees the key
		// that was stored.
		cvs.put("ID", (mEntity.ID == null ? (mEntity.ID = CommonUtils
				.getUniqueID()) : mEntity.ID));
		cvs.put("GROUP_ID", mEntity.groupId);
		cvs.put("USER_NAME", mEntity.userName);
		cvs.put("CREATE_TIME", mEntity.createTime);
		boolean mSingleResult = insertTable(aContext, cvs, "CONTACT_BY_GROUP");
		if (!mSingleResult) {
			mResult = false;
		}

		return mResult;
	}

	/**
	 * 根据联系人组的ID值删除相应的信息
	 * 
	 */
	public static void deleteContactByGroupId(Context aContext, String groupId) {
		SQLiteDatabase mDatabase = BusinessLinkDBOpenHelper.getInstance(
				aContext).getWritableDatabase();

		String whereClause = "GROUP_ID=? ";
		String whereArgs[] = { groupId };

		// 开始删除数据库
		mDatabase.delete("CONTACT_BY_GROUP", whereClause, whereArgs);
	}

	/**
	 * 根据联系人组的ID值获取在组中的联系人列表
	 */
	public static ArrayList<ContactByGroupEntity> getUsersByGroupId(
			Context aContext, String groupId) {
		ArrayList<ContactByGroupEntity> mList = new ArrayList<ContactByGroupEntity>();
		SQLiteDatabase sqLiteDatabase = null;
		ContactByGroupEntity mEntity = null;

		sqLiteDatabase = BusinessLinkDBOpenHelper.getInstance(aContext)
				.getReadableDatabase();
		if (!sqLiteDatabase.isOpen()) {
			return mList;
		}
		String strSql = "select * from CONTACT_BY_GROUP where GROUP_ID=?";
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery(strSql, new String[] { groupId });
			while (cursor.moveToNext()) {
				mEntity = new ContactByGroupEntity();
				mEntity.ID = cursor.getString(cursor.getColumnIndex("ID"));
				mEntity.groupId = cursor.getString(cursor
						.getColumnIndex("GROUP_ID"));
				mEntity.userName = cursor
						.getString(cursor.getColumnIndex("USER_NAME"));
				mEntity.createTime = cursor.getString(cursor
						.getColumnIndex("CREATE_TIME"));

				// 只保留本地仍存在的联系人
				if (EMUserManager.getInstance().getUserByName(
						mEntity.userName) != null) {
					mList.add(mEntity);
				}
			}
		} catch (Exception ex) {
			SMTLog.e("getGroupList", ex.getMessage());
		} finally {
			// 最终结束后，关闭相关的资源
			if (cursor != null) {
				cursor.close();
			}
		}

		return mList;
	}

	/**
	 * 处理专门的表格数据
	 * 
	 */
	public static boolean insertTable(Context aContext, ContentValues cvs,
			String tableName) {
		boolean mResult = true;

		SQLiteDatabase mDatabase = BusinessLinkDBOpenHelper.getInstance(
				aContext).getWritableDatabase();

		try {
			mDatabase.beginTransaction();

			// insertWithOnConflict returns -1 when the row is ignored or fails. A duplicate ID
			// therefore yields false, and saveGroup then skips saving the members.
			if (mDatabase.insertWithOnConflict(tableName, null, cvs,
					SQLiteDatabase.CONFLICT_IGNORE) == -1) {
				mResult = false;
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception ex) {
			mResult = false;
			SMTLog.e("insertTable", ex.getMessage());
		} finally {
			mDatabase.endTransaction();
		}

		return mResult;
	}

	// 联系人组操作
	public static boolean queryGropNameIsExist(Context aContext, String groupName) {
		boolean mResult = false;

		SQLiteDatabase sqLiteDatabase = null;
		sqLiteDatabase = BusinessLinkDBOpenHelper.getInstance(aContext)
				.getReadableDatabase();
		if (!sqLiteDatabase.isOpen()) {
			return mResult;
		}
		String strSql = "select * from CONTACT_GROUP where GROUP_NAME=?";
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery(strSql, new String[] { groupName });
			int mCounts = cursor.getCount();

			if (mCounts > 0) {
				mResult = true;
			}
		} catch (Exception ex) {
			SMTLog.e("queryGropNameIsExist", ex.getMessage());
		} finally {
			// 最终结束后，关闭相关的资源
			if (cursor != null) {
				cursor.close();
			}
		}

		return mResult;
	}

	/**
	 * 保存联系人组的内容
	 */
	public static boolean saveGroup(Context aContext,
			ContactGroupEntity mGroupEntity) {
		boolean mResult = true;

		ContentValues cvs = new ContentValues();
		cvs.put("ID", (mGroupEntity.groupId == null ? (mGroupEntity
				.groupId = CommonUtils.getUniqueID()) : mGroupEntity.groupId));
		cvs.put("GROUP_NAME", mGroupEntity.groupName);
		cvs.put("CREATE_TIME", mGroupEntity.createTime);
		boolean result = insertTable(aContext, cvs, "CONTACT_GROUP");
		if (!result) {
			mResult = false;
		} else {
			// Members are saved only when the group row was inserted and contactList is non-empty.
			if (mGroupEntity.contactList.size() > 0) {
				boolean mSingleResult = saveUsersByGroup(aContext,
						mGroupEntity);
				if (!mSingleResult) {
					mResult = false;
				}
			}
		}

		return mResult;
	}

	/**
	 * 根据联系人组的ID值删除相应的信息
	 * 
	 */
	public static boolean deleteGroup(Context aContext, String groupId) {
		boolean mResult = false;
		SQLiteDatabase mDatabase = BusinessLinkDBOpenHelper.getInstance(
				aContext).getWritableDatabase();

		// SQLite column names are case-insensitive, so "id" matches the ID column.
		String whereClause = " id=? ";
		String whereArgs[] = { groupId };

		// 开始删除数据库
		int rows = mDatabase.delete("CONTACT_GROUP", whereClause, whereArgs);

		// 同时删除组成员的关系
		deleteContactByGroupId(aContext, groupId);

		if (rows > 0) {
			mResult = true;
		}

		return mResult;
	}

	/**
	 * 更新相关的数据
	 */
	public static boolean updateGroup(Context aContext,
			ContactGroupEntity entity) {
		boolean mResult = true;

		ContentValues cvs = new ContentValues();
		cvs.put("ID", entity.groupId);
		cvs.put("CREATE_TIME", entity.createTime);
		cvs.put("GROUP_NAME", entity.groupName);

		boolean result = updateTable(aContext, cvs, "CONTACT_GROUP");
		if (!result) {
			mResult = false;
		}

		return mResult;
	}

	/**
	 * 处理专门的表格数据
	 * 
	 */
	public static boolean updateTable(Context aContext, ContentValues cvs,
			String tableName) {
		boolean mResult = true;

		SQLiteDatabase mDatabase = BusinessLinkDBOpenHelper.getInstance(
				aContext).getWritableDatabase();

		try {
			mDatabase.beginTransaction();
			// Rows are matched by the ID value inside cvs, so callers must include ID. The row's
			// ID is rewritten with the same value.
			String whereClause = " ID=? ";
			String whereArgs[] = { cvs.getAsString("ID") };

			if (mDatabase.updateWithOnConflict(tableName, cvs, whereClause,
					whereArgs, SQLiteDatabase.CONFLICT_IGNORE) == 0) {
				mResult = false;
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception ex) {
			mResult = false;
			SMTLog.e("insertTable", ex.getMessage());
		} finally {
			mDatabase.endTransaction();
		}

		return mResult;
	}

	/**
	 * 更新相关的数据
	 */
	public static boolean updateCallRecode(Context aContext,
			CallRecordEntity mEntity) {
		boolean mResult = true;

		ContentValues cvs = new ContentValues();
		// When ID is null, the newly generated value matches no existing CALL_RECORD row, so
		// updateTable returns false for that entity.
		cvs.put("ID", (mEntity.ID == null ? (mEntity.ID = CommonUtils
				.getUniqueID()) : mEntity.ID));
		cvs.put("ACTIVE", mEntity.ACTIVE);
		cvs.put("CALL_TYPE", mEntity.CALL_TYPE);
		cvs.put("DURATION", mEntity.DURATION);
		cvs.put("OTHER_PHONE", mEntity.OTHER_PHONE);
		cvs.put("START_TIME", mEntity.START_TIME);
		cvs.put("STOP_TIME", mEntity.STOP_TIME);
		cvs.put("USER_ID", mEntity.USER_ID);
		cvs.put("CALL_STATUS", mEntity.CALL_STATUS);
		cvs.put("OTHER_USER_NAME", mEntity.OTHER_USER_NAME);

		boolean result = updateTable(aContext, cvs, "CALL_RECORD");
		if (!result) {
			mResult = false;
		}

		return mResult;
	}

	/**
	 * 获取联系人组的列表
	 * 
	 */
	public static List<ContactGroupEntity> getGroupList(Context aContext) {
		List<ContactGroupEntity> mList = new ArrayList<ContactGroupEntity>();
		SQLiteDatabase sqLiteDatabase = null;
		ContactGroupEntity mEntity = null;

		sqLiteDatabase = BusinessLinkDBOpenHelper.getInstance(aContext)
				.getReadableDatabase();
		if (!sqLiteDatabase.isOpen()) {
			return mList;
		}
		String strSql = "select * from CONTACT_GROUP order by CREATE_TIME desc";
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery(strSql, null);
			while (cursor.moveToNext()) {
				mEntity = new ContactGroupEntity();
				mEntity.groupId = cursor.getString(cursor
						.getColumnIndex("ID"));
				mEntity.groupName = cursor.getString(cursor
						.getColumnIndex("GROUP_NAME"));
				mEntity.createTime = cursor.getString(cursor
						.getColumnIndex("CREATE_TIME"));

				// Only ID, GROUP_NAME and CREATE_TIME are filled. Members come from
				// getUsersByGroupId.
				mList.add(mEntity);
			}
		} catch (Exception ex) {
			SMTLog.e("getGroupList", ex.getMessage());
		} finally {
			// 最终结束后，关闭相关的资源
			if (cursor != null) {
				cursor.close();
			}
		}

		return mList;
	}
	
}
