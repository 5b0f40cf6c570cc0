/*
 * Outer wrapper of a reply: a result code, error text and the ResponseInfo payload. errorMsg
 * starts as an empty string and result starts as 0.
 */
package com.easemob.user.net;

/**
 * 友达相关的父响应数据
 * 名词解释：loginSubId和displaySubId. loginXX是对于登陆用户，其余展示为disp
 * 关于导入通讯录/或定时和后台进行merge的数据结构。最外层为res 
 *
 * 错误JSON响应：{"result":1,"errorMsg":"user not found","responseInfo": {}} 
 */
public class ResponsePojo {
	public int result;
	public String errorMsg = "";
	//通讯录数据在这个类里面
	public ResponseInfo responseInfo;

	@Override
	public String toString() {
		return "ResponsePojo [result=" + result + ", errorMsg=" + errorMsg
				+ ", responseInfo=" + responseInfo + "]";
	}
}
