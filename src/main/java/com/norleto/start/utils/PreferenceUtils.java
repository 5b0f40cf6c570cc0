package com.norleto.start.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置文件工具类
 */
public class PreferenceUtils {
	/**
	 * Preferences live in the private file "saveInfo". Renaming it leaves every value saved
	 * earlier behind in the old file.
	 */
	public static final String PREFERENCE_NAME = "saveInfo";
	/**
	 * Static state is shared by every caller. The SharedPreferences object is set once, by the
	 * first getInstance call.
	 */
	private static SharedPreferences mSharedPreferences;
	private static PreferenceUtils mPreferenceUtils;
	/**
	 * Every setter writes through this editor. getInstance replaces it on each call, so no setter
	 * may run before getInstance has been called once.
	 */
	private static SharedPreferences.Editor editor;

	/**
	 * These key strings are what is stored on disk. Change none of them, spelling included, or
	 * values saved under the old key are no longer found.
	 */
	private String SHARED_KEY_IS_FIRST = "shared_key_is_first";
	private String SHARED_KEY_SETTING_PWD_LOCK = "shared_key_setting_pwd_lock";
	private String SHARED_KEY_SAVE_PWD = "shared_key_save_pwd";
	private String SHARED_KEY_DEVICE_TYPE = "shared_key_device_type";
	private String SHARED_KEY_VOIP_ACCOUNT = "shared_key_voip_account";
	private String SHARED_KEY_SUBVOIP_ACCOUNT = "shared_key_subvoip_account";
	private String SHARED_KEY_COUNTRY_NAME = "shared_key_country_namet";
	private String SHARED_KEY_COUNTRY_CODE = "shared_key_country_code";
	private String SHARED_KEY_VOIP_PWD = "shared_key_voip_pwd";
	private String SHARED_KEY_SUBVOIP_PWD = "shared_key_subvoip_pwd";
	private String SHARED_KEY_ISACTIVATION = "shared_key_isactivation";
	private String SHARED_KEY_MOBILE = "shared_key_mobile";
	private String SHARED_KEY_PINCODE = "shared_key_pinCode";
	private String SHARED_KEY_CERT_DATE_CREATED = "shared_key_cert_date_created";
	private String SHARED_KEY_SUB_ACCOUNT_SID = "shared_key_subAccountSid";
	private String SHARED_KEY_ACT_STATUS_MSG = "shared_key_activation_status_msg";
	private String SHARED_KEY_ACT_STATUS_CODE = "shared_key_activation_status_code";
	
	private String SHARED_KEY_ACT_RESULT = "shared_key_activation_result";
	private String SHARED_KEY_SUBSCRIBER_ID = "shared_key__subscriber_id";
	private String FACEBOOK_LOGIN_ACCOUNT = "facebook_login_account" ;
	private String FACEBOOK_LOGIN_FLAG_KEY = "facebook_login_flag_key";

	/**
	 * These two public fields are themselves used as the keys for the Facebook e-mail and name.
	 */
	public String FACEBOOK_EMAIL = "facebook_email";
	public String FACEBOOK_NAME = "facebook_name";
	private String SHARED_KEY_ALL_RING_URI = "shared_key_all_ring_uri";
	private String SHARED_KEY_AUTO_CHANGE_CALL = "shared_key_auto_change_call";
	private String SHARED_KEY_PASSCODE_TIME = "shared_key_passcode_time";
	private String SHARED_KEY_REFRESH_CONTACT_TIME = "shared_key_refresh_contact_time";
	private String SHARED_KEY_PASSCODE_ERROR = "shared_key_passcode_error";
	private String SHARED_KEY_FIRST_ACTIVATION = "shared_key_first_activation";
	private String SHARED_KEY_CLOSE_GROUP_MSG_ALERT = "shared_key_group_msg_alert";

