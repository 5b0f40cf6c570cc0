/*
 * A contact kind reporting user type 5 and an empty display name, and returning the pinyin and
 * head character from its public fields.
 */
package com.easemob.user;

public class FBInviteContact extends CMTContact {

	public String displayName;
	public String pinYin="";
	public String headChar="";
	@Override
	public String getDisplayName(){
		return "";
	}
	@Override
	public String getPinyin(){
		return pinYin;
	}
	@Override
	public String getHeadChar(){
		return headChar;
	}
	@Override
	public int getUserType(){
		return 5;
	}
}
