/*
 * Represents a contact from the device address book. It builds a display name from first, middle
 * and last name, in an order set by a Chinese-name check and by EaseMobUserConfig. It derives
 * pinyin and a letter index from that name. It splits the contact's phones into main, sub and
 * normal lists by asking ContactManager. The computed name flag, the pinyin strings, the head
 * character and the three phone lists are cached in fields; reset and resetHeadChar clear them,
 * and callers must use these after the names or phones change.
 */
package com.easemob.user;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixsarex.util.PinYin;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

@JSONType(ignores={"firstName","lastName","middleName"})
public class CMTContact_S extends CMTContact implements Cloneable
{
	private static final String TAG = "CMTContact_S";

	// These order codes are compared against EaseMobUserConfig.displayNameOrder in getDisplayName:
	// 1 means last-first, 2 means last-comma-first, and any other value, including 0, gives
	// first-last.
	@JsonIgnore
	private final int FIRST_NAME_AND_LAST_NAME=0;
	
	@JsonIgnore
	private final int LAST_NAME_AND_FIRST_NAME=1;
	
	public final int LAST_NAME_COMMA_FIRST_NAME=2;
	
	// Compared against EaseMobUserConfig.sortOrder in getHeadChar; any value other than 0 takes
	// the letter from the last name.
	@JsonIgnore
	public final int SORT_BY_FIRST=0;
	
	@JsonIgnore
	public final int SORT_BY_LAST=1;
	
	@JsonIgnore
	public String firstName="";
	
	@JsonIgnore
	public String lastName="";
	
	@JsonIgnore
	public String middleName="";
	
	//主号码
	@JsonIgnore
	public List<Phone> mainPhone=null;
	//从号码
	@JsonIgnore
	public List<Phone> subPhone=null;
	//普通号码
	@JsonIgnore
	public List<Phone> normalPhone=null;
	
	// Cached index letter. A value of "" or "#" is recomputed on every getHeadChar call.
	@JsonIgnore
	private String headChar="";

	@JsonIgnore
	private String lastNamePinYin="";
	
	@JsonIgnore
	private String firstNamePinYin="";
	
	@JsonIgnore
	private String pinYin="";
	
	//-2标识还没判断 0 代表是中文 -1标识是英文
	private int isChinese=-2;
	
	@JsonIgnore
	public boolean isHasCamTalkMainPhone=false;
	
	public String getFirstName() 
	{
		return firstName;
	}
	
	public String getLastName() 
	{
		return lastName;
	}
	
	public String getMiddleName() 
	{
		return middleName;
	}
	
	// Clears the cached phone lists in place. The getters hand out these same list objects, so a
	// caller still holding one sees it emptied. headChar is not cleared here and needs
	// resetHeadChar.
	public void reset()
	{
		if(normalPhone!=null){
			normalPhone.clear();
			normalPhone=null;
		}
		
		if(mainPhone!=null){
			mainPhone.clear();
			mainPhone=null;
		}
		
		if(subPhone!=null){
			subPhone.clear();
			subPhone=null;
		}
		
		pinYin="";
		firstNamePinYin="";
		lastNamePinYin="";
		isChinese=-2;
	}
	
	public void resetHeadChar(){
		headChar="";
	}
	
	@JsonIgnore
	@Override
	public String getDisplayName() 
	{
		String name="";
		//首先判断lastname或者firstname 个是中文的要显示为中文占到一个汉字的位置
		//第一步先判断第一个汉字
		if(isChinese==-2){
			// Decides the flag once, from the first character of lastName, or of firstName when
			// lastName is empty; if both are empty the contact counts as non-Chinese. The flag
			// stays cached until reset.
			boolean isLastNameChinese=false;
			if(!TextUtils.isEmpty(lastName)){
				isLastNameChinese=UserUtil.isChinese(lastName.charAt(0));
			}else if(!TextUtils.isEmpty(firstName)){
				isLastNameChinese=UserUtil.isChinese(firstName.charAt(0));
			}
			
			if(isLastNameChinese){
				isChinese=0;
			}else{
				isChinese=-1;
			}
		}
	 
		// Chinese names ignore the config and always use last-first without spaces. For example,
		// last "王" and first "小明" give "王小明".
		if(isChinese==0){
			name=lastFirst();
		}else{
			int displayorder = EaseMobUserConfig.getInstance().displayNameOrder;
			if(displayorder==LAST_NAME_AND_FIRST_NAME){
				name=lastFirst();
			}else if(displayorder==LAST_NAME_COMMA_FIRST_NAME){
				name=lastCommaFirst();
			}else{
				name=firstLast();
			}
		}
		
		return name;
	}
	
