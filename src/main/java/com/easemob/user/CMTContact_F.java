/*
 * Models a Facebook-sourced contact whose display name is just facebookName, which may be null
 * because it has no default. getPinyin and getHeadChar turn that name into an index letter, with
 * "#" as the fallback value. getUserType returns 2, compareTo always returns 0, and writeToParcel
 * writes nothing.
 */
package com.easemob.user;

import android.os.Parcel;
import android.text.TextUtils;

import com.ixsarex.util.PinYin;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class CMTContact_F extends CMTContact
{
	public String facebookName;
	public String phone;
	public String srcAgent;

	public String getFacebookName() {
		return facebookName;
	}

	public void setFacebookName(String facebookName) {
		this.facebookName = facebookName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSrcAgent() {
		return srcAgent;
	}

	public void setSrcAgent(String srcAgent) {
		this.srcAgent = srcAgent;
	}

	@Override
	public int getUserType() 
	{
		return 2;
	}

	@Override
	public String getPinyin() 
	{
		// Starts as "#" so that a failed conversion still yields an index bucket.
		String mypinyin="#";
		try {
			mypinyin=PinYin.getPinYin(getDisplayName());
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return mypinyin;
	}

	@Override
	public String getHeadChar() 
	{
		String headchar=PinYin.getFirstChar(getPinyin());
		
		if(headchar.equals("#")){
			headchar="#";
		}else if(TextUtils.isDigitsOnly(headchar)){
			headchar="#";
		}
		
		return headchar;
	}
	
	@Override
	public String getDisplayName() 
	{
		return this.getFacebookName();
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
}
