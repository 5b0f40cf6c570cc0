/*
 * Routes contact, chat-history, gateway and invite requests, chosen by a resource's numeric type,
 * to handlers that read the device contact store through ContactManager, the chat database, local
 * DAOs and remote HTTP or agent services, and put the answer into a Document. handleResource is
 * the single entry point: it marks the resource as working, runs one handler, turns exceptions
 * into an error response, hands the Document back to the resource and posts a UI notification
 * keyed by the resource type. Some handlers give the Document to callbacks (HTTP responses, agent
 * status, the two DispatchQueues) that fill it in or post their own notifications: 6 after contact
 * changes, 15 after gateway contact changes. Lasting state lives in ContactManager,
 * SharedPreferencesUtil and the DAOs rather than in this object, apart from the two queues.
 */
package com.easemob.user.service;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.easemob.user.CMTALLContactDetail;
import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactDetail;
import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_C;
import com.easemob.user.CMTContact_F;
import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactManager;
import com.easemob.user.Document;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.SharedPreferencesUtil;
import com.easemob.user.dao.DAOException;
import com.easemob.user.domain.CMTGroup;
import com.easemob.user.domain.DialModel;
import com.easemob.user.facebookdao.AgentBean;
import com.easemob.user.facebookdao.AgentDao;
import com.easemob.user.facebookdao.FacebookDaoImpl;
import com.easemob.user.facebookdao.IFacebookDao;
import com.easemob.user.net.CamTalkInfoList;
import com.easemob.user.net.Contact;
import com.easemob.user.net.ContactRelation;
import com.easemob.user.net.Friend;
import com.easemob.user.net.JsonParam;
import com.easemob.user.net.MergedContactPojo;
import com.easemob.user.net.Phone;
import com.easemob.user.net.Request;
import com.easemob.user.net.RequestParam;
import com.easemob.user.net.ResponsePojo;
import com.easemob.user.net.Root;
import com.easemob.user.net.SMSInviteRequestData;
import com.easemob.user.net.UpContactRequestParams;
import com.easemob.user.net.UpFileRequestParam;
import com.easemob.user.net.UpLoadContactData;
import com.easemob.user.net.ValidateDeviceIdRequestParam;
import com.easemob.user.phonebook.IMergeContactStrategy;
import com.easemob.user.phonebook.MergeContactManager;
import com.easemob.user.phonebook.MergeContactNameImp;
import com.easemob.user.phonebook.MergeContactPhoneImp;
import com.norleto.start.R;
import com.ixsarex.EMAgentCallBack;
import com.ixsarex.EMAgentStatusCallBack;
import com.ixsarex.EMFacebookContactCallBack;
import com.ixsarex.chat.DispatchQueue;
import com.ixsarex.chat.EMAgentManager;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMConversation;
import com.ixsarex.chat.EMGroup;
import com.ixsarex.chat.EMGroupManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.exceptions.EMResourceNotExistException;
import com.ixsarex.util.DeviceUuidFactory;
import com.ixsarex.util.EMLog;
import com.easemob.user.FileLog;
import com.ixsarex.xwhttpclient.HttpResponseHandler;
import com.ixsarex.xwhttpclient.RequestParams;
import com.ixsarex.xwhttpclient.XWHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.norleto.start.utils.ApacheHttpClient;
import org.usergrid.java.client.utils.UrlUtils;
import org.usergrid.java.client.utils.ZIPUtils;

/**
 * Singleton handler reached only through getInstance, because the constructor is private.
 */
public class ResourceHandler extends GroupResourceHandle{

	public static final String TAG = ResourceHandler.class.getSimpleName();
	private static ResourceHandler instance;
	private ResourceHandler(){}
	
	/**
	 * Work queue onto which handleGetFaceBookContact posts ReceiveFacebookContact, so the received
	 * contact list is stored in a posted task rather than inside the agent callback.
	 */
	public DispatchQueue queue = new DispatchQueue("facebook");
	/**
	 * Work queue for server lookups of chat participants that match no local contact;
	 * handleQueryChatHistory posts to it so its own result does not wait for the network.
	 */
	public DispatchQueue stranger = new DispatchQueue("stranger");
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static ResourceHandler getInstance(){
		
		if(instance == null){
			instance = new ResourceHandler();
		}
		return instance;
	}


	/**
	 * Equal to 32767, the largest short value.
	 */
	public static final int END_NO = Short.MAX_VALUE;
	/**
	 * handle the resource
	 * @throws Exception 
	 */
	public void handleResource(Resource resource) throws Exception{

		// Starts at 0 and is set or decremented once by whichever catch runs, so any caught
		// failure leaves it at -1; a negative value is rethrown at the end, but only after the
		// listeners have been notified.
		int errorCode = 0;

		// A null resource fails at once: no state change, no Document and no notification.
		if(resource == null){
			throw new NullPointerException("handle resource is null.");
		}
		// State 161 is set before dispatch and 162 after the handler and notifyHandlerFinish;
		// listeners reading the state can tell a running request from a finished one.
		resource.setState(161);
		// A new Document per call; each handler fills whichever of data list, object or response
		// code its listeners read, and some fill it later from callbacks.
		Document document = new Document();

		// Exactly one branch runs per type. A type with no branch, for example 8, runs nothing,
		// yet the empty Document is still handed back and posted under type 8.
		try {
			//initialize contact Manager
			if(resource.getResourceType() == 39){
				handleInitContactManager();
			}
			// query all contacts@test for camtalk unregist device
			else if(resource.getResourceType() == 4){
				handleQueryAllContact(resource, document);
			}
			// get all camtalk  contact
			else if(resource.getResourceType() == 11){
				handleRequestAllComTalk(resource,document);
			}
			//get all uncamtalk contacts
			else if(resource.getResourceType() == 12){
				handleRequestAllUnCamtalkContacts(resource,document);	
			}
			// upload all contact to server
			
			else if(resource.getResourceType() == 5){
				 handleUploadSysContact(resource, document);
			}
			// Reload contact action
			else if(resource.getResourceType() == 7){
				handleReloadSysContact(resource);
			}
			else if(resource.getResourceType() == 10){
				handleSearchResult(resource,document);
			}
			
			else if(resource.getResourceType() == 13){
				handleNewUploadSysContact(resource,document);
			}
			
			else if(resource.getResourceType() == 14){
				handleGetFaceBookContact(resource,document);
			}
			//reload facebook result
			else if(resource.getResourceType() == 15){
				handleReLoadFaceBookContact(resource, document);
			}
			else if(resource.getResourceType() == 17){
				handleDicoverAgent(resource,document);
			}
			else if(resource.getResourceType() == 18){
				handleQueryAgent(resource,document);
			}
			else if(resource.getResourceType() == 19){
				handleRegisterAgent(resource,document);
			}
			else if(resource.getResourceType() == 20){
				handleReRegisterAgent(resource,document);
			}
			else if(resource.getResourceType() == 21){
				handleUnRegisterAgent(resource,document);
			}
			else if(resource.getResourceType() == 22){
				handleInviteFcontactAgent(resource, document);
			}
			else if(resource.getResourceType() == 16){
				handleInviteFacebookCarch(resource,document);
			}

			// delete contacts
			else if(resource.getResourceType() == 24){
				handleDellCMTContact(resource,document);
			}
			else if(resource.getResourceType() == 25){
				handleAddCMTContact(resource,document);
			}
			else if(resource.getResourceType() == 30){
				handleUpdateCMTContact(resource, document);
			} else if(resource.getResourceType() == 26){

				handleCalculateContactsDiff(resource);
			}
			else if(resource.getResourceType() == 27){
				handleQuerySysContact(resource, document);
			}
			else if(resource.getResourceType() == 28){
				handleQueryCamTalkContact(resource, document);
			}
			else if(resource.getResourceType() == 31) {
				handleQueryChatHistory(resource, document);
			}
			else if(resource.getResourceType() == 32) {
				handleQueryContact(resource, document);
			}
			else if(resource.getResourceType() == 33) {
				handleQueryContactDetail(resource, document);
			}
			else if(resource.getResourceType() == 34) {
				handleMergeContact(resource, document);
			}
			else if(resource.getResourceType() == 35) {
				handleValidateDeviceId(resource, document);
			}
			else if(resource.getResourceType() == 36){
				handUpLoadContactZipFile(resource,document);
			}
			else if(resource.getResourceType() == 37){
				 handleSMSInviteUser(resource,document);
				
			}
			else if(resource.getResourceType() == 42){
				handleRebuildPhone2IdMap();
			}
			else if(resource.getResourceType() == 46){
				 handleCheckPersonInfo(resource,document);
				
			}
			
		} catch(ServerException s){
			s.printStackTrace();
			errorCode = -1;
			resource.setResourceType(29);
			//error code
			document.setRespCode(s.getServerCode());
			document.setRespDesc(s.getMessage());
			Log.e(TAG, String.valueOf(s.getMessage()));
		} catch (HandlerException h) {
			errorCode --;
			h.printStackTrace();
			resource.setResourceType(29);
			document.setRespCode(h.getErrorCode());
			document.setRespDesc(h.getMessage());
			Log.e(TAG, String.valueOf(h.getMessage()));
		} catch (Exception e) {
			errorCode --;
			resource.setResourceType(29);
			e.printStackTrace();
			Log.e(TAG, String.valueOf(e.getMessage()));
		}

		//notify resource Handler Finished
		if(document != null) {
			resource.notifyHandlerFinish(document);
		}

		resource.setState(162);

		// notifyUI reads the resource type only when its runnable runs, so a failed request is
		// announced under 29.
		notifyUI(resource,document);

		Log.e(TAG, "errorCode " + errorCode);
		// Callers see the failure as a plain Exception whose message is the count, "-1", after the
		// UI notification is already queued.
		if(errorCode<0){
			throw new Exception(errorCode+"");
		}
	}

	private void handleInitContactManager() {
		
		ContactManager.getInstance().init();
	}
	
	private void handleRebuildPhone2IdMap(){
		
		ContactManager.getInstance().buildPhoneNumber2IdMap();
	}

