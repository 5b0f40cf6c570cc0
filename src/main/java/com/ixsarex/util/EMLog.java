package com.ixsarex.util;

import android.util.Log;

/**
 * log of the chat layer; debug and info lines only in debug mode (EMChat.setDebugMode).
 */
public class EMLog {

	public static boolean debugMode = true;

	public static void d(String tag, String msg) {
		if (debugMode) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (debugMode) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

}