	private String lastFirst() 
	{
		String name="";
		if(!TextUtils.isEmpty(lastName)){
			name+=lastName;
		}
		
		if(!TextUtils.isEmpty(middleName)){
			// Non-Chinese parts are joined with spaces. For example, last "Smith" and first "John"
			// give "Smith John".
			if(isChinese==0){
				name+=middleName;
			}else{
				name+=" "+middleName;	 
			}
		}
		if(!TextUtils.isEmpty(firstName))
		{
			if(isChinese==0){
				name+=firstName;
			}else{
				name+=" "+firstName;
			}
			 
		}
		
		// With no name parts, the first phone number is used, with a leading "00" turned into "+".
		// With no phones, the result is "".
		if(TextUtils.isEmpty(name)){
			if(phones.size()>0){
				name=phones.get(0).phoneNumber;
				if(name.startsWith("00")){
					name=name.replaceFirst("00", "+");
				}
			}	
		}
		 
		return name.trim();
	}
	
	private String lastCommaFirst() 
	{
		String name="";
		if(!TextUtils.isEmpty(lastName)){
			name+=lastName;
		}
		
		if(!TextUtils.isEmpty(middleName)){
			name+=" "+middleName;	 
		}
		
		if(!TextUtils.isEmpty(firstName)){
			// The comma only follows existing text. For example, "Smith", "A", "John" gives "Smith
			// A, John". First name "John" alone gives " John", which trim reduces to "John".
			if(name.length()!=0){
				name+=", "+firstName;
			}else{
				name+=" "+firstName; 
			}
			
		}
		
		if(TextUtils.isEmpty(name)){
			if(phones.size()>0){
				name=phones.get(0).phoneNumber;
				if(name.startsWith("00")){
					name=name.replaceFirst("00", "+");
				}
			}	
		}
		 
		return name.trim();
	}
	
	private String firstLast() 
	{
		// Parts are joined by single spaces, and trim removes the leading space left when
		// firstName is empty.
		String name="";
		
		if(!TextUtils.isEmpty(firstName)){
			name+=firstName;
		}
		if(!TextUtils.isEmpty(middleName)){
			name+=" "+middleName;
		}
		if(!TextUtils.isEmpty(lastName)){
			name+=" "+lastName;
		}
		
		if(TextUtils.isEmpty(name)){
			if(phones.size()>0){
				name=phones.get(0).phoneNumber;
				if(name.startsWith("00")){
					name=name.replaceFirst("00", "+");
				}
			}	
		}
		 
		return name.trim();
	}
	
