package com.easemob.user.facebookdao;

import android.content.ContentValues;
import android.util.SparseArray;

import com.easemob.user.CMTContact_F;

import java.util.List;

/**
 * Contract for the contact_f store: load all contacts, insert a batch, check a key_id, and clear
 * the table.
 */
public interface IFacebookDao
{

    SparseArray<CMTContact_F> loadAllFackbookContact();

    public int bulkInsert(List<ContentValues> values);

    public boolean ContactHasExist(String agentjid);

    void deleteContactsBySrcAgent();
}
