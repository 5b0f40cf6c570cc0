/*
 * Adds a subid, merge sequence and file URL to the base request fields.
 */
package com.easemob.user.net;

public class UpContactRequestParams extends RequestParam {
    public String loginSubsId = "";
    // 从服务器获取
    public String mergeSeq;
	
	//文件名称，不需要传递避免字符溢出
    public String contactFileUrl = "";
}
