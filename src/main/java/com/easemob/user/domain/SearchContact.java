/*
 * Search-result entry for a contact, adding the search keyword and the contact's phones.
 */
package com.easemob.user.domain;

/**
 * 搜索结果中关于联系人的对象类 报错数据用
 */

public class SearchContact extends SearchResultBase
{
    private static final long serialVersionUID = -722412858443125755L;
    /**
     * 存储搜索的关键字
     */
    public String keyword;
    /**
     * 存储此联系人的所有手机号
     */
    public String phones;

}
