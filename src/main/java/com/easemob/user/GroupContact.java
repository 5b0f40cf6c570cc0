/*
 * A contact kind reporting user type 4 and returning the pinyin and head character from its public
 * fields.
 */
package com.easemob.user;

public class GroupContact extends CMTContact{

	public String displayName;
	public String pinYin="";
	public String headChar="";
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
		return 4;
	}
}
