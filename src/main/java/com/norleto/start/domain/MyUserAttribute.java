/*
 * String keys for contact attributes. Some values are lower camel case and others match the
 * constant name in upper case, so code should always go through these constants instead of
 * retyping a key. Changing a value would stop data stored under the old key from being found.
 */
package com.norleto.start.domain;

public class MyUserAttribute {

	/**VoIP账号*/
	public final static String CONTACT_VOIP = "voipAccount";
	
	/** 头像路径 */
	public final static String CONTACT_AVATORPATH = "avatorpath";
	/** 是否私密二维码 */
	public final static String CONTACT_ISPRIVATE = "CONTACT_ISPRIVATE";
	/** 公司名称 */
	public final static String CONTACT_COMPANY_NAME = "CONTACT_COMPANY_NAME";
	/** 地址 */
	public final static String CONTACT_ADDRESS = "CONTACT_ADDRESS";
	/** 邮件 */
	public final static String CONTACT_EMAIL = "CONTACT_EMAIL";
	/** 生日 */
	public final static String CONTACT_BIRTHDAY = "CONTACT_BIRTHDAY";
	/** 备注 */
	public final static String CONTACT_NOTE = "CONTACT_NOTE";
	/**铃声*/
	public final static String CONTACT_RINGTONE = "CONTACT_RINGTONE";
	/** pin码 */
	public final static String CONTACT_PIN_CODE = "pinCode";
	/** 性别 */
	public final static String CONTACT_GENDER = "sex";
	/**是否已验证*/
	public static final String CONTACT_ISIDENTIFIED  = "CONTACT_ISIDENTIFIED";

}