	/**
	 * query all users and groups with recent chat messages, sort users by last message time
	 * on the return result.
	 * @param resource
	 * @param document
	 * @throws HandlerException 
	 */
	private void handleQueryChatHistory(final Resource resource, Document document) throws HandlerException {
		
		List<CMTContact> resultList = new ArrayList<CMTContact>();
		/**
		 * 以系统联系人通讯录的ID值作为map多虑重复,对于非联系人,ID是负值
		 */
		Map<String, CMTContact> contactsMap = new HashMap<String, CMTContact>();
		// Snapshot keyed by participant id or group conversation id. It replaces
		// ContactManager.chatHistoryList at the end, so the next call can still show a participant
		// whose contact was removed, or a group that was deleted, by reading this snapshot back.
		Map<String, CMTContact> historyCache = new HashMap<String, CMTContact>();

		// queryall users with recent chat
		List<String> userWithChat = EMChatDB.getInstance().findAllParticipantsWithMsg();
		// Each chat participant id is looked up as a phone number. Every matching raw contact is
		// put once into contactsMap under its raw id, so a contact reached through two numbers is
		// listed once. Example: numbers A and B both map to raw id 7; contactsMap holds one entry
		// "7", while historyCache maps both A and B to that contact.
		for (String userid : userWithChat) {

			//通过phoneNumber来查询去重,避免一个联系人多个手机重复显示的问题;本地未保存的联系人没有rawcontactid,不能去重
			String mainPhone = userid;
			List<Integer> rawcontactids = ContactManager.getInstance().getRawIdListByPhoneNumber(mainPhone);
			boolean isContact = false;
			for(Integer rawcontactid : rawcontactids){
				isContact = true;
				CMTContact_S sysContact = ContactManager.getInstance().getSystemContactByRawContactId(rawcontactid);
				if(!contactsMap.containsKey(String.valueOf(rawcontactid))){

					contactsMap.put(String.valueOf(rawcontactid), sysContact);
				}
				historyCache.put(userid, sysContact);
			} 
			// Reached only when no raw contact id matched the participant's number.
			if (isContact == false || rawcontactids.size() == 0) {

				//被移出好友的联系人(没有头像、名字)，点击进入会崩溃
				CMTContact_S temp = (CMTContact_S) ContactManager.getInstance().chatHistoryList.get(userid);
				if(temp != null){
					contactsMap.put(String.valueOf(temp.ID), (CMTContact)temp);
					historyCache.put(userid, (CMTContact)temp);
				}else{

					//非联系人或陌生人 没有ID值
					CMTContact contact = new CMTContact_S();
					contact.ID = -1;

					CMTContact.Phone phone = new CMTContact.Phone();
					phone.phoneNumber = userid;
					phone.type = CMTContact.Phone.PHONE_TYPE.NORMAL;
					contact.phones.add(phone);

					// Every stranger shares ID -1, so the key is the stranger's number instead. Keying
					// by ID would collapse all strangers into a single entry.
					contactsMap.put(userid, contact);

					// 请求一下陌生人
					if(!ContactManager.getInstance().isExistPhoneHash(userid)){
						// Only numbers whose hash is not yet known are looked up. The placeholder
						// goes into a one-entry SparseArray under key -1, so handleStrangerContact
						// uploads just this number.
						stranger.postRunnable(new Runnable() {

							@Override
							public void run() {

								SparseArray<CMTContact_S> contacts = new SparseArray<CMTContact_S>();
								contacts.put(contact.ID, (CMTContact_S) contact);
								handleStrangerContact(contacts, contact.phones.get(0).phoneNumber);
							}
						});
					}
				}
			}
		}

		// query all groups with message history
		List<String> groupWithChat = EMChatDB.getInstance().findAllGroupsWithMsg();
		// Group conversations follow the participants. A group the group manager no longer knows
		// is restored from the snapshot if present and otherwise skipped.
		for (String conversationid : groupWithChat) {

			EMGroup group_t = EMGroupManager.getInstance().getGroup(conversationid);
			if(group_t == null){
				//Group has been deleted,but chat history exist.
				CMTGroup group_cache = (CMTGroup)ContactManager.getInstance().chatHistoryList.get(conversationid);
				if(group_cache != null){

					contactsMap.put(conversationid, (CMTContact)group_cache);
					historyCache.put(conversationid, (CMTContact)group_cache);
				}
				continue;
			}
			CMTGroup group = new CMTGroup();
			String tvName = "";

			group.keyword = conversationid;
			// The display name falls back from the group name (errors from that call are ignored)
			// to the nick, then to the group id. Example: name and nick both empty, so the id is
			// shown.
			try {
				tvName = group_t.getGroupName();
			} catch (Exception e) {
			}
			if (TextUtils.isEmpty(tvName)) {
				tvName = group_t.getNick() ;//等不及而获取到有时候为空
			}
			if (TextUtils.isEmpty(tvName)) {
				tvName = group_t.getGroupId();
			}
			group.setDisplayName(tvName);
			group.setPhoto(group_t.getPhoto());
			group.setMemberSize(group_t.getMembers().size());
			group.setGroupId(group_t.getGroupId());

			// Groups are keyed by conversation id and added only when that key is not already
			// taken, for example by a participant entry with the same string.
			if(!contactsMap.containsKey(conversationid)){
				contactsMap.put(conversationid, (CMTContact)group);
				historyCache.put(conversationid, (CMTContact)group);
			}
		}

		// Clearing before putAll makes the snapshot exactly this call's result; entries from
		// earlier calls that did not appear again are dropped.
		ContactManager.getInstance().chatHistoryList.clear();
		ContactManager.getInstance().chatHistoryList.putAll(historyCache);

		resultList.addAll(contactsMap.values());
		// sort users with last chat time
		sortUserByLastChatTime(resultList);
		System.out.println("load user with recent chat returned users: from resource handler" + resultList.size());

		document.setDataList(resultList);
	}

	/**
	 * Sorts newest conversation first. For each side the comparator finds the conversation whose
	 * last message is latest among that entry's numbers, and compares those last message times.
	 */
	private static void sortUserByLastChatTime(List<CMTContact> resultList) {
		Collections.sort(resultList, new Comparator<CMTContact>() {
			@Override
			public int compare(CMTContact user1, CMTContact user2) {

				EMConversation msgList1 = null;
				EMConversation msgList2 = null;

				// A system contact may chat from several numbers. They are gathered as main
				// phones, then sub phones, then normal phones, skipping numbers already listed
				// (Phone.equals). If none fall into these groups, all raw phones are used.
				if (user1 instanceof CMTContact_S) {
					List<CMTContact.Phone> allPhones1 = new ArrayList<CMTContact.Phone>();

					List<CMTContact.Phone> mainPhones = ((CMTContact_S)user1).getCamTalkMainPhones();
					for (CMTContact.Phone phone : mainPhones) {

						if (!allPhones1.contains(phone)) {

							allPhones1.add(phone);
						}
					}
					List<CMTContact.Phone> subPhones = ((CMTContact_S)user1).getCamTalkSubList();
					for (CMTContact.Phone phone : subPhones) {

						if (!allPhones1.contains(phone)) {

							allPhones1.add(phone);
						}
					}
					List<CMTContact.Phone> normalPhones = ((CMTContact_S)user1).getNormalPhones();
					for (CMTContact.Phone phone : normalPhones) {

						if (!allPhones1.contains(phone)) {

							allPhones1.add(phone);
						}
					}
					if (allPhones1.size() == 0) {

						allPhones1.addAll(((CMTContact_S)user1).phones);
					}

					// Among several numbers the latest last message wins. Example: number X last
					// at time 100 and Y at 200, so Y is chosen. On equal times the number later in
					// the list wins because of >=; a conversation with no last message never
					// replaces the current one.
					if(allPhones1 != null && allPhones1.size() > 1){

						EMConversation temp;
						for (CMTContact.Phone phone : allPhones1) {

							temp = EMChatManager.getInstance().getConversation(phone.phoneNumber);

							if (msgList1 == null) {

								msgList1 = temp;
							} else {

								if (temp.getLastMessage() != null && msgList1.getLastMessage() != null) {

									if (temp.getLastMessage().getMsgTime() >= msgList1.getLastMessage().getMsgTime()) {

										msgList1 = temp;
									}
								} else if (temp.getLastMessage() != null && msgList1.getLastMessage() == null) {

									msgList1 = temp;
								} else if (temp.getLastMessage() == null) {

									// 保持不变
									msgList1.getLastMessage();
								}
							}
						}
					}else if(allPhones1 != null && allPhones1.size() == 1){

						msgList1 = EMChatManager.getInstance().getConversation(allPhones1.get(0).phoneNumber);
					}
				} else {

					// Entries that are not system contacts, such as groups, use the conversation
					// named by their keyword.
					msgList1 = EMChatManager.getInstance().getConversation(user1.keyword);
				}

				// The second entry is sorted by the same number search, but here a CMTGroup uses
				// its keyword and every other entry is treated as a CMTContact_S.
				if (user2 instanceof CMTGroup) {

					msgList2 = EMChatManager.getInstance().getConversation(user2.keyword);
				} else {
					//sub phone and normal phone
					List<CMTContact.Phone> allPhones2 = new ArrayList<CMTContact.Phone>();

					List<CMTContact.Phone> mainPhones = ((CMTContact_S)user2).getCamTalkMainPhones();
					for (CMTContact.Phone phone : mainPhones) {

						if (!allPhones2.contains(phone)) {

							allPhones2.add(phone);
						}
					}
					List<CMTContact.Phone> subPhones = ((CMTContact_S)user2).getCamTalkSubList();
					for (CMTContact.Phone phone : subPhones) {

						if (!allPhones2.contains(phone)) {

							allPhones2.add(phone);
						}
					}
					List<CMTContact.Phone> normalPhones = ((CMTContact_S)user2).getNormalPhones();
					for (CMTContact.Phone phone : normalPhones) {

						if (!allPhones2.contains(phone)) {

							allPhones2.add(phone);
						}
					}
					if (allPhones2.size() == 0) {

						allPhones2.addAll(((CMTContact_S)user2).phones);
					}

					if(allPhones2 != null && allPhones2.size() > 1){

						EMConversation temp;
						for (CMTContact.Phone phone : allPhones2) {

							temp = EMChatManager.getInstance().getConversation(phone.phoneNumber);

							if (msgList2 == null) {

								msgList2 = temp;
							} else {

								if (temp.getLastMessage() != null && msgList2.getLastMessage() != null) {

									if (temp.getLastMessage().getMsgTime() >= msgList2.getLastMessage().getMsgTime()) {

										msgList2 = temp;
									}
								} else if (temp.getLastMessage() != null && msgList2.getLastMessage() == null) {

									msgList2 = temp;
								} else if (temp.getLastMessage() == null) {

									// 保持不变
									msgList2.getLastMessage();
								}
							}
						}
					}else if(allPhones2 != null && allPhones2.size() == 1){

						msgList2 = EMChatManager.getInstance().getConversation(allPhones2.get(0).phoneNumber);
					}
				}

				// sort msg list by last message time
				EMMessage user2LastMessage = msgList2.getLastMessage();
				// Both chosen conversations must have a last message, since the times are read
				// directly.
				EMMessage user1LastMessage = msgList1.getLastMessage();

				// A positive result when user2's last message is newer puts user2 first. Example:
				// user1 at 100 and user2 at 200 returns 1, so user1 sorts after user2.
				return user2LastMessage.getMsgTime() == user1LastMessage.getMsgTime() ? 0 : (user2LastMessage.getMsgTime() > user1LastMessage.getMsgTime() ? 1
						: -1);
			}
		});
	}

