/*
 * Stand-in for the usergrid client's UrlUtils: the REST and contact-upload server addresses,
 * read from the app's string resources (REST_BASE_URL, UP_CONTACT_URL).
 */
package org.usergrid.java.client.utils;

import com.easemob.user.EaseMobUserConfig;
import com.norleto.start.R;

public class UrlUtils {

	/** REST_BASE_URL followed by "org/app/" from the appkey "org#app". */
	public static String getRestBaseUrl() {
		EaseMobUserConfig config = EaseMobUserConfig.getInstance();
		return config.applicationContext.getString(R.string.REST_BASE_URL) + config.APPKEY.replaceFirst("#", "/") + "/";
	}

	public static String getNewContactInfoUrl() {
		return EaseMobUserConfig.getInstance().applicationContext.getString(R.string.UP_CONTACT_URL);
	}
}
