/*
 * Defines the SQLite table names, column names and CREATE TABLE statements for the local contact
 * store. It covers agents, chat-service contacts, Facebook contacts and phone rows. It also covers
 * a table mapping raw contact ids to chat-service user ids, and one mapping raw contact ids to a
 * content hash. Each nested class groups the column names of one table, and the string constants
 * further down join those names into the DDL, so renaming a column constant changes both the
 * schema and every query that uses it.
 */
package com.easemob.user;

public interface CamTalkContactDB {

	/**
	 * Columns of the agent table. In CREATE_AGENT_TALBE every one except _id is declared text,
	 * including the flag columns.
	 */
	class AGENT {

		public final static String _ID = "_id";

		public final static String AGENTURL = "agentjid";

		public final static String AGENTNAME = "agentname";

		public final static String AGENTUSERNAME = "username";

		public final static String AGENTUSED = "isused";

		public final static String AGENTREGISTERD = "isregisted";

		public final static String AGENTLOAD = "isload";

	}

	/**
	 * Columns of the data table. Each phone row is tied to its owner through the key_id column,
	 * taken from CAMTALK.KEY_ID.
	 */
	class PHONE {

		public static final String NUMBER = "phone";

		public static final String PHONE_TYPE = "type";

	}
	
	/**
	 * Columns of the contact_c table, whose schema is CREATE_CONTACT_TABLE.
	 */
	class CAMTALK{
		
		public final static String _ID = "_id";
 
		public final static String UID = "uid";
		
		public final static String USERNAME = "username";
		
		public final static String SIGNATURE = "signature";
		public final static String EMAIL = "email";
		 
		public final static String COMPANY = "company";
		 
		public final static String VOIPACCOUNT = "voipAccount";
		
		public final static String ORGANIZATION = "organization";
	 
		public final static String BIRTHDAY = "birthday";
		
		public final static String CONTACT_NOTE = "contact_note";
		
		public final static String RAW_CONTACT_ID = "raw_contactid";

		public final static String REMOTELOCATION = "remoteLocation";

		public final static String KEY_ID = "key_id";
	 
	}
	
	/**
	 * Columns of the contact_f table. CREATE_FACEBOOK_TABLE takes _id, remoteLocation and key_id
	 * from CAMTALK instead, and those strings are identical.
	 */
	class FACEBOOK{
		
		public final static String _ID = "_id";
 
		public final static String FACEBOOKNAME = "facebookname";
		
		public final static String PHONE = "phone";
		
		public final static String SRCAGENT = "srcAgent";
		 
		public final static String CONTACT_NOTE = "contact_note";
		 
		public final static String REMOTELOCATION = "remoteLocation";
		
		public final static String KEY_ID = "key_id";
		
	}
	
	/**
	 * 表明 手机虚拟号码与camtalk用户id的关系
	 */
	class RelationTableFiled{
		
		public final static String _ID = "_id";
		
		public final static String RAW_ID = "raw_id";
		
		public final static String CAMTALK_UID = "cmt_uid";
		 
	}
	
	/**
	 * 表明通讯录 raw_contact_id 与 内容数据 hashcode 的关系
	 */
	class HashTableFiled{
		
		public final static String _ID = "_id";
		
		/**
		 * Declared TEXT UNIQUE in the hash table, so each raw contact id has at most one row; a
		 * second insert for the same id hits a constraint conflict unless the insert names a
		 * conflict policy.
		 */
		public final static String RAW_ID = "raw_id";
		
		public final static String HASH_CONTACT = "hash_value";
	}
	
	String CAMTALK_AGENT_TABLE_NAME = "agent";

	String CAMTALK_CONTACT_TABLE_NAME = "contact_c";

	String PHONE_DATA = "data";

	String CAMTALK_SYS_RELATION_TABLE_NAME="tab_rawId_uid";
	
	String FACEBOOK_CONTACT_TABLE_NAME = "contact_f";
	
