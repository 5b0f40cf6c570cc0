/*
 * One CALL_RECORD row with fields named after its columns; ACTIVE is a boolean where the table has
 * a BIT, and count has no column.
 */
package com.norleto.start.entity;

import java.io.Serializable;

public class CallRecordEntity implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String ID;
	
	public String USER_ID;
	
	public int CALL_TYPE;
	
	public String START_TIME;
	
	public String STOP_TIME;
	
	public boolean ACTIVE;
	
	public String DURATION;
	
	public String OTHER_USER_NAME;
	
	public int CALL_STATUS;
	
	public String OTHER_PHONE;
	
	public int count;
	
}
