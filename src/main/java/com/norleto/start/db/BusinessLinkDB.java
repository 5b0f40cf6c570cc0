package com.norleto.start.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.easemob.user.EMUserManager;
import com.norleto.start.entity.CallRecordEntity;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.SMTLog;

import java.util.ArrayList;
import java.util.List;

public  class BusinessLinkDB {
	private static String TAG = BusinessLinkDB.class.getSimpleName();
	/* inner class to describe the table 表结构描述 */
	/**
	 * 通话记录表 （成员变量的值必须与表中字段一致）
	 */
	public static abstract class CallRecordTable implements BaseColumns {
		public static final String TABLE_NAME = "CALL_RECORD";//call record
		public static final String COLUMN_NAME_ID = "ID";
		public static final String COLUMN_NAME_ACTIVE = "ACTIVE";
		public static final String COLUMN_NAME_CALL_TYPE = "CALL_TYPE";//call type
		public static final String COLUMN_NAME_DURATION = "DURATION";//duration 
		public static final String COLUMN_NAME_OTHER_PHONE = "OTHER_PHONE";//对方电话号码
		public static final String COLUMN_NAME_START_TIME = "START_TIME";//开始时间 
		public static final String COLUMN_NAME_STOP_TIME = "STOP_TIME";//结束时间
		public static final String COLUMN_NAME_USER_ID = "USER_ID";//本人电话号码
		public static final String COLUMN_NAME_OTHER_USER_NAME = "OTHER_USER_NAME";//对方用户名
		public static final String COLUMN_NAME_CALL_STATUS = "CALL_STATUS";//通话的状态
	}
	
	/**
	 * 联系人分组表
	 */
	public static abstract class GroupTable implements BaseColumns {
		public static final String TABLE_NAME = "CONTACT_GROUP";//联系人分组表
		public static final String COLUMN_NAME_ID = "ID";
		public static final String COLUMN_NAME_GROUP_NAME = "GROUP_NAME"; //分组名称
		public static final String COLUMN_NAME_CREATE_TIME = "CREATE_TIME";//创建时间 
	}
	
	
	/**
	 * 分组联系人表
	 */
	public static abstract class ContactByGroupTable implements BaseColumns {
		public static final String TABLE_NAME = "CONTACT_BY_GROUP";//分组联系人表
		public static final String COLUMN_NAME_ID = "ID";
		public static final String COLUMN_NAME_GROUP_ID = "GROUP_ID"; //分组ID
		public static final String COLUMN_NAME_USER_NAME = "USER_NAME";//用户名
		public static final String COLUMN_NAME_CREATE_TIME = "CREATE_TIME";//创建时间 
		
	}
	
	
	
	public static String getDatabaseName(Context context){
		return EMUserManager.getInstance().getCurrentUserName()
		        + "_BusinessLinkDB.db";
	}
	/* business */
	
	
	/**
	 * 修改通话记录的结束时间和通话时长
	 * @param context
	 * @param tableId 
	 * @param stop_time
	 * @param durTime
	 * @return
	 */
	public static boolean updateCallRecord(Context context,String tableId,String stop_time,String durTime){
		boolean isSuccessful = true;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
		String strSql = " update CALL_RECORD set STOP_TIME=?, DURATION=? where ID=?";
		try {
			db.execSQL(strSql, new Object[]{stop_time, durTime, tableId});
		} catch (Exception e) {
			isSuccessful = false;
		}
		return isSuccessful;
    }
	
	/**
	 * update the call type
	 * @param context
	 * @param tableId
	 * @param call_type
	 * @return
	 */
	public static boolean updateCallRecord(Context context,String tableId,int call_type){
		boolean isSuccessful = true;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
		String strSql = " update CALL_RECORD set CALL_TYPE="+call_type+"  where ID=?";
		try {
			db.execSQL(strSql, new Object[]{tableId});
		} catch (Exception e) {
			isSuccessful = false;
		}
		return isSuccessful;
    }
	
