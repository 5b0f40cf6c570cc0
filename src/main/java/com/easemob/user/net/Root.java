/*
 * Holds CamTalk user records and contact relations; the count here is a string.
 */
package com.easemob.user.net;

import java.util.List;

/* CamTalk用 */
public class Root {
    public String CamTalkCount;
    public List<CamTalkInfoList> camTalkInfoList;
    public List<ContactRelation> contactRelation;
}