	Context context;
	/**
	 * The context given on the first getInstance call is kept for as long as the process lives.
	 */
	private PreferenceUtils(Context cxt) {
		context=cxt;
		mSharedPreferences = cxt.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	/**
	 * 设置激活返回码
	 * @param statusMsg
	 */
	public void setActStatusCode(String statusMsg){
		// commit() writes to disk synchronously before returning. Its success flag is ignored here
		// and in the other setters.
		editor.putString(SHARED_KEY_ACT_STATUS_CODE, statusMsg);
		editor.commit();
	}
	/**
	 * 获取激活返回码
	 * @return
	 */
	public String getActStatusCode(){
		return mSharedPreferences.getString(SHARED_KEY_ACT_STATUS_CODE, "");
	}
	/**
	 * 设置激活返回状态
	 * @param statusMsg
	 */
	public void setActStatusMsg(String statusMsg){
		editor.putString(SHARED_KEY_ACT_STATUS_MSG, statusMsg);
		editor.commit();
	}
	/**
	 * 获取激活返回状态值
	 * @return
	 */
	public String getActStatusMsg(){
		return mSharedPreferences.getString(SHARED_KEY_ACT_STATUS_MSG, "");
	}
	/**
	 * 设置证书创建日期
	 * @param certDateCreated
	 */
	public void setCertDateCreated(String certDateCreated){
		editor.putString(SHARED_KEY_CERT_DATE_CREATED, certDateCreated);
		editor.commit();
	}
	/**
	 * 获取证书创建日期
	 * @return
	 */
	public String getCertDateCreated(){
		return mSharedPreferences.getString(SHARED_KEY_CERT_DATE_CREATED, "");
	}
	/**
	 * 设置手机号码
	 * @param mobile
	 */
	public void setMobile(String mobile){
		editor.putString(SHARED_KEY_MOBILE, mobile);
		editor.commit();
	}
	/**
	 * 获取手机号码
	 * @return
	 */
	public String getMobile(){
		return mSharedPreferences.getString(SHARED_KEY_MOBILE, "");
	}
	/**
	 * 设置PinCode
	 * @param pinCode
	 */
	public void setPinCode(String pinCode){
		editor.putString(SHARED_KEY_PINCODE, pinCode);
		editor.commit();
	}
	/**
	 * 获取PinCode
	 * @return
	 */
	public String getPinCode(){
		return mSharedPreferences.getString(SHARED_KEY_PINCODE, "");
	}
	/**
	 * 设置激活结果
	 * @param actResult
	 */
	public void setActResult(int actResult){
		editor.putInt(SHARED_KEY_ACT_RESULT, actResult);
		editor.commit();
	}
	/**
	 * 获取激活结果
	 * @return
	 */
	public int getActResult(){
		// -1 means no activation result has been stored yet.
		return mSharedPreferences.getInt(SHARED_KEY_ACT_RESULT, -1);
	}
	/**
	 * 设置subscriberId
	 * @param subscriberId
	 */
	public void setSubscriberId(int subscriberId){
		editor.putInt(SHARED_KEY_SUBSCRIBER_ID, subscriberId);
		editor.commit();
	}
	/**
	 * 获取subscriberId
	 * @return
	 */
	public int getSubscriberId(){
		// -1 means no subscriber id has been stored yet.
		return mSharedPreferences.getInt(SHARED_KEY_SUBSCRIBER_ID, -1);
	}
	/**
	 * The instance is created lazily on the first call. Each later call still fetches a fresh
	 * editor from the same preferences.
	 */
	public static PreferenceUtils getInstance(Context cxt) {
		if (mPreferenceUtils == null) {
			mPreferenceUtils = new PreferenceUtils(cxt);
		}
		editor = mSharedPreferences.edit();
		return mPreferenceUtils;
	}

	public void setIsActivation(boolean booleanParam)
	{
		editor.putBoolean(SHARED_KEY_ISACTIVATION, booleanParam);
		editor.commit();
	}
	
	public boolean getIsActivation()
	{
		boolean isActivation = mSharedPreferences.getBoolean(SHARED_KEY_ISACTIVATION, false);
		return isActivation;
	}
	
	
	public void setIsFirst(boolean isFirst) {
		editor.putBoolean(SHARED_KEY_IS_FIRST, isFirst);
		editor.commit();
	}

	public boolean getIsFirst() {

		// Reads true until setIsFirst(false) has been stored.
		boolean mIsFirst = mSharedPreferences.getBoolean(SHARED_KEY_IS_FIRST,
				true);
		return mIsFirst;

	}

	/**
	 * The key is the prefix joined straight to the username with no separator, e.g. "u1" gives
	 * "shared_key_first_activationu1". A null username gives "...activationnull".
	 */
	public void setFirstActivation(String username, boolean isFirst) {
		editor.putBoolean(SHARED_KEY_FIRST_ACTIVATION + username, isFirst)
				.commit();
	}

	public boolean getFirstActivation(String username) {
		// Reads true for any username that has never been stored.
		return mSharedPreferences.getBoolean(SHARED_KEY_FIRST_ACTIVATION
				+ username, true);
	}


	public void setPwdLock(boolean pwdLock){
		editor.putBoolean(SHARED_KEY_SETTING_PWD_LOCK, pwdLock);
		editor.commit();
	}
	public boolean getPwdLock(){
		return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_PWD_LOCK, false);
	}
	public void setSavePwd(String password){
		editor.putString(SHARED_KEY_SAVE_PWD, password);
		editor.commit();
	}
	public String getSavePwd(){
		// When nothing is stored this returns the literal "password", not an empty string.
		return mSharedPreferences.getString(SHARED_KEY_SAVE_PWD, "password");
	}
	
	
	public void setDeviceType(int deviceType){
		editor.putInt(SHARED_KEY_DEVICE_TYPE, deviceType);
		editor.commit();
	}
	public int getDeviceType(){
		// The device type reads 1 when nothing is stored.
		return mSharedPreferences.getInt(SHARED_KEY_DEVICE_TYPE, 1);
	}
	public void setVoipAccount(String voipAccount){
		editor.putString(SHARED_KEY_VOIP_ACCOUNT, voipAccount);
		editor.commit();
	}
	public String getVoipAccount(){
		return mSharedPreferences.getString(SHARED_KEY_VOIP_ACCOUNT, "");
	}
	
		
	public void setSubVoipAccount(String subVoipAccount)
	{
		editor.putString(SHARED_KEY_SUBVOIP_ACCOUNT, subVoipAccount);
		editor.commit();
	}
	public String getSubVoipAccount(){
		return mSharedPreferences.getString(SHARED_KEY_SUBVOIP_ACCOUNT, "");
	}
	public void setCountryName(String countryName)
	{
		editor.putString(SHARED_KEY_COUNTRY_NAME, countryName);
		editor.commit();
	}
	public void setCountryCode(String countryCode)
	{
		editor.putString(SHARED_KEY_COUNTRY_CODE, countryCode);
		editor.commit();
	}
	public String getCountryName(){
		return mSharedPreferences.getString(SHARED_KEY_COUNTRY_NAME, "");
	}
	public String getCountryCode(){
		return mSharedPreferences.getString(SHARED_KEY_COUNTRY_CODE, "");
	}
	public void setVoipPwd(String voipPwd){
		editor.putString(SHARED_KEY_VOIP_PWD, voipPwd);
		editor.commit();
	}
	public String getVoipPwd(){
		return mSharedPreferences.getString(SHARED_KEY_VOIP_PWD, "");
	}
	public void setSubVoipPwd(String subVoipPwd){
		editor.putString(SHARED_KEY_SUBVOIP_PWD, subVoipPwd);
		editor.commit();
	}
	public String getSubVoipPwd(){
		return mSharedPreferences.getString(SHARED_KEY_SUBVOIP_PWD, "");
	}

