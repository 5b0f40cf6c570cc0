/*
 * Keeps one shared manager for the signed-in account and a local directory of users. login either
 * answers at once, when a saved logged-in flag and a live chat connection both hold, or starts a
 * thread that authenticates through a lazily built REST Client, builds an EMUser from the reply,
 * stores the access token and then logs into EMChatManager. That chat login's success callback
 * saves name, mobile and country code in default SharedPreferences, reopens EMUserDB when the
 * account changed, and loads users into allUsers and a sorted contactList. Lookups and updates
 * then work on allUsers, which holds a user under its user name and under each sub-phone number.
 * logout undoes this state only while the saved flag is set.
 */
package com.easemob.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.easemob.user.EMUser.Phone;
import com.easemob.user.callbacks.GenericCallBack;
import com.easemob.user.callbacks.LoginCallBack;
import com.easemob.user.callbacks.UpdateAccountCallBack;
import com.norleto.start.R;
import com.ixsarex.EMCallBack;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMContactManager;
import com.ixsarex.chat.EMGroupManager;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.cloud.HttpFileManager;
import com.ixsarex.crm.authcenter.service.model.AuthResult;
import com.ixsarex.exceptions.EMAuthenticationException;
import com.ixsarex.exceptions.EMNetworkUnconnectedException;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.EMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.usergrid.android.client.Client;
import org.usergrid.android.client.callbacks.ApiResponseCallback;
import org.usergrid.java.client.entities.Entity;
import org.usergrid.java.client.entities.User;
import org.usergrid.java.client.response.ApiResponse;
import org.usergrid.java.client.response.AppUser;
import org.usergrid.java.client.response.ResponseResult;
import org.usergrid.java.client.utils.JsonUtil;

public class EMUserManager {
	/**
	 * Log tag shared by every log call here.
	 */
	private static final String TAG = EMUserManager.class.getSimpleName();

	/**
	 * Created on the first getInstance call and reused afterwards; it is never reset, not even by
	 * logout.
	 */
	private static EMUserManager instance = null;
	/** region about user management */
	Map<String, EMUser> allUsers = null;
	/**
	 * Sorted snapshot of allUsers values, rebuilt only by setAllUsers, so later puts and removes
	 * on allUsers do not show up here until that runs again.
	 */
	ArrayList<EMUser> contactList = null;
	/**
	 * The next three fields cache preference values; their getters refill them from preferences
	 * when they are null.
	 */
	private String currentUserName = null;
	private String currentMobile = null;
	private String countryCode = null;
	/**
	 * Set from the config on each login; it prefixes the preference key of the logged-in flag and
	 * picks the appkey for a newly built REST client.
	 */
	private String appkey = null;
	/**
	 * Preference table that maps a stranger's mobile number to a pin code.
	 */
	public String STRANGER_TABLE = "stranger_data";
	/**
	 * Needed for every preference read or write; logout sets it back to null.
	 */
	private Context applicationContext;

	private static final String PREF_CURRENT_USERNAME = "easemob.username";
	private static final String PREF_CURRENT_MOBILE = "easemob.MOBILE";
	private static final String PREF_COUNTRY_CODE = "easemob.countrycode";

	/**
	 * Held here only through setSystemUser; logout clears it.
	 */
	public EMUser systemUser;
	/**
	 * Makes loadAllUsers read the database at most once per login; logout clears it.
	 */
	private boolean usersloaded = false;
	/**
	 * Built on demand by getRESTClient; set to null to force a fresh client.
	 */
	private Client client = null;

	private EMUserManager() {
	}

	/**
	 * Lazy creation, so the first caller builds the instance.
	 */
	public static EMUserManager getInstance() {
		// allow only one instance
		if (instance == null) {
			instance = new EMUserManager();
		}
		return instance;
	}

