/*
 * Checked exception for server-side failures that can carry the server's own error code string
 * alongside the message.
 */
package com.easemob.user.service;

/**
 * Description: 服务端异常错误解析
 *  1、bind服务中所有异常处理都放在该类中处理。
 *
 */
public class ServerException extends Exception {
	private static final long serialVersionUID = 4157452768470757816L;
	
	//圈子不存在错误码
	public static final String CIRCLE_NOT_EXIST_CODE = "1023";
	//用户不在圈子中错误码
	public static final String MEMBER_NOT_IN_CIRCLE_CODE = "1022";
	//服务器不应答错误码
	public static final String SERVER_NOT_RESPONSE = "1024";
	
	/**
	 * 服务器传回的的错误代码（自定义的）
	 */
	private String serverCode;
	
	public ServerException() {
		super();
	}
	public ServerException(String detailMessage) {
		super(detailMessage);
	}
	/**
	 * Only this constructor and setServerCode fill in serverCode; the other constructors leave it
	 * null. Callers comparing it with the code constants should test for null.
	 */
	public ServerException(String detailMessage, String serverCode){
		super(detailMessage);
		this.serverCode = serverCode;
	}
	public ServerException(Throwable throwable) {
		super(throwable);
	}
	public ServerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public String getServerCode() {
		return serverCode;
	}
	public void setServerCode(String serverCode) {
		this.serverCode = serverCode;
	}
}