	String CONTACTS_HASH_TABLE="sys_contact_hash";
	
	/**
	 * Uses IF NOT EXISTS, so running it again on an existing database does nothing. The key column
	 * name comes from CAMTALK._ID.
	 */
	String CREATE_RELATION_TABLE="CREATE TABLE IF NOT EXISTS "+CAMTALK_SYS_RELATION_TABLE_NAME+" (" 
			+CAMTALK._ID+" INTEGER PRIMARY KEY AUTOINCREMENT ,"
			+RelationTableFiled.RAW_ID+" INTEGER ,"
			+RelationTableFiled.CAMTALK_UID+" TEXT" 
			+");";
	
	/**
	 * Has no IF NOT EXISTS, so it must run only while the agent table is absent; SQLite raises an
	 * error otherwise.
	 */
	String CREATE_AGENT_TALBE = "CREATE TABLE " + CAMTALK_AGENT_TABLE_NAME
			+ " (" + AGENT._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + AGENT.AGENTURL
			+ " text ," + AGENT.AGENTNAME + " text ," + AGENT.AGENTUSERNAME
			+ " text, " + AGENT.AGENTUSED + " text, " + AGENT.AGENTREGISTERD
			+ " text, " + AGENT.AGENTLOAD + " text);";

	/**
	 * Its primary key column is "ID", not "_id", and the phone type is stored as an integer.
	 */
	String CREATE_PHONE_DATA_TABLE = "CREATE TABLE IF NOT EXISTS  "
			+ PHONE_DATA + " ( " 
			+ "ID" + " INTEGER PRIMARY KEY AUTOINCREMENT ," 
			+ CAMTALK.KEY_ID + " TEXT ,"
			+ PHONE.NUMBER + " TEXT ,"
			+ PHONE.PHONE_TYPE + " integer" + ");";
	
	
	/**
	 * Stores raw_contactid as TEXT, even though raw contact ids are numbers elsewhere.
	 */
	String CREATE_CONTACT_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ CAMTALK_CONTACT_TABLE_NAME + " (" + CAMTALK._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+CAMTALK.KEY_ID + " TEXT ,"
			+ CAMTALK.UID + " text , "
			+ CAMTALK.USERNAME+ " text, " 
			+ CAMTALK.SIGNATURE + " text, " 
			+ CAMTALK.EMAIL + " TEXT, " 
			+ CAMTALK.COMPANY + " TEXT, " 
			+ CAMTALK.VOIPACCOUNT + " TEXT, " 
			+ CAMTALK.ORGANIZATION + " TEXT, " 
			+ CAMTALK.BIRTHDAY + " TEXT, " 
			+ CAMTALK.CONTACT_NOTE+" TEXT, "
			+CAMTALK.RAW_CONTACT_ID+" TEXT, "
			+ CAMTALK.REMOTELOCATION+" TEXT"
			+ ");";
	
	/**
	 * 通讯录本地数据存储格式（其中 raw_id 就是通讯录的raw_contact_id，唯一）
	 */
	String CREATE_CONTACTS_HASH_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ CONTACTS_HASH_TABLE + " ( " 
			+ "ID"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT ,"
			+HashTableFiled.RAW_ID+" TEXT UNIQUE,"
			+ HashTableFiled.HASH_CONTACT+" TEXT"
			+ ");";
	
	/**
	 * Like the other tables, it keeps remoteLocation and key_id as text columns.
	 */
	String CREATE_FACEBOOK_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ FACEBOOK_CONTACT_TABLE_NAME + " (" + CAMTALK._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ FACEBOOK.FACEBOOKNAME + " text ," 
			+ FACEBOOK.PHONE + " text, " 
			+ FACEBOOK.SRCAGENT + " text, "
			+ FACEBOOK.CONTACT_NOTE + " text, " 
			+ CAMTALK.REMOTELOCATION+" text, "
			+CAMTALK.KEY_ID + " text"
			 
			+ ");";
}
