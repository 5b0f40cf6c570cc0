/*
 * Hands out data adapters chosen by a numeric type through one shared manager instance.
 */
package com.easemob.user;

import com.easemob.user.dao.IIDataAdapterInterface;

public class DataAdapterManager {
	private static DataAdapterManager instance;
	
	private DataAdapterManager(){
		
	}
	
	public static DataAdapterManager getInstance() {
        if (instance == null) {
            instance = new DataAdapterManager();
        }
        return instance;
    }
	
	
	/**
	 * Type 1 yields a new EMUserToContactAdapter on each call; any other type returns null.
	 */
	public IIDataAdapterInterface getDataAdapter(int type) {
		switch (type) {
		case 1:
			return new EMUserToContactAdapter();
		default:
			return null;
		}
	}
}
