/*
 * Links one server-side contact subid to its list of CamTalk uids.
 */
package com.easemob.user.net;

import java.util.List;

public class ContactRelation {

	//subid. 此Id与ResponseInfo中的loginSubid一样，都表示后台分配用户
	public String ID;
	
	//联系人与CamTalk的id对应。
	public List<String> camTalkUids;

}
