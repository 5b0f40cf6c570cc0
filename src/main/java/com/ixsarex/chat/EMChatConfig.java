package com.ixsarex.chat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ixsarex.util.EMLog;

/**
 * chat settings, read from the manifest meta-data by EMChat.init
 */
public class EMChatConfig {

	private static final String TAG = "EMChatConfig";

	public static final String CONFIG_EASEMOB_APPKEY = "EASEMOB_APPKEY";
	public static final String CONFIG_EASEMOB_CHAT_ADDRESS = "EASEMOB_CHAT_ADDRESS";
	public static final String CONFIG_EASEMOB_CHAT_DOMAIN = "EASEMOB_CHAT_DOMAIN";
	public static final String CONFIG_EASEMOB_API_URL = "EASEMOB_API_URL";

	public static boolean debugMode = false;

	/**
	 * "@conference.<domain>": appended to a room node, tested with endsWith
	 */
	public static String MUC_DOMAIN_SUFFIX = "@conference.localhost";

	private static EMChatConfig instance = null;

	/** "org#app"; also the prefix of every XMPP localpart */
	public String APPKEY = null;
	/** bearer token of the REST and file server */
	public String AccessToken = null;

	private String chatHost = null;
	private String domain = "localhost";
	private String storageUrl = null;

	private EMChatConfig() {
	}

	public static synchronized EMChatConfig getInstance() {
		if (instance == null) {
			instance = new EMChatConfig();
		}
		return instance;
	}

	boolean loadConfig(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			if (bundle == null) {
				EMLog.e(TAG, "no meta-data in AndroidManifest file");
				return false;
			}
			APPKEY = bundle.getString(CONFIG_EASEMOB_APPKEY);
			chatHost = bundle.getString(CONFIG_EASEMOB_CHAT_ADDRESS);
			String d = bundle.getString(CONFIG_EASEMOB_CHAT_DOMAIN);
			if (d != null) {
				domain = d;
			}
			MUC_DOMAIN_SUFFIX = "@conference." + domain;
			storageUrl = bundle.getString(CONFIG_EASEMOB_API_URL);
			EMLog.i(TAG, "appkey:" + APPKEY + " chat host:" + chatHost + " domain:" + domain + " storage:" + storageUrl);
			return APPKEY != null && chatHost != null;
		} catch (PackageManager.NameNotFoundException e) {
			EMLog.e(TAG, e.toString());
			return false;
		}
	}

	public String getDomain() {
		return domain;
	}

	public String getChatHost() {
		return chatHost;
	}

	/**
	 * the file server base; may come without a scheme (UploadUtils adds it)
	 */
	public String getStorageUrl() {
		return storageUrl;
	}

	public boolean getIsHttps() {
		return storageUrl != null && storageUrl.startsWith("https");
	}
}