	private void handleQuerySysContact(Resource res, Document doc) throws HandlerException {
		// The rawcontactid property must be numeric; otherwise Integer.valueOf throws and
		// handleResource reports failure under type 29.
		int rawcontactid = Integer.valueOf(res.getRequestProperties("rawcontactid"));

		CMTContact_S sysContact = ContactManager.getInstance().getSystemContactByRawContactId(rawcontactid);
		doc.setObject((CMTContact)sysContact);
	}

	/**
	 * Looks up a CMTContact_C by the numeric main_account property. When found, the note of the
	 * system contact with the same ID is copied onto it; when not found, the Document object is
	 * null.
	 */
	private void handleQueryCamTalkContact(Resource res, Document doc) throws HandlerException {
		int _id = Integer.valueOf(res.getRequestProperties("main_account"));
		CMTContact_C camtalkContact = ContactManager.getInstance().findCamTalkContactById(_id);
		if(camtalkContact != null){
			int id = camtalkContact.ID;
			CMTContact_S sysContact = ContactManager.getInstance().getSystemContactByRawContactId(id);
			camtalkContact.contact_note = sysContact.contact_note;
		}
		doc.setObject((CMTContact)camtalkContact);
	}

	private void handleCalculateContactsDiff(Resource res) throws Exception {

		// Only contacts that changed since the last upload are sent; upLoadSysContact does nothing
		// beyond notification 6 when the difference is empty.
		SparseArray<CMTContact_S> contacts = ContactManager.getInstance().calculateDifference();

		upLoadSysContact(contacts,res);
	}

	private void handleQueryAllContact(Resource resource,Document document) throws HandlerException {


		List<CMTContact_S> list = ContactManager.getInstance().getContactList();
		Log.d(TAG, "list "+list.size());
		document.setDataList(list);
	}
	
	
	/**
	 * Lists contacts that have no main phone as one entry per distinct number. The seen-number
	 * list is reset for each contact, so duplicates are removed only within a contact. Example:
	 * numbers 111, 111 and 222 on one contact give two entries; the same 111 on two contacts gives
	 * two.
	 */
	private void handleRequestAllUnCamtalkContacts(Resource resource,Document document) throws HandlerException{
		
		List<CMTContact_S> list = ContactManager.getInstance().getContactList();
		//暂时未考虑，其子号码，一个联系人相同的子号码可能存在n多条，需要判断子号码是否已经存在
		  List<CMTContact> localContacts = new ArrayList<CMTContact>();
		for(int i = 0; i < list.size(); i++) { 
			CMTContact_S contact = list.get(i);
		if(!contact.isHasCamTalkMainPhone){
			List<String> numbers = new ArrayList<String>();
			for(CMTContact.Phone p : contact.phones){
		 		CMTContact_S s = new CMTContact_S(); 
		 		s.firstName = contact.firstName;
		 		s.lastName = contact.lastName;
		 		s.ID = contact.ID;
		 		CMTContact.Phone phone = new CMTContact.Phone();
		 		phone.phoneNumber = p.phoneNumber;
		 		s.phones.add(phone);
		 		if(!numbers.contains(p.phoneNumber)){
		 		numbers.add(p.phoneNumber);
		 		localContacts.add(s);
		 	       }
				  } 
		 	    }
		      }

		document.setDataList(localContacts);
		
	}
	/**
	 * Returns the system contacts flagged isHasCamTalkMainPhone, in contact-list order.
	 */
	protected void handleRequestAllComTalk(Resource resouce,Document document){
		
		List<CMTContact_S> contactList = ContactManager.getInstance().getContactList();
		List<CMTContact> allCamTalks = new ArrayList<CMTContact>();
		for(int i = 0; i < contactList.size(); i++) {
			CMTContact_S sysUser = contactList.get(i);
			if (sysUser.isHasCamTalkMainPhone) {
				
				allCamTalks.add(sysUser);
			}
		}

		Log.d(TAG, "AllComTalk"+allCamTalks.size());
		document.setDataList(allCamTalks);
	}

	/**
	 * Builds the recent-call list. temprecentCallPhoneList holds numbers not yet matched; each
	 * number is claimed by the first contact that holds it and then removed, so a later contact
	 * with the same number does not get it.
	 */
	private void handleSearchResult(Resource resource,Document document) throws HandlerException{
		List<DialModel> TempcamTalks = new ArrayList<DialModel>();
		List<DialModel> camTalks = new ArrayList<DialModel>();

		List<String> conversationids = EMChatDB.getInstance().findAllCallRecorderWithMsg();
		List<String> temprecentCallPhoneList = new ArrayList<String>();
		List<String> recentCallPhoneList = new ArrayList<String>();
		for(int i=0;i<conversationids.size();i++){
			recentCallPhoneList.add(conversationids.get(i));
			temprecentCallPhoneList.add(conversationids.get(i));
		}

		//所有的联系人的电话号码
		SparseArray<CMTContact_S> sparseArrays = ContactManager.getInstance().findSystemContacts();
		for(int i=0;i<sparseArrays.size();i++){
			CMTContact_S sys_Contact = sparseArrays.get(sparseArrays.keyAt(i));

			List<String> mainPhones =ContactManager.getInstance().getCamTalkMainPhoneByRawId(sys_Contact.ID);

			// A match on a main phone or on one of its sub phones creates an entry that carries
			// the main phone, not the sub number that was called.
			if(mainPhones.size()>0){
				for(int j=0;j<mainPhones.size();j++){

					if(temprecentCallPhoneList.contains(mainPhones.get(j))){
						DialModel subphone = new DialModel(sys_Contact.getDisplayName(),mainPhones.get(j));
						subphone.url = sys_Contact.getAvatarUri().toString();

						TempcamTalks.add(subphone);
						temprecentCallPhoneList.remove(mainPhones.get(j));
					}

				}

				for(int j=0;j<mainPhones.size();j++){
					List<String> sublists = ContactManager.getInstance().getSubListsByMainPhone(mainPhones.get(j));

					if(sublists.size()>0){
						for(int k=0;k<sublists.size();k++){

							if(temprecentCallPhoneList.contains(sublists.get(k))){
								DialModel subphone = new DialModel(sys_Contact.getDisplayName(),mainPhones.get(j));
								subphone.url = sys_Contact.getAvatarUri().toString();
								TempcamTalks.add(subphone);
								temprecentCallPhoneList.remove(sublists.get(k));
							}

						}
					}
				}
			}

			// Plain phone numbers of the contact are matched after the main and sub phones.
			for(CMTContact.Phone phone : sys_Contact.phones){

				if(temprecentCallPhoneList.contains(phone.phoneNumber)){
					DialModel subphone = new DialModel(sys_Contact.getDisplayName(),phone.phoneNumber);
					subphone.url = sys_Contact.getAvatarUri().toString();
					temprecentCallPhoneList.remove(phone.phoneNumber);
					TempcamTalks.add(subphone);
				}
			}

		}//不是联系人的号码 name和phonenumber 都是号码本身

		// Numbers that no contact claimed become entries named by the number itself, with source
		// 8.
		if(temprecentCallPhoneList.size() != 0){

			for(int i=0;i<temprecentCallPhoneList.size();i++){
				DialModel subphone = new DialModel(temprecentCallPhoneList.get(i),temprecentCallPhoneList.get(i));
				subphone.source = 8;

				TempcamTalks.add(subphone);
			}


		}
		// The result runs over the recent numbers from last to first and takes the first entry
		// whose telnum equals each number. Example: recents a, b, c give the order c, b, a when
		// all match.
		for(int i=recentCallPhoneList.size()-1;i>=0;i--){
			String phone = recentCallPhoneList.get(i);
			for(int j=0;j<TempcamTalks.size();j++){
				if(TempcamTalks.get(j).telnum.equals(phone)){
					camTalks.add(TempcamTalks.get(j));
					break;
				}
			}
		}

		document.setDataList(camTalks);
	}

