package com.easemob.user.net;

/**
 * requestParam
 */
public class ValidateDeviceIdRequestParam extends RequestParam {

	/**
	 * sub id
	 */
	public String loginSubsId = "";
}
