package com.easemob.user.domain;

import java.io.Serializable;

/**
 * Serializable base holding the fields shared by the contact, conversation and group search
 * results; source defaults to 0, meaning local.
 */
public class SearchResultBase implements Serializable
{
    private static final long serialVersionUID = 6754597152183850674L;

    public SearchResultBase()
    {
        
    }
    /**
     * 此联系人的source==0表示为本地数据，即在手机的sqlite中查询到的，source=1表示为网络端的联系人，即从服务器上查询到的
     */
    public int source = 0;
    /**
     * contact_note则汉字的拼音
     */
    public String pinyin;
    /**
     * 联系人的首字母
     */
    public String firstCharall;
    /**
     * 头像
     */
    public String picture;
    /**
     * 备注名
     */
    public String contact_note;
    /**
     * 搜索结果，remotelocation、手机号、群名、系统会话的会话描述、
     */
    public String result;

}
