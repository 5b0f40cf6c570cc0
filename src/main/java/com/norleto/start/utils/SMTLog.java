package com.norleto.start.utils;

import android.util.Log;

/**
 * Log wrapper used across the app; a null message is logged as "null".
 */
public class SMTLog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
