/*
 * Contract for storing one hash string per raw contact id, with load, add, bulk insert and delete.
 */
package com.easemob.user.dao;

import android.util.SparseArray;

public interface IContactHashDao {
	
	public void loadHashContact(SparseArray<String> contacts);
	
	public long addHashContact(int rawcontactId, String hashValue);
	
	public void bulkInsertHashData(SparseArray<String> contacts) throws DAOException;

	public long dellHashContact(int rawcontactId);

}