	private void handleReloadSysContact(Resource res) throws ServerException, DAOException {
		// An empty difference only posts notification 6. A non-empty one is uploaded, and the
		// upload posts 6 itself when it succeeds.
		SparseArray<CMTContact_S> contacts = ContactManager.getInstance().calculateDifference();
		if(contacts.size() == 0){
			notifyContactChanged();
			EMLog.d(TAG, "contact not changed!!");
		} else {
			EMLog.d(TAG, "contact  changed size is!!" + contacts.size());
			upLoadSysContact(contacts,res);
		}
	}
	
	
/**
 * Sends one unknown number through the same contact-info request as upLoadSysContact. From the
 * answer it maps the number's hashCode to the uid of the first user returned and saves those
 * users; any failure only marks the upload status false.
 */
private void handleStrangerContact(SparseArray<CMTContact_S> localontacts,String phoneNumber){
		
		if(localontacts == null || localontacts.size() == 0){
			return ;
		}
		
		String url = UrlUtils.getNewContactInfoUrl();
		String body = buildUploadPacket(localontacts);
		
		// The header map is left empty; the three form fields carry the request.
		Map<String, String> maps = new HashMap<String, String>();
        
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        BasicNameValuePair pair = new BasicNameValuePair("contactReqInfo", body);
        BasicNameValuePair pair1 = new BasicNameValuePair("countryCode", EMUserManager.getInstance().getCountryCode());
        BasicNameValuePair pair2 = new BasicNameValuePair("totalTelNumber", EMUserManager.getInstance().getCurrentMobile());
        pairs.add(pair1);
        pairs.add(pair);
        pairs.add(pair2);
        try {
        	String content = ApacheHttpClient.httpPost(url, pairs , maps);
        	Root root = JSON.parseObject(content, Root.class);
			List<CamTalkInfoList> camtalkInfos = root.camTalkInfoList;
			
			if (camtalkInfos != null) {
				List<CMTContact_C> camtalkUsers = new ArrayList<CMTContact_C>();
				for (CamTalkInfoList cl : camtalkInfos) {
					CMTContact_C c = createToCamTalk(cl);
					camtalkUsers.add(c);
				}
				//新增号码的hash 和 uid映射
				ContactManager.getInstance().addPhoneHashValueToUids(phoneNumber.hashCode(), camtalkUsers.get(0).Uid);
				ContactManager.getInstance().buldSaveCamtalk(camtalkUsers);
			}
			Log.d(TAG, "upSysContact is Ok");
		} catch (Exception e) {
			upddateUpLoadStatus(false);
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Uploads contacts to the contact-info service and applies the answer. Returned users are
	 * saved and passed to the user store; relations are replaced; hashes are stored; notification
	 * 6 is posted. Null or empty input only posts 6. On any exception the status is stored as
	 * false and no notification is posted.
	 */
	protected void upLoadSysContact(SparseArray<CMTContact_S> localontacts,Resource resource) {
		
		if(localontacts == null || localontacts.size() == 0){
			Log.i(TAG,"there is no contact uplaod !");
			notifyContactChanged();
			return ;
		}
		String newContactInfoUrl = UrlUtils.getNewContactInfoUrl();
		// The contactReqInfo body is the JSON array built by buildUploadPacket.
		String body = buildUploadPacket(localontacts);
		
		Map<String, String> maps = new HashMap<String, String>();
        
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        BasicNameValuePair pair = new BasicNameValuePair("contactReqInfo", body);
        BasicNameValuePair pair1 = new BasicNameValuePair("countryCode", EMUserManager.getInstance().getCountryCode());
        BasicNameValuePair pair2 = new BasicNameValuePair("totalTelNumber", EMUserManager.getInstance().getCurrentMobile());
        pairs.add(pair1);
        pairs.add(pair);
        pairs.add(pair2);
        try {
        	String content = ApacheHttpClient.httpPost(newContactInfoUrl, pairs , maps);
        	
			Root root = JSON.parseObject(content, Root.class);
			List<CamTalkInfoList> camtalkInfos = root.camTalkInfoList;
			
			if (camtalkInfos != null) {
				List<CMTContact_C> camtalkUsers = new ArrayList<CMTContact_C>();
				for (CamTalkInfoList cl : camtalkInfos) {

					CMTContact_C c = createToCamTalk(cl);
					camtalkUsers.add(c);
				}
				ContactManager.getInstance().buldSaveCamtalk(camtalkUsers);
				updateLocalUsers(resource, camtalkUsers);
			}

			List<ContactRelation> relationList = root.contactRelation;
			
			// With no relations in the answer, every uploaded contact loses its stored relations
			// and its main-phone flag, since none of its numbers matched.
			if (relationList == null || relationList.size() == 0) {
				for (int i = 0; i < localontacts.size(); i++) {

					CMTContact_S u = localontacts.get(localontacts.keyAt(i));
					ContactManager.getInstance().deleteRelationByRawId(u.ID);
					u.isHasCamTalkMainPhone = false;
				}
			}
				
			// Relations are inserted after that clearing, and the upload status is stored as true
			// only once they are written.
			ContactManager.getInstance().buldInsertRelation(relationList);
			upddateUpLoadStatus(true);

			//用来存放hash和uid的InputMap
			ContactManager.bulkInsertContactHash(localontacts);
			notifyContactChanged();
			Log.d(TAG, "upSysContact is Ok");
		} catch (Exception e) {
			upddateUpLoadStatus(false);
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * The matched app users reach the user store too, converted by the resource's data adapter.
	 * Before login the store is not loaded yet (EMUserManager.loadAllUsers), so it takes none.
	 */
	private void updateLocalUsers(Resource resource, List<CMTContact_C> camtalkUsers) {
		if (EMUserManager.getInstance().getAllUsers() == null) {
			return;
		}
		List<EMUser> users = new ArrayList<EMUser>();
		for (CMTContact_C camtalk : camtalkUsers) {
			users.add((EMUser) resource.getDataAdapter().resolveSrouce(camtalk));
		}
		EMUserManager.getInstance().updateLocalUsers(users);
	}

	/**
	 * Stores whether the last contact upload finished, using the application context held by
	 * EaseMobUserConfig.
	 */
	private void upddateUpLoadStatus(boolean isOk) {
		Context context = EaseMobUserConfig.getInstance().applicationContext;
		SharedPreferencesUtil.getInstance().setUpLoadStatus(context, isOk);
	}

	
	
	/**
	 * Converts one server user entry into a CMTContact_C. The "phone" list becomes SUB phones and
	 * "normalPhone" becomes NORMAL phones, in that order; a null list adds nothing. The result
	 * replaces the contact's phone list.
	 */
	private CMTContact_C createToCamTalk(CamTalkInfoList source) {

		CMTContact_C c = new CMTContact_C();
		c.Uid = source.uid;
		c.keyword = source.mainaccount;
		c.nick = source.nick;
		c.signature = source.signature;
		c.remoteLocation = source.picture;
		List<String> subPhones = source.phone;
		List<CMTContact.Phone> camTalkPhones = new ArrayList<CMTContact.Phone>();
		if(subPhones != null){
			for(String sub : subPhones){
				CMTContact.Phone phone = new CMTContact.Phone();
				phone.phoneNumber = sub;
				phone.type = CMTContact.Phone.PHONE_TYPE.SUB;
				camTalkPhones.add(phone);
			}
		}
		List<String> normalPhones = source.normalPhone;
		if(normalPhones != null){
			for(String normal : normalPhones){
				CMTContact.Phone phone = new CMTContact.Phone();
				phone.phoneNumber = normal;
				phone.type = CMTContact.Phone.PHONE_TYPE.NORMAL;
				camTalkPhones.add(phone);
			}
		}
		c.phones = camTalkPhones;
		c.voipAccount = source.voipAccount;
		return c;
	}

	private void handleNewUploadSysContact(Resource resource,Document document) throws ServerException, HandlerException {
		// Uploads every system contact, not just the difference used by types 26 and 7.
		SparseArray<CMTContact_S> localontacts = ContactManager.getInstance().findSystemContacts();
		upLoadSysContact(localontacts,resource);
	}

	/**
	 * Finds registered users among all local numbers in three requests: the numbers go to
	 * findFriends, the numbers it marks as authorized go to queryUsers, and the users returned are
	 * saved. Notification 6 follows; a failure in any step throws before it.
	 */
	private void handleUploadSysContact(Resource resource,Document document) throws ServerException, HandlerException {
		SparseArray<CMTContact_S> systemContact = ContactManager.getInstance().findSystemContacts();
		// The body is assembled by hand with numbers joined by '-'. Example: numbers 111 and 222
		// give {"phoneNumber":"111-222"}; with no numbers at all it is {"phoneNumber":""}.
		String jsonStr = "{\"phoneNumber\":\"";
		for (int i = 0; i < systemContact.size(); i++) {
			int key = systemContact.keyAt(i);
			CMTContact_S contact = systemContact.get(key);

			List<CMTContact.Phone> phones = contact.phones;
			for (CMTContact.Phone phone : phones) 
			{
				jsonStr = jsonStr + phone.phoneNumber;
				jsonStr = jsonStr + "-";
			}
		}
		
		// Removes the trailing '-', if there is one.
		jsonStr = jsonStr.endsWith("-") ? jsonStr.substring(0, jsonStr.length() - 1) : jsonStr; // 减去最后一个-符号
		jsonStr = jsonStr + "\"}";
		String url = UrlUtils.getRestBaseUrl() + "users/" + EMUserManager.getInstance().getCurrentUserName()
				+ "/findFriends";
		
		String key_value = handleRequestCamTalkFlag(jsonStr, url);
		
		String completeData = handleRequestAllCamtalkData(key_value,url);
		 updateUsersInfo(completeData, resource);
		  notifyContactChanged();
	}
	
	/**
	 * Builds the JSON array for contactReqInfo in SparseArray key order, with the ID as a quoted
	 * string. Example: ID 5 with 111 and 222, then ID 9 with no phones, gives
	 * [{"ID":"5","phone":["111","222"]},{"ID":"9","phone":[]}]. Values are inserted without
	 * escaping.
	 */
	private String buildUploadPacket(SparseArray<CMTContact_S> systemContact){
		
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < systemContact.size(); i++) {
			int key = systemContact.keyAt(i);
			CMTContact_S contact = systemContact.get(key);

			  sb.append("{");
			        sb.append("\"ID\"");
			        sb.append(":");
			        sb.append("\"" + contact.ID + "\"");
			        sb.append(",");
			        sb.append("\"phone\"");
			        sb.append(":");

			        sb.append("[");
			        	int count = contact.phones.size();
			        	for(int j = 0 ; j < count; j++){
			        		CMTContact.Phone phone = contact.phones.get(j);
			        		sb.append("\"" + phone.phoneNumber + "\"");
			        		if(j != count - 1) {
			        			sb.append(",");
			        		}
			        	}
			        sb.append("]");
			    sb.append("}");

			    if(i != systemContact.size() - 1){
			    	sb.append(",");
			    }

		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Saves users from a JSON array answer. Empty content or an empty array saves nothing; entries
	 * without a username are skipped; missing fields become "" through getJSONString. JSON or
	 * database errors become a HandlerException with no message.
	 */
	public void updateUsersInfo(String content, Resource resource) throws HandlerException {
		try {
			List<CMTContact_C> contacts = new ArrayList<CMTContact_C>();
			if (!TextUtils.isEmpty(content)) {
				
				JSONArray jsonArr = new JSONArray(content);
				if (jsonArr.length() != 0) {
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonobj = jsonArr.getJSONObject(i);
						String keyword = getJSONString(jsonobj, "username");
						String signature = getJSONString(jsonobj, "signature");
						String voipAccount = getJSONString(jsonobj, "voipAccount");
						String picture = getJSONString(jsonobj, "picture");
						String net_nick = getJSONString(jsonobj, "nick");
						
						
						if (!TextUtils.isEmpty(keyword))
						{
							CMTContact_C camTalk = new CMTContact_C();
							camTalk.keyword = keyword;
							camTalk.signature = signature;
							camTalk.voipAccount = voipAccount;
							camTalk.remoteLocation = picture;
							camTalk.nick = net_nick;
							contacts.add(camTalk);
						}
					}
					ContactManager.getInstance().buldSaveCamtalk(contacts);
					updateLocalUsers(resource, contacts);
				}else{
					return;
				}
				
			}
		} catch (JSONException e) {
			throw new HandlerException();
		} catch (DAOException e) {
			throw new HandlerException();
		}
	}
	
	/**
	 * Posts the JSON body with a JSON content type. Any failure becomes a ServerException without
	 * server code, which handleResource reports under type 29.
	 */
	private String handleRequestCamTalkFlag(String body,String url)throws ServerException, HandlerException {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("Content-Type", "application/json");
		try {
			return ApacheHttpClient.httpPost(url, body, maps);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServerException();
		}
	}

	/**
	 * Collects total_number of every entry whose auth is true into a comma list, keeping the
	 * trailing comma. Example: (true, 111), (false, 222), (true, 333) gives
	 * {"smtUsers":"111,333,"}. An entry missing auth or total_number throws a JSONException,
	 * turned into a HandlerException.
	 */
	private String handleRequestAllCamtalkData(String body,String url) throws HandlerException{
		
		JSONArray jsonArr;
		try {
			jsonArr = new JSONArray(body);
		} catch (JSONException e) {
			throw new HandlerException();
		}
        
        String params = "{\"smtUsers\":\"";

		String addUrl = UrlUtils.getRestBaseUrl()+"queryUsers";
		
		try {
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				boolean boolAuth = jsonObj.getBoolean("auth");
				String total_number = jsonObj.getString("total_number");
				if (!TextUtils.isEmpty(total_number) && boolAuth) {

					params += total_number + ",";
				}
			}
		} catch (JSONException e) {
			throw new HandlerException();
		}
		
		params += "\"}";
		try {
			return ApacheHttpClient.httpPost(addUrl, params, null);
		} catch (Exception e) {
			throw new HandlerException();
		}
	}

	/**
	 * Posts the Document on the UI thread under the resource type read when the runnable runs.
	 */
	private void notifyUI(final Resource res,final Document doc) {

		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				NotificationCenter.getInstance().postNotificationName(res.getResourceType(), doc);
			}
		});
	}

