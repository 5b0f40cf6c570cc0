/*
 * Declares phone-book data access over Android's ContactsContract. It provides column projections
 * for data-table queries and type codes that copy Android's per-kind constants. It also declares
 * operations that read, add, update, remove and bulk-merge contacts. Reads fill a SparseArray
 * supplied by the caller. Bulk merges take SparseArrays of CMTALLContactDetail keyed by int and
 * return an int. Fields declared in an interface are implicitly public static final, so every
 * implementer and caller shares these same arrays and constants.
 */
package com.easemob.user.phonebook;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.SparseArray;

import com.easemob.user.CMTALLContactDetail;
import com.easemob.user.CMTContactDetail;
import com.easemob.user.CMTContact_S;
import com.easemob.user.dao.DAOException;

import java.util.HashSet;

public interface IPhonebookDao {

	/**
	 * Phone rows: in the data table, data1 holds the number, data2 the type and data3 the custom
	 * label. A cursor's column positions follow this array's order, with raw_contact_id at 0 and
	 * _ID at 4.
	 */
	String[] projectionPhones = new String[] { "raw_contact_id", "data1",
			"data2", "data3", ContactsContract.CommonDataKinds.Phone._ID };

	/**
	 * Name rows: GIVEN_NAME, FAMILY_NAME and MIDDLE_NAME are the data2, data3 and data5 columns of
	 * a StructuredName row, and DISPLAY_NAME is the contact-level display name.
	 */
	String[] projectionNames = new String[] {
			ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
			ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
			ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME };

	/**
	 * Email rows: DATA is data1, the address, followed by the type and then the label.
	 */
	String[] projection_getEmailList = new String[] {
            ContactsContract.CommonDataKinds.Email.DATA, "data2", "data3",
            ContactsContract.CommonDataKinds.Email._ID };

	/**
	 * Organization rows: LABEL carries the custom label used when TYPE is the custom type.
	 */
	String[] projection_getOrganizationList = new String[] {
			ContactsContract.CommonDataKinds.Organization.COMPANY,
			ContactsContract.CommonDataKinds.Organization.TYPE,
			ContactsContract.CommonDataKinds.Organization.TITLE,
            ContactsContract.CommonDataKinds.Organization.LABEL,
			ContactsContract.CommonDataKinds.Organization._ID };

	/**
	 * Postal rows: FORMATTED_ADDRESS holds the whole address beside its separate parts, and data3
	 * is the custom label.
	 */
	String[] projection_getAddressList = new String[] {
			ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
			ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
			ContactsContract.CommonDataKinds.StructuredPostal.STREET,
			ContactsContract.CommonDataKinds.StructuredPostal.CITY,
			ContactsContract.CommonDataKinds.StructuredPostal.REGION,
			ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
			ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
			ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
			"data3", ContactsContract.CommonDataKinds.StructuredPostal._ID };

	/**
	 * Event rows: the type comes first at position 0 and the date (data1) second, the reverse of
	 * the phone projection, where data1 precedes data2.
	 */
	String[] projection_getEventList = new String[] { "data2", "data1",
            ContactsContract.CommonDataKinds.Event._ID, "data3" };

	String[] projection_getNoteList = new String[] {
			ContactsContract.CommonDataKinds.Note.NOTE,
            ContactsContract.CommonDataKinds.Note._ID };

	String[] projection_getMebmerShipList = new String[] {
			ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
			ContactsContract.CommonDataKinds.GroupMembership._ID};

	String[] projection_getNickNameList = new String[] {ContactsContract.CommonDataKinds.Nickname._ID, ContactsContract.CommonDataKinds.Nickname.NAME, ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.LABEL};
	
	//url	website
	String[] projection_getWebSiteList = new String[] {
			ContactsContract.CommonDataKinds.Website._ID,
			ContactsContract.CommonDataKinds.Website.URL,
			ContactsContract.CommonDataKinds.Website.TYPE,
			ContactsContract.CommonDataKinds.Website.LABEL };

	
	//relation
	String[] projection_getRelationList = new String[] {ContactsContract.CommonDataKinds.Relation._ID, ContactsContract.CommonDataKinds.Relation.NAME, ContactsContract.CommonDataKinds.Relation.TYPE, ContactsContract.CommonDataKinds.Relation.LABEL};
	
	
	//protocol, custom_protocol
	String[] projection_getIMList = new String[] {ContactsContract.CommonDataKinds.Im._ID, ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.LABEL, ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL};
	
	/**
	 * One query here can return rows of several kinds. Each dataN column means something different
	 * per mimetype, so a reader must check mimetype at position 1 before interpreting data1,
	 * data2, data3 or data5.
	 */
	String[] projection_getContractList = new String[] {"raw_contact_id", "mimetype", "data1", "data2", "data3", "_id", "data5"};
	/**
	 * Wider variant with data4 to data8 and data14, _id first and raw_contact_id last. Its
	 * positions differ from projection_getContractList, so the two are not interchangeable.
	 */
	String[] projection_getContract = new String[] { "_id",
            "mimetype",
            "data1",
            "data2",
            "data3",
            "data4",
            "data5",
            "data6",
            "data7",
            "data8",
            "data14",
            "raw_contact_id"};
	
