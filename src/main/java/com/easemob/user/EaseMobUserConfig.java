/*
 * Holds module settings in one lazily created instance and persists the signed-in user and the
 * last account name in the default shared preferences. The current user lives in a static field
 * guarded by a private lock. saveConfig writes it as Base64-encoded UTF-8 JSON under the key
 * 'user', loadConfig reads it back, and clearConfig removes it. applicationContext must be set
 * before any preference method runs.
 */
package com.easemob.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.usergrid.java.client.utils.JsonUtil;

public class EaseMobUserConfig {

	private final static String TAG = EaseMobUserConfig.class.getSimpleName();
	
	private final static String PREF_KEY_LOGIN_USER = "easemob.chat.loginuser"; 
	
	public final static String INTENT_MESSAGE = "com.easemob.messagebox.MESSAGE";

	private final static Object sync = new Object();

	private static EMUser currentUser;

	private static EaseMobUserConfig instance = null;
	
	public  boolean DEBUG_ENABLED = true;
	
	public String DOMAIN = null;

	public String APPKEY = null;

	public String XMPP_RESOURCE = "EaseMob";
	
	public Context applicationContext = null;
	
	public Handler uiHandler = null;
	
	// 显示名称生成规则
	public int displayNameOrder = 2;

	// 列表排序规则
	public int sortOrder = 1;
	
	
	private EaseMobUserConfig() {
	}

	public static EaseMobUserConfig getInstance() {
		if (instance == null) {
			instance = new EaseMobUserConfig();
		}
		return instance;
	}

	public boolean isClientActivated() {
		synchronized (sync) {
			return currentUser != null;
		}
	}

	public EMUser getCurrentUser() {
		synchronized (sync) {
			return currentUser;
		}
	}

	public void setCurrentUser(EMUser value) {
		synchronized (sync) {
			EaseMobUserConfig.currentUser = value;
		}		
	}
	
	public void saveConfig(boolean sendCredential) {
		saveConfig(sendCredential, null);
	}

	/**
	 * When sendCredential is false and a user is set, the stored copy stays as it was; a null user
	 * removes it. newPath, if given, is deleted only after the commit, and any failure is logged,
	 * not thrown.
	 */
	public void saveConfig(boolean sendCredential, File newPath) {
		synchronized (sync) {
			try {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
				SharedPreferences.Editor editor = preferences.edit();

				if (currentUser != null) {
					if (sendCredential) {
						String json = JsonUtil.toJson(currentUser);
						String userBase64 = Base64.encodeToString(json.getBytes("utf-8"), Base64.DEFAULT);
						editor.putString("user", userBase64);
					}
				} else {
					editor.remove("user");
				}
				
				editor.commit();
				if (newPath != null) {
					newPath.delete();
				}
			} catch (Exception e) {
				Log.e(TAG, "tmessages", e);
			}
		}
	}

	/**
	 * Leaves currentUser unchanged when no 'user' entry is stored.
	 */
	public void loadConfig() {
		synchronized (sync) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			String userString = preferences.getString("user", null);
			if (userString != null) {
				byte[] userBytes = Base64.decode(userString, Base64.DEFAULT);
				try {
					if (userBytes != null) {
						currentUser = (EMUser) JsonUtil.fromJson(new String(userBytes, "utf-8"), EMUser.class);
					}
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "tmessages", e);
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	 
	public void clearConfig(){
		currentUser = null;
		saveConfig(true);
	}
	private String lastLoginUser = null;	
	/**
	 * Reads preferences once and caches the value; returns an empty string, not null, when no
	 * account was saved.
	 */
	public String getLastLoginUser(){
		if (lastLoginUser == null) {
			SharedPreferences shared = PreferenceManager
					.getDefaultSharedPreferences(applicationContext);
			lastLoginUser = shared.getString(PREF_KEY_LOGIN_USER, "");
			
		}
		
		return lastLoginUser ;
	}
	/**
	 * Updates the cache and commits synchronously, so getLastLoginUser sees the name after a
	 * restart.
	 */
	public void setLastLoginUser(String usr){
		lastLoginUser = usr;
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = setting.edit();


		editor.putString(PREF_KEY_LOGIN_USER, usr);

		editor.commit();
	}
	
}
