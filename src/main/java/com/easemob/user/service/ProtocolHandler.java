/*
 * Contract for turning a Resource request into a Document response, plus the protocol code, stream
 * buffer size and HTTP method names that Resource reports.
 */
package com.easemob.user.service;

import com.easemob.user.Document;

/**
 * Description: 网络请求代理接口
 */
public interface ProtocolHandler {
	
	public static final int HTTP = 0;
	
	/** 流处理的缓冲区大小 **/
	public static final int BUFFER_SIZE = 4096;
	
	public static final String HTTP_GET = "GET";
	public static final String HTTP_POST = "POST";

	/**
	 * 请求Resource对象中的Requestkey所对应的服务端服务
	 * @throws HandlerException
	 */
	public Document handle(Resource resource) throws HandlerException;
}
