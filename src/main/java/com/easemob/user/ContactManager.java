/*
 * Keeps an in-memory cache of the device phonebook, the CamTalk contacts, Facebook contacts and
 * the links between them, kept in line with the DAO-backed databases. init loads the DAOs and the
 * phonebook into the raw-id keyed cache and a name-sorted list, then loads raw-id to CamTalk uid
 * links and builds a phone-number to raw-id index. Later changes go through calculateDifference,
 * add, update and remove methods, which write to the phonebook or database first and then patch
 * the same static caches. Most state is static and shared by the single instance, and logout
 * clears it so the next init reloads it.
 */
package com.easemob.user;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.easemob.user.dao.CamtalkDaoImpl;
import com.easemob.user.dao.ContactHashDaoImpl;
import com.easemob.user.dao.DAOException;
import com.easemob.user.dao.ICamtalkDao;
import com.easemob.user.dao.IContactHashDao;
import com.easemob.user.dao.IRelationDataDao;
import com.easemob.user.dao.RelationDaoIml;
import com.easemob.user.facebookdao.FacebookDaoImpl;
import com.easemob.user.facebookdao.IFacebookDao;
import com.easemob.user.net.ContactRelation;
import com.easemob.user.net.MergedContactPojo;
import com.easemob.user.net.Phone;
import com.easemob.user.net.ResponsePojo;
import com.easemob.user.phonebook.IPhonebookDao;
import com.easemob.user.phonebook.PhonebookDaoImp;
import com.easemob.user.service.NotificationCenter;
import com.easemob.user.service.ResourceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactManager {
    private static final String TAG = ContactManager.class.getSimpleName();

    /**
     * Set to true once the phonebook has been read in init; nothing shown here sets it back to
     * false.
     */
    public static boolean applicationInited = false;
    private static IPhonebookDao phonebookDao;
    private static IRelationDataDao relationDao;
    private static ICamtalkDao camtalkDao;
    private static IContactHashDao contactHashDao;
    private static IFacebookDao facebookDao;
    /**
     * Marks the next calculateDifference call as following an in-app insert, so that call returns
     * only mNewContact instead of diffing the phonebook.
     */
    private boolean isAddedFromApp = false;

    public static final String CAMTALK_DB_NAME = "camTalk_data_db";
	 
    /**
     * Replaced as a whole by initF and reLoadUpdateFacebookContacts, so arrays handed out earlier
     * are not updated by a reload.
     */
    private static SparseArray<CMTContact_F> facebooks = new SparseArray<CMTContact_F>();
    /**
     * Phonebook contacts keyed by raw contact id; contactList holds the same objects in
     * display-name order, and each change below updates both.
     */
    private static SparseArray<CMTContact_S> sSystemContacts = new SparseArray<CMTContact_S>();
    private static final Object loadContactsSync = new Object();
    public static boolean conversationCache  = false;
	private static SparseArray<CMTContact_C> camtalkContact = new SparseArray<CMTContact_C>();
	/**
	 * Value is a '-'-joined uid string built by buldInsertRelation, whose first element
	 * getCamTalkMainPhoneByRawId skips.
	 */
	private static SparseArray<String> rawContactid_camtalkUid = new SparseArray<String>();
	private CMTContact_S mNewContact;
	private Set<Integer> relationRawIds;
	/**
	 * Sorted by display name, compared without case, by init and kept in that order by
	 * insetToOrderList.
	 */
	private static List<CMTContact_S> contactList = new LinkedList<CMTContact_S>();
	/**
	 * Keyed by the String.hashCode of a phone number not in the phonebook; the value is a
	 * '-'-joined uid string read from its first element.
	 */
	private static SparseArray<String> strangernumber_camtalkUid = new SparseArray<String>();
	/**
	 * Maps a phone number to the '-'-joined raw ids of every cached contact that has it, built by
	 * buildPhoneNumber2IdMap.
	 */
	private static Map<String ,String> number_rowcontactid = new HashMap<String, String>();
	/**
	 * Set to true by calculateDifference when it finds new or changed contacts; nothing shown here
	 * clears it.
	 */
	public static boolean isDirty = false;
	
	public Map<String,CMTContact> chatHistoryList = new HashMap<String, CMTContact>();
	/**
	 * The holder class is initialized on the first getInstance call, so the single instance is
	 * created then and only once.
	 */
	private static class ContactManagerHolder {
		private static final ContactManager INSTANCE = new ContactManager();
	}
	private ContactManager() {	}

	public static ContactManager getInstance() {
		return ContactManagerHolder.INSTANCE;
	}
	/** 有序的联系人*/
	public void insetToOrderList(CMTContact_S u){
		//首先删除存在的contact
		for(int i =0;i < contactList.size();i++){
			// Any entry with the same ID is removed first, so an updated contact moves to its new
			// position instead of being listed twice.
			if(contactList.get(i).ID == u.ID){
				contactList.remove(i);
				break;
			}
		}
		if(contactList.size() == 0 || u.getDisplayName().compareToIgnoreCase(contactList.get(0).getDisplayName()) <= 0){
			contactList.add(0,u); 
		}else{
			// The search returns the index of the last entry that sorts before u, and u goes right
			// after it; a name at or before the first entry was already placed at 0 above.
			int index = binarySearchInsertIndex(u);
			Log.d(TAG, "binarySearchInsertIndex:" + index);
			contactList.add(index+1, u);
		}
	}
	/** 有序列表的二分查找*/
	protected int binarySearchInsertIndex(CMTContact_S s) {
		// Looks for a middle entry whose name is below s and whose next entry is above it. Example
		// with [Amy, Bob, Dan] and "Cat": middle 1 is Bob, next is Dan, so 1 is returned and Cat
		// goes to index 2. With "Zed", Bob does not bracket it, low becomes 2, middle reaches the
		// last index and 2 is returned, so Zed is appended.
		int low = 0;
		int high = contactList.size() - 1;
		int middle = 0;
		while (low <= high) {
			int offset = high - low;
			middle = low + (offset >> 1); //取中间位置
			if(middle == contactList.size()-1){
				return middle;
			}
			CMTContact_S current = contactList.get(middle);
			CMTContact_S next = contactList.get(middle+1);
			if(s.getDisplayName().compareToIgnoreCase(current.getDisplayName()) > 0 && s.getDisplayName().compareToIgnoreCase(next.getDisplayName()) < 0){
				return middle;
			} else if(s.getDisplayName().compareToIgnoreCase(current.getDisplayName())  == 0){

				// An equal name returns this index, so the new contact goes after the existing one
				// with that name.
				return middle;
			} else if(s.getDisplayName().compareToIgnoreCase(current.getDisplayName()) < 0  ){
				high = middle - 1;
			}else {
				low = middle + 1;
			}
		}
		// Reached only if no index matched; the caller then inserts at position 1.
		return 0;
	}
	/**
	 * An empty list resets isInited so that the init call requested through CMTContactService
	 * reloads; the list returned is the shared cached list itself.
	 */
	public List<CMTContact_S> getContactList(){
		if(contactList.size()==0){
			isInited = false;
			CMTContactService.getInstance().doInitContactsManager();
		}
		return contactList;
	}

	/** 缓存联系人信息的初始化加载 */
	private static boolean isInited = false;
	    
	/**
	 * The lock covers only the check and set of isInited, so only one caller goes past it until
	 * logout or an empty-cache check resets the flag; the loading below runs outside the lock.
	 */
	public  void init(){
		synchronized (loadContactsSync) {
			if (isInited) {
				Log.d(TAG, "init return ContactManager has inited");
				return;
			}
			isInited = true;
		}
		Log.d(TAG, "ContactManager init");
		
		phonebookDao = new PhonebookDaoImp();
		camtalkDao = new CamtalkDaoImpl(EaseMobUserConfig.getInstance().applicationContext, CAMTALK_DB_NAME);
		relationDao = new RelationDaoIml(EaseMobUserConfig.getInstance().applicationContext, CAMTALK_DB_NAME);
		contactHashDao = new ContactHashDaoImpl(EaseMobUserConfig.getInstance().applicationContext, CAMTALK_DB_NAME);
		initF();

		//清空缓存
		sSystemContacts.clear();
        //从系统通讯录读取
		phonebookDao.readContactsFromPhoneBook(sSystemContacts);
		contactList.clear();//加载系统通讯录前先清空联系人列表
		for(int i =0;i< sSystemContacts.size();i++){
			contactList.add(sSystemContacts.valueAt(i));
		}
	
		//通知加载系统通讯录完成
		notifyLoadingPhonebookCompleted();
		//contactList排序
		Collections.sort(contactList, new Comparator<CMTContact>() {
			@Override
			public int compare(CMTContact lhs, CMTContact rhs) {
				// Full names are compared case-insensitively, the same way insetToOrderList does.
				String ls = lhs.getDisplayName();
				String rs = rhs.getDisplayName();
				return ls.compareToIgnoreCase(rs);
			}
		});
		
		// The relation map is cleared even when the phonebook is empty, and is only refilled when
		// there are contacts to link.
		rawContactid_camtalkUid.clear();
		try {
			if (sSystemContacts.size() > 0) {//判断系统通讯录有联系人
				relationDao.findRawContactID_CamtalkUid(sSystemContacts,
						rawContactid_camtalkUid);
				// Runs after the relation load so that the CamTalk main phones of each contact can
				// be added to the number index.
				buildPhoneNumber2IdMap();
				notifyLoadingRelationCompleted();
				
			}
		} catch (DAOException daoEx) {
			// A relation load failure is only logged, so init still ends with the phonebook loaded
			// and the relation map and number index possibly empty.
			Log.e(TAG, "init-> " + daoEx.getMessage());
		}
	}
	/** 从手机通信录加载完成后 */
	private void notifyLoadingPhonebookCompleted() {
		// The notification is posted on the UI thread through ResourceHandler, while the flag is
		// set on the calling thread before that.
		applicationInited = true;
		ResourceHandler.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				NotificationCenter.getInstance().postNotificationName(40);
			}
		});
	
	}
	/** 加载camtalk 和 系统通讯录 的对应关系完成后 */
	private void notifyLoadingRelationCompleted() {
		ResourceHandler.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				NotificationCenter.getInstance().postNotificationName(41);
			}
		});
	
	}
	
	
  /*
	 * calculate the system contacts diffrences
	 * */
	public SparseArray<CMTContact_S> calculateDifference() {
		// In the phonebook branch, a fresh read is compared with the cache: cached ids missing
		// from it are deleted, and ids with no stored hash, or a stored hash unlike
		// String.valueOf(hashCode()), are returned. Example: stored "123" and a current hashCode
		// of 456 give "456", so that contact counts as changed. Changed and new contacts are also
		// put into the cache and the ordered list; the stored hashes are not rewritten here.
		SparseArray<CMTContact_S> differences = new SparseArray<CMTContact_S>();
		if(!isAddedFromApp()){//从系统添加
			SparseArray<String> hashContact = new SparseArray<String>();
			SparseArray<CMTContact_S> tempSysContacts = new SparseArray<CMTContact_S>();
			phonebookDao.readContactsFromPhoneBook(tempSysContacts, false);
			Log.e(TAG, "calculateDifference tempSysContactsSize is " + tempSysContacts.size());
			contactHashDao.loadHashContact(hashContact);
		
			//for changed and delete
			List<Integer> temp_key = new ArrayList<Integer>();
			// Deleted keys are collected first and removed afterwards, because removing from
			// sSystemContacts while walking it by index would shift the indices.
			for(int j = 0; j < sSystemContacts.size(); j++){
				int key = sSystemContacts.keyAt(j);
				CMTContact_S sys_Contact = tempSysContacts.get(key);
				if(sys_Contact==null){
					//the contact is deleted
					Log.e(TAG, "calculate del contact->" + sSystemContacts.get(key).toString());
					temp_key.add(key);
				}
			}
			for(Integer key : temp_key){
				hashContact.delete(key);
				contactList.remove(sSystemContacts.get(key));
				sSystemContacts.remove(key);
				removeHashAndRelation(key);
			}
			//for update and new
			for (int i = 0; i < tempSysContacts.size(); i++) {
				int key = tempSysContacts.keyAt(i);
				CMTContact_S sys_Contact = tempSysContacts.get(key);
				// The "not found" default tells a contact with no stored hash, a new one, apart
				// from a changed one.
				String cache_hash = hashContact.get(key, "not found");
				if ("not found".equalsIgnoreCase(cache_hash)) {
					// for a new contact
					differences.put(sys_Contact.ID, sys_Contact);
				} else {
					// hash值不同，说明该联系人已被修改
					if (!cache_hash.equals(String.valueOf(sys_Contact.hashCode()))){
						differences.put(sys_Contact.ID, sys_Contact);
					}
				}
			}
			
			tempSysContacts.clear();
			System.gc();
			//复制到内存中
			for(int i = 0; i < differences.size(); i++){
				int key = differences.keyAt(i);	
				sSystemContacts.put(key, differences.get(key));
				insetToOrderList(differences.get(key));
			}
			if(differences.size() > 0){
				isDirty = true;
			}
			Log.e(TAG, "calculateDifference result is " + differences.size());		
		}else{
			// The in-app branch reads nothing from the phonebook; it returns only the contact kept
			// by addSysContact and clears the flag, so the following call diffs again.
			if (mNewContact != null) {
				differences.put(mNewContact.ID, mNewContact);
			}
			Log.d(TAG,"add contact in app");	
			setAddedFromApp(false);
		}
		return differences;
	}
	

	/** 返回CMTContact_C */
	public CMTContact_C findCamTalkContactById(int _id) {
		return camtalkContact.get(_id);
		
	}
	
	/*------F---------*/
	private static void initF() {
		// Needs the application context from EaseMobUserConfig, so it runs only as part of init.
		facebookDao = new FacebookDaoImpl(EaseMobUserConfig.getInstance().applicationContext, CAMTALK_DB_NAME);
		facebooks = facebookDao.loadAllFackbookContact();
	}
	  	/*------C---------*/
	public SparseArray<CMTContact_C> findCamTalkContacts() {
		return camtalkContact;
	}

	  //F
	public void reLoadUpdateFacebookContacts(){
		facebooks = facebookDao.loadAllFackbookContact();
	}
	
	/**
	 * Clears the current array in place, so references handed out earlier by getFacebookContacts
	 * also become empty.
	 */
	public void reLoadDeleteFacebookContacts(){
		facebooks.clear();
	}
	/**
	 * The cache is updated only after the database save succeeds; on a DAOException the error is
	 * logged and rethrown and camtalkContact stays as it was.
	 */
	public void buldSaveCamtalk(List<CMTContact_C> contacts) throws DAOException {
		try {
			camtalkDao.bulkSaveCamtalkContact(contacts);
			
			for(CMTContact_C contact : contacts){
				camtalkContact.put(contact._id, contact);
			}
		} catch (DAOException e) {
			Log.e(TAG, "buldSaveCamtalk->" + e.getMessage());
			throw e;
		}
		
	}
	
	/**
	 * A null or empty list returns -1 without touching the database; otherwise each relation
	 * updates the cached flag and uid string, and the database save result is returned.
	 */
	public int buldInsertRelation(List<ContactRelation> relations)
			throws DAOException {
		if (relations == null || relations.size() == 0) {
			return -1;
		}

		for (int i = 0; i < relations.size(); i++) {
			ContactRelation relation = relations.get(i);
			
			if (relation.camTalkUids != null && relation.camTalkUids.size()>0) {
				sSystemContacts.get(Integer.valueOf(relation.ID)).isHasCamTalkMainPhone = true;
			}
			
			// The first uid is stored twice: uids ["u1", "u2"] give "u1-u1-u2", and readers skip
			// element 0, which yields u1 and u2.
			String uids = "";
			for (String uid : relation.camTalkUids) {
				if (uids.length() == 0) {
					uids = uid;
				}
				uids = new StringBuilder(uids).append("-").append(uid)
						.toString();
			}
			rawContactid_camtalkUid.put(Integer.valueOf(relation.ID), uids);
		}
		return relationDao.bulkSaveRawIdCamTalkUid(relations);
	}
	//插入relation
	public void saveCamTalkUidAndRawIdRelation(int rawId,String camTalkUid) {
		// Writes only to the database; rawContactid_camtalkUid is not updated here.
		relationDao.saveRelation(rawId, camTalkUid);
	}

	/**
	 * camtalkID is also parsed as an int for the cache key, so it must be a decimal integer
	 * string; the cache entry is dropped only when the delete reports a nonzero result.
	 */
	public void removeCamTalkContacts(String camtalkID) {
		if (camtalkDao.deleteCamtalkContactByID(camtalkID) != 0) {
			camtalkContact.remove(Integer.parseInt(camtalkID));
		}
	}
	
	/**
	 * On success the inserted contact object gets the new raw id as both ID and keyword, is kept
	 * as mNewContact, and is cached and ordered unless that id is already cached.
	 */
	public int addSysContact(CMTALLContactDetail contact) {
		// Set before the insert, so the next calculateDifference returns only this contact. It
		// is cleared again when the insert returns -1.
		setAddedFromApp(true);//独立判断是否是来自app的添加
		//添加联系人，包含对电话等明细的添加
		int id = (int) phonebookDao.addContact(contact);
		Log.d(TAG, "insert sys contact sucuss!"+id);
		if(id != -1){
			CMTContact_S s = (CMTContact_S) contact.getContact();
			mNewContact = s;
			s.ID = id;
			s.keyword = String.valueOf(id);
			if(sSystemContacts.get(s.ID) == null){
				sSystemContacts.put(s.ID, s);
				insetToOrderList(s);
			}
		}else{
			Log.d(TAG, "insert sys contact error! -1");
			setAddedFromApp(false);
			id = -1;
		}

		return id;
	}
	
	/**
	 * Always returns -1; the uid string is stored under the given hash, which isExistPhoneHash
	 * computes as phoneNumber.hashCode().
	 */
	public int addPhoneHashValueToUids(int numberhash,String uid){
		strangernumber_camtalkUid.put(numberhash, uid);
		return -1;
	}

	/**
	 * Returns false for an empty or null number and for a number whose stored uid string is empty.
	 */
	public boolean isExistPhoneHash(String phoneNumber){
		boolean isExit = false;
		if(!TextUtils.isEmpty(phoneNumber)){
			String uid = strangernumber_camtalkUid.get(phoneNumber.hashCode());
			if(!TextUtils.isEmpty(uid))
				isExit = true;
		}
		return isExit;
	}

	/**
	 * On success the note is rebuilt from the name parts, e.g. "Ann", "B", "Lee" give "Ann B Lee",
	 * and the cache entry is replaced and moved to its new sorted place; a result of zero or less
	 * becomes -1.
	 */
	public int updateSysContact(CMTALLContactDetail contactdetail) {
		int id = phonebookDao.updateContact(contactdetail);
		if(id > 0){
			CMTContact_S contact = (CMTContact_S) contactdetail.getContact();
			contact.contact_note = contact.firstName + " " + contact.middleName + " " + contact.lastName;
			sSystemContacts.put(contact.ID, contact);
			insetToOrderList(contact);
		}else{
			id = -1;
		}
		return id;
				
	}

	/**
	 * Returns the phonebook delete result; caches and hash are touched only when it is above zero.
	 */
	public int removeSysContactAndRelation(String rawcontactid) {
		
		// Drops the contact from the ordered list only after the phonebook delete succeeds.
		int id = phonebookDao.removeContact(rawcontactid);
		//id>0 删除成功
		if(id > 0){
			// The ordered list entry is dropped before the relation checks, so it is gone
			// whichever branch runs below.
			contactList.remove(sSystemContacts.get((Integer.parseInt(rawcontactid))));
			try{
				//判断删单挑联系人与会话是否对应
				if(relationDao.getCamTalkUids(Integer.parseInt(rawcontactid)).equals(rawcontactid)){
					//直接删除该联系人，不删除其他信息
					sSystemContacts.remove(Integer.parseInt(rawcontactid));
					//删除hash
					contactHashDao.dellHashContact(Integer.valueOf(rawcontactid));
				}else{
					//删除对应关系，删除联系人,删除hash值
					if(relationDao.deleteByRawContactId(Integer.parseInt(rawcontactid)) > 0){
						// These caches are cleared only when at least one relation row was
						// deleted; if none was, the contact stays in sSystemContacts.
						contactHashDao.dellHashContact(Integer.valueOf(rawcontactid));
						contactList.remove(sSystemContacts.get((Integer.parseInt(rawcontactid))));
						sSystemContacts.remove(Integer.parseInt(rawcontactid));
						rawContactid_camtalkUid.remove(Integer.parseInt(rawcontactid));
					}
				}
			}catch(Exception e){//如果不存在该联系人依然被删除,exception处理
				//delete
				contactList.remove(sSystemContacts.get((Integer.parseInt(rawcontactid))));
				// Any exception in the relation checks, such as a failed lookup, still removes the
				// contact from the cache and its stored hash.
				sSystemContacts.remove(Integer.parseInt(rawcontactid));
				contactHashDao.dellHashContact(Integer.valueOf(rawcontactid));
				
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
		}
		
		return id;
	}

	/**
	 * Clears the stored relation, the stored hash and the cached uid string, but not
	 * sSystemContacts or contactList; calculateDifference removes those itself.
	 */
	public void removeHashAndRelation(int rawId) {
		relationDao.deleteByRawContactId(rawId);
		contactHashDao.dellHashContact(rawId);
		rawContactid_camtalkUid.remove(rawId);
	}

	/*------S---------*/
	/** 对外返回 sSystemContacts*/
	public SparseArray<CMTContact_S> findSystemContacts() {
		// Returns the shared cached array itself, so changes by callers change the cache; an empty
		// cache triggers the same reload request as getContactList.
		Log.d(TAG, "sSystemContacts"+sSystemContacts.size());
		if(sSystemContacts.size()==0){
			isInited = false;
			CMTContactService.getInstance().doInitContactsManager();
		}
		return sSystemContacts;
	}
	
	/**带camtalkMainphone的对应关系的SparseArray*/
	public SparseArray<CMTALLContactDetail> findMergeSystemContacts() {
		// Reads the phonebook afresh into a local array instead of the cache, and makes one detail
		// lookup per contact.
		SparseArray<CMTContact_S> systemContacts = new SparseArray<CMTContact_S>();
		phonebookDao.readContactsFromPhoneBook(systemContacts,true);
		SparseArray<CMTALLContactDetail> contacts = new SparseArray<CMTALLContactDetail>();
		for(int i = 0;i < systemContacts.size();i ++){
			CMTContact_S s = systemContacts.get(systemContacts.keyAt(i));
			CMTContactDetail d = getCMTContactDetail(s.ID+"");
			CMTALLContactDetail contact = new CMTALLContactDetail(s, d);
			contacts.put(s.ID, contact);
		}
		return contacts;
	}
	/** get all the contact 
	 * for contacts 
	 * */
	public List<CMTContact_C> findAllContacts(){
		if(sSystemContacts.size() == 0){
		}
		return null;
	}
	public SparseArray<CMTContact_F> getFacebookContacts(){
		return facebooks;
	}
	/** 批量插入通讯录Hash*/
	public static void bulkInsertContactHash(SparseArray<CMTContact_S> contacts) throws DAOException {
		// Static but uses contactHashDao, which init creates, so init must run first. Hashes are
		// keyed by each contact's ID and saved as String.valueOf(hashCode()), the same form
		// calculateDifference compares against.
		SparseArray<String> hash = new SparseArray<String>();	
		for (int i = 0; i < contacts.size(); i++) {
			int key = contacts.keyAt(i);
			String value = String.valueOf(contacts.get(key).hashCode());
			hash.put(contacts.get(key).ID, value);
		}
		contactHashDao.bulkInsertHashData(hash);
	}
	  
	  //单独添加hash
	public long addContactHash(int rawcontactId,String hashvalue){
		return contactHashDao.addHashContact(rawcontactId, hashvalue);
	}
	    
	/**
	 * Returns 1 after a successful load into the shared camtalkContact array and 0 when a
	 * DAOException is thrown, which is otherwise dropped.
	 */
	public int reloadCamTalkContact(){
		int isSucess = 0;
		try {
			camtalkDao.loadAllCamtalkContact(camtalkContact);
			isSucess = 1;
		} catch (DAOException e) {
		}
		return isSucess;
	}
	/*
     if the return value is null,it's maybe be deleted,so create it.or 
     modify it.
   */
	public CMTContact_S getSystemContactByRawContactId(int contact_id){
		return sSystemContacts.get(contact_id);
	}
	

	/** 退出清理数据 */
	public void logout() {
	    // isInited is reset under the same lock init uses, so the next init reloads everything;
	    // the DAO objects are kept and replaced by that init.
	    synchronized (loadContactsSync) {
	        isInited = false;
	    }
	    contactList.clear();
		
		camtalkContact.clear();
		sSystemContacts.clear();
		facebooks.clear();
		rawContactid_camtalkUid.clear();
		number_rowcontactid.clear();
		strangernumber_camtalkUid.clear();
		
		isPhone2IdCompleted = false;
		conversationCache = false;
	}
	/** 根据raw_contact_id获取该联系人的mainphone列表 */
	public List<String> getCamTalkMainPhoneByRawId(int rawId) {
		// The HashSet drops repeated main phones, so the returned list has no duplicates and its
		// order is not defined.
		List<String> phones = new ArrayList<String>();
		
		Set<String> mainPhones = new HashSet<String>();
		String strUids = rawContactid_camtalkUid.get(rawId);
		if(strUids != null){
			String[] rawId_uids = strUids.split("-");
			
			// Starts at 1 because buldInsertRelation stores the first uid twice, at elements 0 and
			// 1.
			for(int i = 1; i < rawId_uids.length; i++){
				//根据uid获取mainphone
				String mainPhone = camtalkDao.getMainPhoneFromUid(rawId_uids[i]);
				mainPhones.add(mainPhone);
			}
			
		}
		Iterator<String> it = mainPhones.iterator();
		
		while(it.hasNext()){
			phones.add(it.next());
		}
			
		return phones;
	}

	public List<String> getStrangerCamTalkMainPhoneByPhoneNumber(int numberhash){
		List<String> mainPhones = new ArrayList<String>();
		String strUids = strangernumber_camtalkUid.get(numberhash);
		if(strUids != null){
			String[] rawId_uids = strUids.split("-");
			// Unlike the raw-id strings, these uid strings are read from element 0.
			for(int i = 0; i < rawId_uids.length; i++){
				//根据uid获取mainphone
				String mainPhone = camtalkDao.getMainPhoneFromUid(rawId_uids[i]);
				mainPhones.add(mainPhone);
			}
			
		}
		return mainPhones;
	}
	
	public boolean isSubPhone(String phone){
		
		return camtalkDao.isSubPhone(phone);
	}
	public boolean isMainPhone(String phone){
		return camtalkDao.isMainPhone(phone);
	}
	/** 由subphone获取mainphone详情 */
	public String getMainPhoneBysubPhone(String subphone) {
		return camtalkDao.getCamTalkMainPhoneBySubPhone(subphone);
	}
	
	/** 由mainPhone获取子列表 */
	public String getSubListByMainPhone(String mainPhone) {
		return camtalkDao.findSubListByMainPhone(mainPhone);
		
	}
	/** 由mainPhone获取子列表*/
	public List<String> getSubListsByMainPhone(String mainPhone) {
		// Splits the string from getSubListByMainPhone on '-' and drops the element before the
		// first '-', the same way getCamTalkMainPhoneByRawId reads its uid strings.
		List<String> subPhones = new ArrayList<String>();
		String[] subPhonesStrings = getSubListByMainPhone(mainPhone).split("-");
		for(int i = 1; i < subPhonesStrings.length; i++){
			subPhones.add(subPhonesStrings[i]);
		}
		return subPhones;
	}

	/**
	 * Each relation's raw id must be cached, as its contact's flag is set to whether the relation
	 * lists any uid.
	 */
	public void labelCamTalkToPhoneBook(List<ContactRelation> relations) {
		if(relations != null){
			for (ContactRelation relation : relations) {
				String rawIdStr = relation.ID;
				int rawId = Integer.valueOf(rawIdStr);
				if (relation.camTalkUids != null && relation.camTalkUids.size()>0) {
					CMTContact_S contact_S = sSystemContacts.get(rawId); 
					contact_S.isHasCamTalkMainPhone = true;
				}else {
					CMTContact_S contact_S = sSystemContacts.get(rawId);
					contact_S.isHasCamTalkMainPhone = false;
				}
			}
		}
	}

	/**
	 * Returns an empty list when no uid matches the main phone.
	 */
	public List<Integer> getRawIdListByCamTalkMainPhone(String mainPhone) {
		List<Integer> ids = new ArrayList<Integer>();
		String uid = camtalkDao.getCamTalkUidByMainPhone(mainPhone);
		if(uid != null){
			ids = relationDao.getRawIdsByUid(uid);
		}
		return ids;
	}
	
	/** 根据手机号码返回对应联系人的rawId列表 */
	public List<Integer> getRawIdListByPhoneNumber(String phoneNumber) {
		// Checks each cached contact's ordinary phones, then its CamTalk main phones, then its sub
		// phones, and stops at the first contact that matches, so the list holds at most one raw
		// id.
		List<Integer> rawids = new ArrayList<Integer>();
		
		SparseArray<CMTContact_S> sys_contact = getInstance().findSystemContacts();
		CMTContact_S result = null;
		for(int i = 0; i < sys_contact.size();i++){
			int key = sys_contact.keyAt(i);
			int rawid = -1;
			CMTContact_S contact = sys_contact.get(key);
			Iterator<CMTContact.Phone> itt = contact.phones.iterator();
			while(itt.hasNext()){
				CMTContact.Phone phone_t = itt.next();
				if(phoneNumber.equals(phone_t.phoneNumber)){
					//找到匹配的contact;
					result = contact;
					rawid = contact.ID;
					break;
				}
			}
			if(result != null){
				rawids.add(rawid);
				break;
			}
			
			//获取其对应的camtalk联系人
			List<CMTContact.Phone> mainPs = contact.getCamTalkMainPhones();
			itt = mainPs.iterator();
			while(itt.hasNext()){
				CMTContact.Phone phone_m = itt.next();
				if(phoneNumber.equals(phone_m.phoneNumber)){
					//找到匹配的contact;
					result = contact;
					rawid = contact.ID;
					break;
				}
			}
			if(result != null){
				rawids.add(rawid);
				break;
			}
			
			itt = contact.getCamTalkSubList().iterator();
			while(itt.hasNext()){
				CMTContact.Phone phone_s = itt.next();
				if(phoneNumber.equals(phone_s.phoneNumber)){
					//找到匹配的contact;
					result = contact;
					rawid = contact.ID;
					break;
				}
			}
			if(result != null){
				rawids.add(rawid);
				break;
			}
		}
		return rawids;
	}

	/** 根据电话号码返回该联系人的详情 */
	public CMTContact_S getCMTContact_SWithPhone(String phonenumber) {
		
		// Only ordinary phones are compared, and the first matching contact is returned, or null
		// if none matches.
		SparseArray<CMTContact_S> sys_contact = getInstance().findSystemContacts();
		CMTContact_S result = null;
		for(int i = 0; i < sys_contact.size();i++){
			int key = sys_contact.keyAt(i);
			CMTContact_S contact = sys_contact.get(key);
			Iterator<CMTContact.Phone> itt = contact.phones.iterator();
			while(itt.hasNext()){
				CMTContact.Phone phone_t = itt.next();
				if(phone_t.phoneNumber.equals(phonenumber)){
					//找到匹配的contact;
					result = contact;
					break;
				}
			}
			if(result != null)
				break;
		}
		return result;
	}

	public long deleteRelationByRawId(int rawId) {
		return relationDao.deleteByRawContactId(rawId);
	
	}

	public CMTContactDetail getCMTContactDetail(String rawContactId) {
		return phonebookDao.findContactDetail(rawContactId);
	
	}
  	//补全contactDetail接口
    public CMTContactDetail getContactDetail(String rawContactId){
    	return phonebookDao.findContactDetail(rawContactId);
    }

	public void updatePhoneType() {
		// Reloaded on every call, so later relation changes are seen here.
		//用于存储在phone对应关系中的rawID
		relationRawIds = relationDao.getRawIds();
		//在CamTalkDataTable对应关系中进行判断存在且对应的phone且不是mianPhone
		for(int rawId : relationRawIds){
			CMTContact_S cs = sSystemContacts.get(rawId);
			if(cs == null)
				continue;
			for(CMTContact.Phone p: cs.phones){
				// Each phone of a linked contact that is not among its normal phones has its
				// phonebook type set to "CamTalk".
				if(!cs.getNormalPhones().contains(p)){
					phonebookDao.updatePhoneType("CamTalk", rawId, p.phoneNumber);
				}
			}
		}
	}

	public long deletePhoneByDataId(long dataId) {
		return phonebookDao.deletePhoneNumberByDataId(dataId);
	
	}

	public int bulkMergeContacts(SparseArray<CMTALLContactDetail> mergeContacts, HashSet<Integer> raw_contactList){
	  	return phonebookDao.bulkMergeContact(mergeContacts, raw_contactList);
	}

	public int NetbulkMergeContact(SparseArray<CMTALLContactDetail> mergeContacts){
	  	return phonebookDao.NetBulkMergeContact(mergeContacts);
	}
		
	/**
	 * An empty cache is filled straight from the phonebook here, without rebuilding contactList;
	 * either way one detail lookup is made per cached contact.
	 */
	public SparseArray<CMTALLContactDetail> getContactAllDetail(){
		SparseArray<CMTALLContactDetail> contacts = new SparseArray<CMTALLContactDetail>();
		if(sSystemContacts.size() == 0){
			phonebookDao.readContactsFromPhoneBook(sSystemContacts);
		}
		
		if(sSystemContacts.size() > 0){
			for (int i = 0; i < sSystemContacts.size(); i++) {
				CMTContact_S mainContact = sSystemContacts.get(sSystemContacts.keyAt(i));
				CMTContactDetail detail = getContactDetail(String.valueOf(mainContact.ID));
				CMTALLContactDetail contact = new CMTALLContactDetail(mainContact, detail);
				contacts.put(mainContact.ID, contact);
			}
			return contacts;
		}else{
			return contacts;
		}
	}

	/**
	 * Changes only the in-memory cache and list; the phonebook and stored hashes are left as they
	 * are.
	 */
	public void removeSysContactCache(int rawContactId) {
		if(sSystemContacts.indexOfKey(rawContactId) >= 0){
			contactList.remove(sSystemContacts.get(rawContactId));
			sSystemContacts.delete(rawContactId);
		}
	}

	public SparseArray<CMTALLContactDetail> NetContactToLocalConvertor(ResponsePojo data) {
		SparseArray<CMTALLContactDetail> contacts = new SparseArray<CMTALLContactDetail>();
		List<com.easemob.user.net.Contact> netContacts = data.responseInfo.contactList;
		return convertToSparseArray(netContacts);
	}

	/**
	 * Keys are list positions, not contact ids. Example: two net contacts with ids 0 and 57 give
	 * keys 0 and 1 holding contacts with IDs -1 and 57; a null list gives an empty array.
	 */
	public SparseArray<CMTALLContactDetail> convertToSparseArray(List<com.easemob.user.net.Contact> netContacts) {
		SparseArray<CMTALLContactDetail> contacts;
		if(netContacts == null)
			contacts = new SparseArray<CMTALLContactDetail>();
		else {
			contacts = new SparseArray<CMTALLContactDetail>();
			for(int i = 0; i < netContacts.size(); i++){
				com.easemob.user.net.Contact netcontact = netContacts.get(i);
				CMTContact_S localcontact = new CMTContact_S();
				// A net id of 0 becomes -1, and the detail's RawContactId below takes the same
				// value.
				if(netcontact.id == 0)
					localcontact.ID = -1;
				else
					localcontact.ID = netcontact.id;
				localcontact.firstName = netcontact.firstName;
				localcontact.lastName = netcontact.lastName;
				
				//phone
				List<Phone> netPhoneList = netcontact.phone;
				for(int j = 0; j < netPhoneList.size(); j++ ){
					CMTContact.Phone phone = new CMTContact.Phone();
					// Every phone from the network is typed NORMAL, so none is marked as a CamTalk
					// main or sub phone.
					phone.type = CMTContact.Phone.PHONE_TYPE.NORMAL;
					phone.phoneNumber = netPhoneList.get(j).phoneno;
					localcontact.phones.add(phone);
				}
				//contactDetail
				CMTContactDetail detail = new CMTContactDetail();
				detail.RawContactId = String.valueOf(localcontact.ID);
				
				//Address
				if(!android.text.TextUtils.isEmpty(netcontact.addr)){
					detail.AddressArray = new SparseArray<CMTContactDetail.Address>();
					CMTContactDetail.Address address = new CMTContactDetail.Address(-1L, 1, netcontact.addr);
					// Each detail array holds a single entry, keyed by the net contact's hashCode.
					detail.AddressArray.put(netcontact.hashCode(), address);
				}
				//Event
				if(!android.text.TextUtils.isEmpty(netcontact.birthday)){
					detail.EventArray = new SparseArray<CMTContactDetail.Event>();
					CMTContactDetail.Event event = new CMTContactDetail.Event(-1L, 3, netcontact.birthday);
					detail.EventArray.put(netcontact.hashCode(), event);
				}
				//company
				if(!android.text.TextUtils.isEmpty(netcontact.company)){
					detail.CompanyArray = new SparseArray<CMTContactDetail.Company>();
					CMTContactDetail.Company company = new CMTContactDetail.Company(-1L, 1, netcontact.company);
					detail.CompanyArray.put(netcontact.hashCode(), company);
				}
				//email
				if(!android.text.TextUtils.isEmpty(netcontact.email)){
					detail.EmailArray = new SparseArray<CMTContactDetail.Email>();
					CMTContactDetail.Email email = new CMTContactDetail.Email(-1L, 1, netcontact.email);
					detail.EmailArray.put(netcontact.hashCode(), email);
				}
				//note
				if(!android.text.TextUtils.isEmpty(netcontact.remark)){
					detail.signature = netcontact.remark;
				}
				CMTALLContactDetail contactall = new CMTALLContactDetail(localcontact, detail);
				contacts.put(i, contactall);
				
			}
		}
		return contacts;
	}

	public int NetMergeContact(ResponsePojo data) {
		return NetbulkMergeContact(NetContactToLocalConvertor(data));
	}
	
	/**
	 * The three lists are converted separately and passed as update, delete and insert, in that
	 * order.
	 */
	public int NetMergeContact(MergedContactPojo data) throws DAOException {
		try {
			return phonebookDao.NetBulkMergeContact(
					convertToSparseArray(data.contactList.update),
					convertToSparseArray(data.contactList.delete),
					convertToSparseArray(data.contactList.insert));
		} catch (DAOException e) {
			throw e;
		}
	}
	
	/**
	 * Returns null until buildPhoneNumber2IdMap has run, or for a number no cached contact has.
	 */
	public String getIdsFromPhoneIdMap(String phone){
		return number_rowcontactid.get(phone);
	}

	/**
	 * Rebuilds the index from the cache. Example: "555" held by contacts 7 and 9 gives "7-9"; a
	 * contact that has a number both as an ordinary phone and as a main phone has its id listed
	 * twice for it, as in "7-7".
	 */
	public void buildPhoneNumber2IdMap() {
		number_rowcontactid.clear();
		long start = System.currentTimeMillis();
		for(int i = 0; i < sSystemContacts.size(); i++){
			//second ，build the map number_rowcontactid
			CMTContact_S contact_S = ContactManager.getInstance().sSystemContacts.get(ContactManager.getInstance().sSystemContacts.keyAt(i));
			for(CMTContact.Phone phone:contact_S.phones){
				if(number_rowcontactid.containsKey(phone.phoneNumber)){
					String ids = number_rowcontactid.get(phone.phoneNumber);
					String id = ids + "-" + String.valueOf(contact_S.ID);
					number_rowcontactid.put(phone.phoneNumber, id);
				}else{
					number_rowcontactid.put(phone.phoneNumber, String.valueOf(contact_S.ID));
				}
			}
			
			// CamTalk main phones are indexed too, so a lookup by main phone finds the phonebook
			// contacts linked to it.
			List<CMTContact.Phone>  main_phones = contact_S.getCamTalkMainPhones();	
			for(CMTContact.Phone phone:main_phones){
				if(number_rowcontactid.containsKey(phone.phoneNumber)){
					String ids = number_rowcontactid.get(phone.phoneNumber);
					String id = ids + "-" + String.valueOf(contact_S.ID);
					number_rowcontactid.put(phone.phoneNumber, id);
				}else{
					number_rowcontactid.put(phone.phoneNumber, String.valueOf(contact_S.ID));
				}
			}
		}
		isPhone2IdCompleted = true;
		long end = System.currentTimeMillis();
		Log.i(TAG, "number to rowcontactid map size is "+number_rowcontactid.size() + " waste time is "+(end - start));
	}
	/** 号码到联系人ID的映射是否已建立 */
	public static boolean isPhone2IdCompleted = false;

	/**
	 * Set by addSysContact and cleared by calculateDifference or a failed insert; it lives on the
	 * single instance, not in a static field.
	 */
	public boolean isAddedFromApp() {
		return isAddedFromApp;
	}

	public void setAddedFromApp(boolean isAddedFromApp) {
		this.isAddedFromApp = isAddedFromApp;
	}
}
