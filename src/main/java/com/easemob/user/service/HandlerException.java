package com.easemob.user.service;

/**
 * Description: 处理资源时的异常
 *  ResourceHandler.handleResource hands its error code to the Document as respCode.
 *
 */
public class HandlerException extends Exception {
	private static final long serialVersionUID = 6093784626531185743L;

	//添加系统联系人失败错误码
	public static final String DB_ADD_SYS_CONTACT_ERROR = "2001";
	//删除系统联系人失败错误码
	public static final String DB_DEL_SYS_CONTACT_ERROR = "2002";
	//更新系统联系人失败错误码
	public static final String DB_UPDATE_SYS_CONTACT_ERROR = "2003";

	/**
	 * 错误代码, null unless set
	 */
	private String errorCode;

	public HandlerException() {
		super();
	}
	public HandlerException(String detailMessage) {
		super(detailMessage);
	}

	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
