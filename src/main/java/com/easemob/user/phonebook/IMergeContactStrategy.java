/*
 * Contract for one merge pass over the phone book, plus three merge-kind codes: phone 1, name 2,
 * email 3.
 */
package com.easemob.user.phonebook;

public interface IMergeContactStrategy {
    final static int MERGE_NAME = 2;
    final static int MERGE_PHONE = 1;
    final static int MERGE_EMAIL = 3;
	
    /**
     * @return 如果没有数据，返回-1, 如果有成功，按照数据的更改次数来判断
     */
	public long mergeContact();

}
