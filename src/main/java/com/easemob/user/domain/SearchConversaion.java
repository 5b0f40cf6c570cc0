package com.easemob.user.domain;

/**
 * Search-result entry for a matched conversation, identified by its target id.
 */
public class SearchConversaion extends SearchResultBase
{

    private static final long serialVersionUID = 1L;
    /**
     * 搜索到的会话的目标id
     */
    public String conversationid;



}
