/*
 * Keeps the link between phone address-book raw contact IDs and uid strings in the table
 * tab_rawId_uid, using the writable database from the ContactDBOpenHelper singleton for the given
 * name. One raw ID may hold several uid rows. getCamTalkUids joins them into one dash-separated
 * string, and findRawContactID_CamtalkUid reads that string to flag which contacts have any uid.
 * bulkSaveRawIdCamTalkUid replaces each contact's rows inside a single transaction, deleting the
 * old rows before inserting the new ones.
 */
package com.easemob.user.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.SparseArray;

import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactDBOpenHelper;
import com.easemob.user.net.ContactRelation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelationDaoIml implements IRelationDataDao
{
    private final String TAG = RelationDaoIml.class.getSimpleName();

    private SQLiteDatabase mSqlDb;

    public RelationDaoIml(Context context, String dbname)
    {
        mSqlDb = ContactDBOpenHelper.getInstance(context, dbname).getWritableDatabase();
    }

    /**
     * 删除标识联系人原始ID和通话宝用户唯一标识的记录
     * 
     * @param rawContactId 联系人在通讯录中的原始ID
     * @return 返回删除的记录数
     */
    @Override
    public long deleteByRawContactId(int rawContactId)
    {
        // Returns the number of rows removed; zero when the raw ID has no rows.
        int ret = this.mSqlDb.delete("tab_rawId_uid", "raw_id=?", new String[]{String.valueOf(rawContactId)});
        return ret;
    }

    /**
     * 用系统联系人原始ID集合
     * 
     * @return
     */
    @Override
    public Set<Integer> getRawIds()
    {
        // A set is used, so a raw ID with several uid rows appears only once in the result.
        Set<Integer> rawIds = new HashSet<Integer>();
        String selectSql = "SELECT raw_id FROM tab_rawId_uid";
        Cursor c = mSqlDb.rawQuery(selectSql, null);
        if (c != null && c.getCount() > 0)
        {
            while (c.moveToNext())
            {
                int rawId = c.getInt(0);
                rawIds.add(rawId);
            }
        }
        if (c != null)
        {
            c.close();
        }

        return rawIds;

    }

    /**
     * 获取手机系统联系人原始ID对应的通话宝号码
     * 
     * @param rawId
     * @return
     */
    @Override
    public String getCamTalkUids(int rawId) throws DAOException
    {
        String sql = "SELECT cmt_uid FROM tab_rawId_uid WHERE raw_id=?";
        // The result starts as the bare raw ID and each uid is appended after a dash. For example,
        // raw ID 12 with uids a and b gives "12-a-b", while no rows gives just "12", which is what
        // callers compare against to detect "no uid".
        String s = String.valueOf(rawId);
        Cursor cursor = null;

        try
        {

            cursor = this.mSqlDb.rawQuery(sql, new String[]{String.valueOf(rawId)});

            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    String cmtUid = cursor.getString(cursor.getColumnIndex("cmt_uid"));

                    s = s + "-" + cmtUid;
                }
            }
        }
        catch (Exception e)
        {

            Log.e(TAG, String.valueOf(e.getMessage()));
            // Any failure, not only SQL errors, is logged and rethrown as DAOException; the cursor
            // is still closed in finally.
            throw new DAOException(e.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return s;
    }

    /**
     * 添加一条标识联系人原始ID和通话宝用户ID的记录
     * 
     * @param rawId 联系人的原始ID
     * @param uid 联系人的通话宝用户ID
     * @return 如果执行插入语句成功，返回插入数据的主键ID，否则返回-1
     */
    @Override
    public int saveRelation(int rawId, String uid)
    {
        ContentValues values = new ContentValues();
        values.put("raw_id", rawId);
        values.put("cmt_uid", uid);
        // insert returns the new row ID, or -1 on failure; the long is narrowed to int on return.
        long ret = mSqlDb.insert("tab_rawId_uid", null, values);
        return (int) ret;
    }

    /**
     * 对联系人列表，进行CMT_UID查询，即判断哪些联系人有通话宝主号码
     * 
     * @param syscontacts 手机通讯录联系人
     * @param sparseArray 有通话宝主号码的联系人 key：rawContactID value:CMT_UID
     */
    @Override
    public void findRawContactID_CamtalkUid(SparseArray<CMTContact_S> syscontacts,
            SparseArray<String> sparseArray) throws DAOException
    {
        // The output array is cleared first, so afterwards it holds only the matches found by this
        // call.
        sparseArray.clear();

        for (int i = 0; i < syscontacts.size(); i++)
        {
            int rawId = syscontacts.keyAt(i);
            CMTContact_S s = syscontacts.get(rawId);
            String uids = getCamTalkUids(rawId);
            // A string longer than the bare raw ID means at least one uid row exists, e.g. "12-a"
            // versus "12"; only then is the joined string stored under the raw ID.
            if (!uids.equals(String.valueOf(rawId)))
            {
                sparseArray.put(rawId, uids);
                // This sets the flag on the contact object held in syscontacts, so the caller's
                // objects change in place for both outcomes.
                s.isHasCamTalkMainPhone = true;
            }
            else
            {
                s.isHasCamTalkMainPhone = false;
            }
        }
    }

    /**
     * 获取camtalk
     * 
     * @param uid 通话宝用户的唯一标识
     * @return 返回对应的手机系统联系人原始ID的集合
     */
    @Override
    public List<Integer> getRawIdsByUid(String uid)
    {
        String selectSql = "SELECT raw_id FROM tab_rawId_uid WHERE cmt_uid=?";
        List<Integer> ids = new ArrayList<Integer>();
        // The uid is matched exactly and may map to several raw IDs, which are returned in cursor
        // order.
        Cursor cursor = this.mSqlDb.rawQuery(selectSql, new String[]{uid});
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                int rawId = cursor.getInt(0);
                ids.add(rawId);
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return ids;
    }

    private static final String SPACE = " ";

    @Override
    public int bulkSaveRawIdCamTalkUid(List<ContactRelation> relations) throws DAOException
    {
        // The statement is compiled once and its two parameters are rebound for every uid row.
        String insertSqlstr = "INSERT INTO " + "tab_rawId_uid(raw_id,cmt_uid)" + "values(?,?)";
        SQLiteStatement sst = null;
        int ret = -1;
        try
        {
            sst = mSqlDb.compileStatement(insertSqlstr);
            // The deletes and inserts below share this transaction, so a contact's old rows and
            // new rows are committed together or not at all.
            mSqlDb.beginTransaction();
            if (relations != null)
            {
                for (ContactRelation relation : relations)
                {
                    String rawIdstr = relation.ID;
                    // Integer.valueOf throws NumberFormatException on a non-numeric ID; that is
                    // not caught below, but endTransaction in finally still runs, and the
                    // transaction rolls back because it was never marked successful.
                    int rawId = Integer.valueOf(rawIdstr);
                    // 首先根据联系人系统原始ID删除表中的数据
                    deleteByRawContactId(rawId);

                    List<String> camTalkUids = relation.camTalkUids;

                    if (camTalkUids != null)
                    {
                        for (String uid : camTalkUids)
                        {
                            sst.bindString(1, String.valueOf(rawId));
                            sst.bindString(2, uid);
                            // ret keeps only the row ID of the last insert; it stays -1 when
                            // relations is null, empty or has no uids.
                            ret = (int) sst.executeInsert();
                        }
                    }
                }
            }
            mSqlDb.setTransactionSuccessful();
        }
        catch (SQLException e)
        {
            Log.e(TAG, String.valueOf(e.getMessage()));
            throw new DAOException(e.getMessage());
        }
        finally
        {
            // This commits only if setTransactionSuccessful was reached; otherwise every delete
            // and insert in the batch is rolled back.
            mSqlDb.endTransaction();
            if (sst != null)
            {
                sst.clearBindings();
                sst.close();
            }

        }
        return ret;
    }
}
