/*
 * Maps the server's CamTalk upload reply into CMTContact_C objects. convertResp2CMTContact_C walks
 * CamTalkInfos once. For each entry it turns the string ID into an int, moves the profile fields
 * across, and turns the two phone string lists into typed phones.
 */
package com.easemob.user.net;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContact_C;

import java.util.ArrayList;
import java.util.List;

public class UploadCamTalkResp extends BaseResponse {

	public int CamTalkCount;
	public List<CamTalkContact_Resp> CamTalkInfos;

	/**
	 * Returns null, not an empty list, when CamTalkCount is 0 or less, even if CamTalkInfos has
	 * entries. With a positive count, CamTalkInfos and every entry's ID must be non-null.
	 */
	public static List<CMTContact_C> convertResp2CMTContact_C(UploadCamTalkResp resp){
		List<CMTContact_C> ret = null;
		if (resp.CamTalkCount > 0) {
			ret = new ArrayList<CMTContact_C>();
			for (CamTalkContact_Resp camresp : resp.CamTalkInfos) {
				CMTContact_C tmp = new CMTContact_C();
				// Every NEW becomes a minus sign before parsing, and the entry's ID is rewritten
				// in place. NEW12 gives -12, while 12NEW gives 12-, which Integer.valueOf rejects
				// with NumberFormatException.
				if(camresp.ID.contains("NEW")){
					camresp.ID = camresp.ID.replace("NEW", "-");
					tmp.ID = Integer.valueOf(camresp.ID);
				}else{
					tmp.ID = Integer.valueOf(camresp.ID);
				}
				tmp.keyword = camresp.mainaccount;
				tmp.nick = camresp.nick;
				//normalphone
				for (String np : camresp.normalPhone) {
					CMTContact.Phone phone = new CMTContact.Phone();
					phone.phoneNumber = np;
					phone.type = CMTContact.Phone.PHONE_TYPE.NORMAL;
					tmp.phones.add(phone);
				}

				//subphone
				for (String sp : camresp.phone) {
					CMTContact.Phone phone = new CMTContact.Phone();
					phone.phoneNumber = sp;
					phone.type = CMTContact.Phone.PHONE_TYPE.SUB;
					tmp.phones.add(phone);
				}

				tmp.remoteLocation = camresp.picture;
				tmp.signature = camresp.signature;
				tmp.Uid = camresp.uid;
				tmp.voipAccount = camresp.voipAccount;
				ret.add(tmp);
			}
		}
		return ret;
	}
	
	
	public static class CamTalkContact_Resp
	{
		public String ID;
		/**
		 * The lists start empty, so an entry built without phone data converts with no phones.
		 */
		public List<String> normalPhone = new ArrayList<String>();
		public String mainaccount;
		public String picture;
		public List<String> phone = new ArrayList<String>();
		public String signature;
		public String voipAccount;
		public String nick;
		public String uid;
	}


}
