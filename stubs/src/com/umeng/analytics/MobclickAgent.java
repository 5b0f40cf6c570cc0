// Stand-in for the Umeng analytics service's MobclickAgent (an analytics service that is not rebuilt here):
// it records nothing and keeps no online parameters, so every parameter reads as empty.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setCatchUncaughtExceptions(boolean enable) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static String getConfigParams(Context context, String key) {
		return "";
	}
}
