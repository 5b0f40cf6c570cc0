package com.easemob.user.facebookdao;

/**
 * sql数据库, 存储脸谱信息实体类
 */

public class AgentBean
{

    /**
     * parseAgentBeanCursor never fills this, so beans read from the database keep 0 here.
     */
    public int id;

    /**
     * 脸谱服务账号
     */
    public String agentJid;
    /**
     * 脸谱服务要显示的名字
     */
    public String name;
    /**
     * 脸谱帐号的用户名
     */
    public String userName;

    /**
     * Like id, smtp and pop3 are not filled by parseAgentBeanCursor. The flags are strings, and
     * isused is compared with "1".
     */
    public String smtp;
    /**
     * 接收脸谱消息的服务器
     */
    public String pop3;
    /**
     * 当前帐号是否已启用
     */
    public String isused;
    /**
     * 是否已注册过脸谱帐号
     */
    public String isRegisted;
    /**
     * 是否已导入过脸谱帐号的联系人
     */
    public String isLoad;

    @Override
    public String toString()
    {
        return "AgentBean [id=" + id + ", agentJid=" + agentJid + ", name=" + name + ", userName="
                + userName + ", smtp=" + smtp + ", pop3=" + pop3 + ", isused=" + isused
                + ", isRegisted=" + isRegisted + ", isLoad=" + isLoad + "]";
    }

}