	public static void RunOnUIThread(Runnable runnable) {
		RunOnUIThread(runnable, 0);
	}

	/**
	 * A delay of 0 posts at once; any other value is passed to postDelayed in milliseconds.
	 */
	public static void RunOnUIThread(Runnable runnable, long delay) {
		if (delay == 0) {

			EaseMobUserConfig.getInstance().uiHandler.post(runnable);
		} else {

			EaseMobUserConfig.getInstance().uiHandler.postDelayed(runnable, delay);
		}
	}
	/**
	 * Returns "" when the key is absent or getString throws, so callers test for emptiness rather
	 * than null.
	 */
	protected String getJSONString(JSONObject obj, String methodname) {
		String content = "";
		if (obj.has(methodname)) {
			try {
				content = obj.getString(methodname);
			} catch (JSONException e) {
				// ignore
			}
		}
		return content;
	}

	/**
	 * Notification 6 carries no Document; listeners reload contacts themselves.
	 */
	private void notifyContactChanged(){

		RunOnUIThread(new Runnable() {	
			@Override
			public void run() {
				NotificationCenter.getInstance().postNotificationName(6);
			}
		});
	}
	/**
	 * Asks the agent manager to load contacts for the username and agentjid properties. Contact
	 * arrays go to queue for storing. The status callback writes a one-entry map into the
	 * Document, keyed 29 on success or by the fail flag for 21 and 30; other fail flags leave it
	 * untouched.
	 */
	private void handleGetFaceBookContact(Resource resource, Document document) {
		final String agentusername = resource.getRequestProperties("username");
	    EMAgentManager.getInstance().loadAgent(resource.getRequestProperties("username"), resource.getRequestProperties("agentjid"), new EMFacebookContactCallBack() {
			
			@Override
			public void FacebookContact(final String[] contacts) {
				queue.postRunnable(new Runnable() {
					
					@Override
					public void run() {
						ReceiveFacebookContact(contacts,agentusername);
					}
				});
					
			}
		}, new EMAgentStatusCallBack() {
			
			@Override
			public void success(String message) {
				Map<Integer, String> map = new HashMap<Integer, String>();
				map.put(29, message);
				document.setObject(map);
			}
			
			@Override
			public void fail(int flag, String errormessage) {
				switch (flag) {
				case 21:
					Map<Integer, String> map = new HashMap<Integer, String>();
					map.put(21, errormessage);
					document.setObject(map);
					
					break;

				case 30:
					Map<Integer, String> map1 = new HashMap<Integer, String>();
					map1.put(30, errormessage);
					document.setObject(map1);
					break;
				}
			}
		});
	}
	
	
	private void handleReLoadFaceBookContact(Resource resource,Document document){
		
		// Only posts notification 15; the stored gateway contacts are not reloaded here.
		notifyFacebookContactChanged();
	}
	
