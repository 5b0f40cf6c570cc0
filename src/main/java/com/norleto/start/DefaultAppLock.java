package com.norleto.start;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.norleto.start.utils.CommonUtils;

import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * This is the utility class to lock application
 */
public class DefaultAppLock
    {
        
        /**
         * Returns the instance.
         * @param currentApp
         * @return the shared instance
         */
        public static DefaultAppLock getInstance(Application currentApp)
        {
            if(instance == null)
            {
                instance = new DefaultAppLock(currentApp);
            }
            return instance;
        }
      
        /**
         * Lock the application.
         */
        public void forcePasswordLock(){
        	lostFocusDate=null;
        }
        

        /**
         * Verifies the given password against the stored one.
         * @param password
         * @return true if the password matches
         */
        public boolean verifyPassword(String password){
        	String oldPassword="";
        	if(settings.contains(OLD_APP_LOCK_PASSWORD_PREF_KEY))
        	{
        		oldPassword=settings.getString(OLD_APP_LOCK_PASSWORD_PREF_KEY, "");
        		password=CommonUtils.getMd5Hash(OLD_PASSWORD_SALT+password+OLD_PASSWORD_SALT);
        	}else if(settings.contains("PASSWORD_PREFERECENCE_KEY")) {
        		oldPassword = settings.getString("PASSWORD_PREFERECENCE_KEY","");
        		oldPassword = decryptPassword(oldPassword);
        		password = "PASSWORD_SALT" + password + "PASSWORD_SALT";
        	}
        	if(password.equalsIgnoreCase(oldPassword)) {
        		lostFocusDate=new Date();
        		return true;
        	} else {
        		return false;
        	}
           
        }
        
        /**
         * Sets password for application, or removes it when null.
         * @param password
         * @return always true
         */
        public boolean setPassword(String password){
        	 SharedPreferences.Editor edit = settings.edit();
        	if(password==null){
        		edit.remove(OLD_APP_LOCK_PASSWORD_PREF_KEY);
        		edit.remove("PASSWORD_PREFERECENCE_KEY");
        		edit.commit();
        	}else{
        		edit.putString("PASSWORD_PREFERECENCE_KEY", encryptPassword("PASSWORD_SALT"+password+"PASSWORD_SALT"));
        		edit.remove(OLD_APP_LOCK_PASSWORD_PREF_KEY);
        		edit.commit();
        	}
        	return true;
        }
        
        /**
         * Check if application password is locked.
         * @return true if a password is stored
         */
        public boolean isPasswordLocked()
        {
        	return settings.contains(OLD_APP_LOCK_PASSWORD_PREF_KEY)||settings.contains("PASSWORD_PREFERECENCE_KEY");
        }

        /**
         * Encrypts the given password; returns it unchanged on failure.
         * @param password 
         * @return the Base64 encoded cipher text
         */
        private String encryptPassword(String password) {
        	String encryptPwd = null;
        	try{
        		
        		DESKeySpec keySpec = new DESKeySpec("PASSWORD_ENC_SECRET".getBytes("UTF-8"));
        		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        		SecretKey key = keyFactory.generateSecret(keySpec);
        		Cipher cipher = Cipher.getInstance("DES");
        		cipher.init(Cipher.ENCRYPT_MODE, key);
        		byte[] encontent = cipher.doFinal(password.getBytes("UTF-8"));
        		encryptPwd = Base64.encodeToString(encontent, Base64.DEFAULT);
        	} catch (Exception e) {
                encryptPwd = password;
            }
        	return encryptPwd;
        }

        /**
         * Decrypts the encrypted password; returns it unchanged on failure.
         * @param password
         * @return the plain text password
         */
        private String decryptPassword(String password) {
        	String plainTextPwd = null;
    		try{
    			
        		DESKeySpec keySpec = new DESKeySpec("PASSWORD_ENC_SECRET".getBytes("UTF-8"));
        		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        		SecretKey key = keyFactory.generateSecret(keySpec);

        		byte[] encontent = Base64.decode(password, Base64.DEFAULT);
        		Cipher cipher = Cipher.getInstance("DES");
        		cipher.init(Cipher.DECRYPT_MODE, key);
        		byte[] plainTextPwdBytes = cipher.doFinal(encontent);
        		plainTextPwd =  new String(plainTextPwdBytes);
        	
        	} catch(Exception e) {
                plainTextPwd = password;
            }
        	return plainTextPwd;
        }

        //salt to add to old password
        private static final String OLD_PASSWORD_SALT="sadasauidhsuyeuihdahdiauhs";
        
        //the preference key of old password value
        private static final String OLD_APP_LOCK_PASSWORD_PREF_KEY="smt_app_lock_password_key";
        
        private SharedPreferences settings;
        private Application currentApp;
        private Date lostFocusDate;
        private static DefaultAppLock instance=null;
        
        /**
         * Constructor
          * @param currentApp
         */
        public DefaultAppLock(Application currentApp){
            settings = PreferenceManager.getDefaultSharedPreferences(currentApp);
            this.currentApp = currentApp;
        }
    }