	/**
	 * need this app context for preferencemanager methods
	 *
	 * @param applicationContext
	 */
	public void setApplicationContext(Context applicationContext) {
		// Keeps the application context rather than the caller's context, so the stored reference
		// outlives any single screen.
		this.applicationContext = applicationContext.getApplicationContext();
	}

	/**
	 * Writes the flag under appkey + "loggedin", so each appkey has its own flag; with no context
	 * it only prints, and nothing is saved.
	 */
	private void setIsloggedin(boolean isloggedin) {
		if (this.applicationContext == null) {
			System.err.println("!!!! error here, need to change application context access to singleton usermanager addr:" //
					+ this.hashCode());
		} else {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(appkey + "loggedin", isloggedin);
			editor.commit();
		}
	}

	/**
	 * Without a context this reports false, so login then always takes the network path.
	 */
	private boolean getLoggedin() {
		boolean isloggedin = false;
		if (applicationContext != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			isloggedin = settings.getBoolean(appkey + "loggedin", false);
		}
		return isloggedin;
	}

	public void login(final String userName, final String password, final LoginCallBack loginCallBack) {

		// Read before getLoggedin because the flag key depends on appkey.
		appkey = EaseMobUserConfig.getInstance().APPKEY;
		// if already loggedin skip
		boolean isloggedin = getLoggedin();
		boolean isconnected = EMChatManager.getInstance().isConnected();
		// If already logged in and connected, the current user is answered at once, on the
		// calling thread.
		if (isloggedin && isconnected) {
			EMLog.d(TAG, "already loggedin and conected. skip login");
			if (loginCallBack != null) {
				loginCallBack.onSuccess(EaseMobUserConfig.getInstance().getCurrentUser());
			}
		} else {
			// Network and chat logins block, so they run on a new thread and the callback is
			// invoked from there or from the chat manager.
			Thread thread = new Thread(new Runnable() {

				public void run() {
					// Passes the config's context, which loginUsergridAndXmpp stores into this
					// object's field.
					loginUsergridAndXmpp(EaseMobUserConfig.getInstance().applicationContext, appkey, userName, password,
							loginCallBack);
				}
			});
			thread.start();

		}

	}

	/**
	 * Does nothing unless the saved flag is true, so a second call in a row is a no-op.
	 */
	public void logout() {
		boolean isloggedin = getLoggedin();
		if (isloggedin) {
			usersloaded = false;
			if (contactList != null) {
				contactList.clear();
			}
			// The flag is cleared while appkey and the context are still set, because its key and
			// the write need both.
			setIsloggedin(false);
			EMChatManager.getInstance().logout();
			this.appkey = null;
			this.currentUserName = null;
			this.currentMobile = null;
			this.countryCode = null;
			EMLog.d(TAG, "logout, set appcontext to null");
			// After this, preference getters have no context until setApplicationContext or a new
			// login supplies one.
			this.applicationContext = null;
			EaseMobUserConfig.getInstance().clearConfig();
			ContactManager.getInstance().logout();
			systemUser = null;
			// Dropping the client makes the next getRESTClient build one for the next login's
			// appkey.
			setRESTClient(null);
			EMUserDB.getInstance().closeDatabase();
			ContactDBOpenHelper.closeDB();
			// An empty last user makes the next login with any non-empty name count as an account
			// change, which reopens the user database and reloads groups.
			EaseMobUserConfig.getInstance().setLastLoginUser("");
		}
	}

	/**
	 * Returns the first matching entity, null when none match, throws the network exception when
	 * the failing exception's class name contains ResourceAccessException, and throws
	 * EaseMobException for other failures or a non-empty error string.
	 */
	public EMUser getUserFromServer(String userName) throws EaseMobException {
		// The name is escaped before it is put between single quotes; for O'Brien the query ends
		// with username = 'O\'Brien'.
		String queryStr = "select * where username = '" + escapeQueryLiteral(userName) + "'";
		org.usergrid.java.client.Client.Query query;
		try {
			query = getRESTClient(appkey).queryUsers(queryStr);
		} catch (Exception e) {
			if (e.getClass().getName().contains("ResourceAccessException")) {
				throw new EMNetworkUnconnectedException(e.getMessage());
			} else {
				throw new EaseMobException(e.getMessage());
			}
		}
		ApiResponse response = query.getResponse();
		if (response.getError() != null && !"".equals(response.getError())) {
			throw new EaseMobException(response.getError());
		}
		Entity userEntity = response.getFirstEntity();
		if (userEntity == null) {
			return null;
		} else {
			EMUser user = Client.createUserFromEntity(userEntity);
			return user;
		}
	}