	public String getAllRingUri() {
        // Unlike the other string getters, this returns null when unset, so callers must handle
        // null.
        return mSharedPreferences.getString(SHARED_KEY_ALL_RING_URI, null);
	}
	
	public void setAllRingUri(String mRingUri) {
		editor.putString(SHARED_KEY_ALL_RING_URI, mRingUri).commit();
	}

	public void setAutoChangeCall( boolean isChanged) {
		editor.putBoolean(SHARED_KEY_AUTO_CHANGE_CALL, isChanged).commit();
	}

	public boolean getAutoChangeCall() {
		return mSharedPreferences.getBoolean(SHARED_KEY_AUTO_CHANGE_CALL, false);
	}
	
	public long getPassCodeTime() {
		// Reads 0 when no time has been stored.
		return mSharedPreferences.getLong(SHARED_KEY_PASSCODE_TIME,
				0);
	}

	public void setPassCodeTime(long lockTime) {
		editor.putLong(SHARED_KEY_PASSCODE_TIME, lockTime).commit();
	}
	
	public void setRefreshContactTime(long refreshTime) {
		editor.putLong(SHARED_KEY_REFRESH_CONTACT_TIME, refreshTime).commit();
	}

	public long getRefreshContactTime() {
		// Reads 0 when no refresh has been recorded.
		return mSharedPreferences.getLong(SHARED_KEY_REFRESH_CONTACT_TIME,
				0);
	}

	public int getPassCodeError() {
		// Reads 5 when no count has been stored.
		return mSharedPreferences.getInt(SHARED_KEY_PASSCODE_ERROR,
				5);
	}
	public void setPassCodeError(int intParams) {
		editor.putInt(SHARED_KEY_PASSCODE_ERROR, intParams).commit();
	}
	
	public boolean getIsCloseGroupMsgAlert(String groupId) {

		// The key is built per group with "_", e.g. groupId "g7" gives
		// "shared_key_group_msg_alert_g7". It reads false for unknown groups.
		return mSharedPreferences.getBoolean(SHARED_KEY_CLOSE_GROUP_MSG_ALERT
				+ "_" + groupId, false);
	}

	public void setCloseGroupMsgAlert(String groupID, boolean isCloseGroupMsgAlert) {
		editor.putBoolean(SHARED_KEY_CLOSE_GROUP_MSG_ALERT
				+ "_" + groupID, isCloseGroupMsgAlert).commit();
	}

	public void setFacebookEmail(String facebookemail){
		editor.putString(FACEBOOK_EMAIL, facebookemail);
		editor.commit();
	}
	public String getFacebookEmail(){
		return mSharedPreferences.getString(FACEBOOK_EMAIL, "");
	}
	
	public void setFacebookName(String facebookname){
		editor.putString(FACEBOOK_NAME, facebookname);
		editor.commit();
	}
	public String getFacebookName(){
		return mSharedPreferences.getString(FACEBOOK_NAME, "");
	}
	
	public void setFacebookAccount(String facebookaccount){
		editor.putString(FACEBOOK_LOGIN_ACCOUNT, facebookaccount);
		editor.commit();
	}
	public String getFacebookAccount(){
		return mSharedPreferences.getString(FACEBOOK_LOGIN_ACCOUNT, "");
	}
	public void  setFacebookLoginFlag(int facebookloginflag){
		editor.putInt(FACEBOOK_LOGIN_FLAG_KEY, facebookloginflag) ;
		editor.commit() ;
	}
	
	public int getFacebookLoginFlag(){
		// Reads 0 when unset. UipBroadcastReceiver checks this for the value 1.
		return mSharedPreferences.getInt(FACEBOOK_LOGIN_FLAG_KEY, 0) ;
	}
}