	private void notifyFacebookContactChanged(){
		
		
		RunOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				NotificationCenter.getInstance().postNotificationName(15);
			}
		});
		
		
		
	}
	
	//发现代理
	private void handleDicoverAgent(Resource resource, final Document document) {
		// Discovery runs only when checkAgentStatus returns false; otherwise the Document gets 31
		// at once without a request.
		final AgentDao dao = new AgentDao(EaseMobUserConfig.getInstance().applicationContext);
		
				if(dao.checkAgentStatus() == false){
					try {
				
				EMAgentManager.getInstance().getAgentAbility(new EMAgentCallBack() {
					
					@Override
					public void AgentCallBack(String[] agents) {
						// 返回的代理串格式为 JID, 名称，用户名，类型 
						dao.deleteAgent();
						for(int i = 0 ; i < agents.length; i++){
							
							String str = agents[i];
							// Each agent string is cut at its first three commas, and the rest
							// becomes the fourth field even if it holds more commas. Example:
							// "a,b,c,d,e" gives a, b, c and "d,e". A string with fewer than three
							// commas makes substring throw.
							String[] tmp = new String[4];
							
							for (int j = 0; j < tmp.length - 1; j++) {
								
								String result = str.substring(0, str.indexOf(","));
								tmp[j] = result;
								int index = str.indexOf(",");
								str = str.substring(index + 1);
								
							}
							tmp[3] = str;
							String agentjid = tmp[0];
							String name = tmp[1];
							String username = tmp[2];
							String isregisted = tmp[3];
							String isload = "0"; //默认为0，通过注册后返回1;
							
							dao.insertAgent(agentjid, name, username, "1" ,isload,isregisted);
						}
					
						// 31 is written only after every row is inserted; an XMPPException from
						// the request writes 1 instead.
						document.setObject(31);
					}
				});
				
				
			} catch (XMPPException e) {
				e.printStackTrace();
				document.setObject(1);
			}
				}else{
					document.setObject(31);
				}
	}
	
	//查询代理
	private void handleQueryAgent(Resource resource, final Document document) {
		// The stored agent row answers; before the first discovery there is none, so the gateways
		// are discovered (and stored) first. The document holds the AgentBean, or null when no
		// gateway of that name is known.
		AgentDao dao = new AgentDao(EaseMobUserConfig.getInstance().applicationContext);
		AgentBean agent = dao.QueryAgent(resource.getRequestProperties("isused"), resource.getRequestProperties("agentname"));
		if(agent == null){
			handleDicoverAgent(resource, document);
			agent = dao.QueryAgent(resource.getRequestProperties("isused"), resource.getRequestProperties("agentname"));
		}
		document.setObject(agent);
	}
	
	//注册代理
	private void handleRegisterAgent(Resource resource, final Document document) {
		// Registers using the agentjid, agentname, username and password properties. On success
		// the stored row is updated and the Document gets {27: message}; fail flags 21 to 24
		// become the single map key, and other flags leave the Document untouched.
		EMAgentManager.getInstance().registedAgent(resource.getRequestProperties("agentjid"), resource.getRequestProperties("agentname"), resource.getRequestProperties("username"),resource.getRequestProperties("password"), new EMAgentStatusCallBack() {
			
			@Override
			public void success(String message) {
				AgentDao dao = new AgentDao(EaseMobUserConfig.getInstance().applicationContext);
				dao.updateAgent(resource.getRequestProperties("agentname"),resource.getRequestProperties("username"), "0", "1", "registed" );
				Map<Integer, String> map = new HashMap<Integer, String>();
				map.put(27, message);
				document.setObject(map);
			}
			
			@Override
			public void fail(int flag, String errormessage) {
				
				switch (flag) {
				
				case 21:
					Map<Integer, String> map = new HashMap<Integer, String>();
					map.put(21, errormessage);
					document.setObject(map);
					break;
					
				case 22:
					Map<Integer, String> map1 = new HashMap<Integer, String>();
					map1.put(22, errormessage);
					document.setObject(map1);
					break;
					
				case 23:
					Map<Integer, String> map2 = new HashMap<Integer, String>();
					map2.put(23, errormessage);
					document.setObject(map2);
					break;
				case 24:
					Map<Integer, String> map3 = new HashMap<Integer, String>();
					map3.put(24, errormessage);
					document.setObject(map3);
					break;
				}
				
			}
		});
	}
	
	//更新代理
		private void handleReRegisterAgent(Resource resource, final Document document) {
			
			// Re-registers with new credentials. On success the stored gateway contacts are
			// deleted and reloaded before the agent row is updated, and {28: message} is written.
			// The contact callback then stores the new list as ReceiveFacebookContact does.
			EMAgentManager.getInstance().newRegisterGatewayEdit(resource.getRequestProperties("agentjid"), resource.getRequestProperties("agentname"), resource.getRequestProperties("username"),resource.getRequestProperties("password"), new EMFacebookContactCallBack() {
				
				@Override
				public void FacebookContact(String[] contacts) {
					// 这里拿到的是加了id的联系人
					
					//存入数据库
					IFacebookDao dao = new FacebookDaoImpl(EaseMobUserConfig.getInstance().applicationContext,EaseMobUserConfig.getInstance().getLastLoginUser());
					AgentDao adao = new AgentDao(EaseMobUserConfig.getInstance().applicationContext);
					
					String[] ss = new String[contacts.length];
					String[] temp = contacts;
					List<ContentValues> values = new ArrayList<ContentValues>();
					

					for (int i = 0; i < temp.length; i++) {
						
						String str = temp[i];
						// Each contact string is split at its first comma: name before it, jid
						// after it. Example: "Ann,x1" gives name "Ann" and jid "x1". A string with
						// no comma makes substring throw.
						String[] tmp = new String[2];
						for (int j = 0; j < tmp.length - 1; j++) {
							String result = str.substring(0, str.indexOf(","));
							tmp[j] = result;
							int index = str.indexOf(",");
							str = str.substring(index + 1);
						}
						tmp[1] = str;
						
						String agentjid = tmp[1] ; //jid
						String name = tmp[0];
						
						//先判断是不是已经存在了，不存在的话在添加,避免重复注册
							if(!dao.ContactHasExist(agentjid)){
								
								ContentValues value = new ContentValues();
								value.put("srcAgent", "Facebook Gateway");
								value.put("key_id", agentjid);
								value.put("facebookname", name);
								
								values.add(value);
							}

					}
					
					// The agent is marked loaded, the contacts are reloaded and notification 15 is
					// posted only when at least one row was inserted.
					if(dao.bulkInsert(values) > 0){
						adao.updateAgentWithIsload(resource.getRequestProperties("username"), "1");
						
						ContactManager.getInstance().reLoadUpdateFacebookContacts();
						
						notifyFacebookContactChanged();
					}
					
				}
			}, new EMAgentStatusCallBack() {
				
				@Override
				public void success(String message) {
					IFacebookDao facebookdao = new FacebookDaoImpl(EaseMobUserConfig.getInstance().applicationContext,EaseMobUserConfig.getInstance().getLastLoginUser());
					facebookdao.deleteContactsBySrcAgent();
					
					ContactManager.getInstance().reLoadDeleteFacebookContacts();
					
					AgentDao dao = new AgentDao(EaseMobUserConfig.getInstance().applicationContext);
					dao.updateAgent(resource.getRequestProperties("agentname"),resource.getRequestProperties("username"), "0", "1", "registed" );
					Map<Integer, String> map = new HashMap<Integer, String>();
					map.put(28, message);
					document.setObject(map);
					notifyFacebookContactChanged();
				}
				
				@Override
				public void fail(int flag, String errormessage) {
					
					switch (flag) {
					
					case 21:
						Map<Integer, String> map = new HashMap<Integer, String>();
						map.put(21, errormessage);
						document.setObject(map);
						break;
						
					case 22:
						Map<Integer, String> map1 = new HashMap<Integer, String>();
						map1.put(22, errormessage);
						document.setObject(map1);
						break;
						
					case 23:
						Map<Integer, String> map2 = new HashMap<Integer, String>();
						map2.put(23, errormessage);
						document.setObject(map2);
						break;
						
					case 24:
						Map<Integer, String> map3 = new HashMap<Integer, String>();
						map3.put(24, errormessage);
						document.setObject(map3);
						break;
					}
					
				}
			});
			
		}
		
	//反注册
		private void handleUnRegisterAgent(Resource resource, final Document document) {
			// Captured before the call, so the flag-25 branch in the callback can clean up with
			// the same agent and user.
			final String agenturl = resource.getRequestProperties("agentjid");
			final String agentusername = resource.getRequestProperties("username");
			
			try {
				// On success the agent row is marked unregistered, its gateway contacts are
				// deleted and reloaded, {26: message} is written and 15 posted. An XMPPException
				// is only printed, which leaves the Document empty.
				EMAgentManager.getInstance().deregisted(resource.getRequestProperties("agentname"), resource.getRequestProperties("agentjid"), resource.getRequestProperties("username"), new EMAgentStatusCallBack() {
					
					@Override
					public void success(String message) {
						
						AgentDao agentdao = new AgentDao(EaseMobUserConfig.getInstance().applicationContext);
						
						agentdao.UpdateAgent(resource.getRequestProperties("agentjid"), resource.getRequestProperties("username"), "unregisted", "0");
						
						IFacebookDao facebookdao = new FacebookDaoImpl(EaseMobUserConfig.getInstance().applicationContext,EaseMobUserConfig.getInstance().getLastLoginUser());
						facebookdao.deleteContactsBySrcAgent();
						
						ContactManager.getInstance().reLoadDeleteFacebookContacts();
						
						Map<Integer, String> map = new HashMap<Integer, String>();
						map.put(26, message);
						document.setObject(map);
						notifyFacebookContactChanged();
					}
					
					@Override
					public void fail(int flag, String errormessage) {
						switch (flag) {
						
						case 21:
							Map<Integer, String> map = new HashMap<Integer, String>();
							map.put(21, errormessage);
							document.setObject(map);
							break;
							
						case 24:
							Map<Integer, String> map1 = new HashMap<Integer, String>();
							map1.put(24, errormessage);
							document.setObject(map1);
							break;
						// Flag 25 runs the full cleanup before reporting, so local data is cleared
						// whether or not a record exists.
						case 25:
							
							//不管有记录没，都执行数据清除操作
							haveRegistedErr(agenturl, agentusername);
							Map<Integer, String> map2 = new HashMap<Integer, String>();
							map2.put(25, errormessage);
							document.setObject(map2);
							break;
							
						}
						
					}
				});
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		
		}
		
/**
 * Performs the unregister cleanup of the success path (agent row, gateway contacts, reload,
 * notification 15) without writing a Document.
 */
public void haveRegistedErr(String agenturl,String agentusername){
			
	
			
			AgentDao agentdao = new AgentDao(EaseMobUserConfig.getInstance().applicationContext);
			agentdao.UpdateAgent(agenturl, agentusername, "unregisted", "0");
								
			IFacebookDao facebookdao = new FacebookDaoImpl(EaseMobUserConfig.getInstance().applicationContext,EaseMobUserConfig.getInstance().getLastLoginUser());
			
			facebookdao.deleteContactsBySrcAgent();
			
			ContactManager.getInstance().reLoadDeleteFacebookContacts();
			
			notifyFacebookContactChanged();
		}

	private void handleInviteFcontactAgent(Resource resource, final Document document) {
		// The invite list comes from the resource params as an unchecked List of strings. Success
		// writes {32: message}; failure leaves the Document untouched.
		List<String> inviteList = (List<String>) resource.getParams("inviteList");
		EMAgentManager.getInstance().inviteAgent(resource.getRequestProperties("agentname"), resource.getRequestProperties("agentjid") , inviteList, resource.getRequestProperties("inviteType"), new EMAgentStatusCallBack() {
			
			@Override
			public void success(String message) {
				Map<Integer, String> map = new HashMap<Integer, String>();
    			map.put(32, message);
    		    document.setObject(map);
			
			}
			
			@Override
			public void fail(int flag, String errormessage) {
				
			}
		});
	}

	/**
	 * Copies the stored gateway contacts into a list in key order and returns it as the Document
	 * object, not as its data list.
	 */
	private void handleInviteFacebookCarch(Resource resource, final Document document) {
		SparseArray<CMTContact_F> fbtalkContacts  = ContactManager.getInstance().getFacebookContacts();
	    List<CMTContact> contactList = new ArrayList<CMTContact>();		
		for (int i = 0; i < fbtalkContacts.size(); i++) {
			CMTContact_F facebook = fbtalkContacts.get(fbtalkContacts.keyAt(i));
			contactList.add(facebook);
			
		}
		document.setObject(contactList);
	}
	
	
	
	/**
	 * Stores a received array of "name,jid" strings as gateway contacts, parsed and filtered as in
	 * the re-register callback; run from queue.
	 */
	public void ReceiveFacebookContact(String[] contacts,String Agentusername){
	
	//存入数据库
		IFacebookDao dao = new FacebookDaoImpl(EaseMobUserConfig.getInstance().applicationContext,EaseMobUserConfig.getInstance().getLastLoginUser());
		AgentDao adao = new AgentDao(EaseMobUserConfig.getInstance().applicationContext);
		
		String[] ss = new String[contacts.length];
		String[] temp = contacts;
		List<ContentValues> values = new ArrayList<ContentValues>();
		

		for (int i = 0; i < temp.length; i++) {
			
			String str = temp[i];
			String[] tmp = new String[2];
			for (int j = 0; j < tmp.length - 1; j++) {
				String result = str.substring(0, str.indexOf(","));
				tmp[j] = result;
				int index = str.indexOf(",");
				str = str.substring(index + 1);
			}
			tmp[1] = str;
			
			String agentjid = tmp[1] ; //jid
			String name = tmp[0];
			
			//先判断是不是已经存在了，不存在的话在添加,避免重复注册
				if(!dao.ContactHasExist(agentjid)){
					
					ContentValues value = new ContentValues();
					value.put("srcAgent", "Facebook Gateway");
					value.put("key_id", agentjid);
					value.put("facebookname", name);
					
					values.add(value);
				}

		}
		
		if(dao.bulkInsert(values) > 0){
			adao.updateAgentWithIsload(Agentusername, "1");
			
			ContactManager.getInstance().reLoadUpdateFacebookContacts();
			
			notifyFacebookContactChanged();
		}
	
	}

	private void handleAddCMTContact(Resource resource,Document document) throws DAOException{

		// The contact to add comes from the resource's own Document object. A -1 result throws a
		// DAOException with its code; success writes 0 and posts notification 6.
		CMTALLContactDetail contact = (CMTALLContactDetail) resource.getDocument().getObject();
		if(ContactManager.getInstance().addSysContact(contact) == -1) {
			DAOException e = new DAOException("add contact to system fail！");
			e.setErrorCode(HandlerException.DB_ADD_SYS_CONTACT_ERROR);
			throw e;
		}
		document.setObject(0);
		
		notifyContactChanged();
	}
	private void handleDellCMTContact(Resource resource,Document document) throws DAOException {
		// The userid property is passed on as the raw contact id; -1 from removal throws,
		// otherwise 0 is written and 6 posted.
		String rawContactId = resource.getRequestProperties("userid");
		
		if(ContactManager.getInstance().removeSysContactAndRelation(rawContactId) == -1) {
			DAOException e = new DAOException("delete system contact fail！");
			e.setErrorCode(HandlerException.DB_DEL_SYS_CONTACT_ERROR);
			throw e;
		}
		document.setObject(0);
		notifyContactChanged();
	}

	private void handleUpdateCMTContact(Resource resource, Document document) throws DAOException, ServerException, Exception {

		// Same contract as adding: the contact comes from the resource's Document, -1 throws,
		// success writes 0 and posts 6.
		CMTALLContactDetail contact = (CMTALLContactDetail) resource.getDocument().getObject();
		if(ContactManager.getInstance().updateSysContact(contact) == -1) {
			DAOException e = new DAOException("uptdate system contact fail！");
			e.setErrorCode(HandlerException.DB_UPDATE_SYS_CONTACT_ERROR);
			throw e;
		}
		document.setObject(0);
		notifyContactChanged();
	}

	private void handleQueryContact(Resource resource, Document document) throws ServerException, DAOException {
		// Returns the first contact holding the exact number, tested per contact in the order
		// plain phones, then main phones, then sub phones, before moving to the next contact.
		// Numbers are compared with String.equals without normalizing; no match leaves the object
		// null.
		String phone = resource.getRequestProperties("number");

		SparseArray<CMTContact_S> sys_contact = ContactManager.getInstance().findSystemContacts();
		CMTContact_S result = null;
		for(int i=0; i<sys_contact.size();i++) {
			int key = sys_contact.keyAt(i);
			CMTContact_S contact = sys_contact.get(key);
			for(CMTContact.Phone phone_t:contact.phones) {
				if(phone.equals(phone_t.phoneNumber)) {
					result = contact;
					break;
				}
			}
			if(result != null) {
				break;
			}
			for(CMTContact.Phone phone_m:contact.getCamTalkMainPhones()) {
				if(phone.equals(phone_m.phoneNumber)) {
					result = contact;
					break;
				}
			}
			if(result != null) {
				break;
			}
			for(CMTContact.Phone phone_s:contact.getCamTalkSubList()) {
				if(phone.equals(phone_s.phoneNumber)) {
					result = contact;
					break;
				}
			}
			if(result != null) {
				break;
			}
		}
		document.setObject(result);
	}

	private void handleQueryContactDetail(Resource resource, Document document) {
		String rawContactId = resource.getRequestProperties("rawContactId");
		// The rawContactId property is passed on as a string; the Document object is whatever
		// ContactManager returns for it.
		CMTContactDetail contactDetail = ContactManager.getInstance().getCMTContactDetail(rawContactId);
		document.setObject(contactDetail);
	}
	/**
	 * 合并联系人
	 * @param resource
	 * @param document
	 */
	private void handleMergeContact(Resource resource, Document document) {
		// Key 1 picks the phone-based strategy and key 2 the name-based one; any other key sets a
		// null strategy. A non-numeric key makes parseInt throw before the try block, so
		// handleResource reports it under 29.
		int key = Integer.parseInt(resource.getRequestProperties("key"));
		IMergeContactStrategy mergeImp = null;
		switch (key) {
		case 1:
			mergeImp = new MergeContactPhoneImp();
			break;
		case 2:
			mergeImp = new MergeContactNameImp();
			break;
		}
		MergeContactManager.getInstance().setIMergeContactStrategy(mergeImp);
		int flag = -1;
		try {
			// A result other than -1 triggers handleReloadSysContact, so merged contacts are
			// uploaded as a difference. Errors in either step are only printed and leave flag as
			// it was; example: merge throws, so the Document gets -1.
			flag = MergeContactManager.getInstance().mergeContact();
			if(flag != -1){
				handleReloadSysContact(resource);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		document.setObject(flag);
	}
	/**
	 * 验证设备id
	 * 
	 * @param resource
	 * @param document
	 */
	protected void handleValidateDeviceId(Resource resource, final Document document) {
		ValidateDeviceIdRequestParam vdip = new ValidateDeviceIdRequestParam();
		try {
			// A missing uid is only logged, and the request goes out without loginSubsId.
			vdip.loginSubsId = EaseMobUserConfig.getInstance().getCurrentUser().getStringProperty("uid");
		} catch (EMResourceNotExistException e1) {
			Log.e(TAG, "handleValidateDeviceId method: " + e1.getMessage());
		}
		Context context = EaseMobUserConfig.getInstance().applicationContext;
		DeviceUuidFactory factory = new DeviceUuidFactory(context);
		// The device UUID from DeviceUuidFactory identifies the device in the request.
		String deviecUid = factory.getDeviceUuid().toString();

		//设备UID传入request json字符串构造
		JsonParam jp = new JsonParam();
		jp.deviceId = deviecUid;
		jp.deviceInfo = "CamTalk_Android";
		jp.deviceType = "a";
		jp.requestParam = vdip;
		
		String url = context.getString(R.string.VALIDATE_DEVICE_ID_URL);

		String jsonParam = JSON.toJSONString(jp);

		XWHttpClient client = new XWHttpClient();
		RequestParams params = new RequestParams();
		// The whole JSON request travels as a single form field, requestInfo.
		params.add("requestInfo", jsonParam);
		
		client.post(url, params, new HttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				// Success stores the raw response bytes unparsed; failure stores null, so
				// listeners must handle both.
				document.setObject(responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				document.setObject(null);
				
			}
			
		});

	}
	
	/**
	 * The upload-and-merge pipeline works in these steps. First, collect contact details and zip
	 * them as phonebook.zip in the files directory. Second, upload the zip. Third, send the
	 * returned file URL and lastMergeSeq to the merge service. Fourth, download and extract the
	 * merged file and apply it. Finally, store the new lastMergeSeq. The response code is 0 on
	 * success, -1 on a network, download or empty-response failure, and -2 on a parse or apply
	 * failure. The code is set in callbacks, which run on this worker thread before
	 * handleResource notifies the listeners.
	 */
	protected void handUpLoadContactZipFile(Resource resource,final Document document){

		FileLog.e(TAG, "start upload contact :"+System.currentTimeMillis());
		// Details are keyed by raw contact id; the Contact list follows that key order.
		SparseArray<CMTALLContactDetail> allDetails = ContactManager.getInstance().getContactAllDetail();
		FileLog.e(TAG, "read contact detail :"+System.currentTimeMillis());
		
		//联系人JOSN结构构造
		final List<Contact> contactList = new ArrayList<Contact>();
	    for(int i = 0 ;i < allDetails.size();i++ ){
	    	Contact c = new Contact();
	    	int key = allDetails.keyAt(i);

	    	//联系人名字
	    	CMTALLContactDetail detail = allDetails.get(key);
	    	CMTContact_S sysContact = (CMTContact_S) detail.getContact();
	    	c.id = sysContact.ID;
	    	c.firstName = sysContact.firstName;
	    	c.lastName =  sysContact.lastName;

			//if first name and last name are all empty , displayName is empty
	    	if(TextUtils.isEmpty(c.firstName) && TextUtils.isEmpty(c.lastName)){
	    		c.displayName = "";
	    	} else {

	    		c.displayName = sysContact.getDisplayName();
	    	}

	    	//联系人号码
	    	c.phone = new ArrayList<Phone>();
	    	for(CMTContact.Phone phone : sysContact.phones){

				Phone p = new Phone();
				p.phoneno = phone.phoneNumber;
				// The numeric phone type is sent as its string form.
				p.type = String.valueOf(phone.type_phone);
				c.phone.add(p);
			}

	    	CMTContactDetail contactDetail = detail.getDetail();
	    	// Only the entry with the lowest key of each detail SparseArray is sent, since
	    	// keyAt(0) is the smallest key.
	    	if(contactDetail != null && contactDetail.EmailArray != null && contactDetail.EmailArray.size() > 0){

	    		c.email = contactDetail.EmailArray.get(contactDetail.EmailArray.keyAt(0)).emailAdress;//只取第一个
	    	}

	    	if(contactDetail != null && contactDetail.CompanyArray != null && contactDetail.CompanyArray.size() > 0){

	    		CMTContactDetail.Company mCompany = contactDetail.CompanyArray.get(contactDetail.CompanyArray.keyAt(0));//只取第一个
				c.company = mCompany.companyName;
			}

	    	if(contactDetail != null && contactDetail.AddressArray != null && contactDetail.AddressArray.size() > 0){

	    		c.addr = contactDetail.AddressArray.get(contactDetail.AddressArray.keyAt(0)).formattedAddress;//只取第一个
			}

	    	if(contactDetail != null && contactDetail.EventArray != null && contactDetail.EventArray.size() > 0){

	    		CMTContactDetail.Event mBirthday = contactDetail.EventArray.get(contactDetail.EventArray.keyAt(0));//只取第一个
				c.birthday = mBirthday.date;
			}

	    	contactList.add(c);
	    }

		//上传文件MP上传请求构造
		final Request request = new Request();
		request.contactList = contactList;

			try {
				// A missing uid is only printed; the request is still built and sent without
				// loginSubId.
				request.loginSubId = EaseMobUserConfig.getInstance().getCurrentUser().getStringProperty("uid");
			} catch (EMResourceNotExistException e) {
				e.printStackTrace();
			}
			request.loginTelno = EaseMobUserConfig.getInstance().getCurrentUser().getUsername();
		
			UpLoadContactData upLoadContactData = new UpLoadContactData(); 
			final Context context = EaseMobUserConfig.getInstance().applicationContext;
			final String deviecUid = new DeviceUuidFactory(context).getDeviceUuid().toString();
			upLoadContactData.deviceId = deviecUid;
			upLoadContactData.deviceInfo = "CamTalk_Android";
			upLoadContactData.deviceType = "a";
			upLoadContactData.request = request;
			String jsonStr = JSON.toJSONString(upLoadContactData);

			Log.d(TAG, "upload contacts json->"+jsonStr); 
			
			// The JSON is written as phonebook.txt inside phonebook.zip; the path built below must
			// name that same file in the files directory.
			ZIPUtils.getInstance().addStreamToZIP(context, "phonebook.zip", "phonebook.txt", jsonStr);
	
			FileLog.e(TAG, "generate zip file :"+System.currentTimeMillis());
			
	        String path = context.getFilesDir()+ "/phonebook.zip";
	       
	        final XWHttpClient httpClient = new XWHttpClient();
	        final File file = new File(path);
	        
	        com.easemob.user.FileLog.getInstance().fileChannelCopy(file, "phonebook");  // 输出日志 
	        FileLog.e(TAG, "write log to sdcard  zip file :"+System.currentTimeMillis());
	        
	        RequestParams upLoadparams = new RequestParams();
	        
	        UpFileRequestParam urp = new UpFileRequestParam();
	        urp.fileName = "phonebook.zip";
	        urp.fileType = "zip";
	        JsonParam ujp = new JsonParam();
	        ujp.deviceId = deviecUid;
	        ujp.deviceInfo = "CamTalk_Android";
	        ujp.deviceType = "a";
	        ujp.requestParam = urp;
	        String parm = JSON.toJSONString(ujp);
	        
	        upLoadparams.add("requestInfo", parm);

			try {
				// If the zip is missing, the error is only printed and the upload is posted
				// without the file part.
				upLoadparams.put("file", file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
	        String url = context.getString(R.string.DFS_UPLOAD_FILE_URL);
	        
			httpClient.post(url, upLoadparams, new HttpResponseHandler(){
	
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] respBody) {
					
					
					final String jsonStr = new String(respBody);
					
					Log.d(TAG, "上传通讯录返回的json->"+jsonStr);
					try {
						// The uploaded file's location is read from responseInfo.fileAbsolutePath;
						// a missing field or non-JSON body lands in the JSONException catch with
						// code -2.
						final String fileUrl = new JSONObject(jsonStr).getJSONObject("responseInfo").getString("fileAbsolutePath");
        		        final RequestParams params = new RequestParams();
        		        
        		        UpContactRequestParams upr = new  UpContactRequestParams();
  						try {
  							upr.loginSubsId = EaseMobUserConfig.getInstance().getCurrentUser().getStringProperty("uid");
  						} catch (EMResourceNotExistException e) {
  							e.printStackTrace();
  						}
  						// With no contacts, an empty file URL is sent, even though a file was
  						// uploaded.
  						if(contactList.size() == 0){
  							
  							upr.contactFileUrl = "";
  						} else {
  							
  							upr.contactFileUrl = fileUrl;
  						} 
						// The sequence saved after the previous successful merge is sent back so
						// the merge service can continue from it.
						upr.mergeSeq = SharedPreferencesUtil.getInstance().popStringFromPrefs(context,"lastMergeSeq");

        		        JsonParam ujp = new JsonParam();
	        	        ujp.deviceId = deviecUid;
	        	        ujp.deviceInfo = "CamTalk_Android";
	        	        ujp.deviceType = "a";
	        	        ujp.requestParam = upr;
	        	        String jsonParam = JSON.toJSONString(ujp);
						Log.d(TAG,"meger jsonParam"+jsonParam);
						params.add("requestInfo", jsonParam);
        	        
        	            String mergeUrl = context.getString(R.string.MERGE_CONTACT_URL);
        				httpClient.post(mergeUrl, params, new HttpResponseHandler(){

        					@Override
        					public void onSuccess(int statusCode, Header[] headers, byte[] respBody) {
								
								if (respBody != null) {
									Log.d(TAG, "meger onSuccess json" + new String(respBody));
								
									FileLog.e(TAG, "merge contact from server :"+System.currentTimeMillis());
        					
        							ResponsePojo resPojo = JSON.parseObject(new String(respBody), ResponsePojo.class);
        							String fileUrl = resPojo.responseInfo.margeFileUrl;
	            					try {
										try {

											// A failed download sets -1 and returns before
											// anything is extracted or applied.
											FileDownloadUtil.downLoad(context, fileUrl.trim());
										} catch(Exception e){
											Log.e(TAG, String.valueOf(e.getMessage()));
											document.setRespCode(String.valueOf(-1));
		            						e.printStackTrace();
		            						return;
		            					}
										FileLog.e(TAG, "down merged contact from server"+System.currentTimeMillis());
        					
										// The merged data is read from the entry provisional.txt
										// in mergedPhonebook.zip in the files directory, then
										// parsed as a MergedContactPojo.
										org.usergrid.java.client.utils.ZIPUtils.getInstance().ExtractSingleFile(context, "mergedPhonebook.zip", "provisional.txt");

										FileLog.e(TAG, "extract single file from zip down file"+System.currentTimeMillis());
										final File file = new File(context.getFilesDir()+ "/mergedPhonebook.zip");  
										com.easemob.user.FileLog.getInstance().fileChannelCopy(file, "mergedPhonebook");  // 输出日志 
        					
										String JSONstr = org.usergrid.java.client.utils.ZIPUtils.readFromFile(context, "provisional.txt");
										
										Log.d(TAG, "解压后的json->"+JSONstr);
        					
										MergedContactPojo mergedContactPojo = JSON.parseObject(JSONstr, MergedContactPojo.class);
        					
										FileLog.e(TAG, "parser json data to mergedCotnactPojo"+System.currentTimeMillis());
        					
										ContactManager.getInstance().NetMergeContact(mergedContactPojo);
        					
										FileLog.e(TAG, "contact db update "+System.currentTimeMillis());
										// The new sequence is stored only after NetMergeContact
										// succeeds, so a failed apply sends the old sequence again
										// on the next run.
										SharedPreferencesUtil.getInstance().pushStringToPrefs(context,"lastMergeSeq",mergedContactPojo.lastMergeSeq );
									} catch (Exception e) {
	            						document.setRespCode(String.valueOf(-2));
										e.printStackTrace();
										return;
									}
        					
        					// 0 is set only after download, extraction, apply and storing the
        					// sequence have all succeeded.
        					document.setRespCode(String.valueOf(0));
								}
								else {
									Log.d(TAG, "meger onSuccess" + null);
									document.setRespCode(String.valueOf(-1));
								}
        					
        				}
        				
        				@Override
        				public void onFailure(int statusCode, Header[] headers,
        						byte[] respBody, Throwable error) {
        					Log.d(TAG,"meger onFailure" + error.getMessage());
        					document.setRespCode(String.valueOf(-1));
        					
        				}
        				
        			}); 
					} catch (JSONException e) {
						document.setRespCode(String.valueOf(-2));
						e.printStackTrace();
					}
        
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] respBody, Throwable error) {
					document.setRespCode(String.valueOf(-1));
					
				}
				
			});
	}

	private void handleSMSInviteUser(Resource resource, Document document) {
		final Context context = EaseMobUserConfig.getInstance().applicationContext;
		Locale locale = context.getResources().getConfiguration().locale;
		
		@SuppressWarnings("unchecked")
		final HashMap<String, String> maps = (HashMap<String, String>) resource.getDocument().getObject();
		
		List<Friend> friendLists = new ArrayList<Friend>();
		Iterator<String> iterator = maps.keySet().iterator();
		while (iterator.hasNext()) {
			String phone =  iterator.next();
			Friend friend = new Friend();
			friend.name = maps.get(phone);
			friend.telno = phone;
			friendLists.add(friend);
		}
		
		SMSInviteRequestData requestData = new SMSInviteRequestData();
		RequestParam params = new RequestParam();
		// The message language is the language code of the device's current locale.
		params.msgLanguage = locale.getLanguage();
		
		params.telno = EaseMobUserConfig.getInstance().getCurrentUser().getUsername();
		params.username = EaseMobUserConfig.getInstance().getCurrentUser().getNick();
		params.friends = friendLists;
		
		DeviceUuidFactory factory = new DeviceUuidFactory(context);
		String deviecUid = factory.getDeviceUuid().toString();

		requestData.deviceId = deviecUid;
		requestData.deviceType = "a";
		requestData.deviceInfo = "";
		requestData.version = "";
		requestData.requestParam = params;

		final String requestDataString = JSON.toJSONString(requestData);

		XWHttpClient client = new XWHttpClient();
		client.setMaxRetriesAndTimeout(3, 5000);
		RequestParams httpsparams = new RequestParams();
		httpsparams.add("requestInfo", requestDataString);
		String url = context.getString(R.string.SMS_INVITE_USER);
		client.post(url, httpsparams, new HttpResponseHandler() {
					
			@Override
			public void onFailure(int statusCode, Header[] headers,
			byte[] respBody, Throwable error) {
				error.printStackTrace();
				FileLog.getInstance().e(TAG, error.getMessage() + System.currentTimeMillis());
				Log.v(TAG, String.valueOf(error.getMessage()));
				document.setObject(-1);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] respBody) {
				Log.v(TAG, new String(respBody));
				FileLog.getInstance().e(TAG, new String(respBody) + System.currentTimeMillis());
				ResponsePojo resPojo = JSON.parseObject(new String(respBody), ResponsePojo.class);
                // Result 0 writes 0, and when the answer lists numbers in camTalkTelList it also
                // starts a contact upload so they are matched. Results 1 and -1 are written as
                // given; any other result leaves the Document unset.
                if(resPojo.result == 0){
                	
                	if(resPojo.responseInfo.camTalkTelList != null && resPojo.responseInfo.camTalkTelList.size() > 0){
                		CMTContactService.getInstance().doRequestUploadContacts();
                	}
                	document.setObject(0);
                }else if(resPojo.result == 1){
                	String errorMsg = resPojo.errorMsg;
                	document.setObject(1);
                }else if(resPojo.result == -1){
                	document.setObject(-1);
                }
			}
		});
	}
	
	/**
	 * Checks the current account's profile state by posting its full number as fullNum.
	 */
	private void handleCheckPersonInfo(Resource resource,Document document){
		final Context context = EaseMobUserConfig.getInstance().applicationContext;
		 final String current_account = EaseMobUserConfig.getInstance().getCurrentUser().getUsername();
		 
		 
		 XWHttpClient client = new XWHttpClient();
		 client.setMaxRetriesAndTimeout(1, 5000);
		 RequestParams httpsparams = new RequestParams();
		 httpsparams.add("fullNum", current_account);
		 String url = context.getString(R.string.CHECK_PERSONINFO_URL);
		 
		 client.post(url, httpsparams, new HttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] respBody, Throwable error) {
				error.printStackTrace();
				FileLog.getInstance().e(TAG, error.getMessage() + System.currentTimeMillis());
				Log.v(TAG, String.valueOf(error.getMessage()));
				document.setObject(-2);
			
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] respBody) {
				Log.v(TAG, new String(respBody));
				
				try {
					JSONObject obj = new JSONObject(new String(respBody));
					if (obj != null) {
						String validateType = obj.getString("validateType");
						// The completed flag is true unless validateType is "-1", ignoring case.
						// Example: "2" stores true and returns "2"; "-1" stores false. A parse or
						// network failure writes the integer -2 instead of a string.
						SharedPreferencesUtil.getInstance().setAppandInfoCompleted(context,!"-1".equalsIgnoreCase(validateType));
						document.setObject(validateType);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					document.setObject(-2);
					
				}
			}
		});
	}
}
