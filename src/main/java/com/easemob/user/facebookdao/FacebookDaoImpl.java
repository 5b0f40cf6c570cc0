package com.easemob.user.facebookdao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.easemob.user.CMTContact_F;
import com.easemob.user.ContactDBOpenHelper;

import java.util.List;

/**
 * Stores and reads facebook contacts in the contact_f table of the per-user database from
 * ContactDBOpenHelper. loadAllFackbookContact returns every row keyed by _id, bulkInsert adds a
 * batch all-or-nothing, ContactHasExist checks key_id, and deleteContactsBySrcAgent empties the
 * table.
 */
public class FacebookDaoImpl implements IFacebookDao
{

    private SQLiteDatabase mSqlDb;

    public FacebookDaoImpl(Context mContext, String username)
    {
        mSqlDb = ContactDBOpenHelper.getInstance(mContext, username).getWritableDatabase();
    }

    @Override
    public SparseArray<CMTContact_F> loadAllFackbookContact()
    {

        SparseArray<CMTContact_F> fcontacts = new SparseArray<CMTContact_F>();
        Cursor cursor = mSqlDb.rawQuery("select * from contact_f", null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor != null && cursor.moveToNext())
            {
                CMTContact_F f = new CMTContact_F();
                f.contact_note = cursor.getString(cursor.getColumnIndex("contact_note"));
                f.remoteLocation = cursor.getString(cursor.getColumnIndex("remoteLocation"));
                f.keyword = cursor.getString(cursor.getColumnIndex("key_id"));
                f.facebookName = cursor.getString(cursor.getColumnIndex("facebookname"));
                f.phone = cursor.getString(cursor.getColumnIndex("phone"));
                f.srcAgent = cursor.getString(cursor.getColumnIndex("srcAgent"));
                f._id = cursor.getInt(cursor.getColumnIndex("_id"));

                // Contacts are keyed by their _id column; a repeated key would replace the earlier
                // entry.
                fcontacts.put(f._id, f);

            }
        }
        CloseCursor(cursor);

        return fcontacts;
    }

    public void CloseCursor(Cursor c)
    {
        if (c != null)
        {
            c.close();
        }
    }

    @Override
    public int bulkInsert(List<ContentValues> values)
    {
        mSqlDb.beginTransaction();

        try
        {
            for (ContentValues contentV : values)
            {
                // insert contact into contact_f table; stop on the first failure
                long icf = mSqlDb.insert("contact_f", null, contentV);

                if (icf < 0)
                {
                    // Returning before setTransactionSuccessful makes endTransaction roll back
                    // this whole batch. With five values and a failed third insert, 0 is returned
                    // and none of the five rows stay.
                    return 0;
                }
            }

            mSqlDb.setTransactionSuccessful();
            // An empty list commits nothing and also returns 0, so callers cannot tell it apart
            // from a failure.
            return values.size();
        }
        finally
        {
            mSqlDb.endTransaction();
        }

    }

    @Override
    public boolean ContactHasExist(String agentjid)
    {
        String sql = "select * from contact_f where key_id=?";
        Cursor cursor = mSqlDb.rawQuery(sql, new String[]
        { agentjid });
        // moveToFirst is true only when at least one row has this key_id.
        boolean exist = cursor.moveToFirst();
        CloseCursor(cursor);
        return exist;

    }

    @Override
    public void deleteContactsBySrcAgent()
    {
        // Deletes every row of contact_f; no source-agent filter is applied.
        String sql = "delete from " + "contact_f";
        mSqlDb.execSQL(sql);

    }
}
