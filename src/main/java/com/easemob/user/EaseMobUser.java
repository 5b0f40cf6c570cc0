/*
 * Prepares the user module. init stores the application context and hands it to EMUserManager and
 * EaseMobUserConfig, and creates the directories UserUtil needs. It then reads server settings
 * from the manifest meta-data into public static fields and opens the contact database of the last
 * account that signed in. readConfiguration has to run before DOMAIN is copied into the config,
 * because that copy reads the static field it fills.
 */
package com.easemob.user;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ixsarex.util.EMLog;

public class EaseMobUser {
	private static final String TAG = "EaseMob";
	private static EaseMobUser instance ;
	public static boolean DEBUG_ENABLED = true;

    public static final String CONFIG_EASEMOB_APPKEY = "EASEMOB_APPKEY";

    public static final String CONFIG_EASEMOB_CHAT_ADDRESS = "EASEMOB_CHAT_ADDRESS";

    public static final String CONFIG_EASEMOB_CHAT_DOMAIN = "EASEMOB_CHAT_DOMAIN";

    public static final String CONFIG_EASEMOB_API_URL = "EASEMOB_API_URL";
    public static final String CONFIG_EASEMOB_CLOUDCODE_URL = "EASEMOB_CLOUDCODE_URL";

    public static final String CONFIG_UCENTER_REGISTER_URL="EASEMOB_REGISTER";
    
    private EMUserManager  userManager;
    private EaseMobUserConfig userConfig;
    /**
     * Filled by readConfiguration from manifest meta-data; they stay null until init runs, and any
     * that come after a missing key stay null.
     */
    public static String HOST = null;
	public static String DOMAIN = null;
	public static String DOMAIN_SUFFIX = null;
	public static String EASEMOB_API_URL = null;
	public static String EASEMOB_CLOUDCODE_URL=null;
	public static String UCENTER_REGISTER_URL=null;
    private EaseMobUser(){		
	}
	
	/**
	 * Creates the single instance on the first call and returns it afterwards.
	 */
	public static EaseMobUser getInstance(){
		if(instance==null){
			instance=new EaseMobUser();
		}
		return instance;
	}
    private Context applicationContext = null;
    public void init(Context context){
    	applicationContext = context;
    	userManager=EMUserManager.getInstance();
    	
    	System.err.println("!!! user manager init. set app context:" + context);
    	userManager.setApplicationContext(applicationContext);
    	UserUtil.initDirs(context.getPackageName());
    	
    	userConfig=EaseMobUserConfig.getInstance();
    	userConfig.applicationContext = context;
    	readConfiguration();
    	
    	userConfig.DOMAIN = DOMAIN;
    	// getLastLoginUser yields an empty string when no account was saved; then initDB is
    	// skipped and EMUserDB.getInstance keeps returning null.
    	String lastLoginUserName = EaseMobUserConfig.getInstance().getLastLoginUser();
        if(lastLoginUserName!=null && !lastLoginUserName.equals(""))
        EMUserDB.initDB(context, lastLoginUserName);
        
    }

    /**
     * Reads keys in a fixed order and returns false at the first missing one, leaving later fields
     * unset. A manifest without meta-data makes bundle null; the resulting exception is caught and
     * the method also returns false. init does not check the result.
     */
    private boolean readConfiguration() {
        boolean success = false;
        try {
            String packageName = applicationContext.getPackageName();
            ApplicationInfo appInfo = applicationContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            Bundle bundle = appInfo.metaData;

            String appKeyFromConfig = bundle.getString(CONFIG_EASEMOB_APPKEY);
            if (appKeyFromConfig == null) {
                EMLog.e("config", CONFIG_EASEMOB_APPKEY + " is not set in AndroidManifest file");
                return false;
            } else {
                userConfig.APPKEY = appKeyFromConfig;
                EMLog.i(TAG, CONFIG_EASEMOB_APPKEY + " is set to:" + userConfig.APPKEY);
            }

            HOST = bundle.getString(CONFIG_EASEMOB_CHAT_ADDRESS);
            if (HOST == null) {
            	EMLog.e(TAG, "EASEMOB_SERVER_ADDRESS is not set in AndroidManifest file");
                return false;
            } else {
            	EMLog.i(TAG, "EASEMOB_SERVER_ADDRESS is set to:" + HOST);
            }

            DOMAIN = bundle.getString(CONFIG_EASEMOB_CHAT_DOMAIN);
            if (DOMAIN != null) {
            	EMLog.i(TAG, "EASEMOB_SERVER_DOMAIN is set to:" + DOMAIN);
            } else {
                return false;
            }
            // With a domain of 'chat', DOMAIN_SUFFIX becomes '@chat'.
            DOMAIN_SUFFIX = '@' + DOMAIN;
           
            
            
            EASEMOB_API_URL = bundle.getString(CONFIG_EASEMOB_API_URL);
            if (EASEMOB_API_URL == null) {
            	EMLog.e(TAG, CONFIG_EASEMOB_API_URL + " is not set in AndroidManifest file");
                return false;
            } else {
            	EMLog.i(TAG, CONFIG_EASEMOB_API_URL + " is set to:" + EASEMOB_API_URL);
            }
            
            EASEMOB_CLOUDCODE_URL = bundle.getString(CONFIG_EASEMOB_CLOUDCODE_URL );
            if (EASEMOB_CLOUDCODE_URL  == null) {
            	EMLog.e(TAG, CONFIG_EASEMOB_CLOUDCODE_URL  + " is not set in AndroidManifest file");
                return false;
            } else {
            	EMLog.i(TAG, CONFIG_EASEMOB_API_URL + " is set to:" + EASEMOB_CLOUDCODE_URL);
            }
            
            UCENTER_REGISTER_URL = bundle.getString(CONFIG_UCENTER_REGISTER_URL);
            if (UCENTER_REGISTER_URL == null) {
            	EMLog.e(TAG, "UCENTER_REGISTER_URL is not set in AndroidManifest file");
                return false;
            } else {
            	EMLog.i(TAG, "UCENTER_REGISTER_URL is set to:" + UCENTER_REGISTER_URL);
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }
   
    /**
     * Null before init has run.
     */
    public   Context getApplicationContext(){
    	return applicationContext;
    }
	 
}
