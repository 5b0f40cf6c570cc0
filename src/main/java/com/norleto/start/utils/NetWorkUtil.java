package com.norleto.start.utils;

import android.content.Context;

/**
 * Older name of the network checks; NetUtil holds them.
 */
public class NetWorkUtil {

	public static boolean isWifi3g4gNetwork(Context context) {
		return NetUtil.isWifi3g4gNetwork(context);
	}
}
