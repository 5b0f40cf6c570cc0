package com.ixsarex.chat;

import android.content.Context;
import android.text.TextUtils;

import com.ixsarex.util.EMLog;

/**
 * entry of the chat SDK: reads the settings and prepares the last user's store
 */
public class EMChat {

	private static final String TAG = "EMChat";
	private static final String VERSION = "2.1.0";

	private static EMChat instance = null;

	private Context appContext = null;
	boolean appInited = false;

	private EMChat() {
	}

	public static synchronized EMChat getInstance() {
		if (instance == null) {
			instance = new EMChat();
		}
		return instance;
	}

	public void setDebugMode(boolean debugMode) {
		EMChatConfig.debugMode = debugMode;
		EMLog.debugMode = debugMode;
	}

	/**
	 * reads the manifest meta-data; opens the store of the last logged-in user (no auto-login)
	 */
	public void init(Context context) {
		appContext = context.getApplicationContext();
		if (!EMChatConfig.getInstance().loadConfig(appContext)) {
			EMLog.e(TAG, "chat meta-data missing in AndroidManifest file");
		}
		EMChatManager.getInstance().init(appContext);
		String lastUser = EMSessionManager.getInstance(appContext).getLastLoginUser();
		if (!TextUtils.isEmpty(lastUser)) {
			EMChatManager.getInstance().initUserStore(lastUser);
		}
	}

	/**
	 * the UI is ready: notifications may be shown from now on
	 */
	public void setAppInited() {
		appInited = true;
	}

	public Context getAppContext() {
		return appContext;
	}

	public String getVersion() {
		return VERSION;
	}
}
