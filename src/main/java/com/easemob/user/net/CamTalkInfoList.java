/*
 * Describes one CamTalk user: uid, names, picture, signature, voip account, and two separate phone
 * lists, normalPhone and phone.
 */
package com.easemob.user.net;

import java.util.List;

public class CamTalkInfoList {
    public String uid;

    public List<String> normalPhone;

    public String username;

    public String mainaccount;

    public String picture;

    public List<String> phone;

    public String signature;

    public String ID;

    public String voipAccount;

    public String nick;

}
