/*
 * Declares the numeric resource types a request can carry and the two protocol queries a request
 * answers. Resource stores one of these types and builds its task name from it, so the value also
 * decides which requests ThreadPoolManager treats as duplicates.
 */
package com.easemob.user.service;

/**
 * Implementers report the HTTP method and protocol code; Resource answers POST and
 * ProtocolHandler.HTTP for every instance.
 */
public interface ResourceDelegate {
	/**
	 * This is the default type of a new Resource. Codes are plain ints with no range check. A new
	 * type needs a value no other constant uses, or its tasks will share a name with that type and
	 * be turned away while one is running.
	 */
	public static final int RESOURCE_NETWORK = 0;
	/** 本地请求 **/
	public static final int RESOURCE_LOCAL = 1;
	/** DB请求 **/
	public static final int RESOURCE_DB = 2;
	/** mms通用头 **/
	public static final int RESOURCE_MMS_HEADER = 3;
	/** 请求通讯录资源*/
	public static final int RESOURCE_ALL_CONTACT = 4;
	/** 上传通讯录资源**/
	public static final int RESOURCE_UPLOAD_CONTACT = 5;
	/** 增量更新通讯录 **/
	public static final int RESOURCE_CONTACT_CHANGED = 6;
	/** 单个更新通讯录 **/
	public static final int RESOURCE_RELOAD_CONTACT = 7;
	/** 容信成员发生变化，即新加入或增量更新 **/
	public static final int RESOURCE_CAMTALK_CONTACT_CHANGED = 8;
	/** 容信成员重新被加载 **/
	public static final int RESOURCE_RELOADCAMTALK_CONTACT = 9;
	/** 搜索结果 **/
	public static final int RESOURCE_SEARCH_RESULT = 10;
	/** 请求全部容信用户资源 **/
	public static final int RESOURCE_ALL_CAMTALK_CONTACTS = 11;
	/** 请求全部非容信用户资源 **/
	public static final int RESOURCE_ALL_UNCAMTALK_CONTACTS = 12;
	/** 新版本上传通讯录 **/
	public static final int RESOURCE_NEW_UPLOAD_CONTACTS = 13;
	/** 查询Facebook用户资源**/
	public static final int RESOURCE_GETFACEBOOK_CONTACT = 14;
	/** 更新Facebook容信用户**/
	public static final int RESOURCE_RELOADFACEBOOK_CONTACT = 15;
	/**获取Facebook通讯录信息，城市  公司地址**/
	public static final int RESOURCE_GETFACEBOOK_MEMCARCH = 16;
	/** 调用facebook接口**/
	public static final int RESOURCE_DISCOVERAGENT = 17;
	/** 查询代理**/
	public static final int RESOURCE_QUERYAGENT = 18;
	/** 注册代理**/
	public static final int RESOURCE_RIGISTERAGENT = 19;
	/** 重新注册代理**/
	public static final int RESOURCE_RERIGISTERAGENT = 20;
	/** 撤销注册代理**/
	public static final int RESOURCE_UNREGISTERAGENT = 21;
	/** 邀请通讯录中非容信用户使用容信 **/
	public static final int RESOURCE_INVITEFACEBOOKCONTACT = 22;
	/** 登陆后更新代理**/
	public static final int RESOURCE_UPDATAFTERLOGINEAGENT = 23;
	/** 删除通讯录**/
	public static final int RESOURCE_DELETE_CMT_CONTACT = 24;
	/**增加通讯录联系人 */
	public static final int RESOURCE_ADD_CMT_CONTACT = 25;
	/** 计算更新通讯录差量**/
	public static final int RESOURCE_CALCULATE_DIFF = 26;
	/** 查询单个系统联系人**/
	public static final int RESOURCE_QUERY_SINGLE_SYSCONTACT = 27;
	/** 查询单个容信联系人**/
	public static final int RESOURCE_QUERY_SINGLE_CAMTALKCONTACT = 28;
	/**	请求错误分析**/
	public static final int RESOURCE_REQUEST_ERROR = 29;
	
	/**运营代码表更新**/
	public static final int RESOURCE_UPDATE_CMT_CONTACT = 30;
	/** 查询聊天历史**/
	public static final int RESOURCE_QUERY_CHAT_HISTORY = 31;
	/** 根据手机联系人原始id查询容信联系人**/
	public static final int RESOURCE_QUERY_CONTACT_BY_NUMBER = 32;
	/**查询联系人详情*/
	public static final int RESOURCE_QUERY_CONTACT_DETAIL = 33;
	
	/**合并电话本*/
	public static final int RESOURCE_MERGE_CONTACT = 34;
	
	/**验证deviceid*/
	public static final int RESOURCE_CHECK_DEVICE_ID=35;
	
	/**查询短信已邀请用户，并写人表*/
	public static final int RESOURCE_UPLOADCONTRACTLIST = 36;
	
	/**表明是短信邀请*/
	public static final int RESOURCE_SMSINVITEDUSER = 37;
	
	/**
	 * Codes are neither contiguous nor in order: 43 and 44 are not declared here, and 46 appears
	 * before 45.
	 */
	public static final int RESOURCE_MSG_UPDATE = 38;
	/**后台更新用户表*/
	public static final int RESOURCE_INIT_CONTACTMANAGER = 39;
	/**通讯录读取完成*/
	public static final int RESOURCE_READPHONEBOOK_COMPLETED = 40;
	/**通讯录关系获取完成*/
	public static final int RESOURCE_RELATION_LOADING_COMPLETED = 41;
	
	/**
	 * Example: a Resource of this type is named Task_42, so ThreadPoolManager.addTask turns away a
	 * second one until the first completes.
	 */
	public static final int RESOURCE_PHONENUMBER_IDS_COMPLETED = 42;
	
	/**用户身份id获取完成*/
	public static final int RESOURCE_CHECK_PERSONINFO_COMPLETED = 46;
	
	/**
	 * 增加完成后通知更新通话记录
	 */
	public static final int RESOURCE_NOTICE_CALLLOGVIEW_REFRESH = 45;
	
	
	/***
	 * 定义请求协议方法
	 */
	public String getRequestMethod();
	
	
	/**
	 * 获取协议请求类型
	 * @return 协议请求方式，<tt>HTTP</tt>或<tt>HTTPS</tt>
	 */
	public int getRequestProtocol();
}
