package com.easemob.user.facebookdao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.easemob.user.ContactDBOpenHelper;

/**
 * Reads and writes the agent table in the fixed database "camTalk_data_db". Rows are inserted,
 * updated by jid, username or exact agent name, read back through parseAgentBeanCursor as the
 * first matching row, or all deleted. checkAgentStatus combines the filtered query with a fixed
 * name to report whether an enabled facebook agent exists.
 */
public class AgentDao
{
    private SQLiteDatabase mSqlDb;

    public AgentDao(Context context)
    {
        mSqlDb = ContactDBOpenHelper.getInstance(context, "camTalk_data_db")
                .getWritableDatabase();
    }

    public void insertAgent(String agentjid, String name, String username, String isused,
            String isload, String isregisted)
    {

        String sql = " insert into agent (agentjid,agentname,username,isused,isload,isregisted) values(?,?,?,?,?,?)";
        String[] args =
        { agentjid, name, username, isused, isload, isregisted };
        mSqlDb.execSQL(sql, args);
    }

    public void deleteAgent()
    {
        // Removes every agent row; no condition is applied.
        String sql = "delete from agent";
        mSqlDb.execSQL(sql);
    }

    public AgentBean QueryAgent(String isUsed, String AgentName)
    {
        // Wrapping the name in % turns this into a substring match, so % or _ inside AgentName
        // also act as wildcards, and SQLite's LIKE ignores case for ASCII letters.
        String sql = "select * from agent where isused = ? and agentname Like ?";
        AgentBean bean = null;
        try
        {
            String[] args =
            { isUsed, "%" + AgentName + "%" };
            Cursor c = mSqlDb.rawQuery(sql, args);

            bean = parseAgentBeanCursor(c);
        }
        catch (Exception e)
        {

            // Errors are only printed, so a failed query returns null, the same as no match.
            e.printStackTrace();
        }

        return bean;
    }

    /**
     * Unlike the two-argument overload, this variant catches nothing, so query errors reach the
     * caller.
     */
    public AgentBean QueryAgent(String AgentName)
    {
        String sql = "select * from agent where agentname like ?";
        String[] args =
        { "%" + AgentName + "%" };
        Cursor c = mSqlDb.rawQuery(sql, args);
        return parseAgentBeanCursor(c);
    }

    /**
     * Only the first row is read, whatever the number of matches, and the cursor is closed here,
     * so callers must not use it afterwards; an empty cursor gives null.
     */
    public AgentBean parseAgentBeanCursor(Cursor cursor)
    {
        AgentBean agentBean = null;
        if (cursor.moveToFirst())
        {
            agentBean = new AgentBean();

            agentBean.agentJid = cursor.getString(cursor.getColumnIndex("agentjid"));
            agentBean.name = cursor.getString(cursor.getColumnIndex("agentname"));
            agentBean.userName = cursor.getString(cursor.getColumnIndex("username"));
            agentBean.isLoad = cursor.getString(cursor.getColumnIndex("isload"));
            agentBean.isused = cursor.getString(cursor.getColumnIndex("isused"));
            agentBean.isRegisted = cursor.getString(cursor.getColumnIndex("isregisted"));
        }
        CloseCursor(cursor);
        return agentBean;
    }

    /**
     * Rows are matched exactly by agentjid; the name and isused columns are left unchanged.
     */
    public void UpdateAgent(String agentJID, String agentUserName, String isregisted, String isload)
    {
        String sql = "update agent set username=?, isregisted=?, isload=? where agentjid=?";
        Object[] args =
        { agentUserName, isregisted, isload, agentJID };
        mSqlDb.execSQL(sql, args);
    }

    public void updateAgentWithIsload(String agentusername, String isload)
    {
        ContentValues cv = new ContentValues();
        cv.put("isload", isload);
        String[] args =
        { agentusername };
        // Every row with this username gets the new isload value.
        mSqlDb.update("agent", cv, "username=?", args);
    }

    public void updateAgent(String agentName, String agentusername, String isload, String isused,
            String isregisted)
    {
        ContentValues cv = new ContentValues();
        cv.put("username", agentusername);
        cv.put("isload", isload);
        cv.put("isused", isused);
        cv.put("isregisted", isregisted);
        String[] args =
        { agentName };
        // The agent name must match exactly here, unlike the LIKE queries above.
        mSqlDb.update("agent", cv, "agentname=?", args);
    }

    public void CloseCursor(Cursor cursor)
    {
        if (cursor != null)
            cursor.close();
    }

    /**
     * Returns true when some row has isused "1" and an agent name containing "facebook".
     */
    public boolean checkAgentStatus()
    {
        boolean flag = false;

        AgentBean bean = QueryAgent("1", "facebook");

        if (bean != null)
        {
            flag = true;
        }

        return flag;
    }
}