	// 增加操作常量
	static final int TYPE_OPRATE_UPDATE = 1;
	static final int TYPE_OPRATE_INSERT = 2;
	static final int TYPE_OPRATE_DELETE = 3;
	
	/**
	 * 0 equals Android's BaseTypes.TYPE_CUSTOM, the type value for which a row's label column
	 * holds the user's own label.
	 */
	static final int CUSTOM_TYPE = 0;
	
    /**
     * The phone codes copy Android's Phone.TYPE values, so they can be stored in data2 unchanged;
     * the trailing numbers 1 to 20 are those values.
     */
    static final int PHONE_TYPE_HOME = Phone.TYPE_HOME; // #1
    static final int PHONE_TYPE_MOBILE = Phone.TYPE_MOBILE; // #2
    static final int PHONE_TYPE_WORK = Phone.TYPE_WORK; // #3
    static final int PHONE_TYPE_FAX_WORK = Phone.TYPE_FAX_WORK; // #4
    static final int PHONE_TYPE_FAX_HOME = Phone.TYPE_FAX_HOME; // #5
    static final int PHONE_TYPE_PAGER = Phone.TYPE_PAGER; // #6
    static final int PHONE_TYPE_OTHER = Phone.TYPE_OTHER; // #7
    static final int PHONE_TYPE_CALLBACK = Phone.TYPE_CALLBACK; // #8
    static final int PHONE_TYPE_CAR = Phone.TYPE_CAR; // #9
    static final int PHONE_TYPE_COMPANY_MAIN = Phone.TYPE_COMPANY_MAIN; // #10
    static final int PHONE_TYPE_ISDN = Phone.TYPE_ISDN; // #11
    static final int PHONE_TYPE_MAIN = Phone.TYPE_MAIN; // #12
    static final int PHONE_TYPE_OTHER_FAX = Phone.TYPE_OTHER_FAX; // #13
    static final int PHONE_TYPE_RADIO = Phone.TYPE_RADIO; // #14
    static final int PHONE_TYPE_TELEX = Phone.TYPE_TELEX; // #15
    static final int PHONE_TYPE_TTY_TDD = Phone.TYPE_TTY_TDD; // #16
    static final int PHONE_TYPE_WORK_MOBILE = Phone.TYPE_WORK_MOBILE; // #17
    static final int PHONE_TYPE_WORK_PAGER = Phone.TYPE_WORK_PAGER; // #18
    static final int PHONE_TYPE_ASSISTANT = Phone.TYPE_ASSISTANT; // #19
    static final int PHONE_TYPE_MMS = Phone.TYPE_MMS;// #20

	/**
	 * Type numbers overlap across kinds: 2 means mobile for a phone, work for an address and work
	 * for an email. A type code therefore only has meaning together with its row's mimetype.
	 */
	static final int ADDRESS_TYPE_HOME = StructuredPostal.TYPE_HOME; // #1
    static final int ADDRESS_TYPE_WORK = StructuredPostal.TYPE_WORK; // #2
    static final int ADDRESS_TYPE_OTHER = StructuredPostal.TYPE_OTHER; // #3
	
	/**
	 * Email codes are home 1, work 2, other 3 and mobile 4, as in Android's Email.TYPE values.
	 */
	static final int EMAIL_TYPE_HOME = Email.TYPE_HOME;
    static final int EMAIL_TYPE_WORK = Email.TYPE_WORK;
    static final int EMAIL_TYPE_OTHER = Email.TYPE_OTHER;
    static final int EMAIL_TYPE_MOBILE = Email.TYPE_MOBILE;

    /**
     * Organization codes are work 1 and other 2.
     */
    static final int ORGANIZATION_TYPE_WORK = Organization.TYPE_WORK;
    static final int ORGANIZATION_TYPE_OTHER = Organization.TYPE_OTHER;

    /**
     * Event codes are anniversary 1, other 2 and birthday 3, declared here out of numeric order.
     */
    static final int EVENT_TYPE_ANNIVERSARY = Event.TYPE_ANNIVERSARY;
    static final int EVENT_TYPE_OTHER = Event.TYPE_OTHER;
    static final int EVENT_TYPE_BIRTHDAY = Event.TYPE_BIRTHDAY;
    
    /**
     * Android gives group membership and note rows no type column; these app-defined values of 1
     * fill that role.
     */
    static final int GROUPMEMBERSHIP_TYPE_NORMAL = 1;
    static final int NOTE_TYPE_NORMAL = 1;
    
