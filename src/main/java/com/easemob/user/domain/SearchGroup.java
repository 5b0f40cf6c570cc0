package com.easemob.user.domain;

/**
 * 搜索结果中关于 群聊的对象类
 */

public class SearchGroup extends SearchResultBase
{
    /**
     * Fixed so serialized group results stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = -1380421917834138940L;
    /**
     * 群ID
     */
    public String groupid;

}