	private String getLastNamePinYin()
	{
		// Saves the result in lastNamePinYin. If the conversion throws, the field keeps its
		// previous value, and that value is returned.
		try {
			lastNamePinYin=PinYin.getPinYin(lastName.trim());
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return lastNamePinYin;
	}
	
	private String getFirstNamePinYin()
	{
		try {
			firstNamePinYin=PinYin.getPinYin(firstName.trim());
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		
		return firstNamePinYin;
	}
	
	
	@JsonIgnore
	@Override
	public String getPinyinHead() 
	{
		String myPinyin="";
		try {
			// Converts the display name to pinyin, then reduces it to its simple header. If either
			// step throws, the value reached so far is returned: "" if the first step fails, or
			// the full pinyin if the second fails.
			myPinyin=PinYin.getPinYin(getDisplayName().trim());
			myPinyin=PinYin.getPinYinSimpleHeader(myPinyin.trim());
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return myPinyin;
	}
	
	@JsonIgnore
	@Override
	public String getPinyin() 
	{
		try {
			// Caches the result in pinYin. If the conversion throws, the previous cached value is
			// returned untrimmed.
			pinYin=PinYin.getPinYin(getDisplayName().trim());
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
			return pinYin;
		}
		return pinYin.trim();
	}
	
	@JsonIgnore
	@Override
	public int getUserType() 
	{
		return 1;
	}

	@JsonIgnore
	@Override
	public String getHeadChar() 
	{
		try{
			// A cached letter is reused unless it is empty or "#".
			if(headChar.length()!=0&&!headChar.equals("#")){
				//首字母为#时需要重新查询
				return headChar;
			}
			
			// The sort setting chooses which name part supplies the letter.
			int sort_key=EaseMobUserConfig.getInstance().sortOrder;
			if(sort_key==SORT_BY_FIRST){
				headChar=PinYin.getFirstChar(getFirstNamePinYin()).trim();
			}else{
				headChar=PinYin.getFirstChar(getLastNamePinYin()).trim();
			}
			
			// If that name part gives nothing usable, the pinyin of the whole display name is
			// tried instead.
			if(TextUtils.isEmpty(headChar.trim())|| headChar.equals("#")){
				headChar=PinYin.getFirstChar(getPinyin()).trim();
			}
			
			// Anything that is not purely letters is stored as "#", which forces a retry on the
			// next call.
			if(!headChar.matches("[a-zA-Z]+")){
				headChar="#";
			}
		}catch(Exception e){
			e.printStackTrace();
			return "#";
		}
		
		return headChar.trim();
	}
	
	@Override
	public int compareTo(CMTContact another) 
	{
		return 0;
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
	}

	@Override
	public String toString() 
	{
		return "CMTContact_S [firstName=" + firstName + ", lastName="
				+ lastName + ", middleName=" + middleName + ", phones="
				+ phones + ", contact_note=" + contact_note
				+ ", remoteLocation=" + remoteLocation + ", keyword=" + keyword
				+ ", _id=" + ID + "]";
	}
	
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// Combines ID, firstName, lastName and phones with the usual multiplier of 31; a null name
		// or list contributes 0.
		result = prime * result + ID;
		result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + ((phones == null) ? 0 : phones.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) 
	{
		return super.equals(obj);
	}

	
	public Uri getAvatarUri()
	{
		 // Treats ID as a raw contact id and appends it to the RawContacts content URI.
		 Uri localUri=ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, this.ID);
		 return localUri;
	}
	
	//获取主号码
	public  List<Phone> getCamTalkMainPhones(){
	 
		
		// An empty result also counts as not built, so a contact with no main phones queries
		// ContactManager on every call.
		if(mainPhone==null||mainPhone.size()==0){
			mainPhone=new ArrayList<CMTContact.Phone>();
			List<String> datas;
			// ID -1 marks a stranger built by strangeCMTContact_Sbuilder, which has no raw id; its
			// lookup key is the hashCode of its first phone number.
			if(ID==-1){
				String strangernumber=phones.get(0).phoneNumber;
				int numberhash=strangernumber.hashCode();
				datas = ContactManager.getInstance().getStrangerCamTalkMainPhoneByPhoneNumber(numberhash);
			}else{
				datas=ContactManager.getInstance().getCamTalkMainPhoneByRawId(ID);
			}
			
			// A null result from ContactManager leaves the list empty instead of null.
			if(datas!=null){
				for (String string : datas) {
					 Phone phone=new Phone();
				      phone.type=Phone.PHONE_TYPE.MAIN;
					  phone.phoneNumber=string;
					  mainPhone.add(phone);
				}
			}
		}
		
		return mainPhone;
	
	}
	
	/**
	 * 通过主号码获取该CamTalk主号码下所有的从号码
	 */
	public String getSubListByMainPhone(String mainPhone){
		
		return ContactManager.getInstance().getSubListByMainPhone(mainPhone);
	}
	
	/**
	 * 获取 CamTalk 从号码列表
	 */
	 public List<Phone> getCamTalkSubList(){
		 String subarr=null;
		 // Needs the main phones first, and fetches them if they are not yet cached.
		 if(subPhone==null||subPhone.size()==0){
			 List<Phone> cmtmainlist= getCamTalkMainPhones();
			 
			 subPhone=new ArrayList<CMTContact.Phone>();
			 for (Phone mainphone : cmtmainlist) {
				subarr=getSubListByMainPhone(mainphone.phoneNumber);
				String []substr=subarr.split("-");
				// Element 0 of the "-" split is skipped. For example, "a-b-c" adds b and c as SUB
				// phones.
				for(int i=1;i<substr.length;i++){
					Phone phone=new Phone();
					phone.type=Phone.PHONE_TYPE.SUB;
				    phone.phoneNumber=substr[i];
				    subPhone.add(phone);
				}
			}
		 }
		
		return subPhone;
		 
	}
	
	public List<Phone> getNormalPhones(){
		
		// Copies every number that ContactManager flags as neither main nor sub into a new NORMAL
		// Phone; the entries in phones are left unchanged.
		if(normalPhone==null||normalPhone.size()==0){
			normalPhone=new ArrayList<CMTContact.Phone>();
			for (Phone phone : phones) {
				boolean isMainPhone=ContactManager.getInstance().isMainPhone(phone.phoneNumber);
				if(isMainPhone){
					//主号码
				}else if(ContactManager.getInstance().isSubPhone(phone.phoneNumber)){
					//从号码
				}else{
					Phone p=new Phone();
					p.type=Phone.PHONE_TYPE.NORMAL;
					p.phoneNumber=phone.phoneNumber;
					normalPhone.add(p);
				}
			}
		}
		
		return normalPhone;
	}
	
	/**
	 * 对象copy
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Copies only firstName, lastName, ID and the phones entries. The Phone objects are added
		// by reference, so both contacts share them, and every other field keeps its default.
		CMTContact_S cont =new CMTContact_S();
		cont.firstName=new String(firstName);
		cont.lastName=new String(lastName);
		cont.ID=ID;
		cont.phones.addAll(phones);
		return cont;
	}

	//构造一个用于适配的陌生人
	public static CMTContact strangeCMTContact_Sbuilder(String phonenumber){
		// Builds a placeholder with ID -1 and one NORMAL phone, the shape that
		// getCamTalkMainPhones checks for when it looks up strangers.
		CMTContact cont=new CMTContact_S();
		
		cont.ID=-1;
		Phone phone=new Phone();
		phone.phoneNumber=phonenumber;
		phone.type=Phone.PHONE_TYPE.NORMAL;
		 
		cont.phones.add(phone);
		 
		return cont;
	}
}