	/**
	 * Backslashes are doubled before quotes are escaped, otherwise the backslash added to each
	 * quote would be doubled too; a\b'c becomes a\\b\'c. A null value stays null.
	 */
	private static String escapeQueryLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Runs on the worker thread started by login and reports progress, failure or success only
	 * through loginCallBack.
	 */
	private void loginUsergridAndXmpp(Context applicationContext, final String appkey, final String userName,
			final String password, final LoginCallBack loginCallBack) {
		System.err.println("login usergrid and xmpp mgr addr[" + this.hashCode() + " app context:" + applicationContext.hashCode());
		this.applicationContext = applicationContext;
		try {
			if (loginCallBack != null) {
				loginCallBack.onProgress(applicationContext.getString(R.string.account_login));
			}
			// Forces a new client so the current appkey is used even if an older client was
			// cached.
			setRESTClient(null);
			ResponseResult response = getRESTClient(appkey).LoginAppUser(userName, password);
			// A non-zero result code ends the login here; a null response goes on and fails at
			// getAuthResult, which lands in the catch block below.
			if (response != null && response.getResult() != 0) {
				if (loginCallBack != null) {
					loginCallBack.onFailure(new EMAuthenticationException("server internal error!"));
				}
				return;
			}
			AuthResult result = response.getAuthResult();
			System.out.println("&&&AuthResult result" + result);
			// A missing auth result is allowed; only a present result with a non-zero code is a
			// failure.
			if (result != null && result.getRetCode() != 0) {
				if (loginCallBack != null) {
					loginCallBack.onFailure(new EMAuthenticationException("hrl auth fail!"));
				}
				return;
			}
			AppUser appUser = response.getVoipAccount();
			User user = new User();
			if (result != null) {
				user.setUid(result.getUid());
				user.setHlr(JsonUtil.toJson(result.getTelNoList()));
				user.setCountryCode(result.getCountryCode());
				// Kept in the field so the chat login callback can persist it.
				this.countryCode = result.getCountryCode();
				user.setHrlMainTel(result.getTelNo());
				user.setHrlUserName(result.getUsername());// 登录名只保存，不取他，和xmpp登录名一致
			}
			if (appUser != null) {
				user.setActivated(true);
				user.setDisabled(true);
				user.setEmail(appUser.getEmail());
				user.setFirstname(appUser.getFileName());
				user.setLastname(appUser.getUsername());
				// A uuid string that UUID.fromString cannot parse throws here, and the catch block
				// reports it as a failure.
				user.setUuid(UUID.fromString(appUser.getUuid()));
				user.setPicture(appUser.getPicture());

				user.setUsername(appUser.getUsername());
				user.setMobile(appUser.getMobile());

				// The sub-phone list is stored as JSON only when the auth result has at least one
				// number.
				List<String> subTeles = result != null ? result.getTelNoList() : null;
				if (subTeles != null && subTeles.size() > 0) {
					String subTelString = JSON.toJSONString(subTeles);
					user.setSubPhoneList(subTelString);
				}
				user.setVoip(appUser.getVoipAccount());
				user.setVoippwd(appUser.getVoipPwd());
				user.setsubAccountSid(appUser.getSubAccountSid());
				user.setSubToken(appUser.getSubToken());
				if (!TextUtils.isEmpty(appUser.getNick())) {
					user.setNick(appUser.getNick());
				}

				user.setSignature(appUser.getSignature());// 签名

			}

			// The token goes to the chat config for later requests such as avatar downloads, to
			// preferences under a fixed key, and to a second key stamped with the current time.
			String AccessToken = response.getAccess_token();
			EMChatConfig.getInstance().AccessToken = AccessToken;
			setAccessToken(AccessToken, applicationContext);
			setAccessTokenTest(AccessToken, applicationContext);
			final EMUser myUser = Client.createUserFromEntity(user);
			if (loginCallBack != null) {
				loginCallBack.onProgress(applicationContext.getString(R.string.login_service));
			}

			EMLog.d(TAG, "loging in userManager with " + userName);
			// The chat login name prefers the main phone number and falls back to userName; nick
			// falls back to that login name. With an empty main number, no nick and userName
			// "alice", both become "alice".
			String loginName = user.getHrlMainTel();
			loginName = TextUtils.isEmpty(loginName) ? userName : loginName;
			String nick = user.getNick();
			EMLog.d(TAG, "loging in userManager nick xxxxxxxxxxxxxxxxxx with " + nick);
			nick = TextUtils.isEmpty(nick) ? loginName : nick;
			EMChatManager.getInstance().login(nick, loginName, password, new EMCallBack() {

				// Runs only after the chat login succeeds, so the saved flag and current user are
				// never set for a half-finished login.
				public void onSuccess() {
					setIsloggedin(true);
					setCurrentUserName(userName);
					setCurrentMobile(userName);
					setCountryCode(countryCode);
					// The database is reopened and groups reloaded only when a different user logs
					// in than last time.
					if (!userName.equals(EaseMobUserConfig.getInstance().getLastLoginUser())) {
						EaseMobUserConfig.getInstance().setLastLoginUser(userName);
						EMUserDB.initDB(EaseMobUserConfig.getInstance().applicationContext, EaseMobUserConfig.getInstance()
								.getLastLoginUser());
						EMGroupManager.getInstance().loadAllGroups();
					}
					// A no-op when users were already loaded in this session.
					loadAllUsers();
					// A user with no sub phones gets one "main_account" entry holding the user
					// name, so phone-keyed code always has at least one entry.
					if (myUser.getSubPhone().size() == 0) {
						List<Phone> subPhones = new ArrayList<EMUser.Phone>();
						Phone me = new Phone();
						me.type = "main_account";
						me.phoneNumber = myUser.getUsername();
						subPhones.add(me);
						myUser.addSubPhone(subPhones);
					}
					EaseMobUserConfig.getInstance().setCurrentUser(myUser);
					EaseMobUserConfig.getInstance().saveConfig(true);
					if (loginCallBack != null) {
						loginCallBack.onSuccess(myUser);
					}
				}

				public void onError(int code, String message) {
					EaseMobException e1 = new EaseMobException(message);
					EMLog.e(TAG, "loginInBackground failed: usr:" + userName + ", "
							+ e1.getMessage());
					if (loginCallBack != null) {
						loginCallBack.onFailure(e1);
					}
				}

				public void onProgress(int progress, String status) {
					if (loginCallBack != null) {
						loginCallBack.onProgress(status);
					}
				}
			});
		} catch (Exception e) {
			// An exception whose message contains "I/O error" is reported as a network failure;
			// any other, including one with a null message, is reported as a generic
			// EaseMobException.
			e.printStackTrace();
			EMLog.e(TAG, "loginInBackground failed: " + e.getMessage());
			if (e.getMessage() != null && e.getMessage().contains("I/O error")) {
				if (loginCallBack != null) {
					loginCallBack.onFailure(new EMNetworkUnconnectedException(e.getMessage()));
				}
			} else {
				if (loginCallBack != null) {
					loginCallBack.onFailure(new EaseMobException(e.getMessage()));
				}
			}
		}
	}