    /**
     * AIM is 0 and MSN is 1 in Android's Im.PROTOCOL values. CUSTOM is -1, and with it the row's
     * CUSTOM_PROTOCOL column names the service.
     */
    public static final int IM_TYPE_PROTOCOL_AIM =  Im.PROTOCOL_AIM;
    public static final int IM_TYPE_PROTOCOL_MSN =  Im.PROTOCOL_MSN;
    // 2 Yahoo
    public static final int IM_TYPE_PROTOCOL_YAHOO =  Im.PROTOCOL_YAHOO;
    //3  skype
    public static final int IM_TYPE_PROTOCOL_SKYPE =  Im.PROTOCOL_SKYPE;
    //4 qq
    public static final int IM_TYPE_PROTOCOL_QQ =  Im.PROTOCOL_QQ;
    //5
    public static final int IM_TYPE_PROTOCOL_GOOGLE_TALK =  Im.PROTOCOL_GOOGLE_TALK;
    //6
    public static final int IM_TYPE_PROTOCOL_ICQ =  Im.PROTOCOL_ICQ;
    //7
    public static final int IM_TYPE_PROTOCOL_JABBER =  Im.PROTOCOL_JABBER;
    //8
    public static final int IM_TYPE_PROTOCOL_NETMEETING =  Im.PROTOCOL_NETMEETING;
    //自定义
    public static final int IM_TYPE_PROTOCOL_CUSTOM =  Im.PROTOCOL_CUSTOM;
    
    //14 spouse	 配偶
    public static final int RELATION_TYPE_SPOUSE =  Relation.TYPE_SPOUSE;
	//3 child
    public static final int RELATION_TYPE_CHILD =  Relation.TYPE_CHILD;
	//8 mother		母亲
    public static final int RELATION_TYPE_MOTHER =  Relation.TYPE_MOTHER;
    //9	parent
    public static final int RELATION_TYPE_PARENT =  Relation.TYPE_PARENT;
    //10	partner	合伙人
    public static final int RELATION_TYPE_PARTNER =  Relation.TYPE_PARTNER;
    //11 referred_by
    public static final int RELATION_TYPE_REFERRED_BY =  Relation.TYPE_REFERRED_BY;
    //12 relative	亲戚
    public static final int RELATION_TYPE_RELATIVE =  Relation.TYPE_RELATIVE;
    //13 sister	姐妹
    public static final int RELATION_TYPE_SISTER =  Relation.TYPE_SISTER;
    //4 domestic_partner	同居者
    public static final int RELATION_TYPE_DOMESTIC_PARTNER =  Relation.TYPE_DOMESTIC_PARTNER;

    //7 manager	管理人; 经理
    public static final int RELATION_TYPE_MANAGER =  Relation.TYPE_MANAGER;
    //2 brother	兄弟
    public static final int RELATION_TYPE_BROTHER =  Relation.TYPE_BROTHER;
    //6 friend	朋友
    public static final int RELATION_TYPE_FRIEND =  Relation.TYPE_FRIEND;
    //5 father	父亲
    public static final int RELATION_TYPE_FATHER =  Relation.TYPE_FATHER;
    //1 assistant	助手
    public static final int RELATION_TYPE_ASSISTANT =  Relation.TYPE_ASSISTANT;

	/**
	 * Both overloads take SparseArrays keyed by int. Only the three-array form, which splits
	 * contacts into insert, update and delete sets, declares DAOException.
	 */
	int NetBulkMergeContact(SparseArray<CMTALLContactDetail> contacts);

	int NetBulkMergeContact(SparseArray<CMTALLContactDetail> insertContacts,
			SparseArray<CMTALLContactDetail> updateContacts,
			SparseArray<CMTALLContactDetail> deleteContacts) throws DAOException;

	long addContact(CMTALLContactDetail contact);

	int bulkMergeContact(SparseArray<CMTALLContactDetail> contacts, HashSet<Integer> rawContactIds);

	long deletePhoneNumberByDataId(long dataId);

	CMTContactDetail findContactDetail(String contactId);

	CMTContactDetail loadContactDetail(String contactId);

	/**
	 * Both read methods fill the SparseArray passed in rather than returning one. flags is
	 * varargs, so callers may omit it. Only the New variant declares DAOException.
	 */
	void readContactsFromPhoneBook(SparseArray<CMTContact_S> contacts, boolean... flags);

	void readContactsFromPhoneBookNew(SparseArray<CMTContact_S> contacts, boolean... flags) throws DAOException;

	int removeContact(String contactId);

	int updateContact(CMTALLContactDetail contact);

	/**
	 * Finds the phone by its number rather than by row id. The label matters when type is
	 * CUSTOM_TYPE (0).
	 */
	long updatePhoneType(String phoneNumber, int type, String label);
	
}
