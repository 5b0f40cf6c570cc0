/*
 * Holds the body of an address-book server reply: login subid and number, contacts, sync time,
 * file path, volume URL and numbers needing uid lookup. toString prints only loginSubId,
 * loginTelno and contactList, so the remaining fields are left out of its text.
 */
package com.easemob.user.net;

import java.util.List;

/**
 * 所有针对通讯录信息更新，都是利用此类
 */
public class ResponseInfo {
	
	/**
	 * 后台分配SubId, 保存在客户端后手机本地 
	 */
    public String loginSubId ="";
    /**
     * 通过loginSubId 获得，其实也是手机号
     */
    public String loginTelno = "";
    
    /**
	 *从服务后台获取的通讯录 
	 */    
    public List<Contact>contactList;
	
	public int syncTimeDaily;

    public String fileAbsolutePath;

    /**
     * 加上这个字段来区分是不是分卷包
     * 如果有这个字段,表示分卷包的URL
     */
    public String margeFileUrl;


//增删改告诉app。合并的时候不全，需要进行CamTalkuid进行的再次请求。
    public List<String> camTalkTelList;

    @Override
    public String toString() {
        return "ResponseInfo [loginSubId=" + loginSubId + ", loginTelno="
                + loginTelno + ", contactList=" + contactList + "]";
    }

}