	/**
	 * Deletes on a new thread and calls the callback from that thread; the callback must not be
	 * null, since both paths call it without a check.
	 */
	public void deleteUser(final String userId, final GenericCallBack deleteAccountCallBack) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					EMContactManager.getInstance().deleteContact(userId);
					deleteAccountCallBack.onSuccess();
				} catch (EaseMobException e) {
					deleteAccountCallBack.onFailure(e);
				}
			}
		});
		thread.start();
	}

	/**
	 * Sends the update asynchronously; failures are split into network or generic exceptions by
	 * the class name of the thrown exception.
	 */
	public void updateRemoteUser(EMUser user, String[] mandatoryList, final UpdateAccountCallBack updateAccountCallBack) {
		getRESTClient(appkey).updateUserAsync(user, mandatoryList, new ApiResponseCallback() {
			public void onException(Exception e) {
				EMLog.e(TAG, "updateContactInBackground failed: " + e.getLocalizedMessage());
				if (e.getClass().getName().contains("ResourceAccessException")) {
					updateAccountCallBack.onFailure(new EMNetworkUnconnectedException(e.getMessage()));
				} else {
					updateAccountCallBack.onFailure(new EaseMobException(e.getMessage()));
				}
			}

			public void onResponse(ApiResponse response) {
				EMLog.d(TAG, "updateContactInBackground succeed. response: " + response);
				if (response.getError() != null && !"".equals(response.getError())) {
					EMLog.e(TAG, "updateContactInBackground failed: " + response.getErrorDescription());
					updateAccountCallBack.onFailure(new EaseMobException(response.getErrorDescription()));
				} else {
					Entity userEntity = response.getFirstEntity();
					EMUser updatedUser = Client.createUserFromEntity(userEntity);
					// An exception thrown by the caller's onSuccess is caught and reported through
					// onFailure, so that callback can receive both calls.
					try {
						updateAccountCallBack.onSuccess(updatedUser);
					} catch (Exception e) {
						EMLog.e(TAG, "updateContactInBackground failed: " + e.getMessage());
						EaseMobException ee = new EaseMobException(e.toString());
						updateAccountCallBack.onFailure(ee);
					}
				}
			}
		});
	}

	/**
	 * Same flow as updateRemoteUser for a single attribute, except that an exception thrown from
	 * onSuccess here is not caught.
	 */
	public void updateRemotetUserAttr(String username, String attr, Object attrObj, final UpdateAccountCallBack updateAccountCallBack) {
		getRESTClient(appkey).updateUserAttrAsync(username, attr, attrObj, new ApiResponseCallback() {
			public void onException(Exception e) {
				EMLog.e(TAG, "updateContactLocationInBackground failed: " + e.getLocalizedMessage());
				if (e.getClass().getName().contains("ResourceAccessException")) {
					updateAccountCallBack.onFailure(new EMNetworkUnconnectedException(e.getMessage()));
				} else {
					updateAccountCallBack.onFailure(new EaseMobException(e.getMessage()));
				}
			}

			public void onResponse(ApiResponse response) {
				EMLog.d(TAG, "updateContactLocationInBackground succeed. response: " + response);
				// Errors go to onFailure. A successful response goes to onSuccess with the returned user.
				if (response.getError() != null && !"".equals(response.getError())) {
					EMLog.e(TAG, "updateContactLocationInBackground failed: " + response.getErrorDescription());
					updateAccountCallBack.onFailure(new EaseMobException(response.getErrorDescription()));
				} else {
					Entity userEntity = response.getFirstEntity();
					updateAccountCallBack.onSuccess(Client.createUserFromEntity(userEntity));
				}
			}
		});
	}

	/**
	 * The appkey argument only matters when no client exists yet; afterwards the cached client is
	 * returned whatever key is passed.
	 */
	public Client getRESTClient(String appkey) {
		if (client == null) {
			client = new Client(appkey);
		}
		return client;
	}

	public void setRESTClient(Client c) {
		client = c;
	}

	/**
	 * For appkey "k" and user "bob" this gives "k_bob@" followed by the domain constant.
	 */
	public static String generateEid(String appkey, String userName) {
		return appkey + "_" + userName + "@" + EaseMobUser.DOMAIN;
	}

	/**
	 * For appkey "k" and user "bob" this gives "k_bob".
	 */
	public static String generateBareEid(String appkey, String userName) {
		return appkey + "_" + userName;
	}

	/**
	 * Cuts everything from the first '@', keeps the whole id if that leaves nothing, then strips
	 * the configured appkey plus "_" when the id starts with the appkey; "k_bob@d" with appkey "k"
	 * gives "bob".
	 */
	public static String convertEIDToUserName(String eid) {
		String eid2 = eid;
		if (eid.contains("@")) {
			eid2 = eid.substring(0, eid.indexOf("@"));
		}
		if (eid2 == null || "".equals(eid2)) {
			eid2 = eid;
		}
		String usr = eid2;
		if (usr.startsWith(EaseMobUserConfig.getInstance().APPKEY)) {
			usr = usr.substring((EaseMobUserConfig.getInstance().APPKEY + "_").length());
		}
		return usr;
	}

	/**
	 * Returns the live map, not a copy, and it is null until loadAllUsers or setAllUsers has run.
	 */
	public Map<String, EMUser> getAllUsers() {
		return allUsers;
	}

	/**
	 * Writes the lookup key back into the found user as its user name; any exception, such as a
	 * map that is still null, yields null.
	 */
	public EMUser getUserByName(String id) {
		EMUser user = null;
		try {
			user = allUsers.get(id);
			if (user != null) {
				user.setUserName(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			user = null;
		}
		return user;
	}


    /**
     * Reports false instead of failing when the map has not been loaded yet.
     */
    public boolean hasUser(String id) {
        boolean hasUser = false;
        try {
        	hasUser = allUsers.containsKey(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasUser;
    }


	public List<EMUser> getContactList() {
		return contactList;
	}

	/**
	 * Removes only this key; the same user can still be reachable under its other phone numbers,
	 * and contactList is left as it was.
	 */
	public void removeUser(String id) {
		try {
			allUsers.remove(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.err.println("do we need to update contactList too?");
	}

	/**
	 * Reads the database only on the first call after login or logout.
	 */
	public void loadAllUsers() {
		if (usersloaded) {
			return;
		}
		setAllUsers(EMUserDB.getInstance().loadAllUsers());
		usersloaded = true;
	}

	/**
	 * Replaces the map and rebuilds contactList sorted by header in ascending order; every user
	 * must have a non-null header or the sort throws.
	 */
	void setAllUsers(Map<String, EMUser> allUsersNew) {
		allUsers = allUsersNew;
		contactList = new ArrayList<EMUser>(allUsers.values());
		Collections.sort(contactList, new Comparator<EMUser>() {

			@Override
			public int compare(EMUser lhs, EMUser rhs) {
				return lhs.getHeader().compareTo(rhs.getHeader());
			}
		});
	}

	public void setSystemUser(EMUser user) {
		this.systemUser = user;
	}

	/**
	 * Returns an empty string when the user is missing, has no nick, or the map is not loaded.
	 */
	public String getUserNickById(String userid) {
		try {
			EMUser user = allUsers.get(userid);
			if (user != null) {
				String nick = user.getNick();
				if (nick != null && !nick.equals("")) {
					return nick;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * commit writes synchronously, so the name is on disk before the login callback fires.
	 */
	private void setCurrentUserName(String username) {
		this.currentUserName = username;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
		editor.putString(PREF_CURRENT_USERNAME, username);
		editor.commit();
	}

	/**
	 * Falls back to the saved preference when the field is null, as it is after a restart.
	 */
	public String getCurrentUserName() {
		if (currentUserName == null) {
			try {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
				currentUserName = sharedPreferences.getString(PREF_CURRENT_USERNAME, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentUserName;
	}

	private void setCurrentMobile(String mobile) {
		this.currentMobile = mobile;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
		editor.putString(PREF_CURRENT_MOBILE, mobile);
		editor.commit();
	}

	/**
	 * Only writes the preference; the field itself is filled in by login.
	 */
	private void setCountryCode(String code) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
		editor.putString(PREF_COUNTRY_CODE, code);
		editor.commit();
	}

	/**
	 * Falls back to the saved preference when the field is null.
	 */
	public String getCountryCode() {
		if (countryCode == null) {
			try {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
				countryCode = sharedPreferences.getString(PREF_COUNTRY_CODE, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return countryCode;
	}

	/**
	 * Falls back to the saved preference when the field is null.
	 */
	public String getCurrentMobile() {
		if (currentMobile == null) {
			try {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
				currentMobile = sharedPreferences.getString(PREF_CURRENT_MOBILE, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentMobile;
	}

	/**
	 * Saves to the database first and only then puts the user under its user name; avatar errors
	 * are logged on their own, and any other failure is swallowed.
	 */
	public void addUser(EMUser user) {
		try {
			EMUserDB.getInstance().saveUser(user);
			allUsers.put(user.getUsername(), user);
			try {
				downloadUserAvator(user);
			} catch (Exception e) {
				EMLog.e("downloadUserAvator", "username:" + user.getUsername() + " url:" + user.getAvatorUrl() + "message:"
						+ e.getMessage());
			}
			EMLog.d(TAG, "add user:" + user.dumpAttributes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * add user in memmory
	 *
	 * @param userid
	 * @param user
	 */
	public void addUserInMemmory(String userid, EMUser user) {
		allUsers.put(userid, user);
	}

	/**
	 * Updates each user in list order through updateLocalUser.
	 */
	public void updateLocalUsers(List<EMUser> users) {
		int size = users.size();
		for (int i = 0; i < size; i++) {
			EMUser user = users.get(i);
			updateLocalUser(user);
		}
	}

	/**
	 * Skips null users and those with no sub phones, an empty user name or an empty mobile. If any
	 * phone number is already known the database insert is skipped; otherwise addUser inserts it.
	 * The record is then updated and re-mapped under every key. For phones p1 and p2 with p1
	 * already known, p2 is added, addUser is skipped, and both keys are overwritten below.
	 */
	public void updateLocalUser(EMUser user) {
		if (user == null || user.getSubPhone().size() == 0 || TextUtils.isEmpty(user.getUsername())
				|| TextUtils.isEmpty(user.getMobile())) {
			Log.e(TAG, "---updateLocalUser ,wrong user data.user:" + user);
			return;
		}
		List<Phone> list = user.getSubPhone();
		if (TextUtils.isEmpty(user.contactid)) {
			user.contactid = user.getUsername();
		}
		boolean existDb = false;
		for (Phone phone : list) {
			EMLog.d(TAG, "start to update user:" + user.getUsername());
			if (!hasUser(phone.phoneNumber)) {
				addUserInMemmory(phone.phoneNumber, user);
			} else {
				existDb = true;
			}
		}
		if (!existDb) {
			addUser(user);
		}
		try {
			// Read before the put below; when addUser has just run, this is the same object, whose
			// avatar addUser already requested.
			EMUser userOld = getUserByName(user.getUsername());
			EMUserDB.getInstance().updateUser(user);
			allUsers.put(user.getUsername(), user);
			for (Phone phone : list) {
				EMLog.d(TAG, "start to update user:" + user.getUsername());

				addUserInMemmory(phone.phoneNumber, user);
			}
			// A new avatar is fetched only when a URL is present and there is no previous entry or
			// the local path differs from the previous entry's path.
			if (user.avatorUrl != null) {
				if (userOld == null || userOld.avatorPath == null || !(userOld.avatorPath.equals(user.avatorPath))) {
					downloadUserAvator(user);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the order of members and throws on the first name missing from the map.
	 */
	public List<EMUser> getUsersByName(List<String> members) throws EaseMobException {
		int len = members.size();
		List<EMUser> userList = new ArrayList<EMUser>(len);
		for (int i = 0; i < len; i++) {

			EMUser user = (members.get(i) == null) ? allUsers.get("") : allUsers.get(members.get(i));
			if (user == null) {
				throw new EaseMobException("cant find user with name:" + members.get(i));
			} else {
				userList.add(user);
			}

		}
		return userList;
	}


	/**
	 * Downloads on a new thread and only when a URL is set. The file name is the text after the
	 * URL's last '/', so ".../files/abc.jpg" gives "abc.jpg". On success the cached "th" + name
	 * entry is removed, so the next read loads the new file.
	 */
	private void downloadUserAvator(EMUser user) {
		if (user.avatorUrl != null) {
			// download small picture
			System.err.println("!!! need to check if local avator image exists or not");
			Thread thread = new Thread(new Runnable() {
				public void run() {

					Map<String, String> maps = new HashMap<String, String>();
					// The download is authorised with whatever token the chat config holds when
					// the thread runs.
					maps.put("Authorization", "Bearer " //
							+ EMChatConfig.getInstance().AccessToken);
					maps.put("Accept", "application/octet-stream");
					HttpFileManager hfm = new HttpFileManager(EaseMobUserConfig.getInstance().applicationContext, EMChatConfig
							.getInstance().getStorageUrl());
					String imagename = user.getAvatorUrl().substring(user.getAvatorUrl().lastIndexOf("/") + 1,
							user.getAvatorUrl().length());
					String localFilePath = UserUtil.getThumbAvatorPath(imagename).getAbsolutePath();
					hfm.downloadThumbnailFile(user.getAvatorUrl(), //
							localFilePath, //
							EaseMobUserConfig.getInstance().APPKEY, //
							null, //
							maps, //
							new CloudOperationCallback() {
								public void onProgress(int progress) {
								}

								public void onError(String msg) {
									Log.e(TAG, "downloadThumbnailFile failed: " + msg);
								}

								public void onSuccess(String resultMsg) {
									Log.d(TAG, "downloadThumbnailFile succeed");
									if (AvatorUtils.getAvatorCache().get("th" + imagename) != null) {
										AvatorUtils.getAvatorCache().remove("th" + imagename);
									}

								}
							});
				}
			});
			thread.start();
		}
	}


	/**
	 * Reads the token saved by setAccessToken, or null if none has been saved.
	 */
	public static String getAccessToken(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_TOKEN, null);
	}

	public static void setAccessToken(String token, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PREF_TOKEN, token);
		editor.commit();
	}

	/**
	 * The key is suffixed with the current milliseconds, so each call adds a new entry instead of
	 * replacing an old one.
	 */
	public static void setAccessTokenTest(String token, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PREF_TOKEN + System.currentTimeMillis(), token);
		editor.commit();
	}

	/**
	 * Declared after its users, which is fine because static methods only run after the class is
	 * initialised.
	 */
	private static String PREF_TOKEN = "easemob_accesstoken";

	/**
	 * Stores the pin only when both mobile and pin are non-empty; a later call for the same mobile
	 * overwrites it.
	 */
	public void addStranger(Context context, String mobile, String pincode) {
		if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(pincode))
			SharedPreferencesUtil.getInstance().setConfig(context, STRANGER_TABLE, mobile, pincode);
	}

	/**
	 * Returns an empty string when the mobile is empty or has no stored pin.
	 */
	public String getStrangerPinCode(Context context, String mobile) {
		String code = "";
		if (!TextUtils.isEmpty(mobile)) {
			code = SharedPreferencesUtil.getInstance().getConfig(context, STRANGER_TABLE, mobile, "");
		}

		return code;
	}

}
