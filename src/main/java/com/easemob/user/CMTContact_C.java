/*
 * Holds the profile of a chat-service contact: signature, email, company, VoIP account,
 * organization, account and birthday, on top of the inherited system-contact data. The display
 * name comes from a fallback chain, and getPinyin and getHeadChar build on that name, so every
 * sort or index value follows from it. getUserType returns 0. compareTo always reports equality,
 * and writeToParcel writes nothing.
 */
package com.easemob.user;

import android.os.Parcel;
import android.text.TextUtils;

import com.ixsarex.util.PinYin;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class CMTContact_C extends CMTContact_S 
{
	/**
	 * 添加额外的内容
	 */
	public String nick;
	public String Uid="";
	public String signature="";
	public String Email="";
	public String company="";
	public String voipAccount="";
	public String organization="";
	//个人信息中的数据
	public String account="";
	public String birthDay="";
	
	
	@Override
	public String getDisplayName() 
	{
		
		String name="";
		// Picks the first non-empty value in this order: contact_note, nick, keyword, voipAccount;
		// if all four are empty, the result is "".
		if(!TextUtils.isEmpty(contact_note)){
			name=contact_note;
		}
		
		if(TextUtils.isEmpty(name)){
			name=nick;
		}
		if(TextUtils.isEmpty(name)){
			name=keyword;
		}
		if(TextUtils.isEmpty(name)){
			name=voipAccount;
			// A leading international "00" becomes "+". For example, "0086138" gives "+86138".
			if(name.startsWith("00")){
				name=name.replaceFirst("00", "+");
			}
		}
	 
		return name.trim();
	}

	
	@Override
	public int getUserType() 
	{
		return 0;
	}

	public String getUid() {
		return Uid;
	}

	public void setUid(String uid) {
		Uid = uid;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getVoipAccount() {
		return voipAccount;
	}

	public void setVoipAccount(String voipAccount) {
		this.voipAccount = voipAccount;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
	}

	@Override
	public String getPinyin() 
	{
		String pinyin="";
		try {
			// Produces the pinyin of the trimmed display name; if the conversion throws, the
			// method returns "".
			pinyin=PinYin.getPinYin(getDisplayName().trim()).trim();
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
 
		return pinyin;
	}
    
	@Override
	public String getHeadChar() 
	{
		String headString=PinYin.getFirstChar(getPinyin()).trim();
		
		// The result must be letters only. An empty string, or any string holding a digit or
		// symbol, becomes "#".
		if(!headString.matches("[a-zA-Z]+")){
			headString="#";
		}  
		return headString.trim();
	}

	@Override
	public int compareTo(CMTContact arg0) 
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
}