	/* tools */
	public static boolean insertTable(Context context,ContentValues cvs,String tableName){
		boolean isSuccessful = true;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
		try {
			db.beginTransaction();
			long flag = db.insertWithOnConflict(tableName, null, cvs,
					SQLiteDatabase.CONFLICT_IGNORE);
			if (flag == -1) {// 添加失败
				isSuccessful = false;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			isSuccessful = false;
			SMTLog.e(TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
		return isSuccessful;
	}
	
	/**
	 * 插入通话记录信息
	 * @param context
	 * @param entity
	 * @return
	 */
	public static boolean insertCallRecord(Context context,CallRecordEntity entity) {
		if (TextUtils.isEmpty(entity.OTHER_PHONE)) {
			return false;
		}
		ContentValues cvs = new ContentValues();
		if (entity.ID == null) {
			entity.ID = CommonUtils.getUniqueID();
		}
		cvs.put(CallRecordTable.COLUMN_NAME_ID, entity.ID);
		cvs.put(CallRecordTable.COLUMN_NAME_ACTIVE, entity.ACTIVE);
		cvs.put(CallRecordTable.COLUMN_NAME_CALL_TYPE, entity.CALL_TYPE);
		cvs.put(CallRecordTable.COLUMN_NAME_DURATION, entity.DURATION);
		cvs.put(CallRecordTable.COLUMN_NAME_OTHER_PHONE, entity.OTHER_PHONE);
		cvs.put(CallRecordTable.COLUMN_NAME_START_TIME, entity.START_TIME);
		cvs.put(CallRecordTable.COLUMN_NAME_STOP_TIME, entity.STOP_TIME);
		cvs.put(CallRecordTable.COLUMN_NAME_USER_ID, entity.USER_ID);
		cvs.put(CallRecordTable.COLUMN_NAME_CALL_STATUS, entity.CALL_STATUS);
		cvs.put(CallRecordTable.COLUMN_NAME_OTHER_USER_NAME, entity.OTHER_USER_NAME);	
		return insertTable(context, cvs, CallRecordTable.TABLE_NAME);
	}
	
	/**
	 * 删除通话记录
	 * @param context
	 * @param ID
	 * @return
	 */
	public static boolean deleteCallRecord(Context context,String ID){
		boolean isSuccessful = false;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
		try {
			int rows = db.delete(CallRecordTable.TABLE_NAME, "id=?", new String[]{ID});
			if (rows>0) {//删除成功
				isSuccessful = true;
			}
		} catch (Exception e) {
			isSuccessful = false;
			SMTLog.e(TAG, e.getMessage());
		}
		return isSuccessful;
	}
	
	/**
	 * 删除通话记录
	 * @param context
	 * @param telphone
	 * @return
	 */
	public static boolean deleteCallRecordByTel(Context context,String telphone){
		boolean isSuccessful = false;
		SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getWritableDatabase();
		try {
			int rows = db.delete(CallRecordTable.TABLE_NAME, CallRecordTable.COLUMN_NAME_OTHER_PHONE +"=?", new String[]{telphone});
			if (rows>0) {//删除成功
				isSuccessful = true;
			}
		} catch (Exception e) {
			isSuccessful = false;
			SMTLog.e(TAG, e.getMessage());
		}
		return isSuccessful;
	}
	
	/**
	 * 根据对方电话号码查询通话时间 在前
	 * @param context
	 * @param otherPhone
	 * @return
	 */
	public static List<CallRecordEntity> getCallListByUserName(Context context,String otherPhone){
		List<CallRecordEntity> mList = new ArrayList<CallRecordEntity>();
		String appWhere =" where 1=1 ";//append next condition
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(otherPhone)) {
			appWhere+=" and "+ CallRecordTable.COLUMN_NAME_OTHER_PHONE+"=?";
			selectionArgs = new String[]{otherPhone};
		}
		String strSql ="select * from CALL_RECORD"+appWhere+" order by START_TIME desc limit 0,20";
		Cursor cursor = null;
        SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getReadableDatabase();
		
        if (db.isOpen()) {
    		try {
    			cursor = db.rawQuery(strSql, selectionArgs);   		
                while (cursor.moveToNext()) {
                	CallRecordEntity entity = new CallRecordEntity();
                	entity.ID = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_ID));
                	entity.ACTIVE = cursor.getInt(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_ACTIVE)) != 0;
                	entity.CALL_TYPE = cursor.getInt(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_CALL_TYPE));
                	entity.DURATION = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_DURATION));
                	entity.OTHER_PHONE = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_OTHER_PHONE));
                	entity.START_TIME = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_START_TIME));
                	entity.STOP_TIME = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_STOP_TIME));
                	entity.USER_ID = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_USER_ID));
                	entity.OTHER_USER_NAME = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_OTHER_USER_NAME));
                	entity.CALL_STATUS = cursor.getInt(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_CALL_STATUS));
                	mList.add(entity);
                }          
    		} catch (Exception e) {
    			SMTLog.e(TAG, e.getMessage());
    			e.printStackTrace();
    		} finally{
    			if (cursor != null)
    				cursor.close();
    		}
       }
        
		return mList;
	}
	
	/**
	 * 获取全部通话记录 
	 * @param context
	 * @return
	 */
	public static List<CallRecordEntity> getAllCallRecord(Context context){
		List<CallRecordEntity> mList = new ArrayList<CallRecordEntity>();
		String strSql ="select *,Count("+CallRecordTable.COLUMN_NAME_OTHER_PHONE+") as 'count' from "+CallRecordTable.TABLE_NAME+" group by "+CallRecordTable.COLUMN_NAME_OTHER_PHONE+" order by START_TIME desc limit 0,20";
		Cursor cursor = null;
        SQLiteDatabase db = BusinessLinkDBOpenHelper.getInstance(context).getReadableDatabase();
		
        if (db.isOpen()) {
    		try {
    			cursor = db.rawQuery(strSql, null);   		
                while (cursor.moveToNext()) {
                	CallRecordEntity entity = new CallRecordEntity();
                	entity.ID = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_ID));
                	entity.ACTIVE = cursor.getInt(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_ACTIVE)) != 0;
                	entity.CALL_TYPE = cursor.getInt(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_CALL_TYPE));
                	entity.DURATION = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_DURATION));
                	entity.OTHER_PHONE = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_OTHER_PHONE));
                	entity.START_TIME = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_START_TIME));
                	entity.STOP_TIME = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_STOP_TIME));
                	entity.USER_ID = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_USER_ID));
                	entity.OTHER_USER_NAME = cursor.getString(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_OTHER_USER_NAME));
                	entity.CALL_STATUS = cursor.getInt(cursor.getColumnIndex(CallRecordTable.COLUMN_NAME_CALL_STATUS));
                	entity.count = cursor.getInt(cursor.getColumnIndex("count"));
                	mList.add(entity);
                }          
    		} catch (Exception e) {
    			SMTLog.e(TAG, e.getMessage());
    			e.printStackTrace();
    		} finally{
    			if (cursor != null) {
					cursor.close();
				}
    		}
       }
        
		return mList;
	}
	
}
